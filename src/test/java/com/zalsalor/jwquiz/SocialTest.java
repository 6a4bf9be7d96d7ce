package com.zalsalor.jwquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsalor.jwquiz.utilities.APP;
import com.zalsalor.jwquiz.utilities.CONST;
import com.zalsalor.jwquiz.utilities.SessionManager;
import com.zalsalor.jwquiz.gcm.MyFirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Favourites, the ignore list and push messages, through the app's screens against the stand-in server. */
public class SocialTest extends AppTestBase {

    /** Logs the app in as the player the way the launcher does with a stored login. */
    static void login(String[] p) throws Exception {
        storeLogin(p);
        WelcomeActivity w = start(WelcomeActivity.class);
        waitUntil(() -> shadowOf(w).getNextStartedActivity() != null); // MainActivity, once logged in
    }

    static long idOf(String[] asker, String[] p) throws Exception {
        return post("search", new JSONObject().put("username", p[0]).toString(), new String[]{asker[3]}).getLong("player_id");
    }

    static String toast() {
        Toast t = ShadowToast.getLatestToast();
        return t == null ? null : ((TextView) t.getView().findViewById(R.id.text)).getText().toString();
    }

    static void waitToast(String text) throws Exception {
        waitUntil(() -> text.equals(toast()));
        ShadowToast.reset();
    }

    /** Every text of every row the adapter gives, laid out or not. */
    static List<String> shown(AdapterView<?> list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            out.addAll(texts(list.getAdapter().getView(i, null, list)));
        return out;
    }

    static GridView grid(Activity a) {
        return a.findViewById(R.id.gridView1);
    }

    static int rows(Activity a) {
        return grid(a).getAdapter() == null ? -1 : grid(a).getAdapter().getCount();
    }

    /** Types a name in the search box, presses add and confirms the dialog. */
    static void add(Activity a, String name) throws Exception {
        ((EditText) a.findViewById(R.id.txtSearch)).setText(name);
        a.findViewById(R.id.btnAdd).performClick();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowAlertDialog.reset();
        waitToast("Player added");
    }

    static void longPressAndConfirm(Activity a) throws Exception {
        GridView g = grid(a);
        g.getOnItemLongClickListener().onItemLongClick(g, g.getChildAt(0), 0, g.getItemIdAtPosition(0));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowAlertDialog.reset();
        waitToast("Player removed");
    }

    /** Taps the first row and picks an entry of the action dialog (0 play, 1 chat). */
    static void tapAction(Activity a, int action) {
        GridView g = grid(a);
        g.performItemClick(g.getChildAt(0), 0, g.getItemIdAtPosition(0));
        ListView actions = ShadowDialog.getLatestDialog().findViewById(R.id.listView1);
        actions.performItemClick(actions.getChildAt(action), action, action);
    }

    @Test
    public void favouritesAddChatPlayAndRemove() throws Exception {
        String[] me = newPlayer(), other = newPlayer();
        long otherId = idOf(me, other);
        login(me);

        FavoriteListActivity fav = start(FavoriteListActivity.class);
        waitUntil(() -> rows(fav) == 0);
        ((EditText) fav.findViewById(R.id.txtSearch)).setText("nobody-" + other[0]);
        fav.findViewById(R.id.btnAdd).performClick();
        waitToast("Player not found");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        add(fav, other[0]);
        waitUntil(() -> rows(fav) == 1);
        assertTrue(shown(grid(fav)).contains(other[0]));

        tapAction(fav, 1);
        waitUntil(() -> shadowOf(fav).peekNextStartedActivity() != null);
        Intent chat = shadowOf(fav).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(otherId, chat.getLongExtra("player_id", 0));
        assertEquals(other[0], chat.getStringExtra("title"));

        FavoriteListActivity fav2 = start(FavoriteListActivity.class);
        waitUntil(() -> rows(fav2) == 1);
        tapAction(fav2, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> shadowOf(fav2).peekNextStartedActivity() != null);
        Intent play = shadowOf(fav2).getNextStartedActivity();
        assertEquals(GameQuestionActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(otherId, play.getLongExtra("player_id", 0));
        assertEquals("new_game", play.getStringExtra("action"));

        // Removed from another device meanwhile: the chat is refused with a message.
        FavoriteListActivity fav3 = start(FavoriteListActivity.class);
        waitUntil(() -> rows(fav3) == 1);
        post("favorites", new JSONObject().put("action", "remove").put("player_id", otherId).toString(), new String[]{me[3]});
        tapAction(fav3, 1);
        waitToast("Only favourites can chat");
        assertNull(shadowOf(fav3).getNextStartedActivity());

        post("favorites", new JSONObject().put("action", "add").put("player_id", otherId).toString(), new String[]{me[3]});
        FavoriteListActivity fav4 = start(FavoriteListActivity.class);
        waitUntil(() -> rows(fav4) == 1);
        longPressAndConfirm(fav4);
        waitUntil(() -> rows(fav4) == 0);
    }

    @Test
    public void ignoreListAddAndRemove() throws Exception {
        String[] me = newPlayer(), other = newPlayer();
        login(me);

        IgnoreListActivity ign = start(IgnoreListActivity.class);
        waitUntil(() -> rows(ign) == 0);
        add(ign, other[0]);

        IgnoreListActivity again = start(IgnoreListActivity.class);
        waitUntil(() -> rows(again) == 1);
        assertTrue(shown(grid(again)).contains(other[0]));

        longPressAndConfirm(again);
        IgnoreListActivity after = start(IgnoreListActivity.class);
        waitUntil(() -> rows(after) == 0);
        assertFalse(shown(grid(after)).contains(other[0]));
    }

    /** A push as Firebase hands it to the app's service. */
    static void push(int flag, String title, String message, JSONObject data) {
        Map<String, String> m = new HashMap<>();
        m.put("flag", String.valueOf(flag));
        m.put("title", title);
        m.put("data", data.toString());
        if (message != null) m.put("message", message);
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage("sender", m, new RemoteMessage.Notification(message)));
    }

    static Notification notification(int id) {
        NotificationManager nm = (NotificationManager) MyApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(id);
    }

    static JSONObject newGame(String[] from, long to) throws Exception {
        return post("game_test", new JSONObject().put("action", "new_game").put("player_id", to).toString(), new String[]{from[3]});
    }

    @Test
    public void gamePushRefreshesTheGameListInFrontElseNotifies() throws Exception {
        String[] me = newPlayer(), other = newPlayer();
        long meId = idOf(other, me);
        newGame(other, meId);
        login(me);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        GridView games = c.get().gameListFragment.getView().findViewById(R.id.gridView1);
        waitUntil(() -> games.getAdapter() != null && games.getAdapter().getCount() == 1);

        newGame(other, meId);
        push(CONST.PUSH_FLAG_GAME, other[0], null, new JSONObject().put("status", CONST.GAME_YOUR_TURN));
        waitUntil(() -> games.getAdapter().getCount() == 2);
        assertNull(notification(0));
        assertEquals(0, SessionManager.getInstance().getBadgeCounter());

        c.pause();
        push(CONST.PUSH_FLAG_GAME, other[0], null, new JSONObject().put("status", CONST.GAME_YOUR_TURN));
        assertEquals("Play with " + other[0], shadowOf(notification(0)).getContentTitle());
        assertEquals(MyApplication.getAppContext().getString(R.string.game_your_turn), shadowOf(notification(0)).getContentText());
        assertEquals(1, SessionManager.getInstance().getBadgeCounter());
    }

    @Test
    public void chatPushGoesToTheOpenChatOrTheMainScreenElseNotifies() throws Exception {
        String[] me = newPlayer(), other = newPlayer();
        long meId = idOf(other, me), otherId = idOf(me, other);
        newGame(other, meId);
        String[] them = {other[3]};
        post("chat", new JSONObject().put("action", "add").put("player_id", meId).put("message", "first").toString(), them);
        long chatId = post("chat", "{\"action\":\"list\"}", them).getJSONArray("chat").getJSONObject(0).getLong("chat_id");
        login(me);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = c.get();
        GridView chats = main.chatListFragment.getView().findViewById(R.id.gridView1);
        waitUntil(() -> shown(chats).contains(other[0]));
        TextView tab = main.findViewById(R.id.tvTabMessages);
        int unread = APP.UNREAD_MESSAGES;

        JSONObject msg = new JSONObject().put("cm_id", 900001).put("chat_id", chatId).put("player_id", otherId)
                .put("reference_id", "r1").put("date_created", "2030-01-02 03:04:05");
        push(CONST.PUSH_FLAG_MSG, other[0], "second", msg);
        assertEquals("Messages (" + (unread + 1) + ")", tab.getText().toString());
        assertEquals("2030-01-02 03:04:05", main.chatListFragment.getChatList().get(0).getDateUpdated());

        chats.performItemClick(null, 0, chatId);
        c.pause();
        Intent open = shadowOf(main).getNextStartedActivity();
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, open).setup();
        ListView messages = chat.get().findViewById(R.id.listView);
        push(CONST.PUSH_FLAG_MSG, other[0], "third", msg.put("cm_id", 900002).put("reference_id", "r2"));
        waitUntil(() -> shown(messages).contains("third"));
        assertNull(notification(1));

        chat.pause();
        push(CONST.PUSH_FLAG_MSG, other[0], "fourth", msg.put("cm_id", 900003).put("reference_id", "r3"));
        assertEquals(other[0], shadowOf(notification(1)).getContentTitle());
        assertEquals("fourth", shadowOf(notification(1)).getContentText());
        assertEquals(1, SessionManager.getInstance().getBadgeCounter());
    }
}
