/*
 * Beeps on the notification stream for named debug events, but only while TSConfig's debug flag is
 * on. The one shared instance creates its ToneGenerator on the first beep and reuses it.
 */
package com.dorbefen.locationmanager.logger;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;

import com.dorbefen.locationmanager.adapter.TSConfig;

/**
 * Plays a short tone for the library's events while the config's debug is on.
 */
public class TSMediaPlayer {
    /**
     * Length of each beep in milliseconds.
     */
    private static final int TONE_MILLIS = 150;
    private static final TSMediaPlayer instance = new TSMediaPlayer();

    private ToneGenerator toneGenerator;

    public static TSMediaPlayer getInstance() {
        return instance;
    }

    /**
     * Synchronized, so two threads can't both create a generator.
     */
    public synchronized void debug(Context context, String sound) {
        if (!TSConfig.getInstance(context).getDebug()) {
            return;
        }
        // Created on first use, so nothing is allocated while debug stays off.
        if (toneGenerator == null) {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
        }
        TSLog.logger.debug("Debug sound " + sound);
        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, TONE_MILLIS);
    }
}
