/*
 * Defines the key strings shared by requests, server replies, push data maps and Intent extras.
 * AppServer sends ACTION and GCM_REGISTER_ID and reads SUCCESS. The messaging service reads FLAG,
 * TITLE, MESSAGE and DATA from push maps, and CM_ID, CHAT_ID, PLAYER_ID, REFERENCE_ID,
 * DATE_CREATED and STATUS from the JSON inside DATA.
 */
package com.zalsalor.jwquiz.utilities;

public class FIELD {

    /**
     * Read with getInt; a missing value leaves the caller's default of 0. Same string as
     * CONST.TAG_SUCCESS.
     */
    public static final String SUCCESS = "success";

    // players
    public static final String EMAIL = "email";
    public static final String USERNAME = "username";
    public static final String USERNAME1 = "username1";
    public static final String USERNAME2 = "username2";
    public static final String USR = "usr";
    public static final String NAME = "name";
    public static final String PASSWORD = "password";
    public static final String PWD = "pwd";
    public static final String DEVICE_ID = "device_id";
    /**
     * Used both as a key inside push data and as an Intent extra for ChatActivity.
     */
    public static final String PLAYER_ID = "player_id";
    public static final String FAVORITE_ID = "favorite_id";
    public static final String CONTACT_ID = "contact_id";
    public static final String IGNORE_ID = "ignore_id";
    public static final String OWNER_ID = "owner_id";
    /**
     * Carries the push token in AppServer's update request; an empty value marks unregistering.
     */
    public static final String GCM_REGISTER_ID = "gcm_register_id";
    public static final String IS_FAVORITE = "is_favorite";
    public static final String LAST_SEEN_MESSAGE = "last_seen_message";
    public static final String UNREAD_MESSAGES = "unread_messages";
    public static final String CORRECT = "correct";
    public static final String WRONG = "wrong";
    public static final String SCORE = "score";
    public static final String TOTAL = "total";
    public static final String IMAGE_INDEX = "image_index";

	// questions
    public static final String TITLE = "title";
    public static final String QUESTION = "question";
    public static final String QUESTIONS = "questions";
    public static final String QUESTION_ID = "question_id";
    public static final String ANSWERS = "answers";
    public static final String ANSWER_POS = "answer_pos";
    public static final String ANSWER1 = "answer1";
    public static final String ANSWER2 = "answer2";
    public static final String ANSWER3 = "answer3";
    public static final String ANSWER4 = "answer4";
    public static final String ANSWER1_POS = "answer1_pos";
    public static final String ANSWER2_POS = "answer2_pos";
    public static final String ANSWER3_POS = "answer3_pos";
    public static final String ANSWER4_POS = "answer4_pos";
    public static final String CORRECT_POS = "correct_pos";
    
    // session
    public static final String ACTION = "action";
    public static final String FULL_LOGIN = "full_login";
    public static final String RANDOM = "random";
    public static final String LEVEL_ID = "level_id";

    
    // games
    public static final String LEVELS = "levels";
    public static final String GP_ID = "gp_id";
    public static final String GAME_ID = "game_id";
    public static final String GAMES = "games";
    public static final String NEW_GAMES = "new_games";
    public static final String RQ_ID = "rq_id";
    public static final String NEW_ROUND = "new_round";
    public static final String PLAYERS = "players";
    public static final String DATE_UPDATED = "date_updated";
    /**
     * Read as the message date in both chat branches of the push handler. In the main-screen
     * branch it becomes the chat's update date.
     */
    public static final String DATE_CREATED = "date_created";
    /**
     * Game status code inside push data, matched against the CONST game values 0 to 2.
     */
    public static final String STATUS = "status";
    public static final String MY_SCORE = "my_score";
    public static final String WINS = "wins";
    public static final String DRAWS = "draws";
    public static final String LOSSES = "losses";
    public static final String NOTES = "notes";
    

    // round
    public static final String ROUND_ID = "round_id";
    public static final String DATE_ANSWERED= "date_answered";
    public static final String POSITION = "position";
    public static final String TIME_REMAINING = "time_remaining";
    public static final String CHAT_IMAGE_INDEX = "chat_image_index";
    public static final String SERVER_DATE = "server_date"; // server date
    
    // chat
    public static final String CHAT = "chat";
    public static final String CHAT_MESSAGES = "chat_messages";
    /**
     * The message text is read from the push map itself, not from the nested data JSON.
     */
    public static final String MESSAGE = "message";
    /**
     * Also the Intent extra key for the chat opened from a notification.
     */
    public static final String CHAT_ID = "chat_id";
    /**
     * Read with getString, unlike the numeric ids beside it, which are read with getLong.
     */
    public static final String REFERENCE_ID = "reference_id";
    /**
     * Chat message id inside push data, read with getLong.
     */
    public static final String CM_ID = "cm_id";
    public static final String HIDDEN = "hidden";
    public static final String LAST_ACTIVE = "last_active";
    public static final String CHAT_DATE_UPDATED = "chat_date_updated";
    /**
     * Its push value is itself a JSON object string, parsed with new JSONObject before any fields
     * are read.
     */
    public static final String DATA = "data";
    /**
     * Push type. Its value must parse with Integer.valueOf and is matched against the
     * CONST.PUSH_FLAG values 1 to 3.
     */
    public static final String FLAG = "flag";
    public static final String PAGE_NO = "page_no";
    public static final String TOTAL_PAGES = "total_pages";

    public static final String LANGUAGE = "language";
    public static final String LANGUAGES = "languages";
    public static final String LANGUAGE_ID = "language_id";

    public static final String OTHER_QUESTION = "other_question";

    public static final String LEADERBOARD = "leaderboard";

}
