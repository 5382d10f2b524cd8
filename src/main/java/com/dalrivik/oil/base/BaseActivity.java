/*
 * Base activity that registers a receiver for the relogin broadcast in onCreate and unregisters it
 * in onDestroy. It keeps a snapshot of the current username so each broadcast can tell a first
 * login from a switch to a different account, and it calls the matching hook. It pairs Flurry
 * sessions with onStart and onStop and Umeng reporting with onResume and onPause. It splits
 * onResume into a hook that runs once and another for every later resume.
 */
package com.dalrivik.oil.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.dalrivik.oil.R;
import com.dalrivik.oil.util.AzkHelper;
import com.dalrivik.oil.util.Constants;
import com.flurry.android.FlurryAgent;
import com.umeng.analytics.MobclickAgent;

public class BaseActivity extends Activity {
	/**
	 * Becomes true on the first onResume and is never cleared, so firstResume runs once per
	 * activity instance.
	 */
	private boolean isResumed;
	/**
	 * Set to true when a broadcast finds a different username and never reset here, so a subclass
	 * that reads it must clear it itself.
	 */
	protected boolean userChanged;
	/**
	 * Username seen at the last check; null or empty means nobody was logged in then.
	 */
	private String oldUserName;
	private BroadcastReceiver reLoginReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The receiver stays registered from here until onDestroy, so logined can run while the
		// activity is paused or stopped.
		initReLoginReceiver();
		oldUserName = AzkHelper.getApp(this).getUsername();
	}

	private void initReLoginReceiver() {
		reLoginReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				AzkHelper.showLog(Constants.RECEIVER_TAG, "登录 onReceive");
				logined();
			}
		};
		IntentFilter filter = new IntentFilter();
		// Senders must broadcast the same action string from this resource, or the receiver never
		// fires.
		filter.addAction(getString(R.string.action_relogin));
		registerReceiver(reLoginReceiver, filter);
	}

	/**
	 * Example: old "a" and new "b" sets userChanged, calls userChanged() and stores "b". Old "a"
	 * and new "a" does nothing. An empty old name calls newUserLogined and then stores the current
	 * name. A null new name also counts as a change.
	 */
	protected void logined() {
		if (!TextUtils.isEmpty(oldUserName)) {
			String newUserName = AzkHelper.getApp(this).getUsername();
			if (!oldUserName.equals(newUserName)) {
				userChanged = true;
				userChanged();
				oldUserName = newUserName;
			}
		} else {
			newUserLogined();
			oldUserName = AzkHelper.getApp(this).getUsername();
		}
	}

	protected void newUserLogined() {

	}

	protected void userChanged() {

	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent
				.onStartSession(this, AzkHelper.getFlurryKey(BaseActivity.this));
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!isResumed) {
			isResumed = true;
			firstResume();
		} else {
			notFirstResume();
		}
		MobclickAgent.onResume(this);
	}

	protected void firstResume() {

	}

	protected void notFirstResume() {

	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(BaseActivity.this);
	}

	protected Activity getActivity() {
		return this;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(reLoginReceiver);
	}

	/**
	 * 返回
	 */
	public void goBack(View v) {
		// Public and taking a View so layouts can bind it through android:onClick, as can goClose.
		onBackPressed();
	}

	/**
	 * 关闭
	 */
	public void goClose(View v) {
		finish();
	}
}
