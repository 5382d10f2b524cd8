/*
 * Launch screen that makes the cheapest-station request and then replaces itself with
 * MainActivity. It passes the response body, or null on error, under MainActivity.CHEAPEST. A
 * quick response is held back so the screen stays up briefly, and onDestroy cancels both the
 * request and any pending delayed start.
 */
package com.dalrivik.oil;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.dalrivik.oil.config.Api;
import com.dalrivik.oil.http.Http;
import com.dalrivik.oil.http.Response;
import com.dalrivik.oil.task.DalrivikTask;
import com.dalrivik.oil.task.BaseAsyncTask;
import com.dalrivik.oil.util.AzkHelper;

import java.io.IOException;

public class Splash extends Activity {

	private DalrivikTask homeTask;

	/**
	 * Set in onCreate. doSuccess measures the elapsed time from it.
	 */
	private long startTime;

	private Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);

		startTime = System.currentTimeMillis();
		doHomeTask();
	}

	private void doHomeTask() {

		BaseAsyncTask.cancelTask(homeTask);
		homeTask = new DalrivikTask(this, homeCallback);
		homeTask.setErrorHandler(true);
		homeTask.execute("");
	}

	private DalrivikTask.AbstractHttpCallback homeCallback = new DalrivikTask.AbstractHttpCallback() {
		@Override
		public void doSuccess(final String returnString) {
			// A response under one second waits a further fixed 800 ms rather than a top-up to one
			// second. At 300 ms, MainActivity starts near 1100 ms; at 1200 ms, it starts at once.
			if (System.currentTimeMillis() - startTime < 1000) {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						goMain(returnString);
					}
				}, 800);
			} else {
				goMain(returnString);
			}
		}

		@Override
		public void doError(int statusCode, String returnString) {
			// Without data MainActivity makes its own request and shows its error there.
			super.doError(statusCode, returnString);
			AzkHelper.showErrorLog("splash: "+returnString);
			goMain(null);
		}

		@Override
		public Response doHttp(String... params) throws IOException {
			return Http.get(Api.CHEAPEASET).go();
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();

		BaseAsyncTask.cancelTask(homeTask);
		// Drops a pending delayed goMain, so MainActivity is not started after this screen is
		// gone.
		handler.removeCallbacksAndMessages(null);
	}

	private void goMain(String returnString) {

		Intent mainIntent = new Intent(this, MainActivity.class);
		mainIntent.putExtra(MainActivity.CHEAPEST, returnString);
		startActivity(mainIntent);

		// Finishing means Back in MainActivity does not return to this screen.
		this.finish();
	}
}
