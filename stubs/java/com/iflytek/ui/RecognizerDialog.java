// Stand-in for the iFlytek speech SDK's RecognizerDialog: "hears" the text the 'stub.speech' setting names.
package com.iflytek.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechError;

import java.util.ArrayList;

/**
 * The listening dialog, without a window. show() answers later on the main thread: with the JVM
 * system property {@code stub.speech} set when it is called, onResults(one RecognizerResult with
 * that text, isLast = true) and then onEnd(null); without it, onEnd with a SpeechError (nothing
 * heard).
 */
public class RecognizerDialog {

	/** JVM system property holding the text the user "says". */
	public static final String SETTING = "stub.speech";

	/** The real SDK's "no speech heard" error code. */
	private static final int ERROR_NO_SPEECH = 10118;

	private RecognizerDialogListener listener;

	public RecognizerDialog(Context context, String params) {
	}

	/** engine e.g. "poi"; kept by the real SDK, not needed here. */
	public void setEngine(String engine, String params, String grammar) {
	}

	public void setListener(RecognizerDialogListener listener) {
		this.listener = listener;
	}

	public void show() {
		final RecognizerDialogListener target = listener;
		if (target == null) {
			return;
		}
		final String text = System.getProperty(SETTING);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (text == null || text.length() == 0) {
					target.onEnd(new SpeechError(ERROR_NO_SPEECH, "no speech heard"));
					return;
				}
				ArrayList<RecognizerResult> results = new ArrayList<RecognizerResult>();
				results.add(new RecognizerResult(text, 100));
				target.onResults(results, true);
				target.onEnd(null);
			}
		});
	}
}
