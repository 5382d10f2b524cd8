// Stand-in for the Weibo SDK's SsoHandler: sign-in through the Weibo client, which the stand-in hands to Weibo.authorize.
package com.weibo.sdk.android.sso;

import android.app.Activity;
import android.content.Intent;

import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;

/**
 * There is no Weibo client to hand over to, so, like the real handler when the client can't
 * sign in, it signs in through Weibo.authorize; no activity result follows.
 */
public class SsoHandler {

	private final Activity activity;
	private final Weibo weibo;

	public SsoHandler(Activity activity, Weibo weibo) {
		this.activity = activity;
		this.weibo = weibo;
	}

	public void authorize(WeiboAuthListener listener) {
		weibo.authorize(activity, listener);
	}

	/** Nothing to do: the stand-in never starts the Weibo client for a result. */
	public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
	}
}
