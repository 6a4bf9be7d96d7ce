/*
 * Shows the result of one quiz game, fetched from the server by the game id passed in the starting
 * intent. loadScore posts that id, rebuilds the two player slots, their per-question grids and the
 * scores, then hands off to showScore and checkForChat. showScore sets the score line and the
 * state of the play and cancel buttons, and may show the end-of-game dialog. Button handlers
 * either start GameQuestionActivity, cancel the game, add the opponent to favorites or open the
 * chat. The two-element arrays are indexed by the same player slot, 0 or 1, in the order the
 * server lists the players.
 */
package com.zalsalor.jwquiz;

import com.zalsalor.jwquiz.utilities.URLS;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.zalsalor.jwquiz.database.QuizDatasource;
import com.zalsalor.jwquiz.database.TableGame;
import com.zalsalor.jwquiz.database.TablePlayer;
import com.zalsalor.jwquiz.database.TableQuestion;
import com.zalsalor.jwquiz.utilities.APP;
import com.zalsalor.jwquiz.utilities.CONST;
import com.zalsalor.jwquiz.utilities.CustomRequest2;
import com.zalsalor.jwquiz.utilities.CustomRequest2Listener;
import com.zalsalor.jwquiz.utilities.FontManager;
import com.zalsalor.jwquiz.utilities.MediaManager;
import com.zalsalor.jwquiz.utilities.SessionManager;
import com.zalsalor.jwquiz.utilities.ValidationAsyncLogin;
import com.zalsalor.jwquiz.widget.AutoResizeTextView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import me.grantland.widget.AutofitTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the delegate of ValidationAsyncLogin, so a successful re-login comes back through
 * onSuccess and reloads the score.
 */
public class GameScoreActivity extends AppCompatActivity implements ValidationAsyncLogin.ValidationAsyncLoginDelegate {

    SwipeRefreshLayout swipeRefresh;

    private boolean _single_player;
    /**
     * Taken from the score response's is_favorite flag; showScore uses it to hide the
     * add-to-favorites button.
     */
    private boolean _is_favorite_player = false;

    /**
     * Rounds reached per slot, derived from the number of question rows the server returned for
     * that player.
     */
    private int[] _player_last_round = new int[2];
    /**
     * Count of questions per slot whose answer date is not the zero date; reset on every reload
     * before counting.
     */
    private int[] _player_question_answered = new int[2];

    private QuizDatasource datasource;

    /**
     * Built in onCreate only when the intent has game_id; loadScore and the buttons read its id
     * and server status.
     */
    private TableGame _game;
    /**
     * Slot 0 is treated as the viewer: the result dialog reports a win when slot 0 scores higher.
     */
    private TablePlayer[] _players = new TablePlayer[2];

    ProgressBar pBar;
    /**
     * One inner list per player slot, each padded to nine entries; replaced with a fresh list on
     * each loadScore.
     */
    ArrayList<ArrayList<TableQuestion>> questionList;
    /**
     * One adapter per slot, rebuilt on each reload and set on the matching grid.
     */
    ScoreListAdapter[] _adapter = new ScoreListAdapter[2];

    ImageButton btnCancel;
    ImageButton btnAddToFavorites;
    ImageButton btnChat;
    AutofitTextView btnPlay;

    ImageView[] imgPlayers = new ImageView[2];
    AutofitTextView[] tvPlayers = new AutofitTextView[2];
    /**
     * The question grids for slot 0 and slot 1.
     */
    GridView[] list = new GridView[2];

    AutofitTextView tvScore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_score);

        datasource = new QuizDatasource(this);

        list[0] = findViewById(R.id.gridView1);
        list[1] = findViewById(R.id.gridView2);
        tvPlayers[0] = findViewById(R.id.tvPlayer1);
        tvPlayers[1] = findViewById(R.id.tvPlayer2);
        imgPlayers[0] = findViewById(R.id.imgPlayer1);
        imgPlayers[1] = findViewById(R.id.imgPlayer2);
        // Both avatars stay hidden until showScore knows whether this is a single-player game.
        imgPlayers[0].setVisibility(View.GONE);
        imgPlayers[1].setVisibility(View.GONE);
        tvScore = findViewById(R.id.tvScore);

        pBar = findViewById(R.id.progressBar1);

        Intent intent = getIntent();

        // Without game_id no score request is made here, and _game stays null.
        if (intent.hasExtra("game_id")) {
            _game = new TableGame();
            _game.setId(intent.getLongExtra("game_id", 0));
            _game.setPlayerId(intent.getLongExtra("player_id", 0));
            loadScore();
        }

        // Wiring the listeners only registers callbacks; the play and cancel buttons start
        // disabled and are enabled later by showScore.
        initializeListeners();
        setupFonts();

        // Banner ad
        MobileAds.initialize(this);
        AdView mAdView = findViewById(R.id.adView);
        // The request lists two test device ids so those devices get test ads.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .addTestDevice("36DE7866EC5AF247AADFEFF0D8C9E716")
                .build();
        mAdView.loadAd(adRequest);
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

        btnAddToFavorites = findViewById(R.id.btnAddToFavorites);
        btnAddToFavorites.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaManager.getInstance().playButton1();

                // The dialog title is the opponent's name in slot 1, the player the favorites
                // request adds.
                AlertDialog.Builder adb = new AlertDialog.Builder(new ContextThemeWrapper(GameScoreActivity.this, R.style.MyAlertDialogStyle));
                adb.setTitle(tvPlayers[1].getText())
                        .setMessage(R.string.question_add_player_to_this_list)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                addPlayerToFavorites();
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create();

                adb.show();
            }
        });

        btnChat = findViewById(R.id.btnChat);
        btnChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaManager.getInstance().playButton1();

                Intent intent_chat = new Intent(getApplicationContext(), ChatActivity.class);
                // The chat is opened with slot 1's player id, name and avatar index.
                intent_chat.putExtra("player_id", _players[1].getPlayerId());
                intent_chat.putExtra("title", _players[1].getUsername());
                intent_chat.putExtra("image_index", _players[1].getImageIndex());
                startActivity(intent_chat);
                overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
            }
        });

        btnPlay = findViewById(R.id.btnPlay);
        // Stays disabled until a score response reaches showScore, because the handler reads
        // _players and _game.
        btnPlay.setEnabled(false);
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaManager.getInstance().playButton1();

                // A finished game means both slots have reached at least STATUS_FINISHED, or the
                // server marked the game canceled; otherwise the existing game is resumed below.
                if ((_players[0].getStatus() >= CONST.STATUS_FINISHED && _players[1].getStatus() >= CONST.STATUS_FINISHED) || _game.getStatus() == CONST.GAME_CANCELED) {

                    // When slot 1 holds another player, confirm before starting a new game against
                    // that same opponent.
                    if (_players[1].getPlayerId() != APP.PLAYER_ID) {

                        AlertDialog.Builder adb = new AlertDialog.Builder(new ContextThemeWrapper(GameScoreActivity.this, R.style.MyAlertDialogStyle));
                        adb.setTitle(_players[1].getUsername())
                                .setMessage(R.string.question_play_with_player)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {

                                        Intent intent_game_round = new Intent(getApplicationContext(), GameQuestionActivity.class);
                                        intent_game_round.putExtra("player_id", _players[1].getPlayerId());
                                        intent_game_round.putExtra("action", "new_game");
                                        intent_game_round.putExtra("username", _players[1].getUsername());
                                        startActivity(intent_game_round);
                                        finish();
                                        overridePendingTransition(R.anim.slide_right_in, R.anim.stable);
                                    }
                                })
                                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .create();

                        adb.show();
                    } else {

                        // Slot 1 carries the logged-in player's own id, so a new game starts with
                        // that id and an empty username.
                        Intent intent_game_round = new Intent(getApplicationContext(), GameQuestionActivity.class);
                        intent_game_round.putExtra("player_id", APP.PLAYER_ID);
                        intent_game_round.putExtra("action", "new_game");
                        intent_game_round.putExtra("username", "");
                        startActivity(intent_game_round);
                        finish();
                        overridePendingTransition(R.anim.slide_right_in, R.anim.stable);
                    }
                } else {

                    // The game is still running: reopen it by game id with action load_game,
                    // passing the opponent from slot 1.
                    Intent intent_game_round = new Intent(getApplicationContext(), GameQuestionActivity.class);
                    intent_game_round.putExtra("game_id", _game.getId());
                    intent_game_round.putExtra("player_id", _players[1].getPlayerId());
                    intent_game_round.putExtra("action", "load_game");
                    intent_game_round.putExtra("username", _players[1].getUsername());
                    startActivity(intent_game_round);
                    finish();
                    overridePendingTransition(R.anim.slide_right_in, R.anim.stable);
                }
            }
        });

        btnCancel = findViewById(R.id.btnCancel);
        // Enabled by showScore only while the game is still running for slot 0.
        btnCancel.setEnabled(false);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaManager.getInstance().playButton1();

                AlertDialog.Builder adb = new AlertDialog.Builder(new ContextThemeWrapper(GameScoreActivity.this, R.style.MyAlertDialogStyle));
                adb.setTitle(R.string.title_game_cancel)
                        .setMessage(R.string.question_game_cancel)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                cancelGame();
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create();

                adb.show();
            }
        });

        swipeRefresh = findViewById(R.id.swiperefresh);
        // Pull-to-refresh refetches the whole score; the response handlers stop the refresh
        // spinner.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadScore();
            }
        });
    }

    /**
     * Called after the re-login started when the score request reported success 0, so the score is
     * fetched again.
     */
    @Override
    public void onSuccess() {
        loadScore();
    }

    private void setupFonts() {

        TextView tv = findViewById(R.id.tvActivityTitle);
        FontManager.setTypeface(tv);

        FontManager.setTypefaceBold(tvScore);
        FontManager.setTypefaceBold(btnPlay);
    }

    /**
     * Posts the game id to the score endpoint and rebuilds players, question lists, counters and
     * adapters from the JSON reply. A success value of 0, including a missing or unreadable
     * success field, triggers a re-login; a negative value only clears the spinners.
     */
    private void loadScore() {

        pBar.setVisibility(View.VISIBLE);

        // Cleared before the request so a reload never appends to the previous lists.
        questionList = new ArrayList<>();

        Map<String, Long> postParam = new HashMap<>();
        postParam.put("game_id", _game.getId());

        JSONObject jSONObject = new JSONObject(postParam);

        String url = URLS.PLAYER_GAME_SCORE_URL;
        new CustomRequest2(url, jSONObject,
                new CustomRequest2Listener() {

                    @Override
                    public void onResponse(JSONObject response) {

                        // Spinners are cleared before parsing so they stop even when the body is
                        // malformed.
                        pBar.setVisibility(View.GONE);
                        swipeRefresh.setRefreshing(false);

                        // Stays 0 when the success field cannot be read, which routes to the
                        // re-login branch below.
                        int success = 0;

                        try {
                            success = response.getInt("success");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Any JSON error inside this block stops parsing; slots already filled
                        // stay, and showScore is not reached.
                        if (success > 0) {

                            try {
                                // Read before the players so showScore can choose the favorites
                                // button visibility.
                                _is_favorite_player = response.getInt("is_favorite") > 0;
                                _game.setStatus(response.getInt("status"));

                                JSONArray players = response.getJSONArray("players");
                                JSONArray playerQuestions = response.getJSONArray("questions");

                                JSONObject obj;

                                int j;
                                int i;

                                Long gp_id;
                                Long player_id;

                                String username;

                                int status;
                                int imageIndex;

                                // Each players entry j pairs with questions entry j, and at most
                                // two entries fit the slot arrays.
                                for (j = 0; j < players.length(); j++) {

                                    obj = players.getJSONObject(j);
                                    gp_id = obj.getLong("gp_id");
                                    player_id = obj.getLong("player_id");
                                    username = obj.getString("username");
                                    status = obj.getInt("status");
                                    imageIndex = obj.getInt("image_index");

                                    _players[j] = new TablePlayer(gp_id, player_id, username, status, imageIndex);
                                    tvPlayers[j].setText(username);
                                    // The tag holds the game-player id of the slot.
                                    tvPlayers[j].setTag(gp_id);

                                    // Question rows are reapplied to a fresh TablePlayer, so score
                                    // and bonus time start from zero on each reload.
                                    JSONArray questions = playerQuestions.getJSONArray(j);
                                    ArrayList<TableQuestion> questionList_sj = new ArrayList<>();

                                    TableQuestion _question;
                                    Long rq_id;
                                    Long round_id;
                                    int answer_pos;
                                    int correct_pos;
                                    int time_remaining;
                                    String date_answered;

                                    // reset number of questions answered
                                    _player_question_answered[j] = 0;
                                    // The round count comes from the row count; for example 2 ×
                                    // QUESTIONS_PER_ROUND rows give round 2.
                                    _player_last_round[j] = Math.round(questions.length() / CONST.QUESTIONS_PER_ROUND);

                                    for (i = 0; i < questions.length(); i++) {

                                        obj = questions.getJSONObject(i);

                                        rq_id = obj.getLong("rq_id");
                                        round_id = obj.getLong("round_id");
                                        answer_pos = obj.getInt("answer_pos");
                                        correct_pos = obj.getInt("correct_pos");
                                        date_answered = obj.getString("date_answered");
                                        time_remaining = obj.getInt("time_remaining");

                                        _question = new TableQuestion();
                                        _question.setId(rq_id);
                                        _question.setRoundId(round_id);
                                        _question.setMyAnswer(answer_pos);
                                        _question.setCorrectAnswer(correct_pos);

                                        // A question counts as answered only when its date differs
                                        // from the all-zero timestamp string the server uses for
                                        // unanswered rows.
                                        if (!date_answered.equals("0000-00-00 00:00:00")) {

                                            _player_question_answered[j]++;
                                            _question.setAnswered(true);
                                        }

                                        questionList_sj.add(_question);

                                        // Each correct answer adds one point and adds its
                                        // remaining seconds to the bonus time used to break ties.
                                        if (_question.hasAnsweredCorrect()) {

                                            _players[j].incrementScore();
                                            _players[j].incrementBonusTime(time_remaining);
                                        }
                                    }

                                    // add empty questions
                                    for (int r = questions.length(); r < 9; r++) {

                                        // Rows beyond those returned are padded up to nine
                                        // placeholders, so 4 returned rows get 5 placeholders.
                                        // Placeholders are never marked answered, so their grid
                                        // cells stay disabled.
                                        _question = new TableQuestion();
                                        _question.setMyAnswer(CONST.UNANSWERED_QUESTION);
                                        _question.setCorrectAnswer(0);

                                        questionList_sj.add(_question);
                                    }

                                    questionList.add(questionList_sj);

                                    // add questions to the list
                                    _adapter[j] = new ScoreListAdapter(GameScoreActivity.this, questionList_sj, j);
                                    // The grid shows the list this adapter holds, so later changes
                                    // to questionList_sj appear on the next redraw.
                                    list[j].setAdapter(_adapter[j]);
                                }

                                if (players.length() < 2) {

                                    _players[1] = new TablePlayer(_players[0].getId(), _players[0].getPlayerId(), "", CONST.STATUS_FINISHED, 0);
                                    _players[1].setScore(0);
                                    tvPlayers[1].setText("");
                                    tvPlayers[1].setTag(_players[1].getId());

                                    _single_player = true;
                                } else {

                                    _single_player = false;
                                }

                                // showScore needs the players and counters set above; checkForChat
                                // needs slot 1's name and id.
                                showScore();
                                checkForChat();

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        } else if (success == 0) {

                            // log in again, then reload the score
                            new ValidationAsyncLogin(GameScoreActivity.this, GameScoreActivity.this);
                        }
                    }

                    @Override
                    public void onError(Exception e) {

                        // A network failure only clears the spinners; the screen keeps whatever it
                        // showed before.
                        e.printStackTrace();
                        pBar.setVisibility(View.GONE);
                        swipeRefresh.setRefreshing(false);
                    }
                });
    }

    /**
     * Asks the server to set the game status to GAME_CANCELED and, on success, returns to the game
     * list; on failure the screen stays as it is.
     */
    private void cancelGame() {

        pBar.setVisibility(View.VISIBLE);

        // send parameters
        Map<String, String> postParam = new HashMap<>();
        postParam.put("game_id", String.valueOf(_game.getId()));
        postParam.put("action", "update_game_status");
        postParam.put("status", String.valueOf(CONST.GAME_CANCELED));

        JSONObject jSONObject = new JSONObject(postParam);

        String url = URLS.PLAYER_GAME_PLAYER_URL;
        new CustomRequest2(url, jSONObject,
                new CustomRequest2Listener() {

                    @Override
                    public void onResponse(JSONObject response) {

                        pBar.setVisibility(View.GONE);

                        int success = 0;

                        try {
                            success = response.getInt("success");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (success > 0) {

                            // Leaving the screen is the only visible result of a successful
                            // cancel.
                            gotoGameList();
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
     * Sends an add request for slot 1's player id; on success shows a toast and hides the button
     * so the same player is not added twice from this screen.
     */
    private void addPlayerToFavorites() {

        pBar.setVisibility(View.VISIBLE);

        // send parameters
        Map<String, String> postParam = new HashMap<>();
        postParam.put("action", "add");
        postParam.put("player_id", String.valueOf(_players[1].getPlayerId()));

        JSONObject jSONObject = new JSONObject(postParam);

        String url = URLS.PLAYER_FAVORITES_URL;
        new CustomRequest2(url, jSONObject,
                new CustomRequest2Listener() {

                    @Override
                    public void onResponse(JSONObject response) {

                        pBar.setVisibility(View.GONE);

                        int success = 0;

                        try {
                            success = response.getInt("success");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (success > 0) {

                            APP.ToastShow(GameScoreActivity.this, R.string.message_player_added);

                            // Only hidden here; a later reload restores it from the server's
                            // is_favorite flag.
                            btnAddToFavorites.setVisibility(View.GONE);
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
     * Updates the buttons, score text and avatars from the parsed state; it may also report
     * completion and show the result dialog. It expects loadScore to have filled both slots.
     */
    private void showScore() {

        // check for game finished
        if (_players[0].getStatus() == CONST.STATUS_FINISHED && (_players[1].getStatus() >= CONST.STATUS_FINISHED)) {

            // Runs on every load that sees both slots finished, so each refresh of a finished game
            // sends the status update again and reopens the dialog.
            updateGamePlayerStatus(CONST.STATUS_COMPLETED);
            showGameResultDialog();
        }

        // Slot 0 is done or the game is canceled, so only a new game is offered and canceling is
        // off.
        if (_players[0].getStatus() >= CONST.STATUS_FINISHED || _game.getStatus() == CONST.GAME_CANCELED) {

            btnPlay.setText(R.string.play_again);
            // A single-player replay needs at least one unlock, earned by completing multiplayer
            // games; multiplayer replays are always allowed.
            btnPlay.setEnabled((_single_player) ? (SessionManager.getInstance().getSingleGameUnlockedCounter() > 0) : true);
            btnCancel.setEnabled(false);

        } else if (_game.getStatus() != CONST.GAME_CANCELED && _player_last_round[0] > _player_last_round[1] && _player_question_answered[0] == (_player_last_round[0] * CONST.QUESTIONS_PER_ROUND)) {

            // Wait applies when slot 0 is a round ahead and has answered every question of its
            // rounds. For example, slot 0 on round 2 and slot 1 on round 1 waits only if slot 0
            // answered 2 × QUESTIONS_PER_ROUND questions.
            btnPlay.setText(R.string.wait);
            btnPlay.setEnabled(false);
            btnCancel.setEnabled(true);

        } else {

            // Otherwise it is slot 0's turn: the game can be played on or canceled.
            btnPlay.setText(R.string.play);
            btnPlay.setEnabled(true);
            btnCancel.setEnabled(true);
        }

        // Each image index from the server selects an entry in this resource array; 0 is the
        // fallback resource id.
        TypedArray profile_images = getResources().obtainTypedArray(R.array.profile_images);
        if (!_single_player) {

            // Both scores are shown as slot 0 - slot 1, for example 5 - 3.
            tvScore.setText(_players[0].getScore() + " - " + _players[1].getScore());

            for (int i = 0; i < 2; i++) {

                imgPlayers[i].setVisibility(View.VISIBLE);
                imgPlayers[i].setImageResource(profile_images.getResourceId(_players[i].getImageIndex(), 0));
            }

            btnAddToFavorites.setVisibility((_is_favorite_player) ? View.GONE : View.VISIBLE);

        } else {

            // A single player is scored out of the nine grid entries.
            tvScore.setText(_players[0].getScore() + " / 9");

            imgPlayers[0].setImageResource(profile_images.getResourceId(_players[0].getImageIndex(), 0));
            imgPlayers[0].setVisibility(View.VISIBLE);
            imgPlayers[1].setVisibility(View.GONE);

            btnAddToFavorites.setVisibility(View.GONE);
        }
        // The typed array must be recycled after use.
        profile_images.recycle();
    }

    /**
     * Picks the outcome for slot 0: the higher score wins; on equal scores the higher bonus time
     * wins; equal bonus time is a draw, and any other case is a loss. For example, 4 vs 4 with
     * bonus 30 vs 25 is a win for slot 0.
     */
    private void showGameResultDialog() {

        final Dialog dialog_result = new Dialog(this, R.style.Theme_SemiTransparent);
        dialog_result.setContentView(R.layout.dialog_game_finished);

        ImageButton btnImage = dialog_result.findViewById(R.id.btnImage);
        AutoResizeTextView tvTitle = dialog_result.findViewById(R.id.tvTitle);
        AutoResizeTextView tvBonusScore = dialog_result.findViewById(R.id.tvBonusScore);

        FontManager.setTypefaceBold(tvTitle);
        FontManager.setTypefaceBold(tvBonusScore);

        // Loss is the default, so only the win and draw branches override it.
        int message = R.string.you_lose;
        int drawable = R.drawable.img_game_lost;

        if (_players[0].getScore() > _players[1].getScore()) {

            message = R.string.you_win;
            drawable = R.drawable.img_game_win;
        } else if (_players[0].getScore() >= _players[1].getScore()) {

            // Reached only on equal scores, since a higher score was handled above.
            if (_players[0].getBonusTime() > _players[1].getBonusTime()) {

                message = R.string.you_win;
                drawable = R.drawable.img_game_win;
            } else if (_players[0].getBonusTime() >= _players[1].getBonusTime()) {

                message = R.string.game_equal;
                drawable = R.drawable.img_game_equal;
            }

            // Bonus times are shown only when the scores tie, because only then do they decide the
            // result.
            tvBonusScore.setText(_players[0].getBonusTime() + " - " + _players[1].getBonusTime());
        }

        btnImage.setImageResource(drawable);
        tvTitle.setText(message);

        // Tapping the result image is the way this dialog closes itself.
        btnImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog_result.dismiss();
            }
        });

        dialog_result.show();
    }

    // ROUND QUESTION LIST ADAPTER
    private class ScoreListAdapter extends BaseAdapter {

        /**
         * The question list and slot index of one grid; the slot decides which click rule applies.
         */
        private GameScoreActivity activity;
        private ArrayList<TableQuestion> data;
        private LayoutInflater inflater = null;
        private int _player_index = 0;

        /**
         * Takes the activity as context for the inflater and as the owner of the counters used in
         * clicks.
         */
        public ScoreListAdapter(GameScoreActivity a, ArrayList<TableQuestion> d, int player_index) {

            activity = a;
            data = d;
            _player_index = player_index;
            inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * A null list shows an empty grid instead of failing.
         */
        public int getCount() {

            return (data != null) ? data.size() : 0;
        }

        public TableQuestion getItem(int position) {

            return data.get(position);
        }

        /**
         * Placeholder rows never had setId called, so their id comes from TableQuestion's default.
         */
        public long getItemId(int position) {

            return data.get(position).getId();
        }

        /**
         * Reuses convertView when given, and sets the tag, state, image and click listener on
         * every call so recycled cells show the current row.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {

            View view = convertView;

            if (view == null)
                view = inflater.inflate(R.layout.list_item_round_question, null);

            ImageButton img = view.findViewById(R.id.btnQuestionSpot);
            TableQuestion question = data.get(position);

            // showHistoryQuestion reads this tag back as the rq_id of the question.
            img.setTag(question.getId());

            // A recycled view may come from a row in the other state, so both branches set the
            // enabled state and the image.
            if (!question.hasAnswered()) {

                img.setEnabled(false);
                img.setImageResource(R.drawable.img_player_unknown);
            } else {

                img.setEnabled(true);
                img.setImageResource((question.hasAnsweredCorrect()) ?
                        R.drawable.spot_question_correct : R.drawable.spot_question_wrong);
            }

            img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // An opponent's answer opens only at positions slot 0 has already answered.
                    // For example, with 3 answered by slot 0, position 3 in slot 1's grid does
                    // nothing.
                    if (_player_index == 1) {

                        if (position < _player_question_answered[0] && data.get(position).hasAnswered()) {

                            showHistoryQuestion(v, _player_index);
                        }
                    } else {

                        if (data.get(position).hasAnswered()) {

                            showHistoryQuestion(v, _player_index);
                        }
                    }

                }
            });

            return view;
        }
    }

    /**
     * Opens the history view of one question, passing the other slot's game-player id and both
     * usernames with the tapped slot's name first.
     */
    private void showHistoryQuestion(View view, int player_index) {

        Intent intent = new Intent(GameScoreActivity.this, GameHistoryQuestionActivity.class);
        // The tag holds the question id set in getView; it is turned into text and parsed back to
        // a Long.
        intent.putExtra("rq_id", Long.valueOf(String.valueOf(view.getTag())));

        if (player_index == 0) {

            // Tapping in slot 0's grid sends slot 1's game-player id, and tapping in slot 1's grid
            // sends slot 0's.
            intent.putExtra("gp_id", _players[1].getId());
            intent.putExtra("username1", _players[0].getUsername());
            intent.putExtra("username2", _players[1].getUsername());
        } else {

            intent.putExtra("gp_id", _players[0].getId());
            intent.putExtra("username1", _players[1].getUsername());
            intent.putExtra("username2", _players[0].getUsername());
        }

        startActivity(intent);
        overridePendingTransition(R.anim.slide_right_in, R.anim.stable);
    }

    /**
     * Posts a status for this game to the game-player endpoint without a spinner; failures are
     * only logged.
     */
    private void updateGamePlayerStatus(int status) {

        // send parameters
        Map<String, String> postParam = new HashMap<>();
        postParam.put("game_id", String.valueOf(_game.getId()));
        postParam.put("action", "update_status");
        postParam.put("status", String.valueOf(status));

        JSONObject jSONObject = new JSONObject(postParam);

        String url = URLS.PLAYER_GAME_PLAYER_URL;
        new CustomRequest2(url, jSONObject,
                new CustomRequest2Listener() {

                    @Override
                    public void onResponse(JSONObject response) {

                        int success = 0;

                        try {
                            success = response.getInt("success");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (success > 0) {

                            // Only a completed multiplayer game adds a single-player unlock;
                            // showScore consumes that counter when enabling play again.
                            if (!_single_player)
                                SessionManager.getInstance().incrementSingleGameUnlockCounter();
                        }
                    }

                    @Override
                    public void onError(Exception e) {

                        e.printStackTrace();
                    }
                });
    }

    /**
     * Shows chat at once when the local database already has a chat with slot 1's username;
     * otherwise the server is asked whether slot 1 is a favorite.
     */
    private void checkForChat() {

        if (datasource.existsChatWithPlayerUsername(APP.PLAYER_ID, _players[1].getUsername())) {

            btnChat.setVisibility(View.VISIBLE);
        } else {

            //check if player is your friend
            isFavorite(_players[1].getPlayerId());
        }
    }

    /**
     * Asks the favorites endpoint about the given id; the chat button is shown only when the
     * reply's success value is positive.
     */
    private void isFavorite(Long playerId) {

        pBar.setVisibility(View.VISIBLE);

        // send parameters
        Map<String, String> postParam = new HashMap<>();
        postParam.put("action", "is_favorite");
        postParam.put("player_id", String.valueOf(playerId));

        JSONObject jSONObject = new JSONObject(postParam);

        String url = URLS.PLAYER_FAVORITES_URL;
        new CustomRequest2(url, jSONObject,
                new CustomRequest2Listener() {

                    @Override
                    public void onResponse(JSONObject response) {

                        pBar.setVisibility(View.GONE);

                        // If success cannot be read, the chat button keeps its current visibility.
                        int success;

                        try {
                            success = response.getInt("success");
                            btnChat.setVisibility((success > 0) ? View.VISIBLE : View.GONE);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onError(Exception e) {

                        e.printStackTrace();

                        // A failed request hides chat, since being a favorite could not be
                        // confirmed.
                        btnChat.setVisibility(View.GONE);
                        pBar.setVisibility(View.GONE);
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Hands the resume event to the shared APP helper.
        APP.onResume(this);
    }

    @Override
    protected void onPause() {

        // Runs before super.onPause, so APP sees the pause while the activity is still active.
        APP.onPause(this);

        super.onPause();
    }

    @Override
    public void onBackPressed() {

        // Back always goes to the game list instead of the previous screen.
        gotoGameList();
    }

    /**
     * Opens MainActivity with FLAG_ACTIVITY_CLEAR_TOP so an existing instance is brought back and
     * the activities above it are cleared, then finishes this screen.
     */
    private void gotoGameList() {

        Intent intent = new Intent(GameScoreActivity.this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.stable, R.anim.slide_right_out);
    }
}
