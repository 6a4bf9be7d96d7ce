/*
 * Lets the player log in with an email and a password. The email field starts from APP.EMAIL. The
 * button trims the email but not the password and passes both to
 * ValidationAsyncLogin.loginRequest, with a progress bar showing while it waits. The reply's
 * success code picks the outcome: -2 shows a dialog telling the player to check the inbox and spam
 * folder, -1 shows a wrong-login toast and 0 a connection toast. Any other code stores the login
 * and opens MainActivity as a fresh task. A network error hides the bar and shows the connection
 * toast.
 */
package com.zalsalor.jwquiz;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;

import com.zalsalor.jwquiz.utilities.APP;
import com.zalsalor.jwquiz.utilities.CustomRequest2Listener;
import com.zalsalor.jwquiz.utilities.FontManager;
import com.zalsalor.jwquiz.utilities.MediaManager;
import com.zalsalor.jwquiz.utilities.ValidationAsyncLogin;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {
    EditText txtEmail, txtPassword;
    TextView btnLogin;
    ProgressBar pBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        txtEmail = findViewById(R.id.txtEmail);
        txtPassword = findViewById(R.id.txtPassword);
        btnLogin = findViewById(R.id.btnLogin);
        pBar = findViewById(R.id.progressBar1);
        txtEmail.setText(APP.EMAIL);

        findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        btnLogin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                MediaManager.getInstance().playButton1();
                // Only the email is trimmed; the password goes through exactly as typed, so spaces
                // in it are kept.
                LoginRequest(txtEmail.getText().toString().trim(), txtPassword.getText().toString());
            }
        });

        FontManager.setTypeface(findViewById(R.id.tvActivityTitle));
        FontManager.setTypefaceBold(btnLogin);
    }

    private void LoginRequest(final String email, final String password) {
        // Both listener paths hide the bar again, on a reply and on an error.
        pBar.setVisibility(View.VISIBLE);
        ValidationAsyncLogin.loginRequest(email, password, new CustomRequest2Listener() {
            @Override
            public void onResponse(JSONObject response) {
                pBar.setVisibility(View.GONE);
                try {
                    // A reply without "success" throws JSONException, which is caught below and
                    // only printed, so the screen stays as it is.
                    switch (response.getInt("success")) {
                        case -2:
                            new AlertDialog.Builder(new ContextThemeWrapper(LoginActivity.this, R.style.MyAlertDialogStyle))
                                    .setTitle(R.string.attention)
                                    .setMessage(R.string.message_check_your_inbox_and_spam_folder)
                                    .setNeutralButton(android.R.string.ok, null)
                                    .show();
                            break;
                        case -1:
                            APP.ToastShow(LoginActivity.this, R.string.message_wrong_login);
                            break;
                        case 0:
                            APP.ToastShow(LoginActivity.this, R.string.message_connection_problem);
                            break;
                        default:
                            // The default case covers every value other than -2, -1 and 0.
                            // APP.EMAIL and APP.PASSWORD are set before storeLogin because
                            // storeLogin copies them into the stored session; in the other order
                            // the session would keep the previous values.
                            APP.EMAIL = email;
                            APP.PASSWORD = password;
                            // Reset so the re-login limit counted by ValidationAsyncLogin starts
                            // afresh for this session.
                            APP.LOGIN_TRIES = 0;
                            ValidationAsyncLogin.storeLogin(response);

                            Intent i = new Intent(getApplicationContext(), MainActivity.class);
                            // NEW_TASK with CLEAR_TASK removes this screen and any below it, so
                            // Back from MainActivity does not come back here.
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(i);
                            finish();
                            overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
                            break;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Exception exception) {
                exception.printStackTrace();
                pBar.setVisibility(View.GONE);
                APP.ToastShow(LoginActivity.this, R.string.message_connection_problem);
            }
        });
    }
}
