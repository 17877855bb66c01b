/*
 * Drives the voice guide from audio-focus changes, using the audioManager, tts and
 * audioFocusListener fields of the APL it is built with. Any loss of focus, permanent or
 * transient, gives focus back and shuts the speech engine down. Ducking lowers the pitch to 0.4,
 * and regaining focus sets it back to 1. Only these four cases are logged.
 */
package com.privilia.android.chinahiking;

import android.media.AudioManager;
import android.util.Log;

/**
 * voice guide management, stops when other app request audio focus
 */
class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    final APL activity;

    AudioFocusListener(APL activity) {
        this.activity = activity;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        String msg;
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            // Permanent loss of audio focus. Release focus and shut down the speech engine
            activity.audioManager.abandonAudioFocus(activity.audioFocusListener);
            activity.tts.shutdown();
            msg = "AudioFocus changed: LOSS";
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            // A transient loss is handled the same way as a permanent one, so the engine is not
            // kept alive waiting for focus to return.
            activity.audioManager.abandonAudioFocus(activity.audioFocusListener);
            activity.tts.shutdown();
            msg = "AudioFocus changed: LOSS_TRANSIENT";
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            // Ducking is done by lowering the pitch, not the volume.
            activity.tts.setPitch(0.4f);
            msg = "AudioFocus changed: LOSS_TRANSIENT_CAN_DUCK";
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            activity.tts.setPitch(1f);
            msg = "AudioFocus changed: GAIN";
        } else {
            // Any other focus code returns here, so it is neither acted on nor logged.
            return;
        }

        Log.d("ChinaHiking", msg);
    }
}
