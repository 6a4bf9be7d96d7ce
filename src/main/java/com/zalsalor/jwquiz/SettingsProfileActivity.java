/*
 * Lets the player change three profile properties: whether they appear in random selection, their
 * profile image and their language. Each change goes to the server through updateProfileProperty.
 * A language or image change is applied to APP and SessionManager only after the server reports
 * success. The random-selection switch saves locally at once. The language list is fetched from
 * the server when the screen opens. Its selection listener is built in initializeListeners but
 * attached only after the list is loaded and the current language is selected, so building the
 * list never asks for confirmation. A refused or failed language change puts the stored language
 * back in the spinner.
 */
package com.zalsalor.jwquiz;

import com.zalsalor.jwquiz.utilities.URLS;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zalsalor.jwquiz.database.TableLanguage;
import com.zalsalor.jwquiz.utilities.APP;
import com.zalsalor.jwquiz.utilities.CustomRequest2;
import com.zalsalor.jwquiz.utilities.CustomRequest2Listener;
import com.zalsalor.jwquiz.utilities.FontManager;
import com.zalsalor.jwquiz.utilities.MediaManager;
import com.zalsalor.jwquiz.utilities.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsProfileActivity extends AppCompatActivity {

    private Switch switchRandom;
    private ImageView imgProfile;
    private Spinner cboLanguage;
    private ProgressBar pBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_profile);

        switchRandom = findViewById(R.id.switch_random);
        imgProfile = findViewById(R.id.imgProfile);
        cboLanguage = findViewById(R.id.cboLanguage);
        pBar = findViewById(R.id.progressBar);

        // The saved state is applied before the listener is attached, so opening the screen sends
        // no update.
        switchRandom.setChecked(SessionManager.getInstance().getRandomSelection());
        TypedArray drawables = getResources().obtainTypedArray(R.array.profile_images);
        // APP.IMAGE_INDEX indexes the profile_images array. If that slot holds no resource,
        // img_player_man is shown instead.
        imgProfile.setImageResource(drawables.getResourceId(APP.IMAGE_INDEX, R.drawable.img_player_man));
        // A TypedArray must be recycled after use.
        drawables.recycle();

        initializeListeners();
        // This must run after initializeListeners, because the load callback attaches
        // spinnerLanguageListener. If the order were swapped, a null listener would be attached.
        initializeLanguages();
        setupFonts();
    }

    private void initializeListeners() {
        ImageButton imgBack = findViewById(R.id.imgBack);
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaManager.getInstance().playButton1();
                onBackPressed();
            }
        });

        switchRandom.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SessionManager.getInstance().setRandomSelection(isChecked);
                // The server flag is the inverse of the switch: checked sends hidden=0 and
                // unchecked sends hidden=1. SessionManager is updated before the server answers.
                updateProfileProperty("hidden", isChecked ? 0 : 1);
            }
        });

        imgProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Intent intent = new Intent(SettingsProfileActivity.this, ImageListActivity.class);
                // The chosen image comes back through onActivityResult under the same request
                // code.
                startActivityForResult(intent, ImageListActivity.REQUEST_CODE_IMAGE_PROFILE);
            }
        });

        spinnerLanguageListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, final View v, final int position, long id) {
                // The id comes from LanguageAdapter.getItemId, so it is a language id, not a
                // position. For example, with items [placeholder 0, 3, 7] and APP.LANGUAGE_ID 3,
                // picking 7 opens the dialog. Yes sends language_id=7, and No reselects position
                // 1.
                final int language_id = (int) id;
                // Re-selecting the current language does nothing, and the placeholder (id 0) puts
                // it back. Any other choice asks for confirmation first.
                if (language_id == 0) {
                    selectLanguageId(APP.LANGUAGE_ID);
                } else if (language_id != APP.LANGUAGE_ID) {
                    APP.AlertYesNo(SettingsProfileActivity.this, R.string.attention, R.string.question_language_will_change,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    updateProfileProperty("language_id", language_id);
                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    selectLanguageId(APP.LANGUAGE_ID);
                                }
                            });
                    parent.setBackgroundResource(R.drawable.spinner);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ImageListActivity.REQUEST_CODE_IMAGE_PROFILE) {
            if (resultCode == RESULT_OK) {
                // A missing extra reads as 0. The server is contacted only when the index differs
                // from the current image.
                int imageIndex = data.getIntExtra("image_index", 0);
                if (imageIndex != APP.IMAGE_INDEX)
                    updateProfileProperty("image_index", imageIndex);
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void setupFonts() {
        FontManager.setTypeface(findViewById(R.id.tvActivityTitle));
        FontManager.setTypefaceBold(switchRandom);
    }

    /**
     * Linear scan by item id that stops at the first match. If no item has the id, the selection
     * is left unchanged. Once the listener is attached, a selection made here comes back as the
     * stored language id, which takes neither branch of the listener.
     */
    private void selectLanguageId(int language_id) {
        for (int i = 0; i < cboLanguage.getAdapter().getCount(); i++) {
            if ((int) cboLanguage.getAdapter().getItemId(i) == language_id) {
                cboLanguage.setSelection(i);
                break;
            }
        }
    }

    /**
     * languageList is rebuilt by initializeLanguages. spinnerLanguageListener is created by
     * initializeListeners and attached later.
     */
    ArrayList<TableLanguage> languageList;
    AdapterView.OnItemSelectedListener spinnerLanguageListener;

    private void initializeLanguages() {
        languageList = new ArrayList<TableLanguage>();

        // The request body is just action=list. The reply must hold "success" and a "languages"
        // array of objects with language_id and name.
        Map<String, String> params = new HashMap<String, String>();
        params.put("action", "list");

        JSONObject parameters = new JSONObject(params);

        new CustomRequest2(URLS.PLAYER_LANGUAGES_URL, parameters, new CustomRequest2Listener() {
            @Override
            public void onResponse(JSONObject response) {
                // A reply without a "success" key leaves this at 0, so nothing is loaded and the
                // spinner stays empty.
                int success = 0;
                try {
                    success = response.getInt("success");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (success > 0) {
                    try {
                        JSONArray languages = response.getJSONArray("languages");

                        //placeholder entry shown first, with id 0
                        TableLanguage tableLanguage = new TableLanguage(0, getString(R.string.select_language));
                        // The placeholder always sits at position 0 with id 0. The listener treats
                        // id 0 as "put the stored language back".
                        languageList.add(tableLanguage);

                        for (int i = 0; i < languages.length(); i++) {
                            JSONObject obj = languages.getJSONObject(i);
                            // A missing or non-integer field throws JSONException. The catch below
                            // then skips setting the adapter, so the spinner stays empty even
                            // though some entries are already in the list.
                            Integer id = obj.getInt("language_id");
                            String name = obj.getString("name");
                            TableLanguage language = new TableLanguage(id, name);
                            languageList.add(language);
                        }
                        LanguageAdapter adapter = new LanguageAdapter(SettingsProfileActivity.this, languageList);
                        cboLanguage.setAdapter(adapter);

                        // The stored language is selected before the listener is attached, so this
                        // initial choice never opens the confirmation dialog.
                        selectLanguageId(APP.LANGUAGE_ID);

                        cboLanguage.setOnItemSelectedListener(spinnerLanguageListener);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Feeds the language list to the spinner. Row ids are language ids, so the selection listener
     * and selectLanguageId can both work with ids instead of positions.
     */
    private class LanguageAdapter extends BaseAdapter {
        private ArrayList<TableLanguage> data;
        private LayoutInflater inflater;

        public LanguageAdapter(SettingsProfileActivity settingsProfileActivity, ArrayList<TableLanguage> _data) {
            data = _data;
            inflater = (LayoutInflater) settingsProfileActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // A null list counts as empty, so the spinner shows no rows.
            if (data != null)
                return data.size();
            return 0;
        }

        @Override
        public TableLanguage getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return data.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            // Recycled rows are reused and a new row is inflated only when none is given. Each
            // row's text and tag are always reset for its position.
            if (convertView == null) {
                vi = inflater.inflate(R.layout.list_item_language, null);
            }
            TextView textView = vi.findViewById(R.id.textView);
            textView.setText(data.get(position).getName());
            textView.setTag(data.get(position).getId());
            return vi;
        }
    }


    /**
     * Shows the progress bar and sends action=update with one field. For example, picking image 4
     * sends {action: "update", image_index: "4"}. On success the value is copied into APP and
     * SessionManager and a toast is shown. A failure is rolled back in the spinner only for
     * language_id.
     */
    public void updateProfileProperty(final String field, final int value) {
        pBar.setVisibility(View.VISIBLE);

        Map<String, String> params = new HashMap<String, String>();
        params.put("action", "update");
        // The value is sent as a string, like every other entry in the map.
        params.put(field, String.valueOf(value));

        JSONObject parameters = new JSONObject(params);

        new CustomRequest2(
                URLS.PLAYER_PLAYER_URL,
                parameters,
                new CustomRequest2Listener() {

                    @Override
                    public void onResponse(JSONObject response) {
                        // The bar is hidden on every reply, whatever the outcome.
                        pBar.setVisibility(View.GONE);

                        try {
                            int success = response.getInt("success");

                            if (success > 0) {

                                // Only language_id and image_index are stored here. The hidden
                                // flag was already saved locally by the switch listener, so a
                                // success for it only shows the toast.
                                if (field.equals("language_id")) {
                                    APP.LANGUAGE_ID = value;
                                    SessionManager.getInstance().setLanguageId(value);
                                } else if (field.equals("image_index")) {
                                    APP.IMAGE_INDEX = value;
                                    SessionManager.getInstance().setImageIndex(value);

                                    // The image change is posted to the UI thread before the view
                                    // is touched.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            TypedArray drawables = getResources().obtainTypedArray(R.array.profile_images);
                                            imgProfile.setImageResource(drawables.getResourceId(value, R.drawable.img_player_man));
                                            drawables.recycle();
                                        }
                                    });
                                }

                                APP.ToastShow(SettingsProfileActivity.this, R.string.message_setting_changed);
                            } else if (field.equals("language_id")) {
                                // a refused language is put back in the spinner
                                selectLanguageId(APP.LANGUAGE_ID);
                                // A result of -5 also shows the message_language_cannot_change
                                // alert. Any other non-positive result only reselects the stored
                                // language.
                                if (success == -5)
                                    APP.AlertNeutral(SettingsProfileActivity.this, R.string.report, R.string.message_language_cannot_change, null);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        // The bar is hidden on error as well. Only the language is put back; the
                        // hidden switch and image stay as they were when the request was sent.
                        pBar.setVisibility(View.GONE);
                        e.printStackTrace();
                        // the language was not saved: the spinner shows the stored one again
                        if (field.equals("language_id")) selectLanguageId(APP.LANGUAGE_ID);
                    }
                });
    }

    @Override
    protected void onResume() {
        APP.onResume(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        APP.onPause(this);
        super.onPause();
    }
    @Override
    public void onBackPressed() {
        // After the default back handling, the exit uses the stable and slide_right_out animation
        // pair.
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.stable, R.anim.slide_right_out);
    }
}
