/*
 * Asks for a nickname and posts it. On success it saves the nickname in the app object, broadcasts
 * the relogin action and opens any destination intent passed in the launching intent, then
 * finishes. Input follows the same path as the mobile screen: a keyboard action on non-empty text
 * schedules done after 100 ms, and done trims, hides the keyboard and starts the task that
 * onDestroy cancels.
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

public class AddNickName extends BaseActivity {
	private Handler handler = new Handler();

	private String nickname;
	private EditText nicknameEditText;

	private Dialog progressDialog;
	private DalrivikTask nicknameTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_nickname);

		progressDialog = DialogUtils.initAZKDialog(this);

		nicknameEditText = (EditText) findViewById(R.id.nickname);
		nicknameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Appending "" makes a null text the string "null", so the trim and emptiness
				// check never see null.
				String s = v.getText() + "";
				s = s.trim();
				if (TextUtils.isEmpty(s)) {
					AzkHelper.showToast(getActivity(), "请输入昵称");
				} else {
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
		// Captured in a field because doHttp and doSuccess read it later instead of rereading the
		// edit text.
		nickname = nicknameEditText.getText().toString().trim();
		if (!TextUtils.isEmpty(nickname)) {
			AzkHelper.hideImm(view, this);
			doNicknameTask();
		}
	}

	private void doNicknameTask() {
		nicknameTask = new DalrivikTask(this, nicknameCallback);
		nicknameTask.setDialog(progressDialog);
		nicknameTask.execute("");
	}

	private DalrivikTask.AbstractHttpCallback nicknameCallback = new DalrivikTask.AbstractHttpCallback() {

		@Override public void doSuccess(String returnString) {
			// The response body is only logged; the nickname stored is the one the user typed.
			AzkHelper.showLog("nickname update success: " + returnString);
			AzkApp azkApp = AzkHelper.getApp(getActivity());
			azkApp.setNickName(nickname);

			sendBroadcast(new Intent(getString(R.string.action_relogin)));

			Intent destinationIntent = getIntent().getParcelableExtra(Login.DESTINATION_INTENT);
			if (destinationIntent != null) {
				// Only destinations with an "action" extra get CLEAR_TOP and SINGLE_TOP, which
				// replace their existing flags.
				if (destinationIntent.getStringExtra("action") != null) {
					destinationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				}
				startActivity(destinationIntent);
			}
			// finish runs with or without a destination, so without one the user goes back to
			// whatever started this screen.
			finish();
		}

		@Override public Response doHttp(String... params) throws IOException {

			return Http.post(Api.UPDATE_NICKNAME).with("nickname", nickname).go();
		}
	};

	@Override protected void onDestroy() {
		super.onDestroy();
		BaseAsyncTask.cancelTask(nicknameTask);
	}

}
