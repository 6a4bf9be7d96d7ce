/*
 * Shows the settings menu and links it to the other settings and player screens. Each entry plays
 * the button sound through MediaManager before it acts. The notification switch starts
 * MyFirebaseMessagingService when turned on and passes an empty id to AppServer when turned off.
 * The welcome-tab spinner stores the chosen position through SessionManager. Logout raises
 * APP.LOGOUT, opens WelcomeActivity and closes this screen. Resume and pause are passed to APP so
 * it can follow which activity is in front.
 */
package com.zalsalor.jwquiz;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zalsalor.jwquiz.gcm.AppServer;
import com.zalsalor.jwquiz.gcm.MyFirebaseMessagingService;
import com.zalsalor.jwquiz.utilities.APP;
import com.zalsalor.jwquiz.utilities.FontManager;
import com.zalsalor.jwquiz.utilities.MediaManager;
import com.zalsalor.jwquiz.utilities.SessionManager;

import java.util.ArrayList;

public class SettingsActivity extends AppCompatActivity {
    private Switch switchNotify;
    private Spinner cboWelcomeTab;
    private TextView tvMyProfile, tvSounds;
    private TextView tvLogout, tvStats, tvLeaderboard;
    private TextView tvIgnoreList, tvTerms, tvPrivacy, tvWelcomeTab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before any findViewById call below, or every lookup returns null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        tvStats = findViewById(R.id.tvStats);
        tvLeaderboard = findViewById(R.id.tvLeaderboard);
        tvLogout = findViewById(R.id.tvLogout);
        tvIgnoreList = findViewById(R.id.tvIgnoreList);
        tvMyProfile = findViewById(R.id.tvMyProfile);
        tvSounds = findViewById(R.id.tvSounds);
        tvTerms = findViewById(R.id.tvTerms);
        tvPrivacy = findViewById(R.id.tvPrivacy);
        tvWelcomeTab = findViewById(R.id.tvWelcomeTab);

        switchNotify = findViewById(R.id.switch_notify);
        cboWelcomeTab = findViewById(R.id.cboWelcomeTab);

        // This runs after the lookups above because it styles the fields they fill.
        setupFonts();

        // The terms and privacy texts hold links, and LinkMovementMethod is what makes those links
        // respond to taps.
        tvTerms.setMovementMethod(LinkMovementMethod.getInstance());
        tvPrivacy.setMovementMethod(LinkMovementMethod.getInstance());

        // The stored state is applied before initializeListeners attaches the change listener, so
        // opening the screen does not start or clear push registration.
        switchNotify.setChecked(SessionManager.getInstance().getNotify());

        initializeListeners();
    }

    private void initializeListeners() {
        ImageButton imgBack = findViewById(R.id.imgBack);
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaManager.getInstance().playButton1();
                onBackPressed();
            }
        });

        tvStats.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaManager.getInstance().playButton1();

                final Intent intent = new Intent(getApplicationContext(), PlayerStatsActivity.class);
                startActivity(intent);
            }
        });

        tvLeaderboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaManager.getInstance().playButton1();

                final Intent intent = new Intent(getApplicationContext(), LeaderboardActivity.class);
                startActivity(intent);
            }
        });

        tvLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaManager.getInstance().playButton1();

                // The shared flag is set before WelcomeActivity starts, so it is already raised
                // when that screen runs.
                APP.LOGOUT = true;

                final Intent intent = new Intent(getApplicationContext(), WelcomeActivity.class);
                startActivity(intent);
                // Finishing here keeps the settings screen off the back stack once the player has
                // logged out.
                finish();
            }
        });

        tvIgnoreList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaManager.getInstance().playButton1();

                final Intent intent = new Intent(getApplicationContext(), IgnoreListActivity.class);
                startActivity(intent);
                // Unlike the stats, leaderboard, profile and sounds entries, this one also
                // finishes the settings screen. Back from the ignore list therefore does not
                // return here.
                finish();
            }
        });

        tvMyProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaManager.getInstance().playButton1();

                final Intent intent = new Intent(getApplicationContext(), SettingsProfileActivity.class);
                startActivity(intent);
            }
        });

        tvSounds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaManager.getInstance().playButton1();

                final Intent intent = new Intent(getApplicationContext(), SettingsSoundsActivity.class);
                startActivity(intent);
            }
        });

        switchNotify.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The switch state only starts or stops registration here; the stored notify value
                // read at start-up is not written by this listener.
                if (isChecked) {
                    //register for push messages
                    Intent intent = new Intent(SettingsActivity.this, MyFirebaseMessagingService.class);
                    SettingsActivity.this.startService(intent);
                } else {
                    //unregister
                    AppServer.updateGcmRegisterId("");
                }
            }
        });

        // List order defines the stored value: position 0 is games and position 1 is messages. For
        // example, picking messages saves 1 as the welcome tab.
        ArrayList<String> arrayList = new ArrayList<String>();
        arrayList.add(getString(R.string.games));
        arrayList.add(getString(R.string.messages));
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, arrayList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cboWelcomeTab.setAdapter(adapter);

        // The saved value is used directly as a position, so it has to be 0 or 1 to match this
        // two-item list.
        cboWelcomeTab.setSelection(SessionManager.getInstance().getWelcomeTab());

        cboWelcomeTab.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The value is saved as soon as the selection changes. There is no confirm step,
                // so a selection made while the screen is being built simply writes the same
                // position back.
                SessionManager.getInstance().setWelcomeTab(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private void setupFonts() {
        FontManager.setTypeface(findViewById(R.id.tvActivityTitle));
        FontManager.setTypefaceBold(tvLogout);
        FontManager.setTypefaceBold(tvIgnoreList);
        FontManager.setTypefaceBold(tvMyProfile);
        FontManager.setTypefaceBold(tvSounds);
        FontManager.setTypefaceBold(tvTerms);
        FontManager.setTypefaceBold(tvPrivacy);
        FontManager.setTypefaceBold(switchNotify);
        FontManager.setTypefaceBold(tvStats);
        FontManager.setTypefaceBold(tvLeaderboard);
        FontManager.setTypefaceBold(tvWelcomeTab);
    }

    @Override
    protected void onResume() {
        APP.onResume(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        APP.onPause(this);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // After the default back handling, the exit uses the stable and slide_right_out animation
        // pair, so the screen slides out to the right.
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.stable, R.anim.slide_right_out);
    }

}
