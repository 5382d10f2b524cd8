// Stand-in for the Umeng analytics SDK's MobclickAgent: records the calls in MobclickAgent.calls.
package com.umeng.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class MobclickAgent {

	/** One entry per call: "onResume", "onPause" or "onError". */
	public static final List<String> calls = new ArrayList<String>();

	public static void onResume(Context context) {
		calls.add("onResume");
	}

	public static void onPause(Context context) {
		calls.add("onPause");
	}

	public static void onError(Context context) {
		calls.add("onError");
	}
}
