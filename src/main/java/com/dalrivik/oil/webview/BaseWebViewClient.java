/*
 * Keeps a WebView away from the login page: any URL starting with Api.BASE_URL + "/login" opens
 * the Login activity instead of loading. shouldOverrideUrlLoading catches link navigation, and
 * onPageStarted catches loads that bypass it. If such a page still finishes, onPageFinished steps
 * back or finishes the activity. A progress dialog shows while other pages load and hides when
 * they finish or are intercepted.
 */
package com.dalrivik.oil.webview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Message;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dalrivik.oil.activity.Login;
import com.dalrivik.oil.config.Api;
import com.dalrivik.oil.util.AzkHelper;

import java.util.HashMap;

public class BaseWebViewClient extends WebViewClient{

	private final String TAG = "webview";
	/**
	 * Maps an intercepted URL to the time it was last intercepted; entries are only added.
	 */
	private HashMap<String, Long> checkInterceptedHashMap = new HashMap<String, Long>();// 对连续请求同个链接时，拦截处理
	private Activity activity;
	private Dialog progressDialog;
	private String[] interceptArray = new String[] { Api.BASE_URL + "/login" };

	public BaseWebViewClient(final Activity activity, Dialog progressDialog) {
		this.activity = activity;
		this.progressDialog = progressDialog;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		boolean handled = isIntercepted(url);
		if (handled) {
			interceptHandler(view, url);
		} else {
			handled = super.shouldOverrideUrlLoading(view, url);
		}
		return handled;
	}

	// ************************************************************

	private boolean isIntercepted(String url) {
		boolean result = false;
		for (String interceptString : interceptArray) {
			if (url.startsWith(interceptString)) {
				AzkHelper.showLog(TAG, "拦截： " + url);
				result = true;
				break;
			}
		}

		return result;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		AzkHelper.showLog(TAG, "onPageStarted:" + url);
		// A restart of the same intercepted URL within 1000 ms is stopped without opening Login
		// again. Example: intercepted at t=0, restarted at t=400, stopped; restarted at t=1500,
		// intercepted again and Login opens.
		if (checkInterceptedHashMap.containsKey(url)) {
			long diffTime = System.currentTimeMillis() - checkInterceptedHashMap.get(url);
			if (diffTime < 1000) {
				//限定时间内重复加载，取消加载
				AzkHelper.showLog(TAG, "onPageStarted: 限定时间内重复加载，取消加载， " + diffTime);
				view.stopLoading();
				return;
			} 
		} 
		
		boolean intercepted = isIntercepted(url);
		if (intercepted) {
			/*拦截*/
			view.stopLoading();
			interceptHandler(view, url);
			long lastTime = System.currentTimeMillis();
			checkInterceptedHashMap.put(url, lastTime);
			progressDialog.hide();
		} else {
			if (progressDialog != null) {
				progressDialog.show();
			}
			
			super.onPageStarted(view, url, favicon);
		}
	}
	
	// ************************************************************

	private void interceptHandler(WebView view, String url) {
		if (url.contains(Api.BASE_URL + "/login")) {
			Intent it = new Intent(activity, Login.class);
			activity.startActivity(it);
		}
	}
	
	// ************************************************************

	@Override
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		AzkHelper.showErrorLog(TAG, "onReceivedError: " + failingUrl);
		// These three network errors show a toast and skip super; every other code gets the
		// default handling.
		if (ERROR_HOST_LOOKUP == errorCode || ERROR_TIMEOUT == errorCode || ERROR_CONNECT == errorCode) {
			if (ERROR_TIMEOUT == errorCode) {
				AzkHelper.showToast(activity, "网络连接超时");
			}
			if (ERROR_HOST_LOOKUP == errorCode) {
				AzkHelper.showToast(activity, "域名解析出错了");
			}
			if (ERROR_CONNECT == errorCode) {
				AzkHelper.showToast(activity, "连接服务器失败了");
			}
		} else {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}

	@Override
	public void onFormResubmission(WebView view, Message dontResend,
			Message resend) {
		 // POST data is resent without asking the user.
		 resend.sendToTarget();
	}

	@Override
	public void onPageFinished(final WebView view, String url) {
		AzkHelper.showLog(TAG, "onPageFinished: " + url);
		
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.hide();
		}
		
		super.onPageFinished(view, url);
		
		// Reaching here means the login page loaded despite interception; going back leaves it,
		// and with no history the activity closes.
		boolean intercepted = isIntercepted(url);
		if (intercepted) {
			AzkHelper.showLog(TAG, "onPageFinished 检测到当前url已被拦截，执行goBack");
			if (view.canGoBack()) {
				view.goBack();
			} else if (!activity.isFinishing()) {
				activity.finish();
			}
		}
	}
}
