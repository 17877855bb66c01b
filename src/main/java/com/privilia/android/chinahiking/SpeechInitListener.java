/*
 * Text-to-speech init callback for APL. When the engine reports success, it sets the device's
 * default locale; if that language is usable, it speaks the stored text, otherwise it only logs.
 */
package com.privilia.android.chinahiking;

import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.Locale;

class SpeechInitListener implements TextToSpeech.OnInitListener {
	final APL tracker;
	final String utteranceText;

	SpeechInitListener(APL tracker, String utteranceText) {
		this.tracker = tracker;
		this.utteranceText = utteranceText;
	}

	@Override
	public void onInit(int status) {
		Log.d("ChinaHiking", "tts status:" + String.valueOf(status));
		if (status == TextToSpeech.SUCCESS) {
			int result = this.tracker.tts.setLanguage(Locale.getDefault());
			if (result == TextToSpeech.LANG_MISSING_DATA
					|| result == TextToSpeech.LANG_NOT_SUPPORTED) {
				Log.e("ChinaHiking", "Language is not available.");
			} else {
				this.tracker.speakText(this.utteranceText);
			}
		}
	}
}
