/*
 * Drives real activities under Robolectric against the stub game server. It covers sign up, typed
 * login, automatic login from welcome, session renewal and logout, checking both what the screens
 * show and what the server stores. Replies arrive asynchronously, so helpers click and then wait
 * for a toast, dialog or started activity. They follow each started intent into a newly built
 * activity. Each test makes its own player, and cookies are replaced after every test so no
 * session carries over.
 */
package com.zalsalor.jwquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.zalsalor.jwquiz.utilities.APP;
import com.zalsalor.jwquiz.utilities.SessionManager;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.GameServer;

/** Sign up, log in, automatic login, session renewal and log out, through the app's screens. */
public class AccountTest extends AppTestBase {

    @After
    public void freshCookies() {
        // A fresh default CookieManager drops the session cookie and also the ACCEPT_NONE policy
        // that one test installs.
        CookieHandler.setDefault(new CookieManager());
    }

    private static String toastText() {
        Toast t = ShadowToast.getLatestToast();
        // Reads the latest toast through its standard text view; returns null when no toast has
        // been shown since the last reset.
        return t == null ? null : ((TextView) t.getView().findViewById(R.id.text)).getText().toString();
    }

    private static String str(int id) {
        return MyApplication.getAppContext().getString(id);
    }

    /** Clicks the button and waits for the toast it should show. */
    private static void clickExpectToast(View button, int message) throws Exception {
        // Resetting first stops an earlier toast with the same text from satisfying the wait.
        ShadowToast.reset();
        button.performClick();
        waitUntil(() -> str(message).equals(toastText()));
    }

    /** Follows the activity the given one started last. */
    private static <T extends Activity> T follow(Activity from, Class<T> cls) {
        // getNextStartedActivity consumes the intent, so each start can be followed only once.
        // Asserting the class first gives a clear failure when a different screen was opened.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        // The new screen is built with the very intent that was started, so whatever the intent
        // carries reaches it.
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    private static <T extends Activity> void waitForStart(Activity from, Class<T> cls) throws Exception {
        waitUntil(() -> {
            // peek leaves the intent in place, so a later follow can still take it.
            Intent next = shadowOf(from).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(cls.getName());
        });
    }

    private static SignupActivity openSignup() throws Exception {
        WelcomeActivity welcome = start(WelcomeActivity.class);
        welcome.findViewById(R.id.btnSignup).performClick();
        SignupActivity signup = follow(welcome, SignupActivity.class);
        // The spinner positions the tests select exist only after this wait.
        waitUntil(() -> signup.findViewById(R.id.btnSignup).isEnabled()); // languages arrived
        return signup;
    }

    /** Picks a picture the way the player does: the image grid, then its result back to sign up. */
    private static void pickImage(SignupActivity signup, int index) {
        signup.findViewById(R.id.imgProfile).performClick();
        ShadowActivity.IntentForResult forResult = shadowOf(signup).getNextStartedActivityForResult();
        // A start for result is also recorded in the plain list; consuming it here keeps a later
        // follow from returning the image grid.
        shadowOf(signup).getNextStartedActivity(); // the same start, in the plain list
        assertEquals(ImageListActivity.class.getName(), forResult.intent.getComponent().getClassName());
        ImageListActivity images = Robolectric.buildActivity(ImageListActivity.class, forResult.intent).setup().get();
        GridView grid = images.findViewById(R.id.gridView1);
        grid.performItemClick(grid.getAdapter().getView(index, null, grid), index, grid.getAdapter().getItemId(index));
        assertTrue(images.isFinishing());
        // Passes the grid's result code and intent back to signup, as a real return from the grid
        // would deliver them.
        shadowOf(signup).receiveResult(forResult.intent, shadowOf(images).getResultCode(), shadowOf(images).getResultIntent());
    }

    private static void fill(Activity a, String name, String password, String email) {
        ((EditText) a.findViewById(R.id.txtUsername)).setText(name);
        ((EditText) a.findViewById(R.id.txtPassword)).setText(password);
        ((EditText) a.findViewById(R.id.txtEmail)).setText(email);
    }

    @Test
    public void signupFromWelcomeCreatesThePlayerAndOpensLogin() throws Exception {
        SignupActivity signup = openSignup();
        Spinner languages = signup.findViewById(R.id.cboLanguage);
        // Position 2 is expected to read Deutsch; choosing it below yields language_id 2 on the
        // server.
        assertEquals("[Deutsch]", texts(languages.getAdapter().getView(2, null, languages)).toString());
        pickImage(signup, 3);
        languages.setSelection(2);
        // nanoTime gives a name not used before, so the server never reports it as taken.
        String name = "s" + System.nanoTime();
        fill(signup, name, "secret1", name + "@example.org");
        signup.findViewById(R.id.btnSignup).performClick();

        // The completion dialog appears only after the server has answered.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(done.getWindow().getDecorView()).contains(str(R.string.message_signup_completed)));
        done.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        waitUntil(signup::isFinishing);
        // The neutral button finishes signup and starts login with the new email already in the
        // field.
        LoginActivity login = follow(signup, LoginActivity.class);
        assertEquals(name + "@example.org", ((EditText) login.findViewById(R.id.txtEmail)).getText().toString());

        // the server keeps the player with the picture and language chosen
        JSONObject r = post("login2", new JSONObject().put("email", name + "@example.org").put("pwd", "secret1").toString(), new String[1]);
        assertEquals(name, r.getString("username"));
        assertEquals(3, r.getInt("image_index"));
        assertEquals(2, r.getInt("language_id"));
    }

    @Test
    public void signupShowsEachFieldErrorAndRefusesTakenNameOrEmail() throws Exception {
        String[] taken = newPlayer();
        SignupActivity signup = openSignup();
        View button = signup.findViewById(R.id.btnSignup);
        EditText name = signup.findViewById(R.id.txtUsername), password = signup.findViewById(R.id.txtPassword);
        // Every field starts out wrong, so each click reports one error in check order: image,
        // language, username, password length, then email pattern.
        fill(signup, "", "12345", "not-an-email");
        clickExpectToast(button, R.string.error_select_image);
        pickImage(signup, 1);
        clickExpectToast(button, R.string.error_select_language);
        ((Spinner) signup.findViewById(R.id.cboLanguage)).setSelection(1);
        clickExpectToast(button, R.string.error_username_empty);
        String fresh = "v" + System.nanoTime();
        name.setText(fresh);
        // "12345" is refused as too short while "123456" passes the length check.
        clickExpectToast(button, R.string.error_password_small);
        password.setText("123456");
        clickExpectToast(button, R.string.error_email_pattern);

        fill(signup, taken[0], "123456", fresh + "@example.org");
        clickExpectToast(button, R.string.message_username_exists);
        // A taken username also clears the name field.
        assertEquals("", name.getText().toString());
        fill(signup, fresh, "123456", taken[1]);
        clickExpectToast(button, R.string.message_email_exists);
        // None of the refusals opens a dialog or a screen. The server has no player under the
        // fresh email, so a direct login gives -1.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(signup).getNextStartedActivity());
        assertEquals(-1, post("login2", new JSONObject().put("email", fresh + "@example.org").put("pwd", "123456").toString(), new String[1]).getInt("success"));
    }

    @Test
    public void loginFromWelcomeRefusesWrongPasswordThenStoresSessionAndOpensMain() throws Exception {
        String[] p = newPlayer();
        WelcomeActivity welcome = start(WelcomeActivity.class);
        welcome.findViewById(R.id.btnLogin).performClick();
        LoginActivity login = follow(welcome, LoginActivity.class);
        ((EditText) login.findViewById(R.id.txtEmail)).setText(p[1]);
        ((EditText) login.findViewById(R.id.txtPassword)).setText("wrong1");
        // A wrong password gives the wrong-login toast, leaves no stored session and starts no
        // screen.
        clickExpectToast(login.findViewById(R.id.btnLogin), R.string.message_wrong_login);
        assertFalse(new SessionManager(login).isLoggedIn());
        assertNull(shadowOf(login).peekNextStartedActivity());

        ((EditText) login.findViewById(R.id.txtPassword)).setText(p[2]);
        login.findViewById(R.id.btnLogin).performClick();
        // Success is detected by MainActivity being started; the stored session is checked after
        // that.
        waitForStart(login, MainActivity.class);
        SessionManager stored = new SessionManager(login);
        assertTrue(stored.isLoggedIn());
        assertEquals(p[1], stored.getEmail());
        assertEquals(p[2], stored.getPassword());
        assertEquals(p[0], stored.getUsername());
        long id = post("login2", new JSONObject().put("email", p[1]).put("pwd", p[2]).toString(), new String[1]).getLong("player_id");
        assertEquals(id, (long) stored.getPlayerId());
        // The server's player id must match both the stored session and APP.PLAYER_ID.
        assertEquals(id, APP.PLAYER_ID);
    }

    @Test
    public void welcomeLogsInByItselfWithAStoredLogin() throws Exception {
        String[] p = newPlayer();
        storeLogin(p);
        // With the server unreachable, the automatic login fails, so welcome shows its buttons and
        // the connection toast.
        System.setProperty(GameServer.UNREACHABLE, "true"); // offline: signup and login come back
        WelcomeActivity offline = start(WelcomeActivity.class);
        View buttons = offline.findViewById(R.id.layout_signup_login);
        waitUntil(() -> buttons.getVisibility() == View.VISIBLE);
        assertEquals(str(R.string.message_connection_problem), toastText());
        // Cleared before the second start, so only the first start runs offline.
        System.clearProperty(GameServer.UNREACHABLE);

        WelcomeActivity welcome = start(WelcomeActivity.class);
        // Once the server is reachable, welcome keeps the buttons hidden and opens MainActivity by
        // itself.
        assertEquals(View.GONE, welcome.findViewById(R.id.layout_signup_login).getVisibility());
        waitForStart(welcome, MainActivity.class);
        assertTrue(APP.LOGGED_IN);
        assertEquals(p[0], APP.USERNAME);
    }

    @Test
    public void expiredSessionLogsInAgainThenLoadsGamesButStopsPastTheTriesLimit() throws Exception {
        String[] p = newPlayer();
        // Creates exactly one single-player game, so the list should later hold one entry.
        post("game_single", new JSONObject().put("action", "new_game").put("level_id", 1).toString(), new String[]{p[3]});
        storeLogin(p);
        APP.setupGlobalVars(); // the stored login, and no session cookie
        MainActivity main = start(MainActivity.class);
        GridView games = main.findViewById(R.id.gridView1);
        // The list can fill only after ValidationAsyncLogin has logged in again and onSuccess has
        // reloaded the games.
        waitUntil(() -> games.getAdapter() != null && games.getAdapter().getCount() == 1);
        assertTrue(texts(games.getAdapter().getView(0, null, games)).contains(p[0]));
        // No login screen was opened, so one re-login was enough.
        assertNull(shadowOf(main).peekNextStartedActivity());

        // the session never sticks: after LOGIN_TRIES_LIMIT new logins the player goes to the login screen
        CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_NONE));
        // With cookies refused, no re-login keeps a session, so tries keep climbing past the
        // limit. That opens LoginActivity and resets the counter to 0.
        MainActivity again = start(MainActivity.class);
        waitForStart(again, LoginActivity.class);
        assertEquals(0, APP.LOGIN_TRIES);
    }

    @Test
    public void logoutFromSettingsShowsSignupAndLogin() throws Exception {
        String[] p = newPlayer();
        storeLogin(p);
        APP.setupGlobalVars();
        APP.LOGGED_IN = true;
        SettingsActivity settings = start(SettingsActivity.class);
        // Logout finishes settings and opens welcome. Its labels are checked by their English
        // text, so this test expects English resources.
        settings.findViewById(R.id.tvLogout).performClick();
        assertTrue(settings.isFinishing());
        WelcomeActivity welcome = follow(settings, WelcomeActivity.class);
        List<String> shown = texts(welcome.getWindow().getDecorView());
        assertTrue(shown.contains("Sign up"));
        assertTrue(shown.contains("Log in"));
    }
}
