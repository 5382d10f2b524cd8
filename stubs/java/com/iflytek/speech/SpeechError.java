// Stand-in for the iFlytek speech SDK's SpeechError: why a recognition ended without text.
package com.iflytek.speech;

public class SpeechError extends Exception {

	private static final long serialVersionUID = 1L;

	public SpeechError(int errorCode, String description) {
		super(description + " (" + errorCode + ")");
	}
}
