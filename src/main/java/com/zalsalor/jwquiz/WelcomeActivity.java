/*
 * Opening screen that either signs a returning player in automatically or offers signup and login
 * buttons. onCreate clears the app's notifications and loads the APP globals. When a stored email
 * and password exist and APP.LOGOUT is false, it hides the buttons and sends LoginRequest;
 * otherwise the buttons show. A successful login reply fills the APP globals, refreshes the
 * session when needed and moves on to MainActivity, while each refusal or failure shows the
 * buttons again.
 */
package com.zalsalor.jwquiz;

import com.zalsalor.jwquiz.utilities.URLS;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;

import com.zalsalor.jwquiz.utilities.APP;
import com.zalsalor.jwquiz.utilities.CustomRequest2;
import com.zalsalor.jwquiz.utilities.CustomRequest2Listener;
import com.zalsalor.jwquiz.utilities.FontManager;
import com.zalsalor.jwquiz.utilities.MediaManager;
import com.zalsalor.jwquiz.utilities.MyDateUtils;
import com.zalsalor.jwquiz.utilities.SessionManager;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeActivity extends AppCompatActivity {
    TextView btnSignup, btnLogin;
    SessionManager session;
    View viewSignupLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);

        NotificationManager nMgr = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Removes every notification this app has posted as soon as this screen opens.
        nMgr.cancelAll();

        // Session Manager
        session = new SessionManager(getApplicationContext());

        // widgets
        btnSignup = findViewById(R.id.btnSignup);
        btnLogin = findViewById(R.id.btnLogin);
        viewSignupLogin = findViewById(R.id.layout_signup_login);

        // Must run before the check below, which reads APP.EMAIL, APP.PASSWORD and APP.LOGOUT.
        APP.setupGlobalVars();
        initializeListeners();
        setupFonts();

        // SignupActivity.gotoLogin sets APP.LOGOUT to true, so after a signup this check fails and
        // the buttons are shown instead of an automatic login.
        if (!APP.EMAIL.equals("") && !APP.PASSWORD.equals("") && !APP.LOGOUT)
        {
            viewSignupLogin.setVisibility(View.GONE);
            LoginRequest();
        }
        else
            viewSignupLogin.setVisibility(View.VISIBLE);
    }

    private void initializeListeners() {
        // button Signup click event
        btnSignup.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // play sound
                MediaManager.getInstance().playButton1();
                // Launch Signup activity
                Intent intent= new Intent(getApplicationContext(), SignupActivity.class);
                startActivity(intent);
                // Slides forward; SignupActivity.onBackPressed uses the mirrored animation on the
                // way back.
                overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
            }
        });

        // button Login click event
        btnLogin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // play sound
                MediaManager.getInstance().playButton1();
                // Launch Login activity
                Intent i = new Intent(getApplicationContext(), LoginActivity.class);
                startActivity(i);
                overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
            }
        });
    }

    private void setupFonts() {
        FontManager.setTypefaceBold(btnSignup);
        FontManager.setTypefaceBold(btnLogin);
    }

    /**
     * Posts the stored email and password to PLAYER_LOGIN_URL. An IMAGE_INDEX of 0 adds an empty
     * full_login key. In that case the success branch also takes username and image_index from the
     * reply and rewrites the login session.
     */
    private void LoginRequest() {
        Map<String,String> params = new HashMap<String,String>();
        params.put("email", APP.EMAIL);
        params.put("pwd", APP.PASSWORD);
        if (APP.IMAGE_INDEX == 0) {
            // full login
            params.put("full_login", "");
        }

        JSONObject dataObj = new JSONObject(params);

        new CustomRequest2(URLS.PLAYER_LOGIN_URL, dataObj, new CustomRequest2Listener() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    int success = response.getInt("success");
                    // Code -2 asks the player to check their inbox and spam folder and shows the
                    // buttons after OK. Codes -1 and 0 toast and show the buttons at once. Every
                    // other code, positive or not, is treated as success.
                    switch (success) {
                        case -2:
                            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(WelcomeActivity.this, R.style.MyAlertDialogStyle));
                            builder.setTitle(R.string.attention)
                                    .setMessage(R.string.message_check_your_inbox_and_spam_folder)
                                    .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            viewSignupLogin.setVisibility(View.VISIBLE);
                                            dialog.dismiss();
                                        }
                                    })
                                    .create();
                            builder.show();
                            break;
                        case -1:
                            APP.ToastShow(WelcomeActivity.this, R.string.message_wrong_login);
                            viewSignupLogin.setVisibility(View.VISIBLE);
                            break;
                        case 0:
                            APP.ToastShow(WelcomeActivity.this, R.string.message_connection_problem);
                            viewSignupLogin.setVisibility(View.VISIBLE);
                            break;
                        default:
                            APP.LOGOUT = false;
                            APP.LOGGED_IN = true;
                            APP.PLAYER_ID = response.getLong("player_id");
                            APP.LANGUAGE_ID = response.getInt("language_id");
                            APP.NEW_GAMES = response.getInt("new_games");
                            APP.UNREAD_MESSAGES = response.getInt("unread_messages");
                            APP.SERVER_DATE = MyDateUtils.toDate(response.getString("server_date"));
                            APP.DEVICE_DATE = Calendar.getInstance().getTime();
                            // Milliseconds the server clock is ahead of the device. For example,
                            // server 10:00:05 and device 10:00:00 give 5000; the value is negative
                            // when the device is ahead.
                            APP.DATETIME_DIFF = APP.SERVER_DATE.getTime() - APP.DEVICE_DATE.getTime();
                            APP.LAST_CHAT_UPDATE = MyDateUtils.toDate(response.getString("chat_date_updated"));

                            // Tests the same condition as the full_login flag in the request, so
                            // username and image_index are expected in the reply only then.
                            if (APP.IMAGE_INDEX == 0)
                            {
                                APP.USERNAME = response.getString("username");
                                APP.IMAGE_INDEX = response.getInt("image_index");
                                session.createLoginSession(APP.EMAIL, APP.USERNAME, APP.PASSWORD, APP.PLAYER_ID, APP.LANGUAGE_ID, APP.IMAGE_INDEX);
                            }
                            // Launch main activity
                            Intent i = new Intent(getApplicationContext(), MainActivity.class);
                            startActivity(i);
                            // finish removes this screen, so pressing back from MainActivity does
                            // not return to it.
                            finish();
                            overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
                            break;
                    }
                } catch (JSONException e) {
                    // A missing or malformed field ends here with no message, and the buttons stay
                    // hidden. APP fields assigned before the failing read keep their new values.
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Exception exception) {
                exception.printStackTrace();
                // as with a refused session: the player may log in or sign up again
                APP.ToastShow(WelcomeActivity.this, R.string.message_connection_problem);
                viewSignupLogin.setVisibility(View.VISIBLE);
            }
        });
    }
}
