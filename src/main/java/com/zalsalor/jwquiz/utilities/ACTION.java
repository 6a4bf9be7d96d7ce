/*
 * Defines the action values sent under the action key of server requests. AppServer sends UPDATE
 * together with a new push token.
 */
package com.zalsalor.jwquiz.utilities;

public class ACTION {

	public static final String LOAD = "load";
	public static final String LOAD_FULL = "load_full";
	public static final String LIST = "list";
	public static final String LIST_FULL = "list_full";
	public static final String ADD = "add";
	public static final String REMOVE = "remove";
	public static final String UPDATE = "update";
	public static final String NEW_GAME = "new_game";
	public static final String LOAD_GAME = "load_game";
	public static final String UPDATE_ANSWER = "update_answer";
	public static final String UPDATE_STATUS = "update_status";
	public static final String UPDATE_GAME_STATUS = "update_game_status";
	public static final String UPDATE_DATE = "update_date";
	/**
	 * Holds the same string as FIELD.IS_FAVORITE.
	 */
	public static final String IS_FAVORITE = "is_favorite";


	public static final String GET = "get";
}
