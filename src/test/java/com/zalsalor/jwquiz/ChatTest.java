package com.zalsalor.jwquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.zalsalor.jwquiz.database.QuizDatasource;
import com.zalsalor.jwquiz.database.TableChatMessage;
import com.zalsalor.jwquiz.utilities.APP;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import androidx.test.platform.app.InstrumentationRegistry;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Chats: the list on the main screen, the chat screen, stored on the device and synced with chat.php. */
public class ChatTest extends AppTestBase {

    @Before
    public void forgetChatSync() {
        // The chat dates are static. Clearing them makes the next start run a full chat sync.
        APP.LAST_CHAT_UPDATE = APP.DEVICE_LAST_CHAT_UPDATE = null; // as in a new process
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true); // the player taps, as on a phone
    }

    /** The chat list and the game list's icon: loaded at start, stored, marked read on return, synced when the server's date moves. */
    @Test
    public void chatListFromAppStartOpensChatAndSyncs() throws Exception {
        String[] a = newPlayer(), b = newPlayer();
        long aId = idOf(a);
        // B starts a game against A, so A's game list holds exactly one game.
        post("game_test", new JSONObject().put("action", "new_game").put("player_id", aId).toString(), new String[]{b[3]});
        say(b, aId, "Hello A");
        Thread.sleep(1100); // the chat is now updated after A last saw it
        say(b, aId, "Are you there?");
        Thread.sleep(2100); // reading it comes a clock second later (dates are shifted by the server's offset)

        MainActivity main = startApp(a);
        GridView chats = messagesTab(main);
        waitUntil(() -> shown(chats).contains(b[0]));
        GridView games = main.gameListFragment.getView().findViewById(R.id.gridView1);
        waitUntil(() -> games.getAdapter() != null && games.getAdapter().getCount() == 1);
        // An unread chat is drawn at full alpha, and a read one at 0.5.
        assertEquals(1f, rows(chats).get(0).getAlpha(), 0);
        assertEquals(View.VISIBLE, rows(games).get(0).findViewById(R.id.imgMessage).getVisibility());

        chats.performItemClick(chats.getChildAt(0), 0, 0);
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(b[0], open.getStringExtra("title"));
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, open).setup();
        waitUntil(() -> shown(chat.get().findViewById(R.id.listView)).contains("Are you there?"));
        Intent result = back(chat);
        // Robolectric does not pass results between separately built activities, so the chat's
        // result is delivered to the main screen by hand.
        shadowOf(main).receiveResult(open, Activity.RESULT_OK, result);
        waitUntil(() -> true);
        assertEquals(0.5f, rows(chats).get(0).getAlpha(), 0); // read: dimmed
        assertEquals(View.GONE, rows(games).get(0).findViewById(R.id.imgMessage).getVisibility());

        // a new chat on the server moves its chat date: the next start syncs; the read chat stays dimmed
        String[] c = newPlayer();
        say(c, aId, "Hi from C");
        MainActivity again = startApp(a);
        GridView chats2 = messagesTab(again);
        waitUntil(() -> shown(chats2).contains(c[0]));
        // C's chat is newest and comes first, which pushes B's chat to the second row.
        assertEquals(b[0], texts(rows(chats2).get(1)).get(0));
        assertEquals(0.5f, rows(chats2).get(1).getAlpha(), 0);
        assertEquals(1f, rows(chats2).get(0).getAlpha(), 0);
    }

    /**
     * Paging the chat list from the database, 20 chats to a page: on a new device after its first
     * sync, at the end of the list, and when the player reaches the end while a sync is running.
     */
    @Test
    public void chatListPagesFromDatabase() throws Exception {
        String[] a = newPlayer();
        long aId = idOf(a);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < 25; i++) {
            // Players 0 to 4 are stored a second earlier than players 5 to 24. With newest first,
            // the first page of 20 then holds exactly the later second, so the page cut falls on a
            // second boundary.
            if (i == 5) Thread.sleep(1100); // pages are cut by date, in whole seconds
            String[] p = newPlayer();
            say(p, aId, "hi");
            // Inserting at the front reverses the order, so names ends up newest first.
            names.add(0, p[0]); // newest first
        }
        GridView chats = messagesTab(startApp(a)); // a new device: the sync stores them all
        // Only the first page of 20 is drawn until the player scrolls.
        waitUntil(() -> rows(chats).size() == 20);
        scrollToEnd(chats);
        assertEquals(names, titles(chats));
        scrollToEnd(chats);
        waitUntil(() -> true);
        // 25 chats end at index 24. A second scroll at the end must neither load more nor jump
        // back.
        assertEquals(24, chats.getLastVisiblePosition()); // stays at the end

        resetProcessState(); // the next start, in a new process: shown from the database, synced again
        forgetChatSync();
        MainActivity again = startApp(a);
        GridView chats2 = messagesTab(again);
        // Before the sync finishes, only the first page is read from the database.
        assertEquals(names.subList(0, 20), titles(chats2));
        View spinner = again.chatListFragment.getView().findViewById(R.id.progressBar1);
        // Steps one task at a time so that the scroll below lands while the sync is still running.
        // If the sync already finished, the condition holds and the test goes on.
        stepUntil(() -> spinner.getVisibility() == View.VISIBLE || APP.DEVICE_LAST_CHAT_UPDATE != null);
        scrollToEnd(chats2); // while syncing
        waitUntil(() -> APP.DEVICE_LAST_CHAT_UPDATE != null && spinner.getVisibility() == View.GONE);
        scrollToEnd(chats2);
        assertEquals(names, titles(chats2));

        // paged from the server: the second page follows the first
        ChatListFragment fragment = again.chatListFragment;
        // Restarts paging from the first page. Each loadChatList call then adds one more page:
        // first 20 chats, then 25.
        fragment.loadFromStart();
        fragment.loadChatList(true);
        waitUntil(() -> rows(chats2).size() == 20 && fragment.getChatList().size() == 20);
        fragment.loadChatList(true);
        waitUntil(() -> fragment.getChatList().size() == 25);
        assertEquals(names, titles(chats2));
    }

    /** ChatListActivity is registered and lists the player's chats when started. */
    @Test
    public void chatListActivityListsChats() throws Exception {
        String[] a = newPlayer(), b = newPlayer(), c = newPlayer();
        long aId = idOf(a);
        say(b, aId, "one");
        say(c, aId, "two");
        startApp(a);
        Intent intent = new Intent(MyApplication.getAppContext(), ChatListActivity.class);
        assertNotNull(MyApplication.getAppContext().getPackageManager().resolveActivity(intent, 0));
        ChatListActivity list = Robolectric.buildActivity(ChatListActivity.class, intent).setup().get();
        GridView grid = list.findViewById(R.id.gridView1);
        waitUntil(() -> grid.getAdapter() != null);
        assertEquals(2, rows(grid).size());
        // The third text of a row is the update time, shown as HH:MM for chats updated today.
        for (View row : rows(grid)) assertTrue(texts(row).get(2).matches("\\d\\d:\\d\\d")); // updated today

        say(newPlayer(), aId, "three"); // a new chat meanwhile: pulling the list down shows it
        pullToRefresh(list.swipeRefresh);
        waitUntil(() -> rows(grid).size() == 3);
    }

    /** Chat and the score screen's chat button: the two players chat from the app's start. */
    @Test
    public void twoPlayersChatFromAppStart() throws Exception {
        String[] a = newPlayer(), b = newPlayer();
        long aId = idOf(a), bId = idOf(b);
        post("game_test", new JSONObject().put("action", "new_game").put("player_id", aId).toString(), new String[]{b[3]});
        say(b, aId, "Hello A");

        MainActivity main = startApp(a);
        // The button is opened only once the chat is stored, so the intent carries the player's id
        // rather than a chat id.
        waitUntil(() -> main.chatListFragment.getChatList().size() == 1); // the chat is stored
        Intent open = chatButton(main); // by player, no chat id
        assertEquals(bId, open.getLongExtra("player_id", 0));

        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class, open).setup();
        ChatActivity chat = controller.get();
        ListView list = chat.findViewById(R.id.listView);
        waitUntil(() -> shown(list).contains("Hello A"));
        send(chat, "Hi B");
        // A sent message stays dimmed until the server confirms it.
        assertEquals(0.5f, row(list, "Hi B").getAlpha(), 0); // pending
        waitUntil(() -> row(list, "Hi B").getAlpha() == 1f); // confirmed
        assertTrue(serverTexts(b, aId).contains("Hi B"));
        Thread.sleep(1100); // dates count in whole seconds, the server's shifted by up to one
        long chatId = back(controller).getLongExtra("chat_id", 0);
        Thread.sleep(1100);
        say(b, aId, "Still there?");

        // restart: a new screen and a new datasource over the same database
        assertEquals(Arrays.asList("Hello A", "Hi B"), stored(aId, chatId));
        // The same intent reopens the chat. Stored messages must show at once, before the network
        // answers.
        controller = Robolectric.buildActivity(ChatActivity.class, open).setup();
        ListView list2 = controller.get().findViewById(R.id.listView);
        assertTrue(shown(list2).containsAll(Arrays.asList("Hello A", "Hi B")));
        waitUntil(() -> shown(list2).contains("Still there?"));
        List<String> shown = shown(list2);
        // The New messages divider sits directly above the first unread message.
        assertEquals(shown.indexOf("New messages") + 1, shown.indexOf("Still there?"));

        // long press deletes: the other player's message here only, one's own also on the server
        deleteByLongPress(list2, "Still there?");
        // The other player's message disappears at once. One's own message waits for the server,
        // hence the waitUntil below.
        assertFalse(shown(list2).contains("Still there?"));
        deleteByLongPress(list2, "Hi B");
        waitUntil(() -> !shown(list2).contains("Hi B"));
        assertFalse(serverTexts(b, aId).contains("Hi B"));
        assertEquals(Arrays.asList("Hello A"), stored(aId, chatId));

        // sent while the server session is lost: the app logs in again, the message stays pending
        // and is resent when the chat is next opened
        CookieHandler.setDefault(new CookieManager());
        send(controller.get(), "Sent offline");
        waitUntil(() -> APP.LOGIN_TRIES == 1);
        assertEquals(0.5f, row(list2, "Sent offline").getAlpha(), 0);
        back(controller);
        // Reopening the chat resends the pending message.
        ListView list3 = Robolectric.buildActivity(ChatActivity.class, open).setup().get().findViewById(R.id.listView);
        waitUntil(() -> row(list3, "Sent offline").getAlpha() == 1f);
        assertTrue(serverTexts(b, aId).contains("Sent offline"));
    }

    /** A chat opened by player name before any is stored: the score screen's button for a favourite player. */
    @Test
    public void newChatByPlayerName() throws Exception {
        String[] a = newPlayer(), c = newPlayer();
        long aId = idOf(a), cId = idOf(c);
        post("game_test", new JSONObject().put("action", "new_game").put("player_id", aId).toString(), new String[]{c[3]});
        post("favorites", new JSONObject().put("action", "add").put("player_id", cId).toString(), new String[]{a[3]});
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, chatButton(startApp(a))).setup().get();
        ListView list = chat.findViewById(R.id.listView);
        // Once the spinner is gone, the first load is over, and an empty list means nothing was
        // found.
        waitUntil(() -> chat.findViewById(R.id.progressBar1).getVisibility() == View.GONE);
        assertTrue(shown(list).isEmpty());
        send(chat, "First message");
        waitUntil(() -> row(list, "First message").getAlpha() == 1f);
        assertEquals(Arrays.asList("First message"), serverTexts(c, aId));

        send(chat, "Second"); // sent again before the server confirms: each keeps its own id
        send(chat, "Third");
        waitUntil(() -> row(list, "Second").getAlpha() == 1f && row(list, "Third").getAlpha() == 1f);
        // Confirmed messages get positive ids that rise in the order they were sent.
        assertTrue(list.getAdapter().getItemId(1) > 0);
        assertTrue(list.getAdapter().getItemId(2) > list.getAdapter().getItemId(1));
    }

    // ------------------------------------------------------------------ helpers

    static long idOf(String[] p) throws Exception {
        // Logs in again only to read player_id. The cookie from this login is discarded.
        return post("login2", new JSONObject().put("email", p[1]).put("pwd", p[2]).toString(), new String[1]).getLong("player_id");
    }

    /** The player posts a chat message to another player straight to the stand-in. */
    static void say(String[] from, long to, String text) throws Exception {
        // Each message gets its own random reference_id.
        post("chat", new JSONObject().put("action", "add").put("player_id", to).put("message", text)
                .put("reference_id", UUID.randomUUID().toString()).toString(), new String[]{from[3]});
    }

    /** The chat's messages stored on the device, read by a new datasource. */
    static List<String> stored(long owner, long chatId) {
        List<String> out = new ArrayList<>();
        // A new datasource reads what was written to the database, not what an open screen holds.
        for (TableChatMessage m : new QuizDatasource(MyApplication.getAppContext()).getMessages(owner, chatId)) out.add(m.getMessage());
        return out;
    }

    /** The chat's messages as the other player gets them from the server. */
    static List<String> serverTexts(String[] p, long with) throws Exception {
        JSONArray msgs = post("chat", new JSONObject().put("action", "load_full").put("player_id", with).toString(),
                new String[]{p[3]}).getJSONArray("chat_messages");
        List<String> out = new ArrayList<>();
        for (int i = 0; i < msgs.length(); i++) out.add(msgs.getJSONObject(i).getString("message"));
        return out;
    }

    /** Starts the app as Android does with a stored login; returns the main screen it opens. */
    static MainActivity startApp(String[] p) throws Exception {
        storeLogin(p);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Intent[] next = new Intent[1];
        // Started activities are recorded app-wide: skip what an earlier screen may still start.
        waitUntil(() -> (next[0] = shadowOf(welcome).getNextStartedActivity()) != null
                && MainActivity.class.getName().equals(next[0].getComponent().getClassName()));
        return Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
    }

    static GridView messagesTab(MainActivity main) {
        // The chat list fragment's grid is only set up for display after its tab is clicked.
        main.findViewById(R.id.tvTabMessages).performClick();
        return main.chatListFragment.getView().findViewById(R.id.gridView1);
    }

    /** From the main screen's only game to its score screen; taps its chat button and returns the intent it starts. */
    static Intent chatButton(MainActivity main) throws Exception {
        GridView games = main.gameListFragment.getView().findViewById(R.id.gridView1);
        waitUntil(() -> games.getAdapter() != null && games.getAdapter().getCount() == 1);
        // Clicks a row built by the adapter, since the grid may not yet have attached children.
        games.performItemClick(rows(games).get(0), 0, 0);
        GameScoreActivity score = Robolectric.buildActivity(GameScoreActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        waitUntil(() -> score.findViewById(R.id.btnChat).getVisibility() == View.VISIBLE);
        score.findViewById(R.id.btnChat).performClick();
        return shadowOf(score).getNextStartedActivity();
    }

    /** Leaves the chat with its back button, as Android runs it; returns what it hands back. */
    static Intent back(ActivityController<ChatActivity> chat) {
        chat.get().findViewById(R.id.imgBack).performClick();
        assertTrue(chat.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chat.get()).getResultCode());
        // Finishing alone does not run the remaining lifecycle here, so pause, stop and destroy
        // are driven as Android would. The result intent is still readable afterwards.
        chat.pause().stop().destroy();
        return shadowOf(chat.get()).getResultIntent();
    }

    /** Runs the main looper one task at a time until the condition holds, so nothing queued after runs yet. */
    static void stepUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            ShadowLooper looper = shadowOf(Looper.getMainLooper());
            // An idle queue means work is pending on another thread, so the loop waits. Otherwise
            // exactly one task runs, letting the test act between tasks.
            if (looper.isIdle()) Thread.sleep(5);
            else looper.runOneTask();
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
        }
    }

    /** The player scrolls the grid to its end (laid out first, as the screen shows it). */
    static void scrollToEnd(GridView grid) {
        View root = grid.getRootView();
        // Lays out again at the current size, so rows added since the last layout count and
        // canScrollList sees them.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        // Scrolls half a screen at a time, at most 50 times, so a list that keeps growing cannot
        // loop forever.
        for (int i = 0; i < 50 && grid.canScrollList(1); i++) grid.scrollListBy(grid.getHeight() / 2);
    }

    static List<String> titles(GridView chats) {
        List<String> out = new ArrayList<>();
        // The first text of each row is the chat's title.
        for (View row : rows(chats)) out.add(texts(row).get(0));
        return out;
    }

    static void send(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.txtMessage)).setText(text);
        chat.findViewById(R.id.btnSend).performClick();
    }

    static void deleteByLongPress(ListView list, String text) throws Exception {
        waitUntil(() -> true); // laid out
        View child = null;
        for (int i = 0; i < list.getChildCount(); i++) if (texts(list.getChildAt(i)).contains(text)) child = list.getChildAt(i);
        child.performLongClick();
        ListView actions = ShadowDialog.getLatestDialog().findViewById(R.id.listView1);
        // The first action in the long-press dialog is taken as delete.
        actions.performItemClick(actions.getAdapter().getView(0, null, actions), 0, 0);
    }

    /** The rows the list's adapter draws, in order. */
    static List<View> rows(AdapterView<?> list) {
        List<View> out = new ArrayList<>();
        // A null convertView makes the adapter build a fresh view for every item, including rows
        // off screen.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            out.add(list.getAdapter().getView(i, null, list));
        return out;
    }

    static View row(AdapterView<?> list, String text) {
        for (View r : rows(list)) if (texts(r).contains(text)) return r;
        // The failure message lists every text shown, so a missing row can be told apart from a
        // misspelt one.
        throw new AssertionError("no row " + text + " in " + shown(list));
    }

    static List<String> shown(AdapterView<?> list) {
        List<String> out = new ArrayList<>();
        for (View row : rows(list)) out.addAll(texts(row));
        return out;
    }
}
