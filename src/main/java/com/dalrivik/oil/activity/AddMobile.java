/*
 * Collects a mobile number for a user whose username and password arrive in the launching intent,
 * and posts it together with those credentials. A keyboard action on a non-empty field schedules
 * done, which trims the text, hides the keyboard and starts the request. On success the
 * credentials and number are stored in the app object. The screen then either forwards to
 * AddNickName when no nickname is stored, or broadcasts the relogin action and opens the
 * destination intent; both paths finish this screen.
 */
package com.dalrivik.oil.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalrivik.oil.AzkApp;
import com.dalrivik.oil.R;
import com.dalrivik.oil.base.BaseActivity;
import com.dalrivik.oil.config.Api;
import com.dalrivik.oil.http.Http;
import com.dalrivik.oil.http.Response;
import com.dalrivik.oil.task.DalrivikTask;
import com.dalrivik.oil.task.BaseAsyncTask;
import com.dalrivik.oil.util.AzkHelper;
import com.dalrivik.oil.util.DialogUtils;

import java.io.IOException;

public class AddMobile extends BaseActivity {
	private Handler handler = new Handler();

	private String mobile;
	private EditText mobileEditText;

	private Dialog progressDialog;
	private DalrivikTask mobileTask;

	boolean isToken;
	String username;
	String password;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_mobile);

		// The boolean extra keyed "sina" defaults to false and is sent later as use_p_token;
		// username and password stay null if the caller left them out.
		isToken = getIntent().getBooleanExtra("sina", false);
		username = getIntent().getStringExtra("username");
		password = getIntent().getStringExtra("password");

		progressDialog = DialogUtils.initAZKDialog(this);

		mobileEditText = (EditText) findViewById(R.id.mobile);
		mobileEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Appending "" turns a null text into the string "null" instead of throwing, so
				// trim and the emptiness check always get a non-null value.
				String s = v.getText() + "";
				s = s.trim();
				if (TextUtils.isEmpty(s)) {
					AzkHelper.showToast(getActivity(), "请输入手机号");
				} else {
					// done rereads the field, so after the 100 ms delay it acts on the text as it
					// stands then, not on s.
					handler.postDelayed(new Runnable() {

						@Override public void run() {
							done(null);
						}
					}, 100);
				}
				return false;
			}
		});
	}

	public void done(View view) {
		// Kept in a field because doHttp and doSuccess both read it after this method returns.
		mobile = mobileEditText.getText().toString().trim();
		if (!TextUtils.isEmpty(mobile)) {
			AzkHelper.hideImm(view, this);
			doMobileTask();
		}
	}

	private void doMobileTask() {
		mobileTask = new DalrivikTask(this, mobileCallback);
		mobileTask.setDialog(progressDialog);
		mobileTask.execute("");
	}

	private DalrivikTask.AbstractHttpCallback mobileCallback = new DalrivikTask.AbstractHttpCallback() {

		@Override public void doSuccess(String returnString) {
			AzkApp azkApp = AzkHelper.getApp(getActivity());
			Intent destinationIntent = getIntent().getParcelableExtra(Login.DESTINATION_INTENT);
			// The old cookie is cleared before the new credentials and token flag are stored, so
			// the saved login holds only this user.
			azkApp.removeUserCookie();

			azkApp.setUserCookie(username, password, isToken);
			azkApp.setMobile(mobile);
			// With no nickname yet, AddNickName receives the destination and sends the relogin
			// broadcast itself; otherwise both happen here.
			if (TextUtils.isEmpty(azkApp.getNickName())) {
				Intent intent = new Intent(getActivity(), AddNickName.class);
				if (destinationIntent != null) {
					intent.putExtra(Login.DESTINATION_INTENT, destinationIntent);
				}
				startActivity(intent);
				finish();
			} else {
				sendBroadcast(new Intent(getString(R.string.action_relogin)));
				// setFlags replaces any flags the destination had, but only when it carries an
				// "action" extra; others start with their own flags.
				if (destinationIntent != null && destinationIntent.getStringExtra("action") != null) {
					destinationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				}
				if (destinationIntent != null) {
					startActivity(destinationIntent);
				}
				finish();
			}
		}

		@Override public Response doHttp(String... params) throws IOException {
			return Http.post(Api.UPDATE_LOGIN_MOBILE).with("username", username).with("password", password).with("login_mobile", mobile)
					.with("use_p_token", isToken).go();
		}
	};

	@Override protected void onDestroy() {
		super.onDestroy();
		BaseAsyncTask.cancelTask(mobileTask);
	}

}
