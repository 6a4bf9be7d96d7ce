/*
 * Shares helpers with SettingsTest and tests favourites, the ignore list and push handling. ask
 * builds a JSON body from alternating key and value arguments and posts it as a player, so server
 * state can be set up or changed while a screen is open. Pushes skip Firebase and are passed
 * straight to the messaging service's onMessageReceived. Each push test checks whether the message
 * reached the activity in front or became a notification, by pausing and resuming activity
 * controllers.
 */
package com.zalsalor.jwquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.zalsalor.jwquiz.gcm.MyFirebaseMessagingService;
import com.zalsalor.jwquiz.utilities.APP;
import com.zalsalor.jwquiz.utilities.CONST;
import com.zalsalor.jwquiz.utilities.SessionManager;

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
import org.robolectric.shadows.ShadowNotification;
import org.robolectric.shadows.ShadowToast;

/** Favourites, the ignore list and push messages, through the app's screens against the stand-in server. */
public class SocialTest extends AppTestBase {

    /** Logs the app in as the player the way the launcher does with a stored login. */
    static void login(String[] p) throws Exception {
        storeLogin(p);
        // Starting the launcher with a stored login makes it log in by itself.
        WelcomeActivity w = start(WelcomeActivity.class);
        waitUntil(() -> shadowOf(w).getNextStartedActivity() != null); // MainActivity, once logged in
    }

    /** Posts as the player: ask(p, "favorites", "action", "add", ...). */
    static JSONObject ask(String[] p, String endpoint, Object... kv) throws Exception {
        JSONObject o = new JSONObject();
        // Even positions are keys and odd positions are values. For example, ("username", "ann")
        // gives {"username":"ann"}. An odd count throws on kv[i + 1].
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return post(endpoint, o.toString(), new String[]{p[3]});
    }

    static long idOf(String[] asker, String[] p) throws Exception {
        // The asker looks the player up by name through search and reads the player_id of the
        // match.
        return ask(asker, "search", "username", p[0]).getLong("player_id");
    }

    static void waitToast(String text) throws Exception {
        // The toast uses a custom view, so its text is read from R.id.text inside that view.
        waitUntil(() -> ShadowToast.getLatestToast() != null
                && text.equals(((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString()));
        // The reset stops a later waitToast from matching this same toast.
        ShadowToast.reset();
    }

    static void answer(boolean yes) throws Exception {
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Positive for yes, negative for no.
        ShadowAlertDialog.getLatestAlertDialog().getButton(yes ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        // The reset makes the next call wait for a new dialog instead of pressing this one again.
        ShadowAlertDialog.reset();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every text of every row the adapter gives, laid out or not. */
    static List<String> shown(AdapterView<?> list) {
        List<String> out = new ArrayList<>();
        // Stops at once when no adapter is set, which gives an empty list.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            out.addAll(texts(list.getAdapter().getView(i, null, list)));
        return out;
    }

    /** Opens a player list screen and waits for its rows. */
    static GridView open(Class<? extends Activity> screen, int rows) throws Exception {
        GridView g = start(screen).findViewById(R.id.gridView1);
        // Waits for an exact count, so open(screen, 0) also waits until the adapter is set.
        waitUntil(() -> g.getAdapter() != null && g.getAdapter().getCount() == rows);
        return g;
    }

    /** Types a name in the search box and presses add. */
    static void search(GridView g, String name) {
        Activity a = (Activity) g.getContext();
        ((EditText) a.findViewById(R.id.txtSearch)).setText(name);
        a.findViewById(R.id.btnAdd).performClick();
    }

    /** Taps the first row and picks an entry of the action dialog (0 play, 1 chat). */
    static void tapAction(GridView g, int action) {
        // Tapping a row opens the action dialog, and the action is picked by its position in that
        // dialog's list.
        g.performItemClick(null, 0, g.getItemIdAtPosition(0));
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView1)).performItemClick(null, action, action);
    }

    /** The next screen the activity started, checked to be the given one. */
    static Intent started(Activity a, Class<?> screen) throws Exception {
        // The screen may be started after a server reply, so the test waits for it to be queued.
        waitUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(screen.getName(), i.getComponent().getClassName());
        return i;
    }

    static void addAndRemove(Class<? extends Activity> screen, String name) throws Exception {
        // Adding by name asks for confirmation, and is confirmed.
        search(open(screen, 0), name);
        answer(true);
        waitToast("Player added");
        GridView again = open(screen, 1); // the ignore list shows a change once reopened
        assertEquals(name, shown(again).get(0));
        // A long press on the first row starts its removal, which is confirmed below.
        again.getOnItemLongClickListener().onItemLongClick(again, null, 0, again.getItemIdAtPosition(0));
        answer(true);
        waitToast("Player removed");
        // Reopening must show zero rows, so the removal has reached the server.
        open(screen, 0);
    }

    @Test
    public void favouritesAddChatPlayAndRemove() throws Exception {
        String[] me = newPlayer(), other = newPlayer();
        long otherId = idOf(me, other);
        login(me);
        addAndRemove(FavoriteListActivity.class, other[0]);
        // An unknown name gives only a toast, with no confirm dialog.
        search(open(FavoriteListActivity.class, 0), "nobody-" + other[0]);
        waitToast("Player not found");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The favourite is added on the server, so the list opens with one row.
        ask(me, "favorites", "action", "add", "player_id", otherId);
        GridView fav = open(FavoriteListActivity.class, 1);
        tapAction(fav, 1);
        Intent chat = started((Activity) fav.getContext(), ChatActivity.class);
        assertEquals(otherId, chat.getLongExtra("player_id", 0));
        // The chat's title is the favourite's name.
        assertEquals(other[0], chat.getStringExtra("title"));

        GridView fav2 = open(FavoriteListActivity.class, 1);
        tapAction(fav2, 0);
        // Playing from the list asks for confirmation first.
        answer(true);
        Intent play = started((Activity) fav2.getContext(), GameQuestionActivity.class);
        assertEquals(otherId, play.getLongExtra("player_id", 0));
        assertEquals("new_game", play.getStringExtra("action"));

        GridView fav3 = open(FavoriteListActivity.class, 1);
        ask(me, "favorites", "action", "remove", "player_id", otherId); // from another device meanwhile
        tapAction(fav3, 1);
        // The chat action checks the favourite with the server, which now says no, so the chat is
        // not opened.
        waitToast("Only favourites can chat");
        assertNull(shadowOf((Activity) fav3.getContext()).getNextStartedActivity());
    }

    @Test
    public void ignoreListAddAndRemove() throws Exception {
        String[] me = newPlayer(), other = newPlayer();
        login(me);
        addAndRemove(IgnoreListActivity.class, other[0]);
    }

    /** A push as Firebase hands it to the app's service. */
    static void push(int flag, String title, String message, JSONObject data) {
        // The service reads the flag, title, message and the data as a JSON string, all as
        // strings.
        Map<String, String> m = new HashMap<>();
        m.put("flag", String.valueOf(flag));
        m.put("title", title);
        m.put("data", data.toString());
        m.put("message", message);
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage("sender", m, new RemoteMessage.Notification(message)));
    }

    static ShadowNotification notification(int id) {
        // Returns null when no notification with that id has been posted.
        Notification n = shadowOf((NotificationManager) MyApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
        return n == null ? null : shadowOf(n);
    }

    @Test
    public void pushesReachTheScreenInFrontElseANotification() throws Exception {
        String[] me = newPlayer(), other = newPlayer();
        // Each player's id is looked up by the other player.
        long meId = idOf(other, me), otherId = idOf(me, other);
        ask(other, "game_test", "action", "new_game", "player_id", meId);
        ask(other, "chat", "action", "add", "player_id", meId, "message", "first");
        // The chat that the first message created is read back for its chat_id.
        long chatId = ask(other, "chat", "action", "list").getJSONArray("chat").getJSONObject(0).getLong("chat_id");
        // msg is changed in place by later puts, so each later push carries a new cm_id and
        // reference_id.
        JSONObject msg = new JSONObject().put("cm_id", 900001).put("chat_id", chatId).put("player_id", otherId)
                .put("reference_id", "r1").put("date_created", "2030-01-02 03:04:05");
        login(me);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        GridView games = main.get().gameListFragment.getView().findViewById(R.id.gridView1);
        GridView chats = main.get().chatListFragment.getView().findViewById(R.id.gridView1);
        // a chat push before the main screen shows any chat counts as unread
        int unread = APP.UNREAD_MESSAGES;
        push(CONST.PUSH_FLAG_MSG, other[0], "first", msg);
        assertEquals(unread + 1, APP.UNREAD_MESSAGES);
        waitUntil(() -> shown(games).contains(other[0]) && shown(chats).contains(other[0]));

        // game: the list in front is reloaded, else a notification and the badge
        ask(other, "game_test", "action", "new_game", "player_id", meId);
        JSONObject game = new JSONObject().put("status", CONST.GAME_YOUR_TURN);
        push(CONST.PUSH_FLAG_GAME, other[0], null, game);
        // With the main screen in front, the game push reloads the list, which now holds both
        // games.
        waitUntil(() -> games.getAdapter().getCount() == 2);
        assertNull(notification(0));
        main.pause();
        // While the screen is paused, the same push gives notification 0 and badge 1.
        push(CONST.PUSH_FLAG_GAME, other[0], null, game);
        assertEquals("Play with " + other[0], notification(0).getContentTitle());
        assertEquals("Your turn", notification(0).getContentText());
        assertEquals(1, SessionManager.getInstance().getBadgeCounter());

        // chat: the main screen's unread count and chat list, the open chat, else a notification and the badge
        main.resume();
        unread = APP.UNREAD_MESSAGES;
        push(CONST.PUSH_FLAG_MSG, other[0], "second", msg);
        assertEquals("Messages (" + (unread + 1) + ")", ((TextView) main.get().findViewById(R.id.tvTabMessages)).getText().toString());
        // The pushed message's date_created becomes the chat's update date in the list.
        assertEquals("2030-01-02 03:04:05", main.get().chatListFragment.getChatList().get(0).getDateUpdated());

        chats.performItemClick(null, 0, chatId);
        main.pause();
        // The chat opened by tapping the row is built from the started intent.
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, started(main.get(), ChatActivity.class)).setup();
        ListView messages = chat.get().findViewById(R.id.listView);
        push(CONST.PUSH_FLAG_MSG, other[0], "third", msg.put("cm_id", 900002).put("reference_id", "r2"));
        waitUntil(() -> shown(messages).contains("third"));
        // While that chat is in front, the message is added to it and no notification 1 is posted.
        assertNull(notification(1));

        chat.pause();
        push(CONST.PUSH_FLAG_MSG, other[0], "fourth", msg.put("cm_id", 900003).put("reference_id", "r3"));
        assertEquals(other[0], notification(1).getContentTitle());
        assertEquals("fourth", notification(1).getContentText());
        // The badge counts the game notification and this one: 2.
        assertEquals(2, SessionManager.getInstance().getBadgeCounter());

        // another chat's push before that one is tapped: tapping opens the other chat
        push(CONST.PUSH_FLAG_MSG, "someone", "fifth", msg.put("chat_id", chatId + 1000).put("cm_id", 900004).put("reference_id", "r4"));
        // A push for a different chat posts under the same id 1, replacing the earlier
        // notification.
        Notification latest = shadowOf((NotificationManager) MyApplication.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        Intent[] opens = shadowOf(latest.contentIntent).getSavedIntents();
        // The last saved intent decides which chat opens, so tapping opens the newer chat.
        assertEquals(chatId + 1000, opens[opens.length - 1].getLongExtra("chat_id", 0));
    }

}
