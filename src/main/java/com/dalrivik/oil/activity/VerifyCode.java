/*
 * Completes a password reset by phone. The mobile number arrives in the "mobile" extra; the user
 * enters the received code and a new password, which are posted to Api.RESET_PASSWORD, and reSend
 * asks Api.RECOVER_PASSWORD to send the code again. On success the new credentials are stored in
 * the app. If no nickname is stored, AddNickName opens next and receives the destination intent;
 * otherwise a relogin broadcast goes out and the destination intent opens. Both tasks share one
 * progress dialog, and onDestroy cancels both.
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

public class VerifyCode extends BaseActivity {
	private TextView mobileTextView;
	private EditText passwordEditText;
	private EditText verifyCodeEditText;
	/**
	 * done copies token and password from the fields, so doHttp sends exactly the values done
	 * checked.
	 */
	private String token;
	private String mobile;
	private String password;
	private Handler handler = new Handler();
	private DalrivikTask mobileTask;
	private DalrivikTask verifyTask;
	private Dialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.verify_mobile);
		mobile = getIntent().getStringExtra("mobile");
		progressDialog = DialogUtils.initAZKDialog(this);
		verifyCodeEditText = (EditText) findViewById(R.id.verify_code);
		passwordEditText = (EditText) findViewById(R.id.password);
		mobileTextView = (TextView) findViewById(R.id.mobile);
		mobileTextView.setText("手机号：" + mobile);

		verifyCodeEditText
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						String editor = v.getText() + "";
						editor = editor.trim();
						if (TextUtils.isEmpty(editor)) {
							AzkHelper.showToast(getActivity(), "请输入验证码");
						} else {
							// The short delay lets the editor action finish before focus moves.
							// Returning false leaves the key event unconsumed, so the system's
							// default handling still runs.
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									passwordEditText.requestFocus();
								}
							}, 100);
						}

						return false;
					}
				});

		passwordEditText
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						String editor = v.getText() + "";
						editor = editor.trim();
						if (TextUtils.isEmpty(editor)) {
							AzkHelper.showToast(getActivity(), "请输入密码");
						} else {
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									// The done key submits the form; done ignores its view
									// argument, so null is fine.
									done(null);
								}
							}, 100);
						}
						return false;
					}
				});

	}

	public void done(View view) {
		token = verifyCodeEditText.getText().toString().trim();
		password = passwordEditText.getText().toString().trim();
		// The code is checked before the password, so only the first missing field is reported.
		if (TextUtils.isEmpty(token)) {
			AzkHelper.showToast(getActivity(), "请输入验证码");
		} else if (TextUtils.isEmpty(password)) {
			AzkHelper.showToast(getActivity(), "请输入密码");
		} else {
			doVerifyTask();
		}
	}

	private void doVerifyTask() {
		BaseAsyncTask.cancelTask(verifyTask);
		verifyTask= new DalrivikTask(this, verifyCallback);
		verifyTask.setDialog(progressDialog);
		verifyTask.execute("");

	}

	public void reSend(View view) {
		doMobileTask();
	}

	private void doMobileTask() {
		// As with verifyTask, an earlier resend still running is cancelled, so onDestroy's cancel
		// of the latest one leaves none behind.
		BaseAsyncTask.cancelTask(mobileTask);
		mobileTask = new DalrivikTask(this, mobileCallback);
		mobileTask.setDialog(progressDialog);
		mobileTask.execute("");
	}

	private DalrivikTask.AbstractHttpCallback verifyCallback = new DalrivikTask.AbstractHttpCallback() {

		public void doSuccess(String returnString) {
			AzkApp app = AzkHelper.getApp(getActivity());
			// Any earlier login cookie is removed before the new mobile and password are stored.
			app.removeUserCookie();
			app.setUserCookie(mobile, password);
			app.setMobile(mobile);
			// This is null when Login passed no destination, and then only this screen closes.
			Intent mIntent = getIntent().getParcelableExtra(Login.DESTINATION_INTENT);
			if(TextUtils.isEmpty(app.getNickName())){
				Intent addNickNameIntent = new Intent(getActivity(), AddNickName.class);
				if(mIntent!=null){
					addNickNameIntent.putExtra(Login.DESTINATION_INTENT, mIntent);
				}
				startActivity(addNickNameIntent);
				finish();
			}else{
				sendBroadcast(new Intent(getString(R.string.action_relogin)));
				if(mIntent!=null){
					// Only a destination carrying an "action" extra gets CLEAR_TOP and SINGLE_TOP,
					// which reuse an existing instance of that activity already on the stack
					// instead of stacking a new one.
					if (mIntent.getStringExtra("action")!=null) {
						mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
					}
					startActivity(mIntent);
				}
				finish();
			}

		}

		public Response doHttp(String... params) throws IOException {
			return Http.post(Api.RESET_PASSWORD)
					.with("login_mobile", mobile).with("token", token)
					.with("password", password).go();
		}

	};

	private DalrivikTask.AbstractHttpCallback mobileCallback = new DalrivikTask.AbstractHttpCallback() {

		public void doSuccess(String returnString) {
			AzkHelper.showToast(getActivity(), "发送成功");
		}

		public Response doHttp(String... params) throws IOException {
			return Http.post(Api.RECOVER_PASSWORD).with(
					"login_mobile", mobile).go();
		}

	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		BaseAsyncTask.cancelTask(verifyTask);
		BaseAsyncTask.cancelTask(mobileTask);
		// The dialog is closed after both tasks are cancelled, since either task may have been
		// showing it.
		DialogUtils.closeDialog(progressDialog);
	}
}
