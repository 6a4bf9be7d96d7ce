package com.zalsalor.jwquiz.utilities;

/**
 * Shared numeric and string constants; the game status and push flag values must match what the
 * server sends.
 */
public class CONST {

	public static final String FLAG_NEW_ROUND = "new_round";

	// Success tag
	public static final String TAG_SUCCESS = "success";

	/**
	 * Retry count and timeout applied to server requests.
	 */
	public static final int CONN_MAX_RETRIES 		= 2; // maximum number of attempts for server connection
	public static final int SOCKET_TIMEOUT_MS 		= 10000; // timeout for server connection

	/*----------------------- GAME -------------------------*/
	public static final int TOTAL_ROUNDS 				= 3;
	public static final int TIMER_ALERT_START 			= 15; // after how much time should an alert be presented to the user (given that the timer is set to 20 secs)
	public static final int TIMER_QUESTION_LIMIT 		= 20; // how much time will the user have to answer each question

	public static final int QUESTIONS_PER_ROUND 		= 3;	

	public static final int UNANSWERED_QUESTION 		= -1;

	/**
	 * Game status codes read from the status field of game pushes and server data.
	 */
	public static final int GAME_REQUEST_PENDING 			= 0;
	public static final int GAME_YOUR_TURN 				= 1;
	public static final int GAME_COMPLETED 				= 2;
	public static final int GAME_CANCELED 				= 3;
	public static final int GAME_EQUAL 					= 4;

	
	/**********************/
	/* PUSH NOTIFICATIONS */
	/**********************/
	public static final int PUSH_FLAG_GAME					= 1;
	public static final int PUSH_FLAG_NEWS					= 2;
	public static final int PUSH_FLAG_MSG					= 3;


	/*---------------------- MESSAGES ----------------------*/
	public static final int MESSAGE_COUNT_PER_FLING 		= 20;

	public static final int STATUS_MESSAGE_UNSENT 		= 0;
	public static final int STATUS_MESSAGE_SENT 			= 1;

	public static final int CHATS_PER_PAGE 				= 20;


	public static final int STATUS_FINISHED 				= 1;
	public static final int STATUS_COMPLETED 				= 2;

	public static final int TOTAL_MESSAGE_LIMIT 			= 800;

	/*-------------------- WELCOME TABS --------------------*/
	public static final int WELCOME_TAB_GAMES 			= 0;
	public static final int WELCOME_TAB_MESSAGES		= 1;

	/*------------------- SINGLE GAMES ---------------------*/
	public static final int SINGLE_GAME_UNLOCK_LIMIT		= 5;
	public static final int SINGLE_GAME_UNLOCKED_LIMIT 		= 10;



	/* Activities */
	public static final int ACTIVITY_CHAT = 1;
	public static final int ACTIVITY_CHAT_LIST = 2;
	public static final int ACTIVITY_GAME_LIST = 3;

	
}
