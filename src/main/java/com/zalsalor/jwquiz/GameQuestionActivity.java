/*
 * Runs one quiz game screen against a remote game service. Startup either asks for a level and
 * sends "new_game", or sends "load_game" for an existing game id. Each reply can bring the next
 * question, which is shown with four answer buttons and a one-second sand-timer tick. A tap or a
 * timeout sends "update_answer". The reply's "new_round" value then decides whether to show the
 * next question, a round banner, or leave. Leaving shows an interstitial ad when one is loaded and
 * otherwise opens the score screen for this game and opponent.
 */
package com.zalsalor.jwquiz;

import com.zalsalor.jwquiz.utilities.URLS;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.zalsalor.jwquiz.database.TableQuestion;
import com.zalsalor.jwquiz.utilities.APP;
import com.zalsalor.jwquiz.utilities.CONST;
import com.zalsalor.jwquiz.utilities.CustomRequest2;
import com.zalsalor.jwquiz.utilities.CustomRequest2Listener;
import com.zalsalor.jwquiz.utilities.FontManager;
import com.zalsalor.jwquiz.utilities.MediaManager;
import com.zalsalor.jwquiz.utilities.MyScheduler;
import com.zalsalor.jwquiz.utilities.SessionManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import me.grantland.widget.AutofitTextView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the current and previous question, the game id and the timer counters as fields shared by
 * the UI callbacks and the scheduler thread.
 */
public class GameQuestionActivity extends AppCompatActivity {

    AutofitTextView tvQuestion;
    /**
     * Index i of this array and of imgAnswers refers to the same on-screen slot; it is also the
     * tag and answer position that updateAnswer receives.
     */
    AutofitTextView[] tvAnswers = new AutofitTextView[4];
    ImageView[] imgAnswers = new ImageView[4];
    ImageView imgSand;
    ImageView imgTimerAlert;
    Dialog gameRoundDialog;
    Dialog bonusTimeDialog;
    InterstitialAd mInterstitialAd;

    /**
     * One-thread executor shared by the question clock and every delayed task passed to
     * MyScheduler; onDestroy shuts it down.
     */
    private ScheduledExecutorService scheduler;

    /**
     * Handle to the running question clock, kept so updateAnswer and the clock itself can cancel
     * it once an answer is in.
     */
    ScheduledFuture clockHandler;

    private long _game_id;
    private long _opponent_player_id;
    /**
     * Stays -1 until a level button is tapped. The dismiss listener in startNewGame uses -1 to
     * tell "closed without choosing" from a choice, where 0 means all levels.
     */
    private int _selected_level = -1;
    private boolean _single_player;
    /**
     * _question_prev is set to _question at the start of every request, so after an answer the
     * reply can replace _question while showCorrectAnswer still marks the one just answered.
     */
    TableQuestion _question, _question_prev;

    /**
     * Counts clock ticks on the UI thread to pick the sand frame and drive the alert blink; reset
     * to 0 for each question.
     */
    int timer_sand_index = 0;
    /**
     * Seconds counted by the clock thread. CONST.TIMER_QUESTION_LIMIT minus this is sent as
     * time_remaining and used for the bonus display.
     */
    int time_elapsed = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_question);
        // Created before any request or dialog can schedule work, since the round dialog, answer
        // delay and clock all post to it.
        scheduler = Executors.newScheduledThreadPool(1);
        tvQuestion = findViewById(R.id.tvQuestion);
        tvAnswers[0] = findViewById(R.id.tvAnswer1);
        tvAnswers[1] = findViewById(R.id.tvAnswer2);
        tvAnswers[2] = findViewById(R.id.tvAnswer3);
        tvAnswers[3] = findViewById(R.id.tvAnswer4);
        imgAnswers[0] = findViewById(R.id.imgAnswer1);
        imgAnswers[1] = findViewById(R.id.imgAnswer2);
        imgAnswers[2] = findViewById(R.id.imgAnswer3);
        imgAnswers[3] = findViewById(R.id.imgAnswer4);
        imgSand = findViewById(R.id.imgSand);
        imgTimerAlert = findViewById(R.id.imgTimerAlert);
        // Wires only the back arrow; the answer buttons get their listener each time showQuestion
        // runs.
        initializeListeners();

        // Read extras
        Intent extras = getIntent();
        // With no "action" extra, no request is made and the screen shows no question.
        if (extras.hasExtra("action")) {
            String action = extras.getStringExtra("action");
            _opponent_player_id = extras.getLongExtra("player_id", 0);
            ((TextView)findViewById(R.id.tvActivityTitle)).setText(extras.getStringExtra("username"));
            // The game counts as single-player when the opponent id equals the signed-in player's
            // id; this picks the single-player URL in loadQuestion.
            _single_player = _opponent_player_id == APP.PLAYER_ID;

            // Get command
            switch (action) {
                case "new_game":
                    // Shows the level dialog; the first request is sent only after a level is
                    // chosen.
                    startNewGame(action);
                    break;
                case "load_game":
                    _game_id = extras.getLongExtra("game_id", 0);
                    // A loaded game sends no level; the level argument is only used for
                    // "new_game".
                    loadQuestion(action, 0);
                    break;
            }
        }

        setupFonts();

        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(this);
        // Banner ad on the screen itself, separate from the interstitial shown on leaving.
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB")
                .addTestDevice("36DE7866EC5AF247AADFEFF0D8C9E716")
                .build();
        mAdView.loadAd(adRequest);

        // Interstitial ad
        if (getResources().getBoolean(R.bool.showInterstitialAd)) {
            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    requestNewInterstitial();
                    gotoGameScore();
                }
            });
            requestNewInterstitial();
        }
    }

    /**
     * Loads a new interstitial into mInterstitialAd; it must only be called after the ad object
     * has been created in onCreate.
     */
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("FBA60CE63FE452D3CCA32569325BC9AE")
                .addTestDevice("645107C839B476A08F5CD6B3E9A050DC")
                .addTestDevice("CC46501E1C97211F22BC56B73FDF51F3")
                .build();
        mInterstitialAd.loadAd(adRequest);
    }

    private void initializeListeners() {
        ImageButton back = findViewById(R.id.imgBack);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaManager.getInstance().playButton1();
                // Routed through onBackPressed so the arrow and the system back key take the same
                // ad-then-score path.
                onBackPressed();
            }
        });
    }

    private void setupFonts() {
        FontManager.setTypeface(findViewById(R.id.tvActivityTitle));
    }

    /**
     * Builds a dialog whose four buttons store the level in _selected_level (1, 2, 3, or 0 for all
     * levels) and then dismiss it. The dismiss listener runs for every kind of dismissal, so it
     * either starts the game with that level or closes the screen.
     */
    private void startNewGame(final String action) {
        // Show level selection dialog
        final Dialog dialog = new Dialog(this, R.style.Theme_SemiTransparent);
        dialog.setContentView(R.layout.dialog_game_level);
        TextView tvLevel1 = dialog.findViewById(R.id.tvLevel1),
                tvLevel2 = dialog.findViewById(R.id.tvLevel2),
                tvLevel3 = dialog.findViewById(R.id.tvLevel3),
                tvLevelAll = dialog.findViewById(R.id.tvLevelAll);
        FontManager.setTypefaceBold(dialog.findViewById(R.id.tvTitle));
        FontManager.setTypefaceBold(tvLevel1);
        FontManager.setTypefaceBold(tvLevel2);
        FontManager.setTypefaceBold(tvLevel3);
        FontManager.setTypefaceBold(tvLevelAll);
        // Level buttons
        tvLevel1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaManager.getInstance().playButton1();
                _selected_level = 1;
                dialog.dismiss();
            }
        });
        tvLevel2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaManager.getInstance().playButton1();
                _selected_level = 2;
                dialog.dismiss();
            }
        });

        tvLevel3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaManager.getInstance().playButton1();
                _selected_level = 3;
                dialog.dismiss();
            }
        });

        tvLevelAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaManager.getInstance().playButton1();
                _selected_level = 0;
                dialog.dismiss();
            }
        });
        // Start the first question, or leave if no level was chosen
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Closing the dialog by back or an outside tap leaves the level at -1, so the
                // activity finishes instead of starting a game.
                if (_selected_level > -1) {
                    loadQuestion(action, _selected_level);
                } else {
                    finish();
                }
            }
        });
        dialog.show();
    }

    /**
     * Builds the request body for the given action and sends it to the multi- or single-player
     * URL. The listener then updates _question and _game_id from the reply and picks the next
     * screen. _question_prev is saved first because the reply may overwrite _question before
     * showCorrectAnswer reads it.
     */
    private void loadQuestion(final String action, int level) {
        _question_prev = _question;
        Map<String, String> params = new HashMap<>();
        params.put("action", action);
        switch (action) {
            case "update_answer":
                params.put("game_id", String.valueOf(_game_id));
                // "update_answer" needs a current question; it reports the slot chosen, or
                // CONST.UNANSWERED_QUESTION after a timeout, plus seconds left. For example, with
                // a limit of 15 and time_elapsed 6, the request sends 9.
                params.put("rq_id", String.valueOf(_question.getId()));
                params.put("answer_pos", String.valueOf(_question.getMyAnswer()));
                params.put("time_remaining", String.valueOf(CONST.TIMER_QUESTION_LIMIT - time_elapsed));
                break;
            case "load_game":
                params.put("game_id", String.valueOf(_game_id));
                break;
            case "new_game":
                params.put("player_id", String.valueOf(_opponent_player_id));
                params.put("level_id", String.valueOf(level));
                break;
        }
        // The map holds only strings, so every number goes out as its decimal string form.
        JSONObject jsonBody = new JSONObject(params);
        final String URL;
        if (!_single_player) {
            URL = URLS.PLAYER_GAME_URL;
        } else {
            URL = URLS.PLAYER_GAME_SINGLE_URL;
        }
        CustomRequest2 jsonRequest = new CustomRequest2(URL, jsonBody, new CustomRequest2Listener() {
            @Override
            public void onResponse(JSONObject response) {
                int success = 0;
                try {
                    // If "success" is missing or unreadable, the value stays 0 and the reply is
                    // ignored.
                    success = response.getInt("success");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (success > 0) {
                    try {
                        // A reply without "question" keeps the previous _question and _game_id, so
                        // later branches then act on the old question.
                        if (response.has("question")) {
                            _game_id = response.getLong("game_id");
                            JSONObject q = response.getJSONObject("question");
                            Long rq_id = q.getLong("rq_id");
                            Long question_id = q.getLong("question_id");
                            String question = q.getString("question");
                            String answer1 = q.getString("answer1");
                            String answer2 = q.getString("answer2");
                            String answer3 = q.getString("answer3");
                            String answer4 = q.getString("answer4");
                            int correct_pos = q.getInt("correct_pos");
                            int answer1_pos = q.getInt("answer1_pos");
                            int answer2_pos = q.getInt("answer2_pos");
                            int answer3_pos = q.getInt("answer3_pos");
                            int answer4_pos = q.getInt("answer4_pos");
                            int level_id = q.getInt("level_id");
                            // The answer texts are stored in server order. correct_pos and the
                            // four *_pos values set which answer sits in which slot, which
                            // getRandomAnswer(i) and getCorrectAnswer() then use.
                            _question = new TableQuestion(rq_id, question_id, question, answer1, answer2, answer3, answer4);
                            _question.setCorrectAnswer(correct_pos);
                            _question.setRandomAnswerIndices(answer1_pos, answer2_pos, answer3_pos, answer4_pos);
                            _question.setLevel(level_id);
                        }

                        // If new game, show new round dialog
                        if (action.equals("new_game")) {
                            // The unlocked single-game counter drops once per game, when the game
                            // is created, and not on each round.
                            if (_single_player) {
                                // Decrement unlocked single game counter
                                SessionManager.getInstance().decrementSingleGameUnlockedCounter();
                            }
                            // A new game always opens on round 1, whatever "new_round" the reply
                            // holds.
                            showGameRoundDialog(1);
                        } else if (response.has("new_round")) {
                            // If there are more rounds, show correct answer, show round next
                            if (response.getInt("new_round") == 0) {
                                // If not, show correct answer, go back to previous activity; a
                                // loaded game has no answer to show
                                if (action.equals("update_answer")) {
                                    showCorrectAnswer(0);
                                } else {
                                    onBackPressed();
                                }
                            } else {
                                if (action.equals("update_answer")) {
                                    showCorrectAnswer(response.getInt("new_round"));
                                } else {
                                    showGameRoundDialog(response.getInt("new_round"));
                                }
                            }
                        } else {
                            if (action.equals("update_answer")) {
                                // -1 tells showCorrectAnswer to continue with the next question of
                                // the same round.
                                showCorrectAnswer(-1);
                            } else {
                                showQuestion();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onError(Exception error) {
                error.printStackTrace();
            }
        });
    }

    /**
     * Shows the banner image for the given round. Dismissing it, by tap or by the scheduled task,
     * starts the question through showQuestion.
     */
    private void showGameRoundDialog(final int round) {
        gameRoundDialog = new Dialog(this, R.style.Theme_SemiTransparent);
        gameRoundDialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        gameRoundDialog.setContentView(R.layout.dialog_game_round);
        final ImageButton button = gameRoundDialog.findViewById(R.id.btnImage);
        final AutofitTextView tvTitle = gameRoundDialog.findViewById(R.id.tvTitle);
        ImageView imgRound = gameRoundDialog.findViewById(R.id.imgRound);
        FontManager.setTypefaceBold(tvTitle);
        TypedArray round_images = getResources().obtainTypedArray(R.array.round_images);
        // Rounds are 1-based and the array is 0-based, so round 2 uses index 1. An index the array
        // lacks falls back to the round-1 image.
        imgRound.setImageResource(round_images.getResourceId(round - 1, R.drawable.img_game_round_1));
        // The TypedArray is recycled as soon as the id is read.
        round_images.recycle();
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gameRoundDialog.dismiss();
            }
        });
        gameRoundDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                showQuestion();
            }
        });
        gameRoundDialog.show();
        MyScheduler.runNTimes(new Runnable() {
            @Override
            public void run() {
                // The scheduled dismiss checks isShowing, so it does nothing if the player has
                // already closed the banner.
                if (gameRoundDialog.isShowing()) {
                    gameRoundDialog.dismiss();
                }
            }
        }, 1, 4, 1, TimeUnit.SECONDS, scheduler);
    }

    /**
     * Handles a tap on answer slot position. It stops the clock so it cannot also send a timeout,
     * marks the slot, and locks all answers. It then sends "update_answer" through the scheduler
     * and the UI thread.
     */
    private void updateAnswer(int position) {
        // Stop timer
        if (clockHandler != null) {
            // Cancelling is skipped for a clock that has already ended or been cancelled.
            if (!clockHandler.isCancelled() && !clockHandler.isDone()) {
                clockHandler.cancel(true);
            }
        }
        _question.setMyAnswer(position);
        // Indicate your selection
        imgAnswers[position].setImageResource(R.drawable.img_answer_selected);
        // Freeze buttons
        freezeButtons(true);
        // Load next
        MyScheduler.runNTimes(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadQuestion("update_answer", 0);
                    }
                });
            }
        }, 1, 1, 2, TimeUnit.SECONDS, scheduler);
    }

    /**
     * Resets the four slots to the plain image, enables them, fills in the current question's
     * answers and starts a new clock.
     */
    private void showQuestion() {
        // Start question sound
        MediaManager.getInstance().playNextQuestion();
        // Clear answer buttons
        clearAnswerButtons();
        freezeButtons(false);

        tvQuestion.setText(_question.getQuestion());
        View.OnClickListener answerListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaManager.getInstance().playButton2();
                // The tag is the slot index set in the loop below. It is read back through
                // String.valueOf because the view stores it as an Object.
                int index = Integer.valueOf(String.valueOf(v.getTag()));
                updateAnswer(index);
            }
        };
        for (int i = 0; i < 4; i++) {
            tvAnswers[i].setText(_question.getRandomAnswer(i));
            tvAnswers[i].setTag(i);
            tvAnswers[i].setOnClickListener(answerListener);
        }

        // Start timer
        startTimer();
    }

    /**
     * Marks the right slot of the answered question green. A wrong pick is marked red, while a
     * timeout plays the fail sound but marks nothing. A correct answer shows the bonus dialog when
     * time was left. Then, through the scheduler, it continues: round -1 shows the next question,
     * 0 leaves the screen, and any other value shows that round's banner.
     */
    private void showCorrectAnswer(final int round) {
        // Indicate correct answer
        imgAnswers[_question_prev.getCorrectAnswer()].setImageResource(R.drawable.img_answer_correct);
        // If you got question wrong, indicate wrong answer
        if (_question_prev.getMyAnswer() != _question_prev.getCorrectAnswer()) {
            MediaManager.getInstance().playFail();
            // Only values above CONST.UNANSWERED_QUESTION index a slot; a timeout leaves the
            // wrong-answer image unset.
            if (_question_prev.getMyAnswer() > CONST.UNANSWERED_QUESTION) {
                imgAnswers[_question_prev.getMyAnswer()].setImageResource(R.drawable.img_answer_wrong);
            }
        } else {
            MediaManager.getInstance().playSuccess();
            // time_elapsed still holds the value from the clock, which is reset only in
            // startTimer, so the bonus reflects how fast this answer came.
            if (time_elapsed < CONST.TIMER_QUESTION_LIMIT) {
                // Show bonus time
                showBonusTime(CONST.TIMER_QUESTION_LIMIT - time_elapsed);
            }
        }

        final Runnable next_question_task = new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showQuestion();
                    }
                });
            }
        };
        final Runnable next_round_task = new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showGameRoundDialog(round);
                    }
                });
            }
        };
        final Runnable close_task = new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onBackPressed();
                    }
                });
            }
        };
        Runnable task;
        switch (round) {
            case -1:
                task = next_question_task;
                break;
            case 0:
                task = close_task;
                break;
            default:
                task = next_round_task;
                break;
        }
        // Each follow-up task switches to the UI thread itself, since MyScheduler runs it on the
        // shared scheduler thread.
        MyScheduler.runNTimes(task, 1, 3, 2, TimeUnit.SECONDS, scheduler);
    }

    private void clearAnswerButtons() {
        for (int i = 0; i < 4; i++) {
            imgAnswers[i].setImageResource(R.drawable.img_answer);
        }
    }

    /**
     * Starts a fixed-rate tick every second, with the first tick at once. Each tick shows the next
     * sand frame on the UI thread. When time_elapsed reaches the limit, the tick stops the sounds,
     * locks the answers, records no answer, sends "update_answer" and cancels itself.
     */
    private void startTimer() {
        // Set timer sand
        imgSand.setImageResource(R.drawable.img_sand_00);
        // Hide time alert
        imgTimerAlert.setVisibility(View.GONE);
        time_elapsed = 0;
        timer_sand_index = 0;
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // After the limit tick runs, time_elapsed goes one past the limit, so any later
                // tick does nothing until the clock is cancelled.
                if (time_elapsed <= CONST.TIMER_QUESTION_LIMIT) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            TypedArray img_sand = getResources().obtainTypedArray(R.array.timer_sand);
                            // Integer division means each sand frame lasts two ticks; tick 5 gives
                            // 5 / 2 = 2, so frame 2.
                            int index = Math.round(timer_sand_index / 2);
                            imgSand.setImageResource(img_sand.getResourceId(index, R.drawable.img_sand_00));
                            img_sand.recycle();
                            if (timer_sand_index >= CONST.TIMER_ALERT_START) {
                                // From CONST.TIMER_ALERT_START on, the alert is visible on even
                                // offsets and hidden on odd ones, so it blinks once per two ticks.
                                imgTimerAlert.setVisibility(((timer_sand_index - CONST.TIMER_ALERT_START) % 2 == 0) ? View.VISIBLE : View.GONE);
                                // The warning sound plays on each alert tick before the limit, but
                                // not on the final one, where the timeout sound plays.
                                if (timer_sand_index < CONST.TIMER_QUESTION_LIMIT) {
                                    MediaManager.getInstance().playTimerEnding();
                                }
                            }
                            timer_sand_index++;
                        }
                    });
                    if (time_elapsed >= CONST.TIMER_QUESTION_LIMIT) {
                        MediaManager.getInstance().stop();
                        MediaManager.getInstance().playTimerEnded();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                freezeButtons(true);
                            }
                        });
                        // Records the timeout value as the answer before the request reads it with
                        // getMyAnswer().
                        _question.setMyAnswer(CONST.UNANSWERED_QUESTION);
                        loadQuestion("update_answer", 0);
                        clockHandler.cancel(true);
                    }
                    time_elapsed++;
                }
            }
        };
        try {
            // The returned handle is stored so both updateAnswer and the final tick can stop this
            // clock.
            clockHandler = scheduler.scheduleAtFixedRate(runnable, 0, 1, TimeUnit.SECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a short dialog whose image and text colour rank the seconds left: above 12 is fast, 8
     * to 12 is normal, and 7 or less is slow.
     */
    private void showBonusTime(int time_remaining) {
        bonusTimeDialog = new Dialog(this, R.style.Theme_SemiTransparent);
        Window window = bonusTimeDialog.getWindow();
        window.getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        bonusTimeDialog.setContentView(R.layout.dialog_time_bonus);
        final ImageButton button = bonusTimeDialog.findViewById(R.id.btnImage);
        final AutofitTextView tvTitle = bonusTimeDialog.findViewById(R.id.tvTitle);
        FontManager.setTypefaceBold(tvTitle);
        int image_id, color_id;
        if (time_remaining > 12) {
            image_id = R.drawable.img_time_bonus_fast;
            color_id = R.color.bonus_time_fast;
        } else if (time_remaining > 7) {
            image_id = R.drawable.img_time_bonus_normal;
            color_id = R.color.bonus_time_normal;
        } else {
            image_id = R.drawable.img_time_bonus_slow;
            color_id = R.color.bonus_time_slow;
        }
        button.setImageResource(image_id);
        tvTitle.setTextColor(ResourcesCompat.getColor(getResources(), color_id, null));
        // The number shown is seconds left divided by (4 - level) in integer division. For
        // example, 9 seconds at level 1 gives 9 / 3 = 3, and at level 3 it stays 9.
        tvTitle.setText(String.valueOf(Math.round(time_remaining / (4 - _question_prev.getLevel()))));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bonusTimeDialog.dismiss();
            }
        });
        bonusTimeDialog.show();
        MyScheduler.runNTimes(new Runnable() {
            @Override
            public void run() {
                // The scheduled close is skipped if the player has already dismissed the dialog.
                if (bonusTimeDialog.isShowing()) {
                    bonusTimeDialog.dismiss();
                }
            }
        }, 1, 3, 1, TimeUnit.SECONDS, scheduler);
    }

    /**
     * Opens the score screen for this game id and opponent, then finishes this activity so back
     * does not return to a question.
     */
    private void gotoGameScore() {
        Intent intent = new Intent(GameQuestionActivity.this, GameScoreActivity.class);
        intent.putExtra("game_id", _game_id);
        intent.putExtra("player_id", _opponent_player_id);
        startActivity(intent);
        finish();
        overridePendingTransition(R.anim.stable, R.anim.slide_right_out);
    }

    /**
     * Passing true disables all four answer texts and false enables them; the answer images are
     * not touched.
     */
    private void freezeButtons(boolean freeze) {
        for (AutofitTextView tvAnswer : tvAnswers) {
            tvAnswer.setEnabled(!freeze);
        }
    }

    @Override
    public void onBackPressed() {
        // Shows the ad only when it is already loaded. Its close listener then goes to the score
        // screen, and without a loaded ad the score screen opens at once.
        if (mInterstitialAd != null) {
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            } else {
                gotoGameScore();
            }
        } else {
            gotoGameScore();
        }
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
    protected void onDestroy() {
        // Stops the shared scheduler from accepting new tasks once the screen is destroyed.
        scheduler.shutdown();
        APP.onResume(this);
        super.onDestroy();
    }
}
