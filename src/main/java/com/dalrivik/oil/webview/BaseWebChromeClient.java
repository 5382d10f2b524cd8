/*
 * Hides a page's progress dialog once its WebView reports full progress.
 */
package com.dalrivik.oil.webview;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * 页面加载进度：加载完成时关闭进度对话框
 */
public class BaseWebChromeClient extends WebChromeClient {

	private Activity activity;
	private Dialog progressDialog;

	public BaseWebChromeClient(Activity activity, Dialog progressDialog) {
		this.activity = activity;
		this.progressDialog = progressDialog;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		super.onProgressChanged(view, newProgress);
		// Progress below 100 leaves the dialog up. The isFinishing check avoids touching a dialog
		// whose activity is closing. hide, unlike dismiss, keeps the dialog for later reuse.
		if (newProgress == 100 && progressDialog != null && !activity.isFinishing()) {
			progressDialog.hide();
		}
	}
}
