/*
 * Fetches the player's statistics from the stats URL, with no request body, and fills the screen
 * with them. onCreate binds the views, picks the profile image by APP.IMAGE_INDEX from the
 * profile_images array, applies fonts and then starts the load. A reply with a positive success is
 * parsed into a TablePlayerStats (score plus win, loss, draw and total game counts) and a list of
 * TableLevelStats. showPlayerScore then copies both into the views. Any JSON error or a
 * non-positive success leaves the layout's own text in place. The code never shows the progress
 * bar; it only hides it when the request ends.
 */
package com.zalsalor.jwquiz;

import com.zalsalor.jwquiz.utilities.URLS;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zalsalor.jwquiz.database.TableLevelStats;
import com.zalsalor.jwquiz.database.TablePlayerStats;
import com.zalsalor.jwquiz.utilities.APP;
import com.zalsalor.jwquiz.utilities.CustomRequest2;
import com.zalsalor.jwquiz.utilities.CustomRequest2Listener;
import com.zalsalor.jwquiz.utilities.FontManager;
import com.zalsalor.jwquiz.utilities.MediaManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerStatsActivity extends AppCompatActivity {

    TextView tvPlayerScore;
    ImageView imgProfile;
    TextView tvGamesPlayed;
    TextView tvWins;
    TextView tvLosses;
    TextView tvDraws;
    ProgressBar pBar;

    /**
     * Holds the level 1, 2 and 3 labels in that order. showPlayerScore matches them to levelList
     * by position, not by level_id.
     */
    ArrayList<TextView> tvCorrectLevels;

    TablePlayerStats playerStats;
    /**
     * Keeps the order of the server's "levels" array. Entry i fills the (i+1)th label whatever its
     * level_id is.
     */
    ArrayList<TableLevelStats> levelList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player_stats);

        imgProfile = findViewById(R.id.imgProfile);
        pBar = findViewById(R.id.progressBar1);

        tvGamesPlayed = findViewById(R.id.tvGamesPlayed);
        tvPlayerScore = findViewById(R.id.tvPlayerScore);
        tvWins = findViewById(R.id.tvWins);
        tvLosses = findViewById(R.id.tvLosses);
        tvDraws = findViewById(R.id.tvDraws);

        tvCorrectLevels = new ArrayList<TextView>();
        tvCorrectLevels.add(findViewById(R.id.tvCorrectLevel1));
        tvCorrectLevels.add(findViewById(R.id.tvCorrectLevel2));
        tvCorrectLevels.add(findViewById(R.id.tvCorrectLevel3));

        Resources res = getResources();
        TypedArray imageResources = res.obtainTypedArray(R.array.profile_images);
        // If APP.IMAGE_INDEX is outside the array or has no resource, the default man image is
        // shown.
        imgProfile.setImageResource(imageResources.getResourceId(APP.IMAGE_INDEX, R.drawable.img_player_man));
        // A TypedArray must be recycled once read. The resource id was already taken above, so
        // nothing reads the array after this.
        imageResources.recycle();

        setupFonts();
        initializeListeners();
        // Called last, so fonts and listeners are set before any reply can update the views.
        loadPlayerScore();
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
    }

    private void setupFonts() {
        FontManager.setTypeface(findViewById(R.id.tvActivityTitle));
        FontManager.setTypeface(findViewById(R.id.lblExperienceDegree));
        FontManager.setTypefaceBold(tvPlayerScore);
        FontManager.setTypefaceBold(tvGamesPlayed);
        FontManager.setTypeface(tvWins);
        FontManager.setTypeface(tvLosses);
        FontManager.setTypeface(tvDraws);
        FontManager.setTypeface(tvCorrectLevels);

        FontManager.setTypefaceBold(findViewById(R.id.lblGamesPlayed));
        FontManager.setTypefaceBold(findViewById(R.id.lblWins));
        FontManager.setTypefaceBold(findViewById(R.id.lblLosses));
        FontManager.setTypefaceBold(findViewById(R.id.lblDraws));
        FontManager.setTypefaceBold(findViewById(R.id.lblLevel));
        FontManager.setTypefaceBold(findViewById(R.id.lblLevel1));
        FontManager.setTypefaceBold(findViewById(R.id.lblLevel2));
        FontManager.setTypefaceBold(findViewById(R.id.lblLevel3));
        FontManager.setTypefaceBold(findViewById(R.id.lblCorrects));
    }

    private void loadPlayerScore() {
        // A new list on each load means a repeated call does not add levels to those of an earlier
        // reply.
        levelList = new ArrayList<TableLevelStats>();
        new CustomRequest2(URLS.PLAYER_STATS_URL, null,
                new CustomRequest2Listener() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        pBar.setVisibility(View.GONE);

                        int success = 0;
                        try {
                            success = jsonObject.getInt("success");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // parse errors are caught inside this block. Keep showPlayerScore inside
                        // the try so it runs only after every field has parsed.
                        if (success > 0) {
                            try {
                                String score = jsonObject.getString("score");
                                JSONObject jsonGames = jsonObject.getJSONObject("games");
                                int wins = jsonGames.getInt("wins");
                                int losses = jsonGames.getInt("losses");
                                int draws = jsonGames.getInt("draws");
                                int total = jsonGames.getInt("total");

                                // Arguments go in the order score, wins, losses, draws, total. The
                                // score stays the string read from the reply and is set on the
                                // view unchanged.
                                playerStats = new TablePlayerStats(score, wins, losses, draws, total);

                                JSONArray jsonLevelArray = jsonObject.getJSONArray("levels");
                                JSONObject jsonLevel;
                                Integer iLevel;
                                Long lCorrect;
                                Long lWrong;
                                TableLevelStats levelStats;
                                for (int i = 0; i < jsonLevelArray.length(); i++) {
                                    jsonLevel = jsonLevelArray.getJSONObject(i);

                                    // A level object missing level_id, correct or wrong throws
                                    // here and aborts the whole display, even if earlier levels
                                    // parsed.
                                    iLevel = jsonLevel.getInt("level_id");
                                    lCorrect = jsonLevel.getLong("correct");
                                    lWrong = jsonLevel.getLong("wrong");

                                    levelStats = new TableLevelStats(iLevel, lCorrect, lWrong);
                                    levelList.add(levelStats);
                                }

                                // Reached only after the whole reply has parsed, so playerStats is
                                // never null when showPlayerScore runs from here.
                                showPlayerScore();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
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
     * Needs playerStats and levelList to be set first. Both come from a successful reply in
     * loadPlayerScore, the only caller shown. The numeric counts go through String.valueOf because
     * setText with a bare int would be taken as a string resource id.
     */
    public void showPlayerScore() {
        tvPlayerScore.setText(playerStats.getPlayerScore());
        tvGamesPlayed.setText(String.valueOf(playerStats.getGamesPlayed()));
        tvWins.setText(String.valueOf(playerStats.getWins()));
        tvLosses.setText(String.valueOf(playerStats.getLosses()));
        tvDraws.setText(String.valueOf(playerStats.getDraws()));

        // Levels the server did not send keep their layout text. Extra levels are ignored.
        for (int i = 0; i < tvCorrectLevels.size() && i < levelList.size(); i ++)
            tvCorrectLevels.get(i).setText(String.format("%d%%",
                    levelList.get(i).getCorrectPerCent()));
    }

    @Override
    protected void onResume() {
        // The same APP.onResume and APP.onPause pairing as the other screens, each called before
        // super.
        APP.onResume(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        APP.onPause(this);
        super.onPause();
    }

    /**
     * Leaves with the same slide-right exit animation as the other screens when going back.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.stable, R.anim.slide_right_out);
    }
}
