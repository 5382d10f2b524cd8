// Stand-in for the Weibo SDK's StatusesAPI: posts a status and keeps the last one in StatusesAPI.lastStatus.
package com.weibo.sdk.android.api;

import android.os.Handler;
import android.os.Looper;

import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.net.RequestListener;

import org.json.JSONObject;

/**
 * Each post answers on the main thread with the JSON of the posted status:
 * {"id":n,"text":…} plus "pic" (the file path or image URL) and "lat"/"long" when given.
 */
public class StatusesAPI {

	/** The JSON of the last status posted, null before any post. */
	public static String lastStatus;

	private static long nextId = 1;

	public StatusesAPI(Oauth2AccessToken accessToken) {
	}

	/** A text status; lat and lng may be null. */
	public void update(String content, String lat, String lon, RequestListener listener) {
		post(content, null, lat, lon, listener);
	}

	/** A status with the picture file at file. */
	public void upload(String content, String file, String lat, String lon, RequestListener listener) {
		post(content, file, lat, lon, listener);
	}

	/** A status with the picture at url. */
	public void uploadUrlText(String status, String url, String lat, String lon, RequestListener listener) {
		post(status, url, lat, lon, listener);
	}

	private static void post(String text, String pic, String lat, String lon, final RequestListener listener) {
		final String json;
		try {
			JSONObject status = new JSONObject();
			status.put("id", nextId++);
			status.put("text", text);
			if (pic != null) {
				status.put("pic", pic);
			}
			if (lat != null) {
				status.put("lat", lat);
			}
			if (lon != null) {
				status.put("long", lon);
			}
			json = status.toString();
		} catch (Exception e) {
			listener.onError(new WeiboException(e.toString()));
			return;
		}
		lastStatus = json;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(json);
			}
		});
	}
}
