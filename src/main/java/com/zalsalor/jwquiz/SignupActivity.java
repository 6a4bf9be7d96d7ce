/*
 * Collects a new player's profile image, language, username, password and email, checks them on
 * the device and posts them as a JSON signup request. onCreate wires the listeners, builds the
 * profile image list and requests the language list, whose reply fills the spinner through
 * LanguageAdapter with a placeholder entry of id 0 first. The image choice comes back from
 * ImageListActivity in onActivityResult and is kept in _image_index, which both the local checks
 * and the request read. On a successful reply the form values are copied into the APP globals and
 * the SessionManager login session, and a dialog then leads to LoginActivity.
 */
package com.zalsalor.jwquiz;

import com.zalsalor.jwquiz.utilities.URLS;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.zalsalor.jwquiz.database.TableLanguage;
import com.zalsalor.jwquiz.utilities.APP;
import com.zalsalor.jwquiz.utilities.AppRequestQueue;
import com.zalsalor.jwquiz.utilities.CustomRequest2;
import com.zalsalor.jwquiz.utilities.CustomRequest2Listener;
import com.zalsalor.jwquiz.utilities.FontManager;
import com.zalsalor.jwquiz.utilities.MediaManager;
import com.zalsalor.jwquiz.utilities.SessionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignupActivity extends AppCompatActivity {
    TextView btnSignup;
    EditText txtUsername, txtPassword, txtEmail;
    ProgressBar pBar;
    TextView tvImageError;
    ImageView imgProfile;
    Spinner cboLanguage;
    private int _sending_attempts = 0;
    // Session Manager Class
    SessionManager session;
    ArrayList<Integer> profileImages;
    ArrayList<TableLanguage> languageList;

    /**
     * Index into the profile_images resource array of the chosen picture. The value -1 means none
     * has been chosen yet, and the signup check rejects it. It is set only in onActivityResult and
     * is sent as image_index.
     */
    private int _image_index;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);

        _image_index = -1;
        // Stored globally because validateSignup sends it as device_id with the signup request.
        APP.DEVICE_ID = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        // Session Manager
        session = new SessionManager(getApplicationContext());

        // labels
        btnSignup = findViewById(R.id.btnSignup);
        txtUsername = findViewById(R.id.txtUsername);
        txtPassword = findViewById(R.id.txtPassword);
        txtEmail = findViewById(R.id.txtEmail);
        pBar = findViewById(R.id.progressBar1);
        imgProfile = findViewById(R.id.imgProfile);
        cboLanguage = findViewById(R.id.cboLanguage);
        tvImageError = findViewById(R.id.tvImageError);
        TextView tvAgree = findViewById(R.id.tvAgree);
        tvAgree.setMovementMethod(LinkMovementMethod.getInstance());

        // initializeLanguages only builds the language request. The spinner gets its adapter, and
        // the signup button is enabled, later inside that request's response handler.
        initializeListeners();
        initializeProfileImages();
        initializeLanguages();
        setupFonts();
    }

    private void initializeListeners() {
        findViewById(R.id.imgBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        imgProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SignupActivity.this, ImageListActivity.class);
                startActivityForResult(intent, ImageListActivity.REQUEST_CODE_IMAGE_PROFILE);
            }
        });

        // Any selection restores the normal spinner background, undoing the spinner_error
        // background that the signup check sets when the placeholder is left selected.
        AdapterView.OnItemSelectedListener languageListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> spinner, View container, int position, long id) {
                spinner.setBackgroundResource(R.drawable.spinner);
            }

            @Override
            public void onNothingSelected(AdapterView<?> spinner) {
            }

        };
        cboLanguage.setOnItemSelectedListener(languageListener);

        btnSignup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // play sound
                MediaManager.getInstance().playButton1();

                // Holds 0 while the form is valid, and otherwise the string resource id of the
                // first failed check. Resource ids are positive, so the test valid > 0 below
                // separates the two cases.
                int valid = 0;
                // Resets every field's background first, so only the field that fails this time is
                // marked.
                clearErrors();

                // Checks run in a fixed order and stop at the first failure: image, language,
                // username, password, then email. Only that one field is marked and toasted.
                if (_image_index == -1) {
                    imgProfile.setBackgroundResource(R.drawable.img_player_background_error);
                    valid = R.string.error_select_image;
                } else if (cboLanguage.getSelectedItemId() == 0) {
                    cboLanguage.setBackgroundResource(R.drawable.spinner_error);
                    valid = R.string.error_select_language;
                } else if (TextUtils.isEmpty(txtUsername.getText()))   {
                    txtUsername.setBackgroundResource(R.drawable.edittext_error);
                    valid = R.string.error_username_empty;
                } else {
                    // Trimming applies to this length check only; validateSignup sends the
                    // untrimmed text. For example, "  abc  " trims to "abc", which has length 3
                    // and fails with error_password_small.
                    String password = txtPassword.getText().toString().trim();
                    if (password.length() < 6) {
                        txtPassword.setBackgroundResource(R.drawable.edittext_error);
                        valid = R.string.error_password_small;
                    }
                    else {
                        // Because matches() is used rather than find(), Patterns.EMAIL_ADDRESS
                        // must match the whole text.
                        if (!Patterns.EMAIL_ADDRESS.matcher(txtEmail.getText()).matches()) {
                            txtEmail.setBackgroundResource(R.drawable.edittext_error);
                            valid = R.string.error_email_pattern;
                        }
                    }
                }
                if (valid > 0) {
                    APP.ToastShow(SignupActivity.this, valid);
                } else {
                    validateSignup();
                }
            }
        });
    }

    /**
     * Restores the normal backgrounds of the five fields that the signup check can mark with an
     * error drawable.
     */
    private void clearErrors() {
        imgProfile.setBackgroundResource(R.drawable.img_player_background_active);
        cboLanguage.setBackgroundResource(R.drawable.spinner);
        txtUsername.setBackgroundResource(R.drawable.edittext_rounded);
        txtPassword.setBackgroundResource(R.drawable.edittext_rounded);
        txtEmail.setBackgroundResource(R.drawable.edittext_rounded);
    }

    private void setupFonts() {
        FontManager.setTypeface(findViewById(R.id.tvActivityTitle));
        FontManager.setTypefaceBold(btnSignup);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Closes this screen with a slide animation; the imgBack button routes here as well.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_right_out);
    }

    /**
     * Sends the signup form as a JSON object to PLAYER_SIGNUP_URL and acts on the integer success
     * code in the reply. It runs only after every local check passes. It shows the progress bar,
     * which both the response handler and the error handler hide.
     */
    private void validateSignup() {
        // mostra loading widgets
        pBar.setVisibility(View.VISIBLE);

        String username = txtUsername.getText().toString();
        String password = txtPassword.getText().toString();
        String email = txtEmail.getText().toString();
        // Takes the adapter's item id for the selected position, which LanguageAdapter maps to the
        // language's own id rather than to the list position.
        Long languageId = cboLanguage.getAdapter().getItemId(cboLanguage.getSelectedItemPosition());

        Map<String, String> params = new HashMap<>();
        params.put("usr", username);
        params.put("pwd", password);
        params.put("email", email);
        params.put("device_id", APP.DEVICE_ID);
        params.put("language_id", String.valueOf(languageId));
        params.put("image_index", String.valueOf(_image_index));

        // Every value in the map is a String, so numbers are sent as JSON strings: image_index 5
        // becomes "5" and language_id 3 becomes "3".
        JSONObject dataObj = new JSONObject(params);

        // Empties the cache of the shared request queue before this request is built.
        AppRequestQueue.getInstance(this).getRequestQueue().getCache().clear();

        new CustomRequest2(URLS.PLAYER_SIGNUP_URL, dataObj, new CustomRequest2Listener() {
            @Override
            public void onResponse(JSONObject response) {
                // esconde loading widgets
                pBar.setVisibility(View.GONE);

                int success = 0;
                try {
                    success = response.getInt("success");
                    long player_id=0;

                    // Codes -20 and -10 mark and blank the clashing email or username field so the
                    // player retypes it. Codes -1 and 0, and any code not listed, only show a
                    // toast. Code 1 is the only one that signs the player in.
                    switch (success) {
                        case -20:
                            // email already exists
                            txtEmail.setBackgroundResource(R.drawable.edittext_error);
                            txtEmail.setText("");
                            APP.ToastShow(SignupActivity.this, R.string.message_email_exists);
                            break;
                        case -10:
                            // Username already exists
                            txtUsername.setBackgroundResource(R.drawable.edittext_error);
                            txtUsername.setText("");
                            APP.ToastShow(SignupActivity.this, R.string.message_username_exists);
                            break;
                        case -1:
                            // Connection error
                            APP.ToastShow(SignupActivity.this, R.string.message_connection_problem);
                            break;
                        case 0:
                            APP.ToastShow(SignupActivity.this, R.string.message_signup_problem);
                            break;
                        case 1:
                            // Values are read again from the widgets and the spinner rather than
                            // from the request map, then mirrored into the session by
                            // createLoginSession.
                            APP.EMAIL = txtEmail.getText().toString();
                            APP.USERNAME = txtUsername.getText().toString();
                            APP.PASSWORD = txtPassword.getText().toString();
                            APP.LANGUAGE_ID = (int) cboLanguage.getAdapter().getItemId(cboLanguage.getSelectedItemPosition());
                            APP.IMAGE_INDEX = _image_index;
                            // If player_id is missing, this throws into the catch below. By then
                            // APP.EMAIL, USERNAME, PASSWORD, LANGUAGE_ID and IMAGE_INDEX are
                            // already set, but the session has not been created and the dialog has
                            // not been shown.
                            player_id = response.getLong("player_id");
                            APP.PLAYER_ID = player_id;
                            session.createLoginSession(APP.EMAIL, APP.USERNAME, APP.PASSWORD, APP.PLAYER_ID, APP.LANGUAGE_ID, APP.IMAGE_INDEX);
                            session.setUsername(APP.USERNAME);
                            APP.LOGOUT = false;
                            APP.LOGGED_IN = true;

                            // return to login
                            AlertDialog.Builder alertDialog = new AlertDialog.Builder(SignupActivity.this);
                            alertDialog.setTitle(R.string.title_signup_success);
                            alertDialog.setMessage(R.string.message_signup_completed);
                            // Both the OK button and cancelling the dialog, which this allows,
                            // lead to gotoLogin, so the player leaves through LoginActivity either
                            // way.
                            alertDialog.setCancelable(true);
                            alertDialog.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    gotoLogin();
                                }
                            });
                            alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    gotoLogin();
                                }
                            });
                            alertDialog.show();
                            break;
                        default:
                            APP.ToastShow(SignupActivity.this, R.string.message_signup_problem);
                    }
                } catch (JSONException e) {
                    // Reached when success or player_id is missing or not a number. Only the
                    // progress bar is hidden, and the player sees no message.
                    e.printStackTrace();
                    // esconde loading widgets
                    pBar.setVisibility(View.GONE);
                }
            }

            // Network or request failures land here and get the generic signup-problem toast.
            @Override
            public void onError(Exception exception) {
                exception.printStackTrace();
                // esconde loading widgets
                pBar.setVisibility(View.GONE);
                APP.ToastShow(SignupActivity.this, R.string.message_signup_problem);
            }
        });
    }

    /**
     * Sets APP.LOGOUT to true, which makes WelcomeActivity skip its automatic login. It then
     * closes this screen and opens LoginActivity.
     */
    private void gotoLogin() {
        APP.LOGOUT = true;
        finish();
        final Intent intent = new Intent(SignupActivity.this, LoginActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only an OK result from the image picker is handled here; other results and other request
        // codes go to the superclass.
        if (requestCode==ImageListActivity.REQUEST_CODE_IMAGE_PROFILE)
            if (resultCode == RESULT_OK)
            {
                imgProfile.setBackgroundResource(R.drawable.img_player_background_active);
                TypedArray imgs = getResources().obtainTypedArray(R.array.profile_images);  // array de imagens
                // A missing extra gives 0, the first image. The index picks a drawable from
                // profile_images, falling back to img_player_unknown when that slot holds no
                // resource id. The TypedArray is recycled right after.
                _image_index = data.getIntExtra("image_index", 0);
                imgProfile.setImageResource(imgs.getResourceId(_image_index, R.drawable.img_player_unknown));
                imgs.recycle();
            }
            else
            super.onActivityResult(requestCode, resultCode, data);
        else
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Collects the drawable resource ids of the profile_images array into profileImages, using
     * img_profile_028 for any slot without a resource id.
     */
    private void initializeProfileImages() {
        profileImages = new ArrayList<>();
        // The length is read with getIntArray on the same resource, so imgs has one slot per array
        // entry.
        Integer[] imgs = new Integer[getResources().getIntArray(R.array.profile_images).length];
        TypedArray images = getResources().obtainTypedArray(R.array.profile_images);
        for (int i = 0; i < imgs.length; i++) {
            imgs[i] = images.getResourceId(i, R.drawable.img_profile_028);
        }
        images.recycle();
        profileImages.addAll(Arrays.asList(imgs));
    }

    /**
     * Requests the language list with action=list. When success is positive, it builds
     * languageList as a placeholder with id 0 followed by each server language, attaches it to the
     * spinner and enables the signup button. A missing or non-positive success leaves the spinner
     * without an adapter and shows nothing. A failed request shows a connection toast.
     */
    private void initializeLanguages()
    {
        languageList = new ArrayList<>();
        Map<String, String> params = new HashMap<>();
        params.put("action", "list");
        JSONObject dataObj = new JSONObject(params);

        new CustomRequest2(URLS.PLAYER_LANGUAGES_URL, dataObj, new CustomRequest2Listener() {
            @Override
            public void onResponse(JSONObject response) {
                // esconde loading widgets
                pBar.setVisibility(View.GONE);

                int found = 0;
                try {
                    found = response.getInt("success");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (found > 0) {
                    try {
                        JSONArray languages = response.getJSONArray("languages");
                        // The placeholder must come first with id 0, because the signup check
                        // treats id 0 as no language chosen.
                        TableLanguage language = new TableLanguage(0, getString(R.string.select_language));
                        languageList.add(language);
                        for (int i = 0; i < languages.length(); i++) {
                            JSONObject jsonLanguage = languages.getJSONObject(i);
                            Integer language_id = jsonLanguage.getInt("language_id");
                            String name = jsonLanguage.getString("name");
                            language = new TableLanguage(language_id, name);
                            languageList.add(language);
                        }

                        // attaching data adapter to spinner
                        LanguageAdapter languageAdapter = new LanguageAdapter(SignupActivity.this, languageList);
                        cboLanguage.setAdapter(languageAdapter);
                        btnSignup.setEnabled(true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(Exception exception) {
                exception.printStackTrace();
                // esconde loading widgets
                pBar.setVisibility(View.GONE);
                APP.ToastShow(SignupActivity.this, R.string.message_connection_problem);
            }
        });
    }

    /**
     * Feeds languageList to the spinner. Its item id is the language id, which the signup check
     * and validateSignup rely on.
     */
    private class LanguageAdapter extends BaseAdapter {

        private LayoutInflater inflater;
        private ArrayList<TableLanguage> data;

        public LanguageAdapter(SignupActivity activity, ArrayList<TableLanguage> data)
        {
            this.data = data;
            inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // A null list gives an empty spinner instead of an exception.
            if (data != null)
                return data.size();
            return 0;
        }

        @Override
        public TableLanguage getItem(int i) {
            return data.get(i);
        }

        @Override
        public long getItemId(int i) {
            return data.get(i).getId();
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            // Reuses the recycled row when one is passed in, and inflates list_item_language only
            // when it is not.
            if (view==null)
                view = inflater.inflate(R.layout.list_item_language, null);

            TextView textView = view.findViewById(R.id.textView);

            textView.setText(data.get(i).getName());
            // The row's TextView also carries the language id as its tag.
            textView.setTag(data.get(i).getId());
            return view;
        }
    }

}
