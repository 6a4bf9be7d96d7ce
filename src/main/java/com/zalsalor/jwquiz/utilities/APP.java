/*
 * Holds process-wide mutable state as public statics: the foreground activity, stored credentials
 * and player id, counters, language and login state, and server and device dates. setupGlobalVars
 * fills most of these from SessionManager and must run before code reads them. The messaging
 * service reads ACTIVE_ACTIVITY and PLAYER_ID and raises UNREAD_MESSAGES. The remaining methods
 * are helpers for looping background music, a custom long toast, and yes/no or OK dialogs.
 */
package com.zalsalor.jwquiz.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.provider.Settings.Secure;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsalor.jwquiz.MyApplication;
import com.zalsalor.jwquiz.R;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.Date;

public class APP {

    /**
     * Set from outside this class. The push handler casts it to MainActivity or ChatActivity after
     * an exact class check. Null means no screen is tracked.
     */
    public static Activity ACTIVE_ACTIVITY;

    /**
     * Empty until setupGlobalVars copies the stored values from SessionManager.
     */
    public static String EMAIL = "";
    public static String PASSWORD = "";
    public static String USERNAME = "";

    /**
     * Filled with Settings.Secure.ANDROID_ID by either setup method.
     */
    public static String DEVICE_ID;

    /**
     * Also stamped as the owner id on chat messages built from pushes.
     */
    public static long PLAYER_ID;

    public static int IMAGE_INDEX = 0;

    /**
     * Raised by the messaging service for each chat push that arrives while no chat screen is
     * open.
     */
    public static int UNREAD_MESSAGES = 0;

    public static int NEW_GAMES = 0;

    public static int REQUEST_COUNT = 0;

    public static int LANGUAGE_ID = 1;

    public static boolean LOGGED_IN = false;
    public static boolean LOGOUT = false;

    public static int LOGIN_TRIES = 0;
    public static final int LOGIN_TRIES_LIMIT = 3;

    public static Date SERVER_DATE;
    public static Date DEVICE_DATE;

    public static long DATETIME_DIFF;

    public static Date LAST_CHAT_UPDATE; // last chat update date on server

    public static Date DEVICE_LAST_CHAT_UPDATE; // last chat update date on device


    /**
     * A start does nothing when the background-music setting is off. A stop with no player does
     * nothing.
     */
    public static void actionForMusic(Activity a, boolean start) {
        if (start) {
            if (SessionManager.getInstance().getBackgroundMusic()) {
                // A second start without a stop first stops and releases the previous player.
                actionForMusic(a, false);
                // Plays the raw bg_music_1 resource on repeat until actionForMusic is called with
                // start false.
                background_music = MediaPlayer.create(a, R.raw.bg_music_1);
                background_music.setLooping(true);
                background_music.start();
            }
        } else {
            if (background_music != null) {
                background_music.stop();
                background_music.release();
                background_music = null;
            }
        }
    }

    /**
     * Null whenever no player is active. A stop releases the player and clears this field.
     */
    public static MediaPlayer background_music;


    public static void onPause(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    /**
     * Shows a long toast whose view is the inflated toast_layout, with the message in its text
     * view. The toast is built on the application context.
     */
    public static void ToastShow(Activity activity, String message) {
        // Inflate the Layout
        LayoutInflater inflater = activity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.toast_layout,
                activity.findViewById(R.id.toast_layout_root));

        // Set the Text to show in TextView
        TextView text = layout.findViewById(R.id.text);
        text.setText(message);

        Toast toast = new Toast(activity.getApplicationContext());
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }

    /**
     * Same as the string overload, but sets the text from a string resource id.
     */
    public static void ToastShow(Activity activity, int resId) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View layout = inflater.inflate(R.layout.toast_layout,
                activity.findViewById(R.id.toast_layout_root));

        TextView text = layout.findViewById(R.id.text);
        text.setText(resId);

        Toast toast = new Toast(activity.getApplicationContext());
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();

    }

    /**
     * Title and message are string resource ids. A null no-listener is replaced by one that just
     * dismisses the dialog; the yes-listener is passed through unchanged.
     */
    public static void AlertYesNo(Activity activity, int title, int message,
                                  DialogInterface.OnClickListener yes, DialogInterface.OnClickListener no) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if(no == null)
            no = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    dialog.dismiss();
                }
            };

        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, yes)
                .setNegativeButton(android.R.string.no, no)
                .create();
        builder.show();
    }
    
    /**
     * Single OK button. A null listener is replaced by one that dismisses the dialog.
     */
    public static void AlertNeutral(Activity activity, int title, int message,
                                    DialogInterface.OnClickListener neutral) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (neutral == null) {
            neutral = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    dialog.dismiss();
                }
            };
        }

        builder.setTitle(title)
                .setMessage(message)
                .setNeutralButton(android.R.string.ok, neutral)
                .create();
        builder.show();
    }

    /**
     * Same dialog as the resource-id overload, but takes literal title and message strings.
     */
    public static void AlertNeutral(Activity activity, String title, String message,
                                    DialogInterface.OnClickListener neutral) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        if (neutral == null) {
            neutral = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int i) {
                    dialog.dismiss();
                }
            };
        }

        builder.setTitle(title)
                .setMessage(message)
                .setNeutralButton(android.R.string.ok, neutral)
                .create();
        builder.show();
    }


    /**
     * Reloads the identity fields and the device's last chat update from SessionManager. It then
     * installs a fresh CookieManager as the default handler, so cookies held by the previous
     * handler are no longer used.
     */
    public static void setupGlobalVars() {
        DEVICE_ID = Secure.getString(MyApplication.getAppContext().getContentResolver(),
                Secure.ANDROID_ID);

        SessionManager sessionManager = new SessionManager(MyApplication.getAppContext());
        EMAIL   = sessionManager.getEmail();
        PASSWORD = sessionManager.getPassword();
        USERNAME = sessionManager.getUsername();
        PLAYER_ID = sessionManager.getPlayerId();
        IMAGE_INDEX = sessionManager.getImageIndex();
        DEVICE_LAST_CHAT_UPDATE = MyDateUtils.toDate(sessionManager.getDeviceLastChatUpdate());

        CookieManager manager = new CookieManager();
        CookieHandler.setDefault(manager);
    }

    /**
     * Same reload, but it keeps the current cookie handler and leaves DEVICE_LAST_CHAT_UPDATE
     * untouched, so existing session cookies stay in use.
     */
    public static void setupGlobalVarsWithoutCookieReset() {
        DEVICE_ID = Secure.getString(MyApplication.getAppContext().getContentResolver(),
                Secure.ANDROID_ID);

        SessionManager sessionManager = new SessionManager(MyApplication.getAppContext());
        EMAIL   = sessionManager.getEmail();
        PASSWORD = sessionManager.getPassword();
        USERNAME = sessionManager.getUsername();
        PLAYER_ID = sessionManager.getPlayerId();
        IMAGE_INDEX = sessionManager.getImageIndex();
    }


}
