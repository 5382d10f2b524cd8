// Stand-in for the JPush SDK's JPushInterface: records the calls in JPushInterface.calls.
package cn.jpush.android.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class JPushInterface {

	/** One entry per call, e.g. "init" or "setAliasAndTags alias [tag]". */
	public static final List<String> calls = new ArrayList<String>();

	public static void init(Context context) {
		calls.add("init");
	}

	public static void setAliasAndTags(Context context, String alias, Set<String> tags) {
		calls.add("setAliasAndTags " + alias + " " + tags);
	}
}
