/*
 * Plays short sound effects through one static SoundPool, at a volume that is either full or
 * silent. Each play method only asks the pool to load a raw resource. The load-complete listener
 * then frees the previous sample and plays the new one, keeping its sample and stream ids for
 * later unloading and for stop. The starting volume comes from the sound setting stored by
 * SessionManager.
 */
package com.zalsalor.jwquiz.utilities;

import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import com.zalsalor.jwquiz.MyApplication;
import com.zalsalor.jwquiz.R;

/**
 * Media Manager
 */
public class MediaManager 
{
    private static MediaManager _mediaManager;
    private static SoundPool _soundPool;
    /**
     * Written by the listener after each play, so stop acts on the most recent stream.
     */
    private static int _streamId;
    /**
     * Id of the last loaded sample. 0 means none yet, which is why the listener skips unloading
     * when it is 0.
     */
    private static int _sampleId;
    /**
     * Only 0.0f or 1.0f is ever set, through Mute. The value is read when each sound starts, so a
     * change does not affect a sound already playing.
     */
    private static float _volume = 1.0f;

    // Media constants
    private static final int _sound_button1 = R.raw.button1;
    private static final int _sound_button2 = R.raw.button2;
    private static final int _sound_fail = R.raw.fail;
    private static final int _sound_success = R.raw.success;
    private static final int _sound_chat_message_sent = R.raw.chatmessagesent;
    private static final int _sound_next_question = R.raw.nextquestion;
    private static final int _sound_timer_ended = R.raw.timerended;
    private static final int _sound_timer_ending = R.raw.timerending;


    public MediaManager()
    {
        super();

        // This runs before the pool is built, so the first sound already uses the stored setting;
        // sound on means volume 1.0f.
        Mute(!SessionManager.getInstance().getSound());

        // AudioAttributes and SoundPool.Builder exist only from Lollipop; older devices use the
        // older constructor with up to 10 streams on the music stream.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();

            _soundPool = new SoundPool.Builder()
                    .setAudioAttributes(audioAttributes)
                    .build();
        }
        else
            _soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);

        _soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                // Each play loads its sound again; the one before is no longer heard, so it is let go.
                if (_sampleId != 0) _soundPool.unload(_sampleId);
                _sampleId = sampleId;
                // Both channels get the same volume, with priority 0, no looping and normal rate
                // 1f.
                _streamId = _soundPool.play(sampleId, _volume, _volume, 0, 0, 1f);
            }
        });
    }

    public void playButton1()
    {
        // Nothing plays here: load returns at once, and the sound starts in the listener when
        // loading finishes, so each call loads the resource again.
        _soundPool.load(MyApplication.getAppContext(), _sound_button1, 1);
    }

    public void playButton2()
    {
        _soundPool.load(MyApplication.getAppContext(), _sound_button2, 1);
    }

    public void playFail()
    {
        _soundPool.load(MyApplication.getAppContext(), _sound_fail, 1);
    }

    public void playSuccess()
    {
        _soundPool.load(MyApplication.getAppContext(), _sound_success, 1);
    }

    public void playChatMessageSent()
    {
        _soundPool.load(MyApplication.getAppContext(), _sound_chat_message_sent, 1);
    }

    public void playNextQuestion()
    {
        _soundPool.load(MyApplication.getAppContext(), _sound_next_question, 1);
    }

    public void playTimerEnded()
    {
        _soundPool.load(MyApplication.getAppContext(), _sound_timer_ended, 1);
    }

    public void playTimerEnding()
    {
        _soundPool.load(MyApplication.getAppContext(), _sound_timer_ending, 1);
    }

    public void playCustom(int resource)
    {
        _soundPool.load(MyApplication.getAppContext(), resource, 1);
    }

    public void stop()
    {
        // Stops only the stream the listener started most recently.
        _soundPool.stop(_streamId);
    }

    /**
     * Built on the first call; the constructor reads SessionManager, so that must be usable by
     * then.
     */
    public static MediaManager getInstance()
    {
        if(_mediaManager == null)
            _mediaManager = new MediaManager();

        return(_mediaManager);
    }

    /**
     * true sets the volume to 0.0f and false sets it to 1.0f. Only the in-memory value changes,
     * not the stored setting.
     */
    public static void Mute(boolean valor) {
        setVolume(valor ? 0.0f : 1.0f);
    }

    private static void setVolume(float valor) {
        _volume = valor;
    }

    public static float getVolume() {
        return _volume;
    }
}
