/*
 * Utterance callback for APL. When speech ends, normally or with an error, it shuts down the
 * tracker's TextToSpeech engine and abandons the audio focus held through the tracker's focus
 * listener. Start events are ignored.
 */
package com.privilia.android.chinahiking;

import android.speech.tts.UtteranceProgressListener;
import android.util.Log;

class SpeechProgressListener extends UtteranceProgressListener {
	final APL tracker;
	
	SpeechProgressListener(APL tracker) {
		this.tracker = tracker;
	}
	
	@Override
	public void onStart(String utteranceId) {
	}

	@Override
	public void onDone(String utteranceId) {
		Log.d("ChinaHiking", "tts finished, shutdown.---");
		this.tracker.tts.shutdown();
		this.tracker.audioManager.abandonAudioFocus(this.tracker.audioFocusListener);
	}

	@Override
	public void onError(String utteranceId) {
		Log.d("ChinaHiking", "tts error, shutdown.---");
		this.tracker.tts.shutdown();
		this.tracker.audioManager.abandonAudioFocus(this.tracker.audioFocusListener);
	}
}
