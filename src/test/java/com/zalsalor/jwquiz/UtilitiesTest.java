/*
 * Robolectric tests for the app's helpers. They cover text trimming and paragraph-tag stripping,
 * date parsing and short date forms, and an image joined from numbered parts. They also cover
 * SessionManager's redirects to the login screen, the hosts-file ad check, a task repeated a fixed
 * number of times, and background music with a yes/no alert. Some of the code touched keeps static
 * state across tests, such as the default locale and APP.background_music.
 */
package com.zalsalor.jwquiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.SpannableStringBuilder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.zalsalor.jwquiz.utilities.APP;
import com.zalsalor.jwquiz.utilities.AdBlocker;
import com.zalsalor.jwquiz.utilities.ImagePartGroup;
import com.zalsalor.jwquiz.utilities.MyDateUtils;
import com.zalsalor.jwquiz.utilities.MyScheduler;
import com.zalsalor.jwquiz.utilities.MyTextUtils;
import com.zalsalor.jwquiz.utilities.SessionManager;

import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {

    @Test
    public void textUtilsTrimAndStripParagraphs() {
        assertEquals("a b", MyTextUtils.trim("  a b \n").toString());
        // With bounds 1 and 2 on "abc ", only the character at index 1 is expected back, so the
        // end bound is not included.
        assertEquals("b", MyTextUtils.trim("abc ", 1, 2).toString());
        assertEquals("  x", MyTextUtils.trimTrailingWhitespace("  x \t").toString());
        // A null input is expected to give an empty String, not null.
        assertEquals("", MyTextUtils.trimTrailingWhitespace(null));
        assertTrue(MyTextUtils.isNumeric("12"));
        assertFalse(MyTextUtils.isNumeric("12a"));

        SpannableStringBuilder one = new SpannableStringBuilder("<p>Hello</p>");
        MyTextUtils.handleOneParagraph(one);
        assertEquals("Hello", one.toString());
        SpannableStringBuilder html = new SpannableStringBuilder("<p>Hi</p> there");
        MyTextUtils.handleHtmlParagraph(html);
        assertEquals("Hi there", html.toString());
        // a short paragraph, a closing tag close to the start, no closing tag, no paragraph at all
        assertEquals("a", paragraph(true, "<p class=\"x\">a</p>"));
        assertEquals("Hi", paragraph(false, "<p>Hi</p>"));
        assertEquals("abc", paragraph(true, "<p>abc"));
        assertEquals("plain text", paragraph(true, "plain text"));
        assertEquals("plain text", paragraph(false, "plain text"));
        // One of the two trailing line breaks is expected to go, leaving "a\n".
        SpannableStringBuilder nl = new SpannableStringBuilder("a\n\n");
        MyTextUtils.handleP(nl);
        assertEquals("a\n", nl.toString());
    }

    /**
     * Runs either paragraph handler on a fresh builder and returns the plain text, so each case
     * fits one assertion.
     */
    private static String paragraph(boolean html, String text) {
        SpannableStringBuilder span = new SpannableStringBuilder(text);
        if (html) MyTextUtils.handleHtmlParagraph(span);
        else MyTextUtils.handleOneParagraph(span);
        return span.toString();
    }

    @Test
    public void dateUtilsRoundTripAndShortForms() {
        // The text, toDateToString and getDate all use the same "yyyy-MM-dd HH:mm:ss" layout, so
        // both ways back must match the input exactly.
        Date d = MyDateUtils.toDate("2024-03-05 14:07:09");
        assertEquals("2024-03-05 14:07:09", MyDateUtils.toDateToString(d));
        assertEquals("2024-03-05 14:07:09", MyDateUtils.getDate(d.getTime()));
        // Unparsable text is expected to give null rather than an exception.
        assertNull(MyDateUtils.toDate("not a date"));

        // This changes the default locale for the whole JVM. The English month abbreviations
        // expected below depend on it.
        Locale.setDefault(Locale.US);
        long now = d.getTime();
        // One hour before 14:07:09 on the same day gives only the clock time, 13:07.
        assertEquals("13:07", MyDateUtils.formatSameDayTime(now - 3600000L, now));
        // Two days back in the same year gives day and month: 5 March minus 2 days is "3 Mar".
        assertEquals("3 Mar", MyDateUtils.formatSameDayTime(now - 2 * 86400000L, now));
        // Because 2024 is a leap year, 365 days before 2024-03-05 is 2023-03-06. That falls in
        // another year, so only month and year are shown.
        assertEquals("Mar 2023", MyDateUtils.formatSameDayTime(now - 365 * 86400000L, now));
    }

    @Test
    public void imagePartGroupCompletesWhenEveryPartIsStored() {
        // The part given to the constructor is part 0, so one of the two parts is stored from the
        // start.
        ImagePartGroup g = new ImagePartGroup(2, "ab");
        assertTrue(g.isPartStored(0));
        assertFalse(g.isImageComplete());
        // Index 5 is outside the two parts, so the call leaves nothing behind.
        g.setPart(5, "ignored");
        assertNull(g.getPart(5));
        assertFalse(g.isPartStored(-1));
        g.setPart(1, "cd");
        assertTrue(g.isImageComplete());
        // Parts are joined in index order.
        assertEquals("abcd", g.getImage());
        g.setLength(3); // a new length starts with no part stored
        assertFalse(g.isPartStored(2));
        assertFalse(g.isImageComplete());
    }

    @Test
    public void loginScreenOpensAboveClosedScreensWhenLoggedOutOrLoggingOut() {
        Application app = RuntimeEnvironment.getApplication();
        SessionManager session = new SessionManager(app);
        // Each of these two calls is expected to start LoginActivity, giving the two intents read
        // in order by the loop.
        session.checkLogin(); // nobody logged in
        session.logoutPlayer(app);
        for (int i = 0; i < 2; i++) {
            Intent login = shadowOf(app).getNextStartedActivity();
            assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
            // Masking the flags requires both bits while allowing any others the intent carries.
            assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK,
                    login.getFlags() & (Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    @Test
    public void adBlockerReadsTheHostsFile() {
        // This machine's hosts file names no ad server.
        assertTrue(AdBlocker.areAdvertisementsWorking());
    }

    @Test
    public void schedulerRunsExactlyNTimes() throws Exception {
        ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
        final AtomicInteger runs = new AtomicInteger();
        // The 300 ms wait leaves room for many more 10 ms runs. Seeing exactly three shows the
        // task stops being scheduled after the count is reached, not at shutdown.
        MyScheduler.runNTimes(new Runnable() {
            public void run() {
                runs.incrementAndGet();
            }
        }, 3, 0, 10, TimeUnit.MILLISECONDS, executor);
        Thread.sleep(300);
        assertEquals(3, runs.get());
        // shutdownNow stops the pool's thread so it does not outlive the test.
        executor.shutdownNow();
    }

    @Test
    public void backgroundMusicFollowsTheSettingAndAlertsDismissByDefault() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // ShadowMediaPlayer refuses a data source it has no media info for, so the raw track's URI
        // is registered with a 1000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.zalsalor.jwquiz/" + R.raw.bg_music_1),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        SessionManager.getInstance().setBackgroundMusic(false);
        // With music switched off in the session, starting music is expected to create no player.
        APP.actionForMusic(activity, true);
        assertNull(APP.background_music);
        SessionManager.getInstance().setBackgroundMusic(true);
        APP.actionForMusic(activity, true);
        assertTrue(APP.background_music.isLooping());
        // Stopping is expected to clear the static player again, so later tests start with none.
        APP.actionForMusic(activity, false);
        assertNull(APP.background_music);

        APP.AlertYesNo(activity, R.string.attention, R.string.question_game_cancel, null, null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The button click posts the dismissal to the main looper, so the looper must run before
        // the dialog reports it is closed.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }
}
