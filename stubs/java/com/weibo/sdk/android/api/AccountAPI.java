// Stand-in for the Weibo SDK's AccountAPI: answers the uid of the account the 'stub.weibo.uid' setting names.
package com.weibo.sdk.android.api;

import android.os.Handler;
import android.os.Looper;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.net.RequestListener;

import org.json.JSONObject;

public class AccountAPI {

	public AccountAPI(Oauth2AccessToken accessToken) {
	}

	/**
	 * Answers {"uid":"<uid>"} on the main thread; with no signed-in account (setting absent)
	 * onError.
	 */
	public void getUid(final RequestListener listener) {
		final String uid = System.getProperty(Weibo.SETTING);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (uid == null || uid.length() == 0) {
					listener.onError(new WeiboException("no signed-in account"));
					return;
				}
				try {
					listener.onComplete(new JSONObject().put("uid", uid).toString());
				} catch (Exception e) {
					listener.onError(new WeiboException(e.toString()));
				}
			}
		});
	}
}
