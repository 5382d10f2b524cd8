/*
 * Signs a user in either with a typed username and password or through Weibo authorization, and
 * then sends them on to the screen they were headed for. The password path runs LoginAsyncTask,
 * which posts HTTP Basic credentials and routes on the status code. The Weibo path gets a token,
 * by SSO or the web dialog, and then a uid; checkCallback trades that uid and token for an account
 * on this service. Both paths then route the same way: to AddMobile when no mobile is on file, to
 * AddNickName when no nickname is set, and otherwise to the destination. The destination intent
 * and one progress dialog are shared by every path.
 */
package com.dalrivik.oil.activity;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrivik.oil.AzkApp;
import com.dalrivik.oil.R;
import com.dalrivik.oil.base.BaseActivity;
import com.dalrivik.oil.config.Api;
import com.dalrivik.oil.http.BasicHttpClient;
import com.dalrivik.oil.http.Http;
import com.dalrivik.oil.http.Response;
import com.dalrivik.oil.task.DalrivikTask;
import com.dalrivik.oil.task.BaseAsyncTask;
import com.dalrivik.oil.util.AccessTokenKeeper;
import com.dalrivik.oil.util.AzkHelper;
import com.dalrivik.oil.util.Base64;
import com.dalrivik.oil.util.DialogUtils;
import com.dalrivik.oil.webview.ShowWebView;
import com.weibo.sdk.android.Oauth2AccessToken;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;
import com.weibo.sdk.android.api.AccountAPI;
import com.weibo.sdk.android.net.RequestListener;
import com.weibo.sdk.android.sso.SsoHandler;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class Login extends BaseActivity {
    private static final String TAG = Login.class.getSimpleName();
    /**
     * Extra key under which callers pass the Intent to open after sign-in. Each follow-up screen
     * started here gets the same key, so the destination survives registration, password recovery
     * and profile completion.
     */
    public static final String DESTINATION_INTENT = "destinationIntent";
    private EditText userEditText;
    private EditText passwordEditText;
    private String username;
    private String password;
    /**
     * Read once in onCreate. When it is null, a successful sign-in just closes this screen.
     */
    private Intent destIntent;
    private LoginAsyncTask loginTask;
    /**
     * Shared by the password task, Weibo authorization and the registration check; onDestroy
     * closes it.
     */
    private Dialog progressDialog;
    private Weibo mWeibo;
    /**
     * Set only when SSO is used, so onActivityResult can hand the Weibo app's result back to it.
     * It stays null on the web-dialog path.
     */
    SsoHandler mSsoHandler;
    private DalrivikTask checkTask;
    /**
     * Created with the activity on the main thread, so delayed runnables posted here run on the UI
     * thread.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        destIntent = getIntent().getParcelableExtra(DESTINATION_INTENT);
        progressDialog = DialogUtils.initAZKDialog(this);
        // Weibo client used for the web authorization dialog and as the backing instance of the
        // SSO handler.
        mWeibo = Weibo.getInstance("YOUR_WEIBO_APP_KEY", "http://www.redirect.example");
        userEditText = (EditText) findViewById(R.id.username);
        passwordEditText = (EditText) findViewById(R.id.password);
        // Runs on the username field's keyboard action. Blank input (after trimming) only shows a
        // toast asking for a username; any other input moves focus to the password field 100 ms
        // later. Returning false keeps the default action handling.
        userEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, int actionId, KeyEvent event) {
                String s = ""+v.getText();
                s = s.trim();
                if (TextUtils.isEmpty(s)) {
                    AzkHelper.showToast(getActivity(), "请输入用户名");
                } else {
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
        // Same pattern for the password field: a non-blank password starts login about 100 ms
        // later. The submit button is passed as the view so login can hide the keyboard from it.
        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(final TextView v, int actionId, KeyEvent event) {
                String s = ""+v.getText();
                s = s.trim();
                if (TextUtils.isEmpty(s)) {
                    AzkHelper.showToast(getActivity(), "请输入密码");
                } else {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            login(findViewById(R.id.btn_submit));
                        }
                    }, 100);
                }
                return false;
            }
        });

        TextView forgetPwdTextView = (TextView) findViewById(R.id.forget_password);
        // The span runs from 0 to 4, which is exactly the four characters of the label, so the
        // whole text is underlined.
        SpannableStringBuilder forgetBuilder = new SpannableStringBuilder("忘记密码");
        forgetBuilder.setSpan(new UnderlineSpan(), 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        forgetPwdTextView.setText(forgetBuilder);
    }

    /**
     * Entry point for the submit button and the password action key. The trimmed values are stored
     * in the username and password fields, which the background task reads later. The username is
     * checked first, so when both are blank only the username toast shows and that field gets
     * focus.
     */
    public void login(View view) {
        username = userEditText.getText().toString().trim();
        password = passwordEditText.getText().toString().trim();

        if (TextUtils.isEmpty(username)) {
            AzkHelper.showToast(getActivity(), "请输入用户名");
            userEditText.requestFocus();
        } else if (TextUtils.isEmpty(password)) {
            AzkHelper.showToast(getActivity(), "请输入密码");
            passwordEditText.requestFocus();
        } else {
            AzkHelper.hideImm(view, Login.this);
            doLoginTask();
        }
    }

    /**
     * Cancels any earlier login task before starting a new one, so only one request handles the
     * result. The "" argument is ignored by doInBackground.
     */
    private void doLoginTask() {
        BaseAsyncTask.cancelTask(loginTask);
        loginTask = new LoginAsyncTask();
        loginTask.execute("");
    }
    
    /**
     * Opens mobile-number entry for password recovery, forwarding the destination if one was
     * given.
     */
    public void forgetPassword(View view) {
    	Intent inputMobileIntent = new Intent(this, InputMobile.class);
    	if (destIntent != null) {
    		inputMobileIntent.putExtra(DESTINATION_INTENT, destIntent);
    	}
    	startActivity(inputMobileIntent);
    }

    /**
     * Posts the credentials and routes on the HTTP status. The username and password fields must
     * be set before execute, as login does.
     */
    private class LoginAsyncTask extends AsyncTask<String, Double, String> {
        /**
         * Stays 0 if the request throws. onPostExecute then tells the user the server was not
         * reached.
         */
        private int statusCode;

        @Override
        protected String doInBackground(String... params) {
            // Stays null on any exception, and onPostExecute then receives null.
            String ret = null;
            try {
                String usernamePassword = username + ":" + password;
                AzkHelper.showLog(TAG, "username: " + username);
                DefaultHttpClient httpClient = new DefaultHttpClient();
                httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, AzkHelper.sAzkUserAgent);
                httpClient.getParams().setParameter(CoreProtocolPNames.HTTP_ELEMENT_CHARSET, HTTP.UTF_8);
                HttpPost httppost = new HttpPost(Api.SIGNIN);
                // Credentials go as HTTP Basic auth: username a and password b are joined into the
                // string a:b, which is Base64-encoded after "Basic ". The multipart body is empty.
                httppost.setHeader("Authorization", "Basic " + new String(Base64.encode(usernamePassword.getBytes())));
                MultipartEntity multipartEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE );
                httppost.setEntity(multipartEntity);
                HttpResponse httpResponse = httpClient.execute(httppost);
                StatusLine statusLine = httpResponse.getStatusLine();
                // Written here on the worker thread; AsyncTask makes the value visible to
                // onPostExecute on the UI thread.
                statusCode = statusLine.getStatusCode();
                AzkHelper.showLog(TAG, "statuscode:" + statusCode);
                ret = EntityUtils.toString(httpResponse.getEntity());
                AzkHelper.showLog(TAG, "signin:" + ret);
                // Shut down only after the body has been read into a string. An exception earlier
                // in the block skips this line.
                httpClient.getConnectionManager().shutdown();
            } catch (Exception e) {
                AzkHelper.showErrorLog(TAG, e);
            }
            return ret;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(String returnString) {
            progressDialog.hide();
            AzkHelper.showLog(TAG, returnString);
            try {
                // Routing by status: 200 means signed in; 0 means no response was received; 500
                // and above shows the code. Anything else, such as 401 or 404, tries to show the
                // server's "message" field. For 404 a NOT FOUND toast is shown first, and the
                // message is still tried.
                if (statusCode == 200) {
                    AzkApp app = AzkHelper.getApp(getActivity());
                    // A body that is not a JSON object throws here. The outer catch only logs it,
                    // and the user stays on this screen.
                    JSONObject userJsonObject = new JSONObject(returnString);
                    String login_mobile = null;
                    String nickname = null;
                    // isNull is true both for a missing key and for a JSON null, so either case
                    // leaves the value null.
                    if (userJsonObject != null && !userJsonObject.isNull("login_mobile")) {
                        login_mobile = userJsonObject.getString("login_mobile");
                    }
                    if (userJsonObject != null && !userJsonObject.isNull("nickname")) {
                        nickname = userJsonObject.getString("nickname");
                    }
                    // No mobile on the account: AddMobile gets the typed credentials and the
                    // destination, and this screen closes without storing a session.
                    if (TextUtils.isEmpty(login_mobile)) {
                        Intent addMobileIntent = new Intent(getActivity(), AddMobile.class);
                        addMobileIntent.putExtra("username", username);
                        addMobileIntent.putExtra("password", password);
                        if (destIntent != null) {
                            addMobileIntent.putExtra(DESTINATION_INTENT, destIntent);
                        }
                        startActivity(addMobileIntent);
                        finish();
                    } else {
                        // The old session is replaced before the nickname check, so the
                        // AddNickName screen already runs signed in.
                        app.removeUserCookie();
                        app.setUserCookie(username, password);
                        app.setMobile(login_mobile);
                        if (TextUtils.isEmpty(nickname)) {
                            Intent addNickNameIntent = new Intent(getActivity(), AddNickName.class);
                            if (destIntent != null) {
                                addNickNameIntent.putExtra(DESTINATION_INTENT, destIntent);
                            }
                            startActivity(addNickNameIntent);
                            finish();
                        } else {
                            // Fully set-up account: the relogin broadcast lets other screens
                            // react, the mobile and nickname are stored, and jumpHandler leaves
                            // for the destination.
                            AzkHelper.showLog("display_name: " + nickname);
                            // 发登录成功广播
                            sendBroadcast(new Intent(getString(R.string.action_relogin)));
                            app.setMobile(login_mobile);
                            app.setNickName(nickname);
                            jumpHandler();
                        }
                    }
                } else if (statusCode == 0) {
                    AzkHelper.showToast(getActivity(), "连接服务器失败了");
                } else if (statusCode >= 500) {
                    AzkHelper.showToast(getActivity(), "服务器出错：" + statusCode);
                } else {
                    if (statusCode == 404) {
                        AzkHelper.showToast(getActivity(), "NOT FOUND：" + statusCode);
                    }
                    // The message is optional. A body without it, or one that is not JSON, is only
                    // logged.
                    try {
                        JSONObject jsonObject = new JSONObject(returnString);
                        String message = jsonObject.getString("message");
                        AzkHelper.showToast(getActivity(), message);
                    } catch (Exception e) {
                        AzkHelper.showErrorLog(TAG, e);
                    }
                }
            } catch (Exception e) {
                AzkHelper.showErrorLog(e);
            }
        }
    }

    /**
     * Closes the login screen, first launching the destination if one was passed. A destination
     * carrying an "action" string extra gets CLEAR_TOP|SINGLE_TOP, so an existing instance in the
     * task is brought forward and the screens above it are cleared rather than a new copy being
     * stacked.
     */
    private void jumpHandler() {
        if (destIntent != null) {
            if (destIntent.getStringExtra("action") != null) {
                destIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            }
            startActivity(destIntent);
        }
        finish();
    }

    /**
     * CLEAR_TOP|SINGLE_TOP reuse a Register screen already in the task; the destination travels
     * along.
     */
    public void goRegister(View v) {
        Intent registerIntent = new Intent(this, Register.class);
        registerIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (destIntent != null) {
            registerIntent.putExtra(DESTINATION_INTENT, destIntent);
        }
        startActivity(registerIntent);
    }

    /**
     * A saved token that is still valid skips authorization and goes straight to fetching the uid.
     * Otherwise the dialog is shown and authorization runs through the Weibo app (SSO) when it is
     * installed, or the web dialog when it is not. Both report to AuthDialogListener.
     */
    public void sinaLogin(View v) {
        Oauth2AccessToken accessToken = AccessTokenKeeper.readAccessToken(this);
        if (accessToken.isSessionValid()) {
            getUid();
        } else {
            progressDialog.show();
            if (isSinaInstalled()) {
                mSsoHandler = new SsoHandler(getActivity(), mWeibo);
                mSsoHandler.authorize(new AuthDialogListener());
            } else {
                mWeibo.authorize(getActivity(), new AuthDialogListener());
            }
        }
    }
    
    /**
     * Asks Weibo for the uid that belongs to the saved token. Failures only hide the dialog, and a
     * reply that is not JSON or lacks "uid" is also logged. Success moves to the UI thread before
     * starting checkIsReg, and hideDialog does the same, so these callbacks work from any thread.
     */
    private void getUid() {
        Oauth2AccessToken accessToken = AccessTokenKeeper.readAccessToken(this);
        AccountAPI accountAPI = new AccountAPI(accessToken);
        accountAPI.getUid(new RequestListener() {
            @Override
            public void onIOException(IOException e) {
                Login.this.hideDialog();
            }
            @Override
            public void onError(WeiboException e) {
                Login.this.hideDialog();
            }
            @Override
            public void onComplete(String response) {
                AzkHelper.showLog(response);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    final String uid = jsonObject.getString("uid");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            checkIsReg(uid);
                        }
                    });
                } catch (Exception e) {
                    Login.this.hideDialog();
                    AzkHelper.showErrorLog(e);
                }
            }
        });
    }

    /**
     * Receives the authorization result, whose token and expiry arrive as bundle strings. Only a
     * session that is still valid is saved with AccessTokenKeeper, so a later sinaLogin can reuse
     * it, and then passed to the registration check with the bundle's uid.
     */
    class AuthDialogListener implements WeiboAuthListener {
        @Override
        public void onComplete(Bundle values) {
            AzkHelper.showLog("AuthDialogListener onComplete");
            String token = values.getString("access_token");
            String expires_in = values.getString("expires_in");
            String uid = values.getString("uid");
            Oauth2AccessToken accessToken = new Oauth2AccessToken(token, expires_in);
            AzkHelper.showLog("accessToken.isSessionValid(): " + accessToken.isSessionValid());
            if (accessToken.isSessionValid()) {
                // The expiry is formatted as a readable local time for the log line only.
                String date = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
                        .format(new Date(accessToken.getExpiresTime()));
                AzkHelper.showLog("认证成功: \r\n"
                        + "expires_in: " + expires_in + "\r\n" + "有效期："
                        + date + "\r\nuid: " + uid);
                AccessTokenKeeper.keepAccessToken(getActivity(), accessToken);
                checkIsReg(uid);
            }
        }

        /**
         * Errors and Weibo exceptions appear as long toasts showing the message; cancellation does
         * nothing.
         */
        @Override
        public void onError(WeiboDialogError e) {
            Toast.makeText(getApplicationContext(),
                    "Auth error : " + e.getMessage(), Toast.LENGTH_LONG).show();
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onWeiboException(WeiboException e) {
            Toast.makeText(getApplicationContext(),
                    "Auth exception : " + e.getMessage(), Toast.LENGTH_LONG)
                    .show();
        }
    }
    
    /**
     * Exchanges the Weibo identity for an account on this service. params[0] is the uid handed
     * over by checkIsReg. The token is re-read from storage, and access_secret is sent empty.
     */
    DalrivikTask.AbstractHttpCallback checkCallback = new DalrivikTask.AbstractHttpCallback() {
        @Override
        public Response doHttp(String... params) throws IOException {
        	HttpClient httpClient = BasicHttpClient.newInstance();
        	HttpParams httpParams = httpClient.getParams();
        	httpParams.setParameter(CoreProtocolPNames.USER_AGENT, AzkHelper.sAzkUserAgent);
        	httpParams.setParameter(CoreProtocolPNames.HTTP_ELEMENT_CHARSET, HTTP.UTF_8);
        	Oauth2AccessToken accessToken = AccessTokenKeeper.readAccessToken(Login.this.getActivity());
            return Http.post(Api.LOGINSINA)
                    .with("user_id", params[0])
                    .with("access_token", accessToken.getToken())
                    .with("access_secret", "")
                    .go(httpClient);
        }

        @Override
        public void doSuccess(String returnString) {
            AzkHelper.showLog("ret: " + returnString);
            try {
                // The reply must carry username and p_token. If either is missing, getString
                // throws and the error is only logged.
                JSONObject json = new JSONObject(returnString);
                if (json != null) {
                    String username = json.getString("username");
                    String p_token = json.getString("p_token");
                    String login_mobile = null;
                    String nickname = null;
                    if (!json.isNull("login_mobile")) {
                        login_mobile = json.getString("login_mobile");
                    }
                    if (!json.isNull("nickname")) {
                        nickname = json.getString("nickname");
                    }
                    // Read again from the launching intent, so it holds the same destination as
                    // the field set in onCreate.
                    Intent destIntent = getIntent().getParcelableExtra(DESTINATION_INTENT);
                    if (TextUtils.isEmpty(login_mobile)) {
                        Intent addMobileIntent = new Intent(getActivity(), AddMobile.class);
                        // Both come from the server response: the reply's p_token stands in for the
                        // password (AddMobile sends it with use_p_token).
                        addMobileIntent.putExtra("username", username);
                        addMobileIntent.putExtra("password", p_token);
                        if (destIntent != null) {
                            addMobileIntent.putExtra(DESTINATION_INTENT, destIntent);
                        }
                        addMobileIntent.putExtra("sina", true);
                        startActivity(addMobileIntent);
                        finish();
                    } else {
                        // Same routing as the password flow. Here the session is stored from
                        // p_token with the third argument true, unlike the two-argument call used
                        // for typed passwords.
                        AzkApp app = AzkHelper.getApp(getActivity());
                        app.removeUserCookie();
                        app.setUserCookie(username, p_token, true);
                        app.setMobile(login_mobile);
                        if (TextUtils.isEmpty(nickname)) {
                            Intent addNickNameIntent = new Intent(getActivity(), AddNickName.class);
                            if (destIntent != null) {
                                addNickNameIntent.putExtra(DESTINATION_INTENT, destIntent);
                            }
                            startActivity(addNickNameIntent);
                            finish();
                        } else {
                            // 发登录成功广播
                            sendBroadcast(new Intent(getString(R.string.action_relogin)));
                            app.setMobile(login_mobile);
                            app.setNickName(nickname);
                            jumpHandler();
                        }
                    }
                }
            } catch (Exception e) {
                AzkHelper.showErrorLog(e);
            }
        }
    };
    
    /**
     * Callable from any thread: runOnUiThread runs the action at once when already on the UI
     * thread and posts it otherwise. The null check covers a dialog that has not been created yet.
     */
    private void hideDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    progressDialog.hide();
                }
            }
        });
    }

    /**
     * Starts a new registration check for the uid, handing the task the shared dialog to use while
     * the request runs.
     */
    private void checkIsReg(String uid) {
        checkTask = new DalrivikTask(this, checkCallback);
        checkTask.setDialog(progressDialog);
        checkTask.execute(uid);
    }
    
    /**
     * SSO depends on this: the Weibo app returns its result through this activity, and the handler
     * needs it to call the listener. On the web-dialog path the handler is null and nothing is
     * forwarded.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (null != mSsoHandler) {
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }
    
    private boolean isSinaInstalled() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("sinaweibo://splash"));
        return AzkHelper.isIntentAvailable(this, intent);
    }
    
    /**
     * Closes this screen after the base class has handled the signed-in event.
     */
    @Override
    protected void logined() {
        super.logined();
        finish();
    }
    
    /**
     * Opens the web view showing the account-migration notice, with the title and URL passed as
     * extras.
     */
    public void goMigrateNotify(View v) {
        Intent intent = new Intent(getActivity(), ShowWebView.class);
        Bundle bundle = new Bundle();
        bundle.putString("title", "用户登录");
        bundle.putString("url", Api.MIGRATE_NOTIFY);
        intent.putExtras(bundle);
        startActivity(intent);
    }
    
    /**
     * Closes the shared dialog and cancels the password task.
     */
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	DialogUtils.closeDialog(progressDialog);
    	BaseAsyncTask.cancelTask(loginTask);
    }

}
