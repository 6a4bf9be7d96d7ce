/*
 * Shows a single sound-effects switch. Its state is saved through SessionManager and applied at
 * once by muting or unmuting MediaManager. The class also holds an id-and-name record and a list
 * adapter that turns a list of those records into rows. Resume and pause are passed to APP, and
 * leaving the screen slides it out to the right.
 */
package com.zalsalor.jwquiz;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zalsalor.jwquiz.utilities.APP;
import com.zalsalor.jwquiz.utilities.FontManager;
import com.zalsalor.jwquiz.utilities.MediaManager;
import com.zalsalor.jwquiz.utilities.SessionManager;

import java.util.ArrayList;

public class SettingsSoundsActivity extends AppCompatActivity {
    private Switch switchSound;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_sounds);

        switchSound = findViewById(R.id.switch_sound_effects);

        // The saved state is applied before the listener is attached, so opening the screen
        // neither rewrites the setting nor changes the mute state.
        switchSound.setChecked(SessionManager.getInstance().getSound());

        initializeListeners();

        setupFonts();
    }

    private void initializeListeners() {

        ImageButton btnBack = findViewById(R.id.imgBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaManager.getInstance().playButton1();
                onBackPressed();
            }
        });

        switchSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SessionManager.getInstance().setSound(isChecked);
                // Mute takes the opposite of the switch. Turning sound on calls Mute(false), and
                // turning it off calls Mute(true).
                MediaManager.Mute(!isChecked);
            }
        });

    }

    private void setupFonts() {
        FontManager.setTypeface(findViewById(R.id.tvActivityTitle));
        FontManager.setTypefaceBold(switchSound);
        // These two description texts get the regular typeface, while the switch gets the bold
        // one.
        FontManager.setTypeface(findViewById(R.id.tvGameMusicDesc));
        FontManager.setTypeface(findViewById(R.id.tvBackgroundMusicDesc));
    }

    /**
     * Pairs a numeric id with the name shown in a list row.
     */
    private class GameMusicObject {
        int Id;
        String Name;

        GameMusicObject(int id, String name) {
            Id = id;
            Name = name;
        }
    }


    /**
     * Maps list positions to GameMusicObject entries. getItemId returns the entry's Id, so a
     * selection reports that Id instead of the position.
     */
    private class GameMusicAdapter extends BaseAdapter {
        private ArrayList<GameMusicObject> data;
        private LayoutInflater inflater;

        GameMusicAdapter(SettingsSoundsActivity settingsSoundsActivity, ArrayList<GameMusicObject> _data) {
            data = _data;
            inflater = (LayoutInflater) settingsSoundsActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // A null list counts as empty, so no rows are shown.
            if (data != null)
                return data.size();
            return 0;
        }

        @Override
        public GameMusicObject getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            return data.get(position).Id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            // A recycled row is reused, and a new one is inflated only when none is given. Text
            // and tag are always reset, and the tag holds the entry's Id.
            if (convertView == null) {
                vi = inflater.inflate(R.layout.list_item_game_music, null);
            }
            TextView textView = vi.findViewById(R.id.textView);
            textView.setText(data.get(position).Name);
            textView.setTag(data.get(position).Id);
            return vi;
        }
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
        // pair.
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.stable, R.anim.slide_right_out);
    }
}
