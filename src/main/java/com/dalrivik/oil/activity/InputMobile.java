/*
 * Starts password recovery for a phone number by posting it to the recovery endpoint. On success
 * it opens VerifyCode with the number, plus any destination intent that arrived under
 * Login.DESTINATION_INTENT. The screen finishes itself when logined is called.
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

public class InputMobile extends BaseActivity {

	private Handler handler = new Handler();

	private Dialog progressDialog;
	private DalrivikTask mobileTask;

	private EditText mobileEditText;

	private String mobile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.input_mobile);

		progressDialog = DialogUtils.initAZKDialog(this);

		mobileEditText = (EditText) findViewById(R.id.mobile);
		mobileEditText
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					@Override
					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						// Empty input only shows a toast. Otherwise the handler runs nextStep 100
						// ms later with a null view.
						String mobile = (v.getText() + "").trim();
						if (TextUtils.isEmpty(mobile)) {
							AzkHelper.showToast(getActivity(), "请输入手机号");
						} else {
							handler.postDelayed(new Runnable() {

								@Override
								public void run() {
									nextStep(null);
								}
							}, 100);
						}
						return false;
					}
				});
	}

	public void nextStep(View view) {
		mobile = mobileEditText.getText().toString().trim();

		// An empty number does nothing here; on the editor path the toast has already covered that
		// case.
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

		// 可在此处显示success后的交互（dialog、toast、跳转）
		@Override
		public void doSuccess(String returnString) {
			AzkHelper.showLog("recover", returnString);
			Intent verifyCodeIntent = new Intent(getActivity(), VerifyCode.class);
			verifyCodeIntent.putExtra("mobile", mobile);
			
			// The destination intent is forwarded only when this screen received one.
			Intent destinationIntent = getIntent().getParcelableExtra(Login.DESTINATION_INTENT);
			if (destinationIntent != null) {
				verifyCodeIntent.putExtra(Login.DESTINATION_INTENT, destinationIntent);
			}
			// This screen stays open after starting VerifyCode and finishes only in logined.
			startActivity(verifyCodeIntent);
		}

		// 在此处发起请求
		@Override
		public Response doHttp(String... params) throws IOException {
			return Http.post(Api.RECOVER_PASSWORD)
					.with("login_mobile", mobile).go();
		}

	};

	@Override
	protected void logined() {
		super.logined();
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		BaseAsyncTask.cancelTask(mobileTask);
		DialogUtils.closeDialog(progressDialog);
	}

}
