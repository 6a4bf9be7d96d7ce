/*
 * Lets the player choose an opponent: a favorite, a name search, a random player at a chosen
 * level, or no opponent. The favorite and name buttons open their screens and close this one, and
 * the single button starts a new game at once with APP.PLAYER_ID. The random button opens a level
 * dialog whose dismiss listener either calls randomPlayer with the picked level or closes the
 * screen. randomPlayer posts the request to the player search URL and starts a new game only when
 * the reply has a positive success and a positive player_id. The level dialog's click listeners
 * and its dismiss listener share _selected_level.
 */
package com.zalsalor.jwquiz;

import com.zalsalor.jwquiz.utilities.URLS;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zalsalor.jwquiz.utilities.APP;
import com.zalsalor.jwquiz.utilities.CustomRequest2;
import com.zalsalor.jwquiz.utilities.CustomRequest2Listener;
import com.zalsalor.jwquiz.utilities.FontManager;
import com.zalsalor.jwquiz.utilities.MediaManager;
import com.zalsalor.jwquiz.widget.AutoResizeTextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayWithActivity extends AppCompatActivity {

    TextView btnFavorite;
    TextView btnUsername;
    TextView btnRandom;
    TextView btnSingle;
    ProgressBar pBar;

    /**
     * Set to -1 each time the level dialog opens and to 1, 2 or 3 when a level is picked; a
     * dismissal without a pick closes the screen instead of searching.
     */
    private int _selected_level;
    /**
     * Player id from the last random search reply. It is written and read only inside that reply's
     * handler, just before it is put into the game intent.
     */
    private long _player_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_with);

        btnFavorite = findViewById(R.id.btnFavorite);
        btnUsername = findViewById(R.id.btnUsername);
        btnRandom = findViewById(R.id.btnRandom);
        btnSingle = findViewById(R.id.btnSingle);
        pBar = findViewById(R.id.progressBar1);

        initializeListeners();
        setupFonts();

    }

    /**
     * The view fields must already be assigned, as onCreate does, or these setOnClickListener
     * calls fail on null. Settings starts its screen without finish(), so returning from it lands
     * here again. The favorite and username buttons call finish() after startActivity, so back
     * from those screens does not return here.
     */
    private void initializeListeners() {
        ImageButton imgButton = findViewById(R.id.imgBack);
        imgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MediaManager.getInstance().playButton1();
                onBackPressed();
            }
        });

        imgButton = findViewById(R.id.imgSettings);
        imgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
            }
        });

        btnUsername.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MediaManager.getInstance().playButton1();
                Intent intent = new Intent(getApplicationContext(), PlayerSearchActivity.class);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
            }
        });

        btnRandom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MediaManager.getInstance().playButton1();
                showLevelDialog();
            }
        });

        btnFavorite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MediaManager.getInstance().playButton1();
                Intent intent = new Intent(getApplicationContext(), FavoriteListActivity.class);
                startActivity(intent);
                finish();
                overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
            }
        });

        btnSingle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MediaManager.getInstance().playButton1();
                singlePlayer();
            }
        });

        setupFonts();
    }

    private void setupFonts() {
        FontManager.setTypeface(findViewById(R.id.tvActivityTitle));
        FontManager.setTypefaceBold(btnFavorite);
        FontManager.setTypefaceBold(btnRandom);
        FontManager.setTypefaceBold(btnUsername);
        FontManager.setTypefaceBold(btnSingle);
    }

    /**
     * Starts a game with the local APP.PLAYER_ID as player_id and an empty username, using the
     * same "new_game" action the opponent paths send.
     */
    private void singlePlayer() {
        Intent intent = new Intent(getApplicationContext(), GameQuestionActivity.class);
        intent.putExtra("player_id", APP.PLAYER_ID);
        intent.putExtra("action", "new_game");
        intent.putExtra("username", "");
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
    }

    /**
     * The map holds only strings, so the level goes out as text: levelId 2 gives
     * {"random":"1","level_id":"2"}. A levelId of 0 or less leaves level_id out, but the dialog
     * only calls this with 1, 2 or 3.
     */
    private void randomPlayer(int levelId) {
        // Shown here and hidden in both onResponse and onError, so it stays up until the request
        // reports one way or the other.
        pBar.setVisibility(View.VISIBLE);

        Map<String, String> map = new HashMap<String, String>();
        map.put("random", "1");
        if (levelId > 0)
            map.put("level_id", String.valueOf(levelId));

        JSONObject jsonObj = new JSONObject(map);

        new CustomRequest2(URLS.PLAYER_SEARCH_URL, jsonObj,
                new CustomRequest2Listener() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        pBar.setVisibility(View.GONE);

                        // Starts at 0 so a missing or non-numeric "success" counts as failure and
                        // the next block does nothing.
                        int success = 0;
                        try {
                            success = jsonObject.getInt("success");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // With no player_id, or an id of 0 or less, nothing is shown: the bar is
                        // already hidden and the screen stays as it is.
                        try {
                            if (success > 0) {
                                if (jsonObject.has("player_id")) {
                                    _player_id = jsonObject.getLong("player_id");
                                    if (_player_id > 0) {
                                        Intent intent = new Intent(getApplicationContext(), GameQuestionActivity.class);
                                        intent.putExtra("player_id", _player_id);
                                        intent.putExtra("action", "new_game");
                                        // getString throws when "username" is absent. The catch
                                        // below then swallows it, so no game starts even though a
                                        // valid id came back.
                                        intent.putExtra("username", jsonObject.getString("username"));
                                        startActivity(intent);
                                        finish();
                                        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        e.printStackTrace();
                        pBar.setVisibility(View.GONE);
                    }
                });
    }

    /**
     * Builds a fresh dialog on each tap, so the dismiss listener only ever sees the level picked
     * in the current dialog.
     */
    private void showLevelDialog() {
        // custom dialog
        final Dialog dialog = new Dialog(this, R.style.Theme_SemiTransparent);
        dialog.setContentView(R.layout.dialog_game_level);

        final TextView tvLevel1 = dialog.findViewById(R.id.tvLevel1);
        final TextView tvLevel2 = dialog.findViewById(R.id.tvLevel2);
        final TextView tvLevel3 = dialog.findViewById(R.id.tvLevel3);
        final TextView tvLevelAll = dialog.findViewById(R.id.tvLevelAll);
        AutoResizeTextView tvTitle = dialog.findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.player_level);

        FontManager.setTypefaceBold(tvTitle);
        FontManager.setTypefaceBold(tvLevel1);
        FontManager.setTypefaceBold(tvLevel2);
        FontManager.setTypefaceBold(tvLevel3);

        // Hides the fourth choice, so only levels 1 to 3 can be picked here and randomPlayer
        // always receives a level.
        tvLevelAll.setVisibility(View.GONE);

        tvLevel1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MediaManager.getInstance().playButton1();
                // Must be set before dismiss(), because dismiss() runs the dismiss listener, which
                // reads this value.
                _selected_level = 1;
                dialog.dismiss();
            }
        });

        tvLevel2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MediaManager.getInstance().playButton1();
                _selected_level = 2;
                dialog.dismiss();
            }
        });

        tvLevel3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MediaManager.getInstance().playButton1();
                _selected_level = 3;
                dialog.dismiss();
            }
        });

        // Runs on every dismissal, including back or an outside tap. In those cases no level was
        // chosen in this dialog, so the else branch closes the screen.
        _selected_level = -1;
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (_selected_level > -1) {
                    randomPlayer(_selected_level);
                } else
                    finish();
            }
        });

        dialog.show();
    }

    @Override
    protected void onResume() {
        // APP.onResume is called before super here, and APP.onPause before super in onPause.
        APP.onResume(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        APP.onPause(this);
        super.onPause();
    }

    /**
     * Plays the slide-right exit animation after closing the screen, in place of the forward
     * animation used when leaving for other screens.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.stable, R.anim.slide_right_out);
    }
}
