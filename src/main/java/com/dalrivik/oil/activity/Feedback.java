/*
 * Sends user feedback. done reads both fields, requires non-empty content, and starts a
 * DalrivikTask. Its doHttp posts the content with OS and app details, adds the username when one
 * is known, and uses the app's stored mobile number when the field is blank. On success it shows a
 * thank-you toast and closes the screen.
 */
package com.dalrivik.oil.activity;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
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
import java.util.HashMap;

public class Feedback extends BaseActivity {

	private Dialog progressDialog;
	private DalrivikTask feedbackTask;

	private EditText mobileEditText;
	private EditText contentEditText;

	/**
	 * done copies these from the fields, and doHttp reads them later; doHttp may replace an empty
	 * mobile with the stored one.
	 */
	private String mobile;
	private String content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.feedback);

		progressDialog = DialogUtils.initAZKDialog(this);

		contentEditText = (EditText) findViewById(R.id.text);

		mobileEditText = (EditText) findViewById(R.id.mobile);
		// An editor action on the mobile field submits the form, like the done button. Returning
		// false leaves the event unconsumed.
		mobileEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				done(null);
				return false;
			}
		});

	}

	public void done(View view) {
		mobile = mobileEditText.getText().toString().trim();
		content = contentEditText.getText().toString().trim();

		// Mobile is optional, so only empty content blocks sending. Because of the trim,
		// whitespace-only text counts as empty.
		if (TextUtils.isEmpty(content)) {
			AzkHelper.showToast(this, "还没有填写您的反馈意见");
		} else {
			doFeedbackTask();
		}

	}

	private void doFeedbackTask() {
		// Any earlier feedback task is cancelled before the new one starts.
		BaseAsyncTask.cancelTask(feedbackTask);
		feedbackTask = new DalrivikTask(this, feedbackCallback);
		feedbackTask.setDialog(progressDialog);
		feedbackTask.execute("");
	}

	private DalrivikTask.AbstractHttpCallback feedbackCallback = new DalrivikTask.AbstractHttpCallback() {

		// 可在此处显示success后的交互（dialog、toast、跳转）
		@Override
		public void doSuccess(String returnString) {
			AzkHelper.showToast(getActivity(), "我们已收到您的反馈，感谢您对我们的支持！");
			finish();
		}

		// 在此处发起请求
		@Override
		public Response doHttp(String... params) throws IOException {
			HashMap<String, Object> feedbackMap = new HashMap<String, Object>();

			AzkApp app = AzkHelper.getApp(getActivity());
			// For example, if the field is blank and the app holds a number, that number is sent.
			// If both are empty, the mobile key is left out entirely.
			if (TextUtils.isEmpty(mobile) && !TextUtils.isEmpty(app.getMobile())) {
				mobile = app.getMobile();
			}
			if (!TextUtils.isEmpty(mobile)) {
				feedbackMap.put("mobile", mobile);
			}

			if (!TextUtils.isEmpty(app.getUsername())) {
				feedbackMap.put("user", app.getUsername());
			}
			feedbackMap.put("os_version", Build.VERSION.RELEASE);
			feedbackMap.put("os_name", "android");
			feedbackMap.put("app_name", "淘金券");
			feedbackMap.put("app_version",
					AzkHelper.getApplicationVersionString(getActivity()));
			feedbackMap.put("content", content);

			return Http.post(Api.FEEDBACK).with(feedbackMap).go();
		}

	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		DialogUtils.closeDialog(progressDialog);
		BaseAsyncTask.cancelTask(feedbackTask);
	}

}
