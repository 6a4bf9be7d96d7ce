/*
 * Tests the settings hub and the screens it opens. Server-side state is built through SocialTest's
 * helpers, and the results are checked on screen, in the SessionManager, in APP's statics and in
 * the server's own record from account. finishedGame plays a whole game directly on the server, so
 * stats and leaderboard figures exist before login. follow chains screens the same way GameTest
 * does, but it waits for the started intent through SocialTest.started. Static helpers here are
 * package-visible for reuse.
 */
package com.zalsalor.jwquiz;

import static com.zalsalor.jwquiz.SocialTest.answer;
import static com.zalsalor.jwquiz.SocialTest.ask;
import static com.zalsalor.jwquiz.SocialTest.idOf;
import static com.zalsalor.jwquiz.SocialTest.login;
import static com.zalsalor.jwquiz.SocialTest.shown;
import static com.zalsalor.jwquiz.SocialTest.waitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.zalsalor.jwquiz.gcm.MyFirebaseMessagingService;
import com.zalsalor.jwquiz.utilities.APP;
import com.zalsalor.jwquiz.utilities.CONST;
import com.zalsalor.jwquiz.utilities.MediaManager;
import com.zalsalor.jwquiz.utilities.SessionManager;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The settings hub and its screens: stats, leaderboard, profile, sounds and push registration. */
public class SettingsTest extends AppTestBase {

    static <T extends Activity> T follow(Activity from, Class<T> screen) throws Exception {
        // started waits for the intent and checks its class before the activity is built.
        return Robolectric.buildActivity(screen, SocialTest.started(from, screen)).setup().get();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** As the server sees the player now. */
    static JSONObject account(String[] p) throws Exception {
        // login2 returns the player's current record, which gives hidden, image_index and
        // language_id.
        return post("login2", new JSONObject().put("email", p[1]).put("pwd", p[2]).toString(), new String[1]);
    }

    /** A finished level-1 game: the winner answers all nine right with 3 s left, the loser all wrong. */
    static void finishedGame(String[] winner, String[] loser) throws Exception {
        // The winner creates the game against the loser, whose id the winner looks up.
        long game = ask(winner, "game_test", "action", "new_game", "player_id", idOf(winner, loser), "level_id", 1).getLong("game_id");
        // Turns alternate winner, loser, winner, loser. Each turn answers until load_game no
        // longer reports success, which ends that player's turn.
        for (int turn = 0; turn < 4; turn++) {
            String[] p = turn % 2 == 0 ? winner : loser;
            JSONObject r;
            while ((r = ask(p, "game_test", "action", "load_game", "game_id", game)).getInt("success") > 0) {
                JSONObject q = r.getJSONObject("question");
                int right = q.getInt("correct_pos");
                // The winner always gives correct_pos and the loser the next position, which is
                // always wrong.
                ask(p, "game_test", "action", "update_answer", "game_id", game, "rq_id", q.getLong("rq_id"),
                        "answer_pos", p == winner ? right : (right + 1) % 4, "time_remaining", 3);
            }
        }
    }

    @Test
    public void hubRowsOpenTheirScreensAndTheWelcomeTabIsKept() throws Exception {
        login(newPlayer());
        SettingsActivity hub = start(SettingsActivity.class);
        int[] rows = {R.id.tvStats, R.id.tvLeaderboard, R.id.tvMyProfile, R.id.tvSounds, R.id.tvIgnoreList};
        Class<?>[] screens = {PlayerStatsActivity.class, LeaderboardActivity.class, SettingsProfileActivity.class,
                SettingsSoundsActivity.class, IgnoreListActivity.class};
        // Clicks rows[i] and checks that the screen it starts is screens[i].
        for (int i = 0; i < rows.length; i++) {
            hub.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
        }

        ((Spinner) hub.findViewById(R.id.cboWelcomeTab)).setSelection(CONST.WELCOME_TAB_MESSAGES);
        // Idling lets the spinner's selection listener run and store the tab.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CONST.WELCOME_TAB_MESSAGES, SessionManager.getInstance().getWelcomeTab());
        MainActivity main = start(MainActivity.class);
        assertEquals(View.VISIBLE, main.findViewById(R.id.frameMessages).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.frameGames).getVisibility());
        waitUntil(() -> shadowOf(main).getNextStartedActivity() != null); // no games yet: on to PlayWithActivity
    }

    @Test
    public void statsAndLeaderboardShowTheServersFiguresForFinishedGames() throws Exception {
        String[] winner = newPlayer(), loser = newPlayer();
        finishedGame(winner, loser);
        login(winner);
        SettingsActivity hub = start(SettingsActivity.class);

        hub.findViewById(R.id.tvStats).performClick();
        PlayerStatsActivity stats = follow(hub, PlayerStatsActivity.class);
        waitUntil(() -> text(stats, R.id.tvGamesPlayed).equals("1"));
        // score: nine right, each a point plus 3 s / 3; one win; level 1 all right, none asked at 2 and 3
        assertEquals(Arrays.asList("18", "1", "0", "0", "100%", "0%", "0%"), Arrays.asList(text(stats, R.id.tvPlayerScore),
                text(stats, R.id.tvWins), text(stats, R.id.tvLosses), text(stats, R.id.tvDraws), text(stats, R.id.tvCorrectLevel1),
                text(stats, R.id.tvCorrectLevel2), text(stats, R.id.tvCorrectLevel3)));

        hub.findViewById(R.id.tvLeaderboard).performClick();
        LeaderboardActivity board = follow(hub, LeaderboardActivity.class);
        ListView list = board.findViewById(android.R.id.list);
        waitUntil(() -> list.getAdapter() != null);
        // The expected rank comes from the server, not from a fixed number.
        int position = ask(winner, "leaderboard").getJSONObject("my_score").getInt("position");
        List<String> rows = shown(list);
        int mine = rows.indexOf(winner[0]);
        // shown flattens the rows to their texts, so the rank comes just before the name and the
        // score just after it.
        assertEquals(String.valueOf(position), rows.get(mine - 1));
        assertEquals("18", rows.get(mine + 1));
    }

    @Test
    public void profileHidesChangesPictureAndLanguageAndPutsBackARefusedLanguage() throws Exception {
        String[] me = newPlayer(), other = newPlayer();
        login(me);
        SettingsProfileActivity profile = start(SettingsProfileActivity.class);
        Spinner language = profile.findViewById(R.id.cboLanguage);
        waitUntil(() -> language.getAdapter() != null);
        // The language spinner starts on item id 1.
        assertEquals(1, language.getSelectedItemId());

        // Turning random selection off shows on the server as hidden = 1.
        profile.findViewById(R.id.switch_random).performClick();
        waitToast("Setting changed");
        assertFalse(SessionManager.getInstance().getRandomSelection());
        assertEquals(1, account(me).getInt("hidden"));

        profile.findViewById(R.id.imgProfile).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(profile).getNextStartedActivityForResult();
        // The picker is built from the intent the profile screen started for a result.
        ImageListActivity images = Robolectric.buildActivity(ImageListActivity.class, pick.intent).setup().get();
        GridView grid = images.findViewById(R.id.gridView1);
        grid.performItemClick(null, 3, grid.getItemIdAtPosition(3));
        // The picker's result is handed back to the profile by hand, so the profile's result
        // handler runs.
        shadowOf(profile).receiveResult(pick.intent, shadowOf(images).getResultCode(), shadowOf(images).getResultIntent());
        waitToast("Setting changed");
        // The chosen index 3 is checked in all three places: APP, the session and the server.
        assertEquals(Arrays.asList(3, 3, 3), Arrays.asList(APP.IMAGE_INDEX, SessionManager.getInstance().getImageIndex(),
                account(me).getInt("image_index")));

        language.setSelection(3); // Español, declined
        answer(false);
        // Declining puts the spinner back on the previous language.
        assertEquals(1, language.getSelectedItemId());
        language.setSelection(2); // Deutsch, confirmed
        answer(true);
        waitToast("Setting changed");
        assertEquals(Arrays.asList(2, 2, 2), Arrays.asList(APP.LANGUAGE_ID, SessionManager.getInstance().getLanguageId(),
                account(me).getInt("language_id")));

        ask(me, "game_test", "action", "new_game", "player_id", idOf(me, other)); // a game in progress: refused
        language.setSelection(3);
        answer(true);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The server refuses the change, and the screen reports the refusal in an alert.
        assertEquals("The language cannot change now", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // After the refusal, the spinner, APP and the server all keep language 2.
        assertEquals(Arrays.asList(2L, 2L, 2L), Arrays.asList(language.getSelectedItemId(), (long) APP.LANGUAGE_ID,
                account(me).getLong("language_id")));
    }

    @Test
    public void soundEffectsSwitchMutesAndUnmutes() {
        Switch sound = start(SettingsSoundsActivity.class).findViewById(R.id.switch_sound_effects);
        // Sound effects start on.
        assertTrue(sound.isChecked());
        sound.performClick();
        // Off sets the volume to 0. On sets it back to 1.
        assertEquals(0f, MediaManager.getVolume(), 0f);
        assertFalse(SessionManager.getInstance().getSound());
        sound.performClick();
        assertEquals(1f, MediaManager.getVolume(), 0f);
        assertTrue(SessionManager.getInstance().getSound());
    }

    @Test
    public void notificationsSwitchRegistersThePushTokenAndUnregistersIt() throws Exception {
        login(newPlayer());
        SessionManager session = SessionManager.getInstance();
        // The flag is set before the screen starts, so the switch starts unchecked.
        session.setNotify(false);
        Switch notify = start(SettingsActivity.class).findViewById(R.id.switch_notify);
        assertFalse(notify.isChecked());

        notify.performClick();
        // Checking the switch starts the messaging service instead of registering directly.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MyFirebaseMessagingService.class.getName(), service.getComponent().getClassName());
        // The service is created and given one start command here, because the started service is
        // only queued.
        Robolectric.buildService(MyFirebaseMessagingService.class, service).create().startCommand(0, 1);
        // Registration is done when the token is marked as sent and notify is on.
        waitUntil(() -> session.getGCMTokenSent() && session.getNotify());

        notify.performClick();
        waitUntil(() -> !session.getNotify());
        // Turning the switch off clears both flags.
        assertFalse(session.getGCMTokenSent());
    }
}
