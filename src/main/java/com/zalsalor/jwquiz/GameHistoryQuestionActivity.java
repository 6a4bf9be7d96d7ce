/*
 * Shows one question from a finished game for review: the correct answer is marked, and the
 * player's and the opponent's chosen answers are labelled with their names. onCreate binds the
 * four answer slots, sets the listeners and reads the intent extras, then loadQuestion asks the
 * server for the question. Its response fills _question, and _other_player_question when the
 * opponent's answer is included, before the views are drawn. The settings button opens a dialog
 * that reports the question as faulty, using the question id kept in _question, so a report can
 * only go out after a question has loaded.
 */
package com.zalsalor.jwquiz;

import com.zalsalor.jwquiz.utilities.URLS;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zalsalor.jwquiz.database.TableQuestion;
import com.zalsalor.jwquiz.utilities.APP;
import com.zalsalor.jwquiz.utilities.CONST;
import com.zalsalor.jwquiz.utilities.CustomRequest2;
import com.zalsalor.jwquiz.utilities.CustomRequest2Listener;
import com.zalsalor.jwquiz.utilities.FontManager;
import com.zalsalor.jwquiz.utilities.MediaManager;

import java.util.HashMap;
import java.util.Map;

import me.grantland.widget.AutofitTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class GameHistoryQuestionActivity extends AppCompatActivity {

    // Private Member Variables... ===================================================================
    private long _opponent_gp_id, _rq_id;
    /**
     * Player names taken from the intent; they label the answer slots each player chose.
     */
    private String _username, _opponent_username;
    /**
     * _question holds the loaded question and this player's answer; _other_player_question holds
     * only the opponent's chosen and correct positions, and stays null when the response has no
     * "other_question".
     */
    private TableQuestion _question, _other_player_question;
    private Dialog _dlgReport;

    /**
     * Each array has one entry per answer slot, indexed 0 to 3, and the stored answer positions
     * index straight into them. tvPlayerOver carries this player's name and tvPlayerUnder the
     * opponent's.
     */
    AutofitTextView tvQuestion;
    AutofitTextView[] tvAnswers = new AutofitTextView[4];
    ImageView[] imgAnswers = new ImageView[4];
    TextView[] tvPlayerOver = new TextView[4];
    TextView[] tvPlayerUnder = new TextView[4];


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_history_question);

        // Initialize reference to controls... =============================
        tvQuestion = findViewById(R.id.tvQuestion);
        tvAnswers[0] = findViewById(R.id.tvAnswer1);
        tvAnswers[1] = findViewById(R.id.tvAnswer2);
        tvAnswers[2] = findViewById(R.id.tvAnswer3);
        tvAnswers[3] = findViewById(R.id.tvAnswer4);
        imgAnswers[0] = findViewById(R.id.imgAnswer1);
        imgAnswers[1] = findViewById(R.id.imgAnswer2);
        imgAnswers[2] = findViewById(R.id.imgAnswer3);
        imgAnswers[3] = findViewById(R.id.imgAnswer4);
        tvPlayerOver[0] = findViewById(R.id.tvPlayerOver1);
        tvPlayerOver[1] = findViewById(R.id.tvPlayerOver2);
        tvPlayerOver[2] = findViewById(R.id.tvPlayerOver3);
        tvPlayerOver[3] = findViewById(R.id.tvPlayerOver4);
        tvPlayerUnder[0] = findViewById(R.id.tvPlayerUnder1);
        tvPlayerUnder[1] = findViewById(R.id.tvPlayerUnder2);
        tvPlayerUnder[2] = findViewById(R.id.tvPlayerUnder3);
        tvPlayerUnder[3] = findViewById(R.id.tvPlayerUnder4);

        initializeListeners();

        // Check intent arguments... =========================================
        Intent myIntent = getIntent();
        // All four extras must be present; if any is missing, no request is made and the screen
        // keeps its empty layout.
        if( myIntent.hasExtra("username1") && myIntent.hasExtra("username2") &&
                myIntent.hasExtra("rq_id") && myIntent.hasExtra("gp_id") ) {
            _rq_id       = myIntent.getLongExtra("rq_id",0);
            _opponent_gp_id = myIntent.getLongExtra("gp_id",0);
            _username    = myIntent.getStringExtra("username1");
            _opponent_username = myIntent.getStringExtra("username2");

            loadQuestion();
        }

        setupFonts();
    }


    private void initializeListeners()
    {
        ImageButton imgBack = findViewById(R.id.imgBack);
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                MediaManager.getInstance().playButton1();
                // The same path as the system back key, so the custom exit animation plays here
                // too.
                onBackPressed(); // Back...
            }
        });

        ImageButton imgSettings = findViewById(R.id.imgSettings);
        imgSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                MediaManager.getInstance().playButton1();
                showFixQuestionDialog();
                // The settings button stays disabled after the first tap and is not enabled again
                // here, so the report dialog opens at most once per activity instance.
                v.setEnabled(false);
            }
        });
    }


    private void setupFonts()
    {
        FontManager.setTypeface(findViewById(R.id.tvActivityTitle));
    }


    private void loadQuestion()
    {
        Map<String, String> params = new HashMap<>();
        params.put("gp_id", String.valueOf(_opponent_gp_id));
        params.put("rq_id", String.valueOf(_rq_id));
        JSONObject jsonRequest = new JSONObject(params);
        new CustomRequest2(URLS.PLAYER_GAME_QUESTION_URL, jsonRequest, new CustomRequest2Listener() {
            @Override
            public void onResponse(JSONObject object)
            {
                // Starts at 0, so a missing or non-integer "success" counts as failure and nothing
                // is drawn.
                int success = 0;
                try {
                    success = object.getInt("success");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if( success > 0 ) {
                    try {
                        JSONObject json_question = object.getJSONObject("question");
                        Long question_id = json_question.getLong("question_id");
                        String question = json_question.getString("question");
                        String answer1 = json_question.getString("answer1");
                        String answer2 = json_question.getString("answer2");
                        String answer3 = json_question.getString("answer3");
                        String answer4 = json_question.getString("answer4");
                        int answer_pos = json_question.getInt("answer_pos");
                        int correct_pos = json_question.getInt("correct_pos");
                        int answer1_pos = json_question.getInt("answer1_pos");
                        int answer2_pos = json_question.getInt("answer2_pos");
                        int answer3_pos = json_question.getInt("answer3_pos");
                        int answer4_pos = json_question.getInt("answer4_pos");
                        // The value is discarded, but getInt still throws if the key is missing or
                        // not an integer, which skips the rest of the display.
                        json_question.getInt("time_remaining");

                        // The question is only built after every field has been read, so a parse
                        // failure above leaves _question null and blocks reports.
                        _question = new TableQuestion();
                        _question.setQuestionId(question_id);
                        _question.setQuestion(question);
                        // answer_pos and correct_pos are used later as array indices, so the
                        // server must send slot positions 0 to 3 for answered questions.
                        _question.setMyAnswer(answer_pos);
                        _question.setCorrectAnswer(correct_pos);
                        _question.setAnswers(answer1, answer2, answer3, answer4);
                        _question.setRandomAnswerIndices(answer1_pos, answer2_pos, answer3_pos, answer4_pos);

                        // The opponent's part is optional. If parsing it throws, _question is
                        // already set, so a report can still be sent, but the question text is not
                        // drawn.
                        if( object.has("other_question") ) {
                            JSONObject json_other_question = object.getJSONObject("other_question");
                            int other_answer_pos = json_other_question.getInt("answer_pos");
                            int other_correct_pos = json_other_question.getInt("correct_pos");

                            _other_player_question = new TableQuestion();
                            _other_player_question.setMyAnswer(other_answer_pos);
                            _other_player_question.setCorrectAnswer(other_correct_pos);

                            // Running before showQuestionAndAnswers is harmless, because
                            // clearAnswerButtons only resets images and never the name labels.
                            showOpponentAnswer();
                        }

                        showQuestionAndAnswers();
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


    private void showQuestionAndAnswers()
    {
        // Every image is reset first so that only the slot marked next shows the correct image.
        clearAnswerButtons();

        tvQuestion.setText(_question.getQuestion());

        // Mark the correct answer... =========================
        showCorrectAnswer();

        for(int i=0; i < 4; i++) {
            tvAnswers[i].setText(_question.getRandomAnswer(i));
            // The tag keeps the slot position i with the text view, separate from whichever answer
            // getRandomAnswer returns for that slot.
            tvAnswers[i].setTag(i);
        }

    }

    private void showCorrectAnswer()
    {
        // Change the correct answer image... ======================================
        final int index = _question.getCorrectAnswer();
        // For example, correct_pos 2 turns imgAnswers[2] into the correct image. Any value outside
        // 0 to 3 throws here. This player's name is written only when the stored answer is greater
        // than CONST.UNANSWERED_QUESTION.
        imgAnswers[index].setImageResource(R.drawable.img_answer_correct);

        // Show the player name for this answer...
        if( _question.getMyAnswer() > CONST.UNANSWERED_QUESTION )
            tvPlayerOver[_question.getMyAnswer()].setText(_username);
    }

    private void showOpponentAnswer()
    {
        // Uses the same rule for the opponent: an answer at or below CONST.UNANSWERED_QUESTION
        // leaves every under-label blank.
        if( _other_player_question.getMyAnswer() > CONST.UNANSWERED_QUESTION )
            tvPlayerUnder[_other_player_question.getMyAnswer()].setText(_opponent_username);
    }

    private void clearAnswerButtons()
    {
        // Reset all answer images... ====================================
        for(int i=0; i < 4; i++) {
            imgAnswers[i].setImageResource(R.drawable.img_answer);
        }
    }




    /**
     * A new Dialog is built on each call and replaces the one in _dlgReport, which the send and OK
     * handlers dismiss later.
     */
    private void showFixQuestionDialog()
    {
        // Show the dialog to report fault question... ====================================
        _dlgReport = new Dialog(GameHistoryQuestionActivity.this);
        _dlgReport.setContentView(R.layout.dialog_report_question);
        _dlgReport.setTitle(R.string.title_report_fault_question);

        Button btnCancel = _dlgReport.findViewById(R.id.btnCancel);
        Button btnSend = _dlgReport.findViewById(R.id.btnSend);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                _dlgReport.dismiss();
            }
        });

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The notes are read when Send is tapped, so empty text is sent as an empty
                // string.
                EditText txtNotes = _dlgReport.findViewById(R.id.txtNotes);
                sendFixQuestionReport(txtNotes.getText().toString());
            }
        });

        // Finally, show the dialog... ================================
        _dlgReport.show();
    }


    private void sendFixQuestionReport(String notes)
    {
        // The report is tied to the question id loaded by loadQuestion; nothing is sent before it.
        if (_question == null) return;
        Map<String, String> params = new HashMap<>();
        // The request asks to add a report, keyed by the loaded question's id, with the user's
        // notes.
        params.put("action", "add");
        params.put("question_id", String.valueOf(_question.getQuestionId()));
        params.put("notes", notes);
        JSONObject jsonRequest = new JSONObject(params);
        new CustomRequest2(URLS.PLAYER_GAME_FIX_QUESTIONS_URL, jsonRequest, new CustomRequest2Listener() {

            @Override
            public void onResponse(JSONObject response)
            {
                int success = 0;
                try {
                    success = response.getInt("success");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // If successful, show an alert...
                if( success > 0 ) {
                    // The confirmation appears only when success is above 0. On failure or error,
                    // nothing is shown and the report dialog stays open, so Send can be tapped
                    // again.
                    AlertDialog.Builder builder = new AlertDialog.Builder(GameHistoryQuestionActivity.this);
                    builder.setTitle(R.string.title_report_sent)
                            .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id)
                                {
                                    // OK closes both the alert and the report dialog behind it.
                                    dialog.dismiss();
                                    _dlgReport.dismiss();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
            }
        });
    }


    @Override
    protected void onResume()
    {
        // The app-wide hooks run before the framework's own onResume and onPause.
        APP.onResume(this);
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        APP.onPause(this);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Finishing here ensures the activity closes, and the transition then replaces the default
        // exit animation with a slide to the right.
        finish();
        overridePendingTransition(R.anim.stable, R.anim.slide_right_out);
    }

}
