/*
 * Constructing one starts a re-login. It counts the try in APP.LOGIN_TRIES, then either sends the
 * player to LoginActivity or posts the stored email and password through loginRequest. A positive
 * success code stores the answer with storeLogin and calls the delegate. Any other code, or a
 * reply that cannot be parsed, goes to the login screen. LoginActivity calls loginRequest and
 * storeLogin directly for a typed login.
 */
package com.zalsalor.jwquiz.utilities;

import android.app.Activity;
import android.content.Intent;

import com.zalsalor.jwquiz.LoginActivity;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs in again with the stored email and password when the server answers success 0, then lets
 * the screen repeat its request. Past APP.LOGIN_TRIES_LIMIT tries the player is sent to the login
 * screen instead.
 */
public class ValidationAsyncLogin {

    public interface ValidationAsyncLoginDelegate {
        void onSuccess();
    }

    public ValidationAsyncLogin(final Activity activity, final ValidationAsyncLoginDelegate delegate) {
        // The counter is incremented before the check. With a limit of 3, calls one to three log
        // in, and the fourth call goes to the login screen.
        if (++APP.LOGIN_TRIES > APP.LOGIN_TRIES_LIMIT) {
            gotoLogin(activity);
            return;
        }

        loginRequest(APP.EMAIL, APP.PASSWORD, new CustomRequest2Listener() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getInt(FIELD.SUCCESS) > 0) {
                        storeLogin(response);
                        delegate.onSuccess();
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reached for a zero or negative code, and after a JSONException from either
                // getInt or storeLogin.
                gotoLogin(activity);
            }

            @Override
            public void onError(Exception exception) {
                // A network error is only printed. There is no delegate call and no login screen,
                // and LOGIN_TRIES keeps its count.
                exception.printStackTrace();
            }
        });
    }

    private static void gotoLogin(Activity activity) {
        // Resetting here gives the next login a full set of tries; AccountTest expects 0 after
        // this redirect.
        APP.LOGIN_TRIES = 0;
        Intent intent = new Intent(activity, LoginActivity.class);
        // If LoginActivity is already in the task, the screens above it are closed instead of
        // stacking a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
    }

    /**
     * Posts a full login to the login endpoint; the server also sets the session cookie.
     */
    public static void loginRequest(String email, String password, CustomRequest2Listener listener) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("email", email);
        params.put("pwd", password);
        params.put("full_login", "");
        // The parameters become the JSON body; full_login is sent with an empty value.
        new CustomRequest2(URLS.PLAYER_LOGIN_URL, new JSONObject(params), listener);
    }

    /**
     * Keeps a successful login's answer in APP and in the stored session.
     */
    public static void storeLogin(JSONObject response) throws JSONException {
        APP.LOGOUT = false;
        APP.LOGGED_IN = true;
        // A missing key throws before createLoginSession, so a partial answer can leave APP partly
        // updated while the stored session stays unchanged.
        APP.PLAYER_ID = response.getLong("player_id");
        APP.LANGUAGE_ID = response.getInt("language_id");
        APP.NEW_GAMES = response.getInt("new_games");
        APP.UNREAD_MESSAGES = response.getInt("unread_messages");
        APP.SERVER_DATE = MyDateUtils.toDate(response.getString("server_date"));
        APP.DEVICE_DATE = Calendar.getInstance().getTime();
        // Server time minus device time, in milliseconds. A server at 10:00:05 and a device at
        // 10:00:00 give 5000.
        APP.DATETIME_DIFF = APP.SERVER_DATE.getTime() - APP.DEVICE_DATE.getTime();
        APP.LAST_CHAT_UPDATE = MyDateUtils.toDate(response.getString("chat_date_updated"));
        APP.USERNAME = response.getString("username");
        APP.IMAGE_INDEX = response.getInt("image_index");
        // The email and password come from APP, so callers must set APP.EMAIL and APP.PASSWORD
        // before calling this.
        SessionManager.getInstance().createLoginSession(APP.EMAIL, APP.USERNAME, APP.PASSWORD,
                APP.PLAYER_ID, APP.LANGUAGE_ID, APP.IMAGE_INDEX);
    }
}
