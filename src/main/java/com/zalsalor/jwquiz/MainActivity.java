/*
 * Hosts the games and messages tabs. It switches which frame is visible, marks the selected tab
 * label, opens settings and shows the unread count in the messages label. While it is resumed it
 * registers itself as APP.ACTIVE_ACTIVITY and refreshes the count. As the delegate of
 * ValidationAsyncLogin, a successful re-login makes the games fragment reload its list.
 */
package com.zalsalor.jwquiz;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zalsalor.jwquiz.utilities.APP;
import com.zalsalor.jwquiz.utilities.CONST;
import com.zalsalor.jwquiz.utilities.FontManager;
import com.zalsalor.jwquiz.utilities.MediaManager;
import com.zalsalor.jwquiz.utilities.SessionManager;
import com.zalsalor.jwquiz.utilities.ValidationAsyncLogin;

/**
 * Main screen: the games tab and the messages tab. Both fragments are created at start, since
 * each one's replies call the other.
 */
public class MainActivity extends AppCompatActivity implements GameListFragment.OnFragmentInteractionListener,
        ChatListFragment.OnFragmentInteractionListener, ValidationAsyncLogin.ValidationAsyncLoginDelegate {

    /**
     * onSuccess uses gameListFragment to repeat the games load after a re-login.
     */
    public GameListFragment gameListFragment;
    public ChatListFragment chatListFragment;
    SessionManager session;
    TextView tvTabGames, tvTabMessages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        session = SessionManager.getInstance();
        tvTabGames = findViewById(R.id.tvTabGames);
        tvTabMessages = findViewById(R.id.tvTabMessages);

        gameListFragment = GameListFragment.newInstance("");
        chatListFragment = ChatListFragment.newInstance("");
        getSupportFragmentManager().beginTransaction()
                .add(R.id.frameGames, gameListFragment)
                .add(R.id.frameMessages, chatListFragment)
                .commit();
        // The starting tab is the welcome tab stored in the session.
        showTab(session.getWelcomeTab());

        tvTabGames.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MediaManager.getInstance().playButton1();
                showTab(CONST.WELCOME_TAB_GAMES);
            }
        });
        tvTabMessages.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MediaManager.getInstance().playButton1();
                showTab(CONST.WELCOME_TAB_MESSAGES);
            }
        });
        findViewById(R.id.imgSettings).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MediaManager.getInstance().playButton1();
                startActivity(new Intent(getApplicationContext(), SettingsActivity.class));
                overridePendingTransition(R.anim.slide_right_in, R.anim.stable);
            }
        });

        FontManager.setTypefaceBold(new View[]{tvTabGames, tvTabMessages});
        checkUnreadMessages();
    }

    private void showTab(int tab) {
        // Any value other than CONST.WELCOME_TAB_GAMES shows the messages tab, so an unknown
        // stored tab falls back to messages.
        boolean games = tab == CONST.WELCOME_TAB_GAMES;
        findViewById(R.id.frameGames).setVisibility(games ? View.VISIBLE : View.GONE);
        findViewById(R.id.frameMessages).setVisibility(games ? View.GONE : View.VISIBLE);
        tvTabGames.setSelected(games);
        tvTabMessages.setSelected(!games);
    }

    public void checkUnreadMessages() {
        String messages = getString(R.string.messages);
        // With 3 unread, the label is the messages string followed by " (3)". Zero or a negative
        // count shows the plain string.
        tvTabMessages.setText(APP.UNREAD_MESSAGES > 0 ? messages + " (" + APP.UNREAD_MESSAGES + ")" : messages);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set on resume and cleared in onPause, so APP.ACTIVE_ACTIVITY points here only while this
        // screen is in the foreground. The count is refreshed because APP.UNREAD_MESSAGES may have
        // changed while the screen was away.
        APP.ACTIVE_ACTIVITY = this;
        checkUnreadMessages();
    }

    @Override
    protected void onPause() {
        APP.ACTIVE_ACTIVITY = null;
        super.onPause();
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
    }

    @Override
    public void onSuccess() {
        // Runs after ValidationAsyncLogin has stored a new login, so the games request is sent
        // again with the renewed session.
        gameListFragment.loadGames();
    }
}
