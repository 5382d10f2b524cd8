// Stand-in for the Flurry analytics SDK's FlurryAgent: records the calls in FlurryAgent.calls.
package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class FlurryAgent {

	/** One entry per call, e.g. "onStartSession", "onEndSession" or "setUserId name". */
	public static final List<String> calls = new ArrayList<String>();

	public static void onStartSession(Context context, String apiKey) {
		calls.add("onStartSession");
	}

	public static void onEndSession(Context context) {
		calls.add("onEndSession");
	}

	public static void setUserId(String userId) {
		calls.add("setUserId " + userId);
	}
}
