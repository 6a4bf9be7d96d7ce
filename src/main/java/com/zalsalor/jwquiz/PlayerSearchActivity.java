/*
 * Looks up an opponent by the name typed into the search field. The search button posts that text
 * as "username" to the player search URL. When the reply has a positive success and a player_id, a
 * TablePlayer is built from the id and the field's current text. A positive id opens a
 * confirmation dialog whose OK button starts a new game against that player and closes this
 * screen. An id of 0 or less shows a not-found toast. The player field is shared between the reply
 * handler and the dialog's OK listener.
 */
package com.zalsalor.jwquiz;

import com.zalsalor.jwquiz.utilities.URLS;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;

import com.zalsalor.jwquiz.database.TablePlayer;
import com.zalsalor.jwquiz.utilities.APP;
import com.zalsalor.jwquiz.utilities.CustomRequest2;
import com.zalsalor.jwquiz.utilities.CustomRequest2Listener;
import com.zalsalor.jwquiz.utilities.FontManager;
import com.zalsalor.jwquiz.utilities.MediaManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayerSearchActivity extends AppCompatActivity {

    EditText txtSearch;
    ImageButton btnSearch;
    ProgressBar pBar;

    /**
     * Replaced on every successful search reply and read later by the OK button, so OK always uses
     * the most recent result.
     */
    TablePlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player_search);

        txtSearch = findViewById(R.id.txtSearch);
        btnSearch = findViewById(R.id.btnSearch);
        pBar = findViewById(R.id.progressBar1);

        initializeListeners();
        setupFonts();

    }

    private void initializeListeners() {
        ImageButton imgButton = findViewById(R.id.imgBack);
        imgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MediaManager.getInstance().playButton1();
                onBackPressed();
            }
        });

        btnSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MediaManager.getInstance().playButton1();
                // The text is sent as typed, with no trimming and no empty check, so an empty
                // field still sends a request.
                findPlayer(txtSearch.getText().toString());
            }
        });
    }

    private void setupFonts() {
        FontManager.setTypeface(findViewById(R.id.tvActivityTitle));
    }

    private void findPlayer(String username) {
        pBar.setVisibility(View.VISIBLE);

        Map<String, String> map = new HashMap<String, String>();
        map.put("username", username);

        JSONObject jsonObj = new JSONObject(map);

        new CustomRequest2(URLS.PLAYER_SEARCH_URL, jsonObj,
                new CustomRequest2Listener() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        pBar.setVisibility(View.GONE);

                        // Defaults to 0 so a missing or non-numeric "success" skips the result
                        // handling below.
                        int success = 0;
                        try {
                            success = jsonObject.getInt("success");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            if (success > 0) {
                                // A successful reply without player_id shows nothing at all, not
                                // even the not-found toast.
                                if (jsonObject.has("player_id")) {
                                    player = new TablePlayer();
                                    player.setPlayerId(jsonObject.getLong("player_id"));
                                    // Takes the name from the field when the reply arrives, not
                                    // the string that was sent. If the text was edited in between,
                                    // the name shown and passed on is the edited text.
                                    player.setUsername(txtSearch.getText().toString());

                                    if (player.getPlayerId() > 0) {
                                        // Wraps the activity in MyAlertDialogStyle so the dialog
                                        // takes that theme instead of the activity's.
                                        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(
                                                PlayerSearchActivity.this, R.style.MyAlertDialogStyle));
                                        builder.setTitle(txtSearch.getText())
                                                .setMessage(R.string.question_play_with_player)
                                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        // Reads the id and name from the player field when
                                                        // OK is pressed, not from local copies.
                                                        Intent intent = new Intent(getApplicationContext(), GameQuestionActivity.class);
                                                        intent.putExtra("player_id", player.getPlayerId());
                                                        intent.putExtra("action", "new_game");
                                                        intent.putExtra("username", player.getUsername());
                                                        startActivity(intent);
                                                        finish();
                                                        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
                                                    }
                                                })
                                                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        dialogInterface.dismiss();
                                                    }
                                                })
                                                .create();

                                        builder.show();
                                    } else
                                        APP.ToastShow(PlayerSearchActivity.this, R.string.message_player_not_found);
                                }
                            }
                        } catch (JSONException e) {
                            // Covers getLong on player_id. A non-numeric id lands here and shows
                            // nothing.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        e.printStackTrace();
                        // Only hides the bar. The user gets no message and can search again.
                        pBar.setVisibility(View.GONE);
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
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.stable, R.anim.slide_right_out);
    }
}
