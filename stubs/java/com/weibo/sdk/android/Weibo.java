// Stand-in for the Weibo SDK's Weibo: signs in the account the 'stub.weibo.uid' setting names.
package com.weibo.sdk.android;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * The Weibo sign-in. authorize() answers on the main thread a second later, as the real sign-in
 * page does once the user is done with it: with the JVM system property {@code stub.weibo.uid}
 * set when it is called (e.g. "10001") it signs in that account and calls onComplete with
 * "access_token" ("stub-token-" + uid), "expires_in" (one day, "86400") and "uid"; without it
 * the user "closes the page" and onCancel() is called.
 */
public class Weibo {

	/** JVM system property naming the uid of the account that signs in. */
	public static final String SETTING = "stub.weibo.uid";

	/** How long the user takes on the sign-in page. */
	private static final long SIGN_IN_TIME = 1000;

	private static Weibo instance;

	public static synchronized Weibo getInstance(String appKey, String redirectUrl) {
		if (instance == null) {
			instance = new Weibo();
		}
		return instance;
	}

	public void authorize(Context context, final WeiboAuthListener listener) {
		final String uid = System.getProperty(SETTING);
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				if (uid == null || uid.length() == 0) {
					listener.onCancel();
					return;
				}
				Bundle values = new Bundle();
				values.putString("access_token", "stub-token-" + uid);
				values.putString("expires_in", "86400");
				values.putString("uid", uid);
				listener.onComplete(values);
			}
		}, SIGN_IN_TIME);
	}
}
