package com.zalsalor.jwquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsalor.jwquiz.utilities.APP;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Favourites and the ignore list, through their screens against the stand-in server. */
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
        assertTrue(texts(grid(fav)).contains(other[0]));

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
        assertTrue(texts(grid(again)).contains(other[0]));

        longPressAndConfirm(again);
        IgnoreListActivity after = start(IgnoreListActivity.class);
        waitUntil(() -> rows(after) == 0);
        assertFalse(texts(grid(after)).contains(other[0]));
    }
}
