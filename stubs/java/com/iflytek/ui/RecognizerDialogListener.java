// Stand-in for the iFlytek speech SDK's RecognizerDialogListener: recognition results and end.
package com.iflytek.ui;

import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechError;

import java.util.ArrayList;

public interface RecognizerDialogListener {
	public void onResults(ArrayList<RecognizerResult> results, boolean isLast);

	/** error is null when recognition ended normally. */
	public void onEnd(SpeechError error);
}
