/*
 * Exercises the quiz game screens under Robolectric and checks them against the server reached
 * through post. Server-side moves such as creating games and posting answers are made directly
 * through newGame and answer. Player-side moves are taps on real activities through play, confirm
 * and spot. Settings that a screen reads when it is created, held in the SessionManager singleton
 * and the APP statics, are set before that screen is started. Each next screen is built from the
 * intent the previous activity started, through follow and score. Every asynchronous result is
 * awaited with waitUntil before it is asserted.
 */
package com.zalsalor.jwquiz;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.zalsalor.jwquiz.database.TableQuestion;
import com.zalsalor.jwquiz.utilities.APP;
import com.zalsalor.jwquiz.utilities.CONST;
import com.zalsalor.jwquiz.utilities.CustomRequest2Listener;
import com.zalsalor.jwquiz.utilities.SessionManager;
import com.zalsalor.jwquiz.utilities.ValidationAsyncLogin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.GameServer;

/** Games: main screen, game list, choosing an opponent, playing, the score screen, looking back at a question. */
public class GameTest extends AppTestBase {

    /**
     * Runs before each test, so every test starts with the instrumentation in touch mode.
     */
    @Before
    public void touchMode() {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true); // as on a phone
    }

    @Test
    public void mainScreenOpensOnTheChosenTabAndSendsAPlayerWithoutGamesToChooseAnOpponent() throws Exception {
        logIn(newPlayer());
        SessionManager.getInstance().setWelcomeTab(CONST.WELCOME_TAB_MESSAGES);
        // The messages tab label takes its count from this static, which gives "Messages (2)"
        // below.
        APP.UNREAD_MESSAGES = 2;
        MainActivity main = start(MainActivity.class);
        assertEquals(View.GONE, main.findViewById(R.id.frameGames).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.frameMessages).getVisibility());
        assertEquals("Messages (2)", main.tvTabMessages.getText().toString());

        main.tvTabGames.performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.frameGames).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.frameMessages).getVisibility());
        main.findViewById(R.id.imgSettings).performClick();
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // getNextStartedActivity removes the settings intent from the queue, so the next intent
        // read is the one a player with no games is sent to once the main screen finishes.
        waitUntil(main::isFinishing);
        assertEquals(PlayWithActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void gameListShowsWhoseTurnFirstAndFinishedGamesLast() throws Exception {
        String[] me = newPlayer(), o1 = newPlayer(), o2 = newPlayer(), o3 = newPlayer(), o4 = newPlayer();
        long myId = id(me);
        long waiting = newGame(o1, myId);
        answer(o1, waiting, 3, true);
        long myTurn = newGame(me, id(o2));
        answer(me, myTurn, 3, true);
        answer(o2, myTurn, 6, true);
        long request = newGame(me, id(o3));
        answer(me, request, 3, true);
        answer(o4, newGame(o4, myId), 3, true);
        answer(me, waiting, 6, true); // updated last: the server lists it first
        logIn(me);

        MainActivity main = start(MainActivity.class);
        Map<String, String> rows = rows(main);
        assertEquals("Wait", rows.get(o1[0]));
        assertEquals("Your turn", rows.get(o2[0]));
        assertEquals("Request pending", rows.get(o3[0]));
        assertEquals("Your turn", rows.get(o4[0])); // a new game from another player
        List<String> order = new ArrayList<>(rows.keySet());
        // o2 comes before o1 even though the server lists o1 first, so a game on your turn ranks
        // above a game you wait on.
        assertTrue(order.indexOf(o2[0]) < order.indexOf(o1[0]));

        GridView grid = main.gameListFragment.list;
        System.setProperty(GameServer.UNREACHABLE, "true"); // a refresh while offline keeps the games shown
        pullToRefresh(main.gameListFragment.swipeRefresh);
        waitUntil(() -> !main.gameListFragment.swipeRefresh.isRefreshing());
        System.clearProperty(GameServer.UNREACHABLE);
        // The offline refresh left the list as loaded, so the positions in order still match the
        // grid positions.
        grid.performItemClick(null, order.indexOf(o3[0]), 0);
        Intent tapped = shadowOf(main).getNextStartedActivity();
        assertEquals(request, tapped.getLongExtra("game_id", 0));
        // A pending request shows "Wait" on its score screen, but it can still be canceled.
        GameScoreActivity score = score(tapped);
        assertEquals("Wait", score.btnPlay.getText().toString());
        assertTrue(score.btnCancel.isEnabled());
        score.btnCancel.performClick();
        confirm();
        waitUntil(score::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(score).getNextStartedActivity().getComponent().getClassName());

        MainActivity again = start(MainActivity.class);
        rows = rows(again);
        assertEquals("Game canceled", rows.get(o3[0]));
        // Position 3 is the last of the four rows, so the canceled game is listed after every open
        // game.
        assertEquals(o3[0], new ArrayList<>(rows.keySet()).get(3));
        // the canceled game's row scrolled off and used again for a waiting game: not dimmed, no bar
        ListAdapter games = again.gameListFragment.list.getAdapter();
        // The view built for position 3, the canceled row, is passed back as the convertView for
        // o1's position. Any dimming or bar left over from the canceled row would then fail the
        // two asserts below.
        View reused = games.getView(new ArrayList<>(rows.keySet()).indexOf(o1[0]), games.getView(3, null, null), null);
        assertEquals(1f, reused.getAlpha(), 0);
        assertNull(reused.findViewById(R.id.layoutGameBar).getBackground());
    }

    @Test
    public void opponentChosenByNameOrAtRandom() throws Exception {
        String[] me = newPlayer(), other = newPlayer();
        long myId = logIn(me);
        PlayWithActivity playWith = start(PlayWithActivity.class);
        // The username button closes the chooser and opens the player search.
        playWith.btnUsername.performClick();
        assertTrue(playWith.isFinishing());
        PlayerSearchActivity search = follow(playWith, PlayerSearchActivity.class);

        // The prefix makes a name different from the other player's, so the search gets no match.
        search.txtSearch.setText("x" + other[0]);
        search.btnSearch.performClick();
        waitUntil(() -> ShadowToast.getLatestToast() != null);
        assertTrue(texts(ShadowToast.getLatestToast().getView()).contains("Player not found"));
        search.txtSearch.setText(other[0]);
        search.btnSearch.performClick();
        // A found player brings a confirm dialog, and confirming starts a new game carrying that
        // player's id and name.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        confirm();
        Intent game = shadowOf(search).getNextStartedActivity();
        assertEquals(GameQuestionActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(id(other), game.getLongExtra("player_id", 0));
        assertEquals("new_game", game.getStringExtra("action"));
        assertEquals(other[0], game.getStringExtra("username"));

        playWith = start(PlayWithActivity.class);
        playWith.btnRandom.performClick();
        ShadowDialog.getLatestDialog().cancel(); // back, no level picked: no search, the screen closes
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(playWith.isFinishing());
        assertNull(shadowOf(playWith).getNextStartedActivity());

        playWith = start(PlayWithActivity.class);
        playWith.btnRandom.performClick();
        // Picking level 2 starts a random search. The opponent is unknown, so only its id is
        // checked: set, and not mine.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvLevel2).performClick();
        // playWith is reassigned in this method, so the lambda needs this effectively final copy.
        PlayWithActivity random = playWith;
        waitUntil(() -> shadowOf(random).peekNextStartedActivity() != null);
        game = shadowOf(random).getNextStartedActivity();
        assertEquals(GameQuestionActivity.class.getName(), game.getComponent().getClassName());
        assertTrue(game.getLongExtra("player_id", 0) > 0 && game.getLongExtra("player_id", 0) != myId);
        assertEquals("new_game", game.getStringExtra("action"));
        assertFalse(game.getStringExtra("username").isEmpty());
    }

    @Test
    public void twoPlayerGamePlayedToTheEnd() throws Exception {
        String[] me = newPlayer(), other = newPlayer();
        long otherId = id(other);
        logIn(me);
        // The extras match what the search screen sends for a new game.
        Intent start = new Intent(MyApplication.getAppContext(), GameQuestionActivity.class)
                .putExtra("player_id", otherId).putExtra("action", "new_game").putExtra("username", other[0]);
        GameQuestionActivity play = Robolectric.buildActivity(GameQuestionActivity.class, start).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvLevel1).performClick();
        // Three answers in round 1, the first wrong, so only the round-1 banner appears.
        assertEquals(asList(1), play(play, 3));

        GameScoreActivity score = score(play);
        long game = score.getIntent().getLongExtra("game_id", 0);
        assertEquals("Wait", score.btnPlay.getText().toString());
        assertFalse(score.btnPlay.isEnabled());
        answer(other, game, 5, false); // the other player is in the middle of a turn
        // A fresh score activity from the same intent reloads the game from the server.
        assertEquals("Wait", score(score.getIntent()).btnPlay.getText().toString());
        answer(other, game, 1, false);
        score = score(score.getIntent());
        // Mine: 3 answers with the first wrong gives 2. The other player's 6 wrong answers give 0.
        assertEquals("2 - 0", score.tvScore.getText().toString());
        assertEquals("Play", score.btnPlay.getText().toString());
        score.btnPlay.performClick();
        Intent next = shadowOf(score).peekNextStartedActivity();
        assertEquals("load_game", next.getStringExtra("action"));
        assertEquals(game, next.getLongExtra("game_id", 0));
        assertEquals(otherId, next.getLongExtra("player_id", 0));
        play = follow(score, GameQuestionActivity.class);
        // Six more answers cover rounds 2 and 3, the first wrong and 5 right, which brings my
        // total to 7.
        assertEquals(asList(2, 3), play(play, 6));

        score = score(play); // your part is done: a new game may start, the result waits for the other player
        assertEquals("Play again", score.btnPlay.getText().toString());
        // The other player's last 3 wrong answers finish the game, so each side has given 9
        // answers.
        answer(other, game, 3, false);
        score = score(score.getIntent());
        assertEquals("7 - 0", score.tvScore.getText().toString());
        assertEquals("You win", texts(ShadowDialog.getLatestDialog().findViewById(R.id.tvTitle)).get(0));
        // Winning raises the session's single-game unlock counter to 1.
        waitUntil(() -> SessionManager.getInstance().getSingleGameUnlockCounter() == 1);
        assertEquals("Play again", score.btnPlay.getText().toString());

        score.btnAddToFavorites.performClick();
        confirm();
        GameScoreActivity added = score;
        // A confirmed add hides the favourites button once the server replies.
        waitUntil(() -> added.btnAddToFavorites.getVisibility() == View.GONE);
        score.btnChat.performClick();
        Intent chat = shadowOf(score).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(otherId, chat.getLongExtra("player_id", 0));
        // On a finished game, "Play again" asks for confirmation and then starts a new game
        // against the same opponent.
        score.btnPlay.performClick();
        confirm();
        next = shadowOf(score).getNextStartedActivity();
        assertEquals("new_game", next.getStringExtra("action"));
        assertEquals(otherId, next.getLongExtra("player_id", 0));
    }

    @Test
    public void soloGameUsesAnUnlockedGame() throws Exception {
        long myId = logIn(newPlayer());
        // One unlocked solo game lets the single-player button start.
        SessionManager.getInstance().setSingleGameUnlockedCounter(1);
        PlayWithActivity playWith = start(PlayWithActivity.class);
        playWith.btnSingle.performClick();
        Intent start = shadowOf(playWith).peekNextStartedActivity();
        assertEquals(myId, start.getLongExtra("player_id", 0));
        // A solo game is played against your own id with an empty username.
        assertEquals("", start.getStringExtra("username"));
        GameQuestionActivity play = follow(playWith, GameQuestionActivity.class);
        ShadowDialog.getLatestDialog().findViewById(R.id.tvLevelAll).performClick();
        // Starting the game uses up the single unlocked game.
        waitUntil(() -> SessionManager.getInstance().getSingleGameUnlockedCounter() == 0);
        assertEquals(asList(1, 2, 3), play(play, 9));

        GameScoreActivity score = score(play);
        // Nine answers with the first wrong gives 8 out of 9.
        assertEquals("8 / 9", score.tvScore.getText().toString());
        assertEquals("Play again", score.btnPlay.getText().toString());
        assertFalse(score.btnPlay.isEnabled()); // no solo game left unlocked
    }

    @Test
    public void answeredQuestionShowsBothAnswersAndCanBeReported() throws Exception {
        String[] me = newPlayer(), other = newPlayer();
        long game = newGame(other, id(me));
        answer(other, game, 3, false);
        answer(me, game, 1, true);
        logIn(me);
        GameScoreActivity score = score(new Intent(MyApplication.getAppContext(), GameScoreActivity.class).putExtra("game_id", game));

        spot(score.list[1], 1).performClick(); // the other player's round is shown only as far as you have played it
        assertNull(shadowOf(score).getNextStartedActivity());
        spot(score.list[1], 0).performClick();
        GameHistoryQuestionActivity history = follow(score, GameHistoryQuestionActivity.class);
        waitUntil(() -> history.tvQuestion.getText().length() > 0);
        int correct = -1;
        // The correct answer is found by the drawable it was given, not by its text.
        for (int i = 0; i < 4; i++) if (resId(history.imgAnswers[i]) == R.drawable.img_answer_correct) correct = i;
        assertEquals(me[0], history.tvPlayerUnder[correct].getText().toString());
        // answer() picks (correct + 1) % 4 when told to answer wrong, so the other player's name
        // sits over that answer.
        assertEquals(other[0], history.tvPlayerOver[(correct + 1) % 4].getText().toString());

        // On this screen the settings icon opens the report dialog.
        history.findViewById(R.id.imgSettings).performClick();
        Dialog report = ShadowDialog.getLatestDialog();
        ((EditText) report.findViewById(R.id.txtNotes)).setText("two answers are right");
        report.findViewById(R.id.btnSend).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Report sent", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // a report sent before any question is known sends nothing
        GameHistoryQuestionActivity none = start(GameHistoryQuestionActivity.class);
        none.findViewById(R.id.imgSettings).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnSend).performClick();
        // With no question loaded, send leaves the dialog open.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    // ---------------------------------------------------------------- helpers

    /** Logs the app in as the player, as the login screen does; returns the player's id. */
    private static long logIn(String[] p) throws Exception {
        // The login is stored and the globals are set up from it before the request, the same
        // order the login screen uses.
        storeLogin(p);
        APP.setupGlobalVars();
        boolean[] done = {false};
        // done is a one-element array so the anonymous listener can set it. If the request fails,
        // onError leaves it false and the wait below never succeeds.
        ValidationAsyncLogin.loginRequest(p[1], p[2], new CustomRequest2Listener() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    ValidationAsyncLogin.storeLogin(response);
                } catch (Exception e) {
                    // onResponse cannot throw a checked exception, so the store failure is
                    // rethrown unchecked and fails the test.
                    throw new IllegalStateException(e);
                }
                done[0] = true;
            }

            @Override
            public void onError(Exception e) {
            }
        });
        waitUntil(() -> done[0]);
        // storeLogin has set APP.PLAYER_ID from the response.
        return APP.PLAYER_ID;
    }

    private static long id(String[] p) throws Exception {
        // Sends p[1] and p[2] as email and password to login2 and reads the player_id in the
        // reply. The third argument is a one-element array holding null, where other calls pass
        // p[3].
        return post("login2", new JSONObject().put("email", p[1]).put("pwd", p[2]).toString(), new String[1]).getLong("player_id");
    }

    private static long newGame(String[] creator, long opponent) throws Exception {
        // The creator starts a game against the opponent's id at level 0, and the new game_id is
        // returned.
        return post("game_test", new JSONObject().put("action", "new_game").put("player_id", opponent).put("level_id", 0).toString(),
                new String[]{creator[3]}).getLong("game_id");
    }

    /** The player's next n answers, posted straight to the server. */
    private static void answer(String[] p, long game, int n, boolean right) throws Exception {
        for (int i = 0; i < n; i++) {
            // Each pass loads the question that is current for this player, so n calls walk
            // through the player's next n questions.
            JSONObject q = post("game_test", new JSONObject().put("action", "load_game").put("game_id", game).toString(),
                    new String[]{p[3]}).getJSONObject("question");
            int correct = q.getInt("correct_pos");
            JSONObject res = post("game_test", new JSONObject().put("action", "update_answer").put("game_id", game)
                    .put("rq_id", q.getLong("rq_id")).put("answer_pos", right ? correct : (correct + 1) % 4)
                    .put("time_remaining", 10).toString(), new String[]{p[3]});
            assertEquals(1, res.getInt("success"));
        }
    }

    /** Answers n questions on the screen, the first one wrong, the rest right; returns the rounds announced on the way. */
    private static List<Integer> play(GameQuestionActivity a, int n) throws Exception {
        // rounds collects the round banners seen. images maps each banner drawable to its round
        // through its index.
        List<Integer> rounds = new ArrayList<>();
        List<Integer> images = asList(R.drawable.img_game_round_1, R.drawable.img_game_round_2, R.drawable.img_game_round_3);
        long last = -1;
        for (int i = 0; i < n; i++) {
            // last changes on every pass, so the lambda reads this effectively final copy.
            long previous = last;
            waitUntil(() -> {
                Dialog d = ShadowDialog.getLatestDialog();
                if (d != null && d.isShowing() && d.findViewById(R.id.imgRound) != null) {
                    // indexOf + 1 turns the drawable into round 1 to 3. A drawable not in the list
                    // would be recorded as 0.
                    rounds.add(images.indexOf(resId(d.findViewById(R.id.imgRound))) + 1);
                    d.findViewById(R.id.btnImage).performClick(); // instead of waiting for it to close by itself
                }
                // The next question counts as ready once its id differs from the last one
                // answered, its answers are enabled and its text has been drawn.
                return a._question != null && a._question.getId() != previous && a.tvAnswers[0].isEnabled()
                        && a.tvQuestion.getText().toString().equals(a._question.getQuestion());
            });
            TableQuestion q = a._question;
            last = q.getId();
            // Only the first pick is wrong. For example, correct 2 with i 0 picks 3.
            int correct = q.getCorrectAnswer(), pick = i == 0 ? (correct + 1) % 4 : correct;
            a.tvAnswers[pick].performClick();
            // The screen marks the correct answer after any pick. Once it is marked, the picked
            // answer's image can be checked.
            waitUntil(() -> resId(a.imgAnswers[correct]) == R.drawable.img_answer_correct);
            assertEquals(i == 0 ? R.drawable.img_answer_wrong : R.drawable.img_answer_correct, resId(a.imgAnswers[pick]));
        }
        return rounds;
    }

    /** The score screen the question screen goes to at the end of a turn. */
    private static GameScoreActivity score(GameQuestionActivity a) throws Exception {
        // The end of a turn starts the score screen asynchronously, so the test waits until that
        // intent is queued.
        waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        return score(shadowOf(a).getNextStartedActivity());
    }

    private static GameScoreActivity score(Intent intent) throws Exception {
        assertEquals(GameScoreActivity.class.getName(), intent.getComponent().getClassName());
        GameScoreActivity s = Robolectric.buildActivity(GameScoreActivity.class, intent).setup().get();
        // The score text stays empty until the game has loaded from the server.
        waitUntil(() -> s.tvScore.getText().length() > 0);
        return s;
    }

    private static <T extends Activity> T follow(Activity from, Class<T> cls) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // Fails if the activity started a different screen, or started none.
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    /** Opponent name -> status text, in the order of the list. */
    private static Map<String, String> rows(MainActivity main) throws Exception {
        // The LinkedHashMap keeps the adapter's order. A repeated name would overwrite the earlier
        // row, but in these tests each opponent is distinct.
        GridView grid = main.gameListFragment.list;
        waitUntil(() -> grid.getAdapter() != null);
        Map<String, String> rows = new LinkedHashMap<>();
        ListAdapter adapter = grid.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView builds each row fresh, whether or not it is laid out on screen.
            View row = adapter.getView(i, null, grid);
            rows.put(texts(row.findViewById(R.id.tvUsername)).get(0), texts(row.findViewById(R.id.tvStatus)).get(0));
        }
        return rows;
    }

    private static View spot(GridView grid, int position) throws Exception {
        // getChildAt needs the row to be laid out, so the test waits for position + 1 children.
        waitUntil(() -> grid.getChildCount() > position);
        return grid.getChildAt(position).findViewById(R.id.btnQuestionSpot);
    }

    /** Presses the positive button of the latest alert. */
    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the button posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int resId(View image) {
        // Reads the resource id the ImageView's drawable was created from. Any view passed in must
        // be an ImageView.
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }
}
