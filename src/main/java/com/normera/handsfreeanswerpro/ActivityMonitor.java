package com.normera.handsfreeanswerpro;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;

import java.util.HashMap;

/**
 * Speaks the detected-activity text passed in the "ACTIVITY_MSG" extra once the text-to-speech
 * engine is ready, then closes itself.
 */
public class ActivityMonitor extends Activity implements TextToSpeech.OnInitListener {

	private String msg = "No detection";
	private TextToSpeech tts = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		msg = getIntent().getStringExtra("ACTIVITY_MSG");

		tts = new TextToSpeech(this, this);
	}

	@Override
	public void onInit(int status) {

		HashMap<String, String> headerHashStream = new HashMap<String, String>();

		// speak on the notification stream
		headerHashStream.put(TextToSpeech.Engine.KEY_PARAM_STREAM,
				String.valueOf(AudioManager.STREAM_NOTIFICATION));
		// QUEUE_ADD appends after anything already queued instead of cutting it off.
		tts.speak("New activity detected " + msg, TextToSpeech.QUEUE_ADD, headerHashStream);

		// The wait gives the utterance time to play before shutdown stops the engine; it is
		// posted, so the main thread that onInit runs on is not blocked for the four seconds.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				tts.shutdown();
				finish();
			}
		}, 4000);

	}
}
