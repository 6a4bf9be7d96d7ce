package com.zalsalor.jwquiz.utilities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.zalsalor.jwquiz.LoginActivity;
import com.zalsalor.jwquiz.MyApplication;
import com.zalsalor.jwquiz.R;

import java.util.HashMap;

/**
 * Session Manager
 */
public class SessionManager {

    // Shared Preferences
    SharedPreferences pref;
    // Editor for Shared preferences
    SharedPreferences.Editor editor;
    // Context
    Context _contextLogin;
    // Shared pref mode
    int PRIVATE_MODE = 0;
    // Sharedpref file name
    private static final String PREF_NAME = "JWQuiz";
    // All Shared Preferences Keys
    private static final String IS_LOGIN = "IsLoggedIn";
    // User name (make variable public to access from outside)
    public static final String KEY_USERNAME = "username";
    // Email address (make variable public to access from outside)
    public static final String KEY_EMAIL = "email";
    // Password
    public static final String KEY_PASSWORD = "password";
    // Player ID
    public static final String KEY_PLAYER_ID = "player_id";
    // Image Index
    public static final String KEY_IMAGE_INDEX = "image_index";
    // Language Id
    public static final String KEY_LANGUAGE_ID = "language_id";
    // Sound
    public static final String KEY_SOUND = "sound";
    // Background Music
    public static final String KEY_BACKGROUND_MUSIC = "background_music";
    // Game Music
    public static final String KEY_GAME_MUSIC = "game_music";
    // Game Music Id
    public static final String KEY_GAME_MUSIC_ID = "game_music_id";
    // Notify
    public static final String KEY_NOTIFY = "notify";
    // Random Selection
    public static final String KEY_RANDOM_SELECTION = "random_selection";
    // Badge Counter
    public static final String KEY_BADGE_COUNTER = "badge_counter";
    // Sent GCM token To server
    public static final String KEY_SENT_TOKEN_TO_SERVER = "sent_gcm_token_to_server";
    // Single Game Unlock Counter
    public static final String KEY_SINGLE_GAME_UNLOCK_COUNTER = "single_game_unlock_counter";
    // Single Game Unlocked Counter
    public static final String KEY_SINGLE_GAME_UNLOCKED_COUNTER = "single_game_unlocked_counter";
    // Device last chat update
    public static final String KEY_DEV_LAST_CHAT_UPDATE = "dev_last_chat_update";
    // Welcome Tab
    public static final String KEY_WELCOME_TAB = "welcome_tab";

    // Session manager instance
    public static SessionManager _sessionManager;

    /**
     * All values live in the private "JWQuiz" preference file. The same context is used by
     * checkLogin to start the login screen.
     */
    public SessionManager(Context context) {
        this._contextLogin = context;
        pref = _contextLogin.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
    }

    /**
     * Create login session
     */
    public void createLoginSession(String email, String username, String password, Long playerId, Integer languageId, Integer imageIndex) {
        // Storing login value as TRUE
        editor = pref.edit();
        editor.putBoolean(IS_LOGIN, true);
        // Storing player in pref
        editor.putString(KEY_PASSWORD, password);
        editor.putString(KEY_EMAIL, email);
        editor.putString(KEY_USERNAME, username);
        // A player id is stored only when none is saved yet (0), so later logins keep the first
        // id. playerId must not be null when it is stored.
        if (pref.getLong(KEY_PLAYER_ID, 0) == 0)
            editor.putLong(KEY_PLAYER_ID, playerId);
        // languageId and imageIndex are unboxed, so they must not be null.
        editor.putInt(KEY_LANGUAGE_ID, languageId);
        editor.putInt(KEY_IMAGE_INDEX, imageIndex);
        // Commit changes
        editor.apply();
    }

    /**
     * Check login method will check user login status If false it will redirect
     * user to login page Else won't do anything
     */
    public void checkLogin() {
        // Check login status
        if (!this.isLoggedIn()) {
            // user is not logged in redirect him to Login Activity
            Intent i = new Intent(_contextLogin, LoginActivity.class);
            // Closing all the Activities
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Add new Flag to start new Activity
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Starting Login Activity
            _contextLogin.startActivity(i);
        }

    }

    /**
     * Get stored player data
     */
    public HashMap<String, String> getPlayerDetails() {
        // Holds only password and email, with "" for missing values.
        HashMap<String, String> player = new HashMap<String, String>();
        player.put(KEY_PASSWORD, pref.getString(KEY_PASSWORD, ""));
        player.put(KEY_EMAIL, pref.getString(KEY_EMAIL, ""));
        // return player
        return player;
    }

    public String getEmail() {
        return (pref.getString(KEY_EMAIL, ""));
    }

    public String getPassword() {
        return (pref.getString(KEY_PASSWORD, ""));
    }

    public void setUsername(String username) {
        editor = pref.edit();
        editor.putString(KEY_USERNAME, username);
        // Commit changes
        editor.apply();
    }

    public String getUsername() {
        return (pref.getString(KEY_USERNAME, ""));
    }

    /**
     * Clear session details
     */
    public void logoutPlayer(Context context) {
        // Clear all data from Shared Preferences
        try {
            // Clears every key, including sound, music, counters and the token flag. commit writes
            // before the login screen starts.
            editor = pref.edit();
            editor.clear();
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // After logout redirect user to Loing Activity
        Intent i = new Intent(context, LoginActivity.class);
        // Closing all the Activities
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Add new Flag to start new Activity
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Starting Login Activity
        context.startActivity(i);
    }

    /**
     * Quick check for login
     */
    // Get Login State
    public boolean isLoggedIn() {
        // false before any login and after logoutPlayer.
        return pref.getBoolean(IS_LOGIN, false);
    }

    public Long getPlayerId() {
        // 0 means no player id is stored.
        return pref.getLong(KEY_PLAYER_ID, 0);
    }

    public void setImageIndex(int index) {
        editor = pref.edit();
        editor.putInt(KEY_IMAGE_INDEX, index);
        // Commit changes
        editor.apply();
    }

    public int getImageIndex() {
        return (pref.getInt(KEY_IMAGE_INDEX, 0));
    }

    public void setLanguageId(int languageId) {
        editor = pref.edit();
        editor.putInt(KEY_LANGUAGE_ID, languageId);
        // Commit changes
        editor.apply();
    }

    public int getLanguageId() {
        return (pref.getInt(KEY_LANGUAGE_ID, 0));
    }

    public void setSound(boolean value) {
        editor = pref.edit();
        editor.putBoolean(KEY_SOUND, value);
        // Commit changes
        editor.apply();
    }

    public boolean getSound() {
        // Sound, music, notify and random selection default to on until set.
        return (pref.getBoolean(KEY_SOUND, true));
    }

    public void setBackgroundMusic(boolean value) {
        editor = pref.edit();
        editor.putBoolean(KEY_BACKGROUND_MUSIC, value);
        // Commit changes
        editor.apply();
    }

    public boolean getBackgroundMusic() {
        return (pref.getBoolean(KEY_BACKGROUND_MUSIC, true));
    }

    public void setGameMusic(boolean value) {
        editor = pref.edit();
        editor.putBoolean(KEY_GAME_MUSIC, value);
        // Commit changes
        editor.apply();
    }

    public boolean getGameMusic() {
        return (pref.getBoolean(KEY_GAME_MUSIC, true));
    }

    public void setGameMusicId(int id) {
        editor = pref.edit();
        editor.putInt(KEY_GAME_MUSIC_ID, id);
        // Commit changes
        editor.apply();
    }

    public int getGameMusicId() {
        // The stored value is a raw resource id; the default is the first game music.
        return (pref.getInt(KEY_GAME_MUSIC_ID, R.raw.bg_game_music_1));
    }

    public void setNotify(boolean value) {
        editor = pref.edit();
        editor.putBoolean(KEY_NOTIFY, value);
        // Commit changes
        editor.apply();
    }

    public boolean getNotify() {
        return (pref.getBoolean(KEY_NOTIFY, true));
    }

    public void setRandomSelection(boolean value) {
        editor = pref.edit();
        editor.putBoolean(KEY_RANDOM_SELECTION, value);
        // Commit changes
        editor.apply();
    }

    public boolean getRandomSelection() {
        return (pref.getBoolean(KEY_RANDOM_SELECTION, true));
    }

    public void setGCMTokenSent(boolean value) {
        editor = pref.edit();
        editor.putBoolean(KEY_SENT_TOKEN_TO_SERVER, value);
        // Commit changes
        editor.apply();
    }

    public boolean getGCMTokenSent() {
        // Defaults to false, so the token counts as unsent until set.
        return (pref.getBoolean(KEY_SENT_TOKEN_TO_SERVER, false));
    }

    public void setBadgeCounter(int value) {
        editor = pref.edit();
        editor.putInt(KEY_BADGE_COUNTER, value);
        // Commit changes
        editor.apply();
    }

    public int incrementBadgeCounter() {
        // Returns the new value, e.g. a stored 3 becomes and returns 4.
        int result = getBadgeCounter() + 1;
        setBadgeCounter(result);
        return (result);
    }

    public int getBadgeCounter() {
        return (pref.getInt(KEY_BADGE_COUNTER, 0));
    }

    public void setSingleGameUnlockCounter(int value) {
        // Reaching the limit turns the progress into one unlocked game and stores 0. With a limit
        // of 5, setting 5 stores 0 and adds an unlock.
        if (value >= CONST.SINGLE_GAME_UNLOCK_LIMIT) {
            incrementSingleGameUnlockedCounter();
            value = 0;
        }

        editor = pref.edit();
        editor.putInt(KEY_SINGLE_GAME_UNLOCK_COUNTER, value);
        // Commit changes
        editor.apply();
    }

    public int incrementSingleGameUnlockCounter() {
        int result = getSingleGameUnlockCounter() + 1;
        // The returned value is the count before any reset, so it can equal the limit while 0 is
        // stored.
        setSingleGameUnlockCounter(result);
        return (result);
    }

    public int getSingleGameUnlockCounter() {
        return (pref.getInt(KEY_SINGLE_GAME_UNLOCK_COUNTER, 0));
    }

    public void setSingleGameUnlockedCounter(int value) {
        editor = pref.edit();
        editor.putInt(KEY_SINGLE_GAME_UNLOCKED_COUNTER, value);
        // Commit changes
        editor.apply();
    }

    public int incrementSingleGameUnlockedCounter() {
        int result = getSingleGameUnlockedCounter();
        // Capped at SINGLE_GAME_UNLOCKED_LIMIT. At the cap the value is returned unchanged, while
        // the caller in setSingleGameUnlockCounter still resets progress to 0.
        if (result < CONST.SINGLE_GAME_UNLOCKED_LIMIT) {
            result = result + 1;
            setSingleGameUnlockedCounter(result);
        }
        return (result);
    }

    public int decrementSingleGameUnlockedCounter() {
        int result = getSingleGameUnlockedCounter();
        // Never goes below 0; at 0 it returns 0 and writes nothing.
        if (result > 0) {
            result = result - 1;
            setSingleGameUnlockedCounter(result);
        }
        return (result);
    }

    public int getSingleGameUnlockedCounter() {
        return (pref.getInt(KEY_SINGLE_GAME_UNLOCKED_COUNTER, 0));
    }

    /**
     * Written with commit, so it is on disk when this returns, unlike the setters that use apply.
     */
    public void setDeviceLastChatUpdate(String value) {
        editor = pref.edit();
        editor.putString(KEY_DEV_LAST_CHAT_UPDATE, value);
        // Commit changes
        editor.commit();
    }

    public String getDeviceLastChatUpdate() {
        return (pref.getString(KEY_DEV_LAST_CHAT_UPDATE, ""));
    }

    /**
     * Any key may be removed. IS_LOGIN is private, so outside callers use the public KEY
     * constants.
     */
    public void removeKey(String key) {
        editor = pref.edit();
        editor.remove(key);
        // Commit changes
        editor.apply();
    }

    /**
     * Built on first use from the application context, then shared.
     */
    public static SessionManager getInstance() {
        if (_sessionManager == null)
            _sessionManager = new SessionManager(MyApplication.getAppContext());

        return (_sessionManager);
    }

    public void setWelcomeTab(int value) {
        editor = pref.edit();
        editor.putInt(KEY_WELCOME_TAB, value);
        // Commit changes
        editor.apply();
    }

    public int getWelcomeTab() {
        // Defaults to CONST.WELCOME_TAB_GAMES until a tab is stored.
        return (pref.getInt(KEY_WELCOME_TAB, CONST.WELCOME_TAB_GAMES));
    }

}
