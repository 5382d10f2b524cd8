// Stand-in for the Umeng update SDK's UmengUpdateAgent: records the calls in UmengUpdateAgent.calls; never offers an update.
package com.umeng.update;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class UmengUpdateAgent {

	/** One entry per call: "update". */
	public static final List<String> calls = new ArrayList<String>();

	public static void update(Context context) {
		calls.add("update");
	}
}
