/*
 * Fetches the update descriptor over HTTP when constructed and keeps its current_version and
 * update_message strings for the getters. The request runs inside the constructor, so creating an
 * instance blocks the calling thread until the request ends.
 */
package com.dalrivik.oil.parser;

import android.util.Log;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 更新信息解析器
 *
 */
public class UpdateInfoParser {
	private final String TAG = "info";
	private static final String URL_CHECK_FOR_UPDATE = "http://client.oilapp.example/oil_android/check_version.json";
	private String version;
	private String message;

	public UpdateInfoParser() {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpGet httpGet = new HttpGet(URL_CHECK_FOR_UPDATE);

		try {
			HttpResponse response = httpClient.execute(httpGet);
			StatusLine statusLine = response.getStatusLine();
			int statusCode = statusLine.getStatusCode();

			// A status of 300 or more, e.g. 404, becomes an exception that the catch below logs,
			// so version and message both stay null.
			if (statusCode >= 300) {
				Log.i(TAG, "statusLine.getStatusCode():" + statusLine.getStatusCode());
				throw new HttpResponseException(statusLine.getStatusCode(),
						statusLine.getReasonPhrase());
			}
			HttpEntity entity = response.getEntity();
			String responseStr = EntityUtils.toString(entity);

			JSONObject json = new JSONObject(responseStr);

			// If current_version is present but update_message is missing, getString throws after
			// version is set, leaving version set and message null.
			setVersion(json.getString("current_version"));
			setMessage(json.getString("update_message"));
		} catch (Exception ex) {
			// Network, status and JSON failures all end here and are only logged; callers see them
			// only as null getters.
			Log.e(TAG, "UpdateInfoParser httpClient.execute error:" + ex.getMessage());
		} finally {
			// Runs on success and failure alike, releasing the client's connections.
			httpClient.getConnectionManager().shutdown();
		}

	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

}
