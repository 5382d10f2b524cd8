/*
 * Lets a signed-in user change the password: done checks the three inputs, and doUpdateTask posts
 * the old and new passwords to Api.UPDATE_PASSWORD. The passwords are kept in fields because
 * doHttp reads them when the task runs and doSuccess needs the new one afterwards. On success the
 * stored user cookie is rebuilt with the new password, the mobile and nickname are written back, a
 * toast is shown, and the screen closes.
 */
package com.dalrivik.oil.activity;

import android.app.Dialog;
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

public class ChangePassword extends BaseActivity {

	private Dialog progressDialog;
	private EditText oldEditText;
	private EditText newEditText;
	private EditText confirmEditText;

	private String old_password;
	private String new_password;

	private DalrivikTask updateTask;

	private DalrivikTask.AbstractHttpCallback updateCallback = new DalrivikTask.AbstractHttpCallback() {
		@Override
		public void doSuccess(String returnString) {
			// Username, mobile and nickname are read before removeUserCookie so that the same
			// values can be set again after the cookie is replaced.
			final AzkApp app = AzkHelper.getApp(getActivity());

			final String username = app.getUsername();
			final String mobile = app.getMobile();
			final String nickname = app.getNickName();

			app.removeUserCookie();
			app.setUserCookie(username, new_password);
			app.setMobile(mobile);
			app.setNickName(nickname);

			AzkHelper.showToast(getActivity(), "修改成功！");
			finish();
		}

		@Override
		public Response doHttp(String... params) throws IOException {
			return Http.post(Api.UPDATE_PASSWORD).with("old_password", old_password).with("new_password", new_password).go();
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_password);
		progressDialog = DialogUtils.initAZKDialog(this);

		oldEditText = (EditText) findViewById(R.id.old_password);
		newEditText = (EditText) findViewById(R.id.new_password);
		confirmEditText = (EditText) findViewById(R.id.confirm_password);

		confirmEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Any editor action on the confirm field submits the form; returning false lets
				// the framework also apply its default handling for that action.
				done(null);
				return false;
			}
		});
	}

	public void done(View v) {
		// Inputs are trimmed, so " abc " and "abc" count as the same password, and an input of
		// only spaces becomes empty.
		old_password = oldEditText.getText().toString().trim();
		new_password = newEditText.getText().toString().trim();
		String confirm_password = confirmEditText.getText().toString().trim();

		// Any empty field ends the call silently, with no message.
		if (TextUtils.isEmpty(old_password) || TextUtils.isEmpty(new_password) || TextUtils.isEmpty(confirm_password)) {
			return;
		}

		if (!new_password.equals(confirm_password)) {
			AzkHelper.showToast(this, "新密码和确认密码不一致！");
			return;
		}

		doUpdateTask();
	}

	private void doUpdateTask() {
		BaseAsyncTask.cancelTask(updateTask);
		updateTask = new DalrivikTask(this, updateCallback);
		updateTask.setDialog(progressDialog);
		updateTask.execute("");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		DialogUtils.closeDialog(progressDialog);
		BaseAsyncTask.cancelTask(updateTask);
	}
}
