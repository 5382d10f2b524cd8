/*
 * Collects a mobile number and a password and checks that both are non-empty after trimming. It
 * then posts them to the signup endpoint through a DalrivikTask. On success it replaces the stored
 * user cookie with the new credentials and records the mobile. It then opens the nickname screen,
 * passing on any destination intent received from Login. The keyboard action on each field moves
 * focus forward or submits.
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

public class Register extends BaseActivity {

    private static final String TAG = Register.class.getSimpleName();

    private EditText mobileEditText, passwordEditText;

    private DalrivikTask registerTask;

    /**
     * The screen to continue to after sign-up, passed on by Login; may be null and is forwarded
     * only when present.
     */
    private Intent destIntent;

    private Dialog progressDialog;

    /**
     * Captured in done and read later by registerCallback, so they must be set before the task
     * runs.
     */
    private String mobile, password;

    /**
     * Created on the UI thread with the activity, so the delayed focus and submit runnables also
     * run there.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);

        destIntent = getIntent().getParcelableExtra(Login.DESTINATION_INTENT);
        progressDialog = DialogUtils.initAZKDialog(this);
        mobileEditText = (EditText) findViewById(R.id.mobile);
        passwordEditText = (EditText) findViewById(R.id.password);

        mobileEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                String s = ("" + v.getText()).trim();
                if (TextUtils.isEmpty(s)) {
                    AzkHelper.showToast(getActivity(), "请输入手机号");
                } else {
                    // Focus moves 100 ms later, not inside the callback. Returning false keeps the
                    // editor's default handling of the action.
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

        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                String s = ("" + v.getText()).trim();
                if (TextUtils.isEmpty(s)) {
                    AzkHelper.showToast(getActivity(), "请输入密码");
                } else {
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            // Submits through the same path as the on-screen button, but with a
                            // null view.
                            done(null);
                        }
                    }, 100);
                }
                return false;
            }
        });
    }

    /**
     * Both fields are trimmed, so input of only spaces counts as empty. Focus goes to the first
     * empty field, and the mobile number is checked first.
     */
    public void done(View view) {
        mobile = mobileEditText.getText().toString().trim();
        password = passwordEditText.getText().toString().trim();

        if (TextUtils.isEmpty(mobile)) {
            AzkHelper.showToast(getActivity(), "请输入手机号");
            mobileEditText.requestFocus();
        } else if (TextUtils.isEmpty(password)) {
            AzkHelper.showToast(getActivity(), "请输入密码");
            passwordEditText.requestFocus();
        } else {
            AzkHelper.hideImm(view, this);
            doRegisterTask();
        }

    }

    private void doRegisterTask() {
        // Cancels any earlier sign-up request, so repeated submits leave only the latest task
        // running.
        BaseAsyncTask.cancelTask(registerTask);
        registerTask = new DalrivikTask(this, registerCallback);
        registerTask.setDialog(progressDialog);
        registerTask.execute("");
    }

    private DalrivikTask.AbstractHttpCallback registerCallback = new DalrivikTask.AbstractHttpCallback() {

        @Override
        public Response doHttp(String... params) throws IOException {
            AzkHelper.showLog(TAG, String.format("mobile: %s", mobile));
            return Http.post(Api.SIGNUP).with("login_mobile", mobile).with("password", password).go();
        }

        @Override
        public void doSuccess(String returnString) {
            AzkHelper.showLog("jump", returnString);
            AzkApp azkApp = AzkHelper.getApp(getActivity());
            // The old cookie is cleared before the new mobile and password are stored, so the new
            // account's credentials replace any earlier session.
            azkApp.removeUserCookie();
            azkApp.setUserCookie(mobile, password);
            azkApp.setMobile(mobile);
            Intent addNickNameIntent = new Intent(getActivity(), AddNickName.class);
            if (destIntent != null) {
                addNickNameIntent.putExtra(Login.DESTINATION_INTENT, destIntent);
            }
            startActivity(addNickNameIntent);
            // Closes registration so that Back from the nickname screen does not return here.
            finish();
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
        BaseAsyncTask.cancelTask(registerTask);
    }

}
