/*
 * A lazily created singleton that holds two MediaPlayers and a SoundPool loaded with the same two
 * raw sounds. playBeep and playBeepBeep go through the MediaPlayers. play and stop go through the
 * SoundPool, using the ids in BEEP and BEEP_BEEP. Volume is read once at construction.
 */
package com.calvirix.driverlog.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;

import com.calvirix.driverlog.R;

public class Beeper {
    static Beeper _beeper;
    Context context;
    /**
     * The first context passed in is kept; contexts passed on later calls are ignored.
     */
    public static Beeper get_beeper(Context context) {
        if (_beeper==null)
            _beeper=new Beeper(context);
        return _beeper;
    }

    MediaPlayer mpBeep, mpBeepBeep;

    // SoundPool
    SoundPool soundPool;
    int priority = 1;
    float normal_playback_rate = 1.0f;

    // Volume
    AudioManager audioManager;
    float curVolume, maxVolume, leftVolume, rightVolume;

    // BEEP sound Id
    public static int BEEP;
    /**
     * Set from soundPool.load return values during construction and passed to play as the sound
     * id.
     */
    public static int BEEP_BEEP;
    int streamId = 0;

    // on Construct we init all the members.
    private Beeper() {}

    private Beeper(Context context) {
        this.context = context;
        this.mpBeep = MediaPlayer.create(context, R.raw.short_beep);
        this.mpBeepBeep = MediaPlayer.create(context, R.raw.beep);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        // Example: current volume 7 of a maximum 15 gives about 0.467 on both channels. The value
        // is fixed at construction, so later volume changes are not reflected.
        leftVolume = curVolume / maxVolume;
        rightVolume = curVolume / maxVolume;

        // SoundPool.Builder is available from Lollipop on
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SoundPool.Builder builder = new SoundPool.Builder();
            builder.setMaxStreams(4);

            soundPool = builder.build();
        } else {
            soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
        }

        // SoundPool loads asynchronously, so playing a sound before loading has finished may
        // produce nothing.
        BEEP = soundPool.load(context, R.raw.short_beep, 1);
        BEEP_BEEP = soundPool.load(context, R.raw.beep, 1);
    }

    public int play(int sound, int loopCount) {
        // Returns the stream id that stop needs. A loopCount of 0 plays once and -1 loops until
        // stopped.
        return soundPool.play(sound, leftVolume, rightVolume, priority, loopCount, normal_playback_rate);
    }

    public void stop(int streamId) {
        soundPool.stop(streamId);
    }

    public void playBeep() {
        try {
            int volume_level = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int max_volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // If MediaPlayer.create failed and returned null, the resulting exception is caught
            // and printed.
            mpBeep.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void playBeepBeep() {
        try {
            mpBeepBeep.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
