package com.zalsalor.jwquiz;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalsalor.jwquiz.utilities.APP;
import com.zalsalor.jwquiz.utilities.SessionManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.Callable;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;

import stubserver.GameServer;

/** Runs the app against the stand-in game server; helpers to wait for its answers. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // with Conscrypt first, the JDK TLS of the stand-in fails to start
public abstract class AppTestBase {

    /**
     * Started once per test class. Tests share the one server, so each test makes its own players
     * with newPlayer and never relies on an empty server.
     */
    @BeforeClass
    public static void startServer() {
        GameServer.start();
    }

    @Before
    public void resetProcessState() {
        // The APP fields and the SessionManager instance are static and outlive a single test, so
        // each test is reset here to begin like a fresh process.
        APP.EMAIL = APP.PASSWORD = APP.USERNAME = "";
        APP.PLAYER_ID = 0;
        APP.IMAGE_INDEX = 0;
        APP.LOGOUT = false;
        APP.LOGGED_IN = false;
        APP.LOGIN_TRIES = 0;
        APP.UNREAD_MESSAGES = 0;
        APP.ACTIVE_ACTIVITY = null;
        SessionManager._sessionManager = null;
        // With the property cleared, GameServer answers requests again.
        System.clearProperty(GameServer.UNREACHABLE); // online
    }

    /** The player pulls the list down to refresh it. */
    public static void pullToRefresh(SwipeRefreshLayout swipe) throws Exception {
        // The listener is private. setRefreshing(true) only shows the spinner and never calls it,
        // so the listener is read by reflection and called by hand, as a real pull would do.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
    }

    /** Runs the main looper until the condition holds (server answers arrive on OkHttp's thread). */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Allows 15 seconds in all. The condition is checked after each idle pass, so a condition
        // of () -> true just drains the main queue once.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            // Answers posted from another thread reach the main looper only while this thread
            // waits.
            Thread.sleep(20);
        }
    }

    /** Posts straight to the stand-in, as another client would; cookie[0] carries its session. */
    public static JSONObject post(String endpoint, String body, String[] cookie) throws Exception {
        CookieHandler app = CookieHandler.getDefault(); // the app's cookies stay out: a connection takes the default when opened
        CookieHandler.setDefault(null);
        HttpURLConnection c = (HttpURLConnection) new URL("https://www.playerhub.example/player/" + endpoint + ".php").openConnection();
        CookieHandler.setDefault(app);
        c.setDoOutput(true);
        // cookie is both input and output: a null entry sends no session, and a Set-Cookie answer
        // replaces the entry.
        if (cookie[0] != null) c.setRequestProperty("Cookie", cookie[0]);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        String set = c.getHeaderField("Set-Cookie");
        // Keeps only the name=value part of the first Set-Cookie header and drops its attributes.
        if (set != null) cookie[0] = set.split(";")[0];
        // The \A delimiter reads the whole body as one token. An empty body parses as {}.
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return new JSONObject(s.hasNext() ? s.next() : "{}");
        }
    }

    /** A new player made on the server: [username, email, password, cookie]. */
    public static String[] newPlayer() throws Exception {
        // Eight characters of a random UUID, such as p3f2a9c1d, so players made by different tests
        // never clash on the shared server.
        String name = "p" + UUID.randomUUID().toString().substring(0, 8);
        String[] p = {name, name + "@example.org", "secret1", null};
        // The signup session is thrown away. The player's cookie comes from the login2 call below.
        post("signup", new JSONObject().put("usr", name).put("email", p[1]).put("pwd", p[2])
                .put("language_id", "1").put("image_index", "1").put("device_id", "d").toString(), new String[1]);
        String[] cookie = new String[1];
        post("login2", new JSONObject().put("email", p[1]).put("pwd", p[2]).toString(), cookie);
        p[3] = cookie[0];
        return p;
    }

    /** Stores a login as the app keeps it, so the launcher logs in by itself. */
    public static void storeLogin(String[] player) {
        new SessionManager(MyApplication.getAppContext())
                .createLoginSession(player[1], player[0], player[2], 0L, 1, 0);
    }

    public static <T extends Activity> T start(Class<T> cls) {
        // setup() takes the activity through create, start and resume until it is visible.
        ActivityController<T> c = Robolectric.buildActivity(cls).setup();
        return c.get();
    }

    /** Every text shown under the view. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        // Views that are not VISIBLE, hidden or gone, are skipped together with their children.
        if (v.getVisibility() != View.VISIBLE) return out;
        // EditText and Button extend TextView, so their text is collected as well.
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }
}
