/*
 * Server endpoint addresses, each built from a scheme, the shared host name and a path. As
 * compile-time constants they are inlined into the classes that use them, so after a change those
 * classes must be recompiled too.
 */
package com.zalsalor.jwquiz.utilities;

public class URLS {

    /**
     * All endpoints below are built with HTTPS.
     */
    private static final String HTTP = "http://";
    private static final String HTTPS = "https://";

    /**
     * Host only, with no scheme and no trailing slash. Each endpoint puts the scheme before it and
     * a path starting with "/" after it, e.g. HTTPS + SERVER_URL + "/player/signup.php".
     */
    public static final String SERVER_URL = "www.playerhub.example";

    public static final String PLAYER_LOGIN_URL = HTTPS + SERVER_URL + "/player/login2.php";
    public static final String PLAYER_SIGNUP_URL = HTTPS + SERVER_URL + "/player/signup.php";
    public static final String PLAYER_FORGOT_URL = HTTPS + SERVER_URL + "/player/forgot.php";
    public static final String PLAYER_PLAYER_URL = HTTPS + SERVER_URL + "/player/player.php";
    public static final String PLAYER_FAVORITES_URL = HTTPS + SERVER_URL + "/player/favorites.php";
    public static final String PLAYER_IGNORES_URL = HTTPS + SERVER_URL + "/player/ignores.php";
    public static final String PLAYER_STATS_URL = HTTPS + SERVER_URL + "/player/stats.php";
    public static final String PLAYER_CHAT_URL = HTTPS + SERVER_URL + "/player/chat.php";
    public static final String PLAYER_LEADERBOARD_URL = HTTPS + SERVER_URL + "/player/leaderboard.php";
    public static final String PLAYER_LANGUAGES_URL = HTTPS + SERVER_URL + "/player/languages.php";
    public static final String PLAYER_SEARCH_URL = HTTPS + SERVER_URL + "/player/search.php";

    /**
     * Game endpoints, built the same way under the same "/player/" path.
     */
    public static final String PLAYER_GAMES_URL = HTTPS + SERVER_URL + "/player/games.php";
    public static final String PLAYER_GAME_URL = HTTPS + SERVER_URL + "/player/game_test.php";
    public static final String PLAYER_GAME_SINGLE_URL = HTTPS + SERVER_URL + "/player/game_single.php";
    public static final String PLAYER_GAME_QUESTION_URL = HTTPS + SERVER_URL + "/player/question.php";
    public static final String PLAYER_GAME_PLAYER_URL = HTTPS + SERVER_URL + "/player/game_player.php";
    public static final String PLAYER_GAME_SCORE_URL = HTTPS + SERVER_URL + "/player/score.php";
    public static final String PLAYER_GAME_FIX_QUESTIONS_URL = HTTPS + SERVER_URL + "/player/fix_questions.php";
}
