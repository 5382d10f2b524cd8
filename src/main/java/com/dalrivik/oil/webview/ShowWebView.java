/*
 * Activity showing one web page from the "url" extra, with an optional "title" extra for the
 * action bar; a missing bundle or empty URL shows a toast and finishes. The WebView uses
 * BaseWebChromeClient and AzkWebViewClient, which share one dialog that refresh shows and page
 * completion hides. Page scripts can reach the activity as "ShowWebView", and a result with
 * request code 6 loads the URL it returns.
 */
package com.dalrivik.oil.webview;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrivik.oil.R;
import com.dalrivik.oil.base.BaseWebViewActivity;
import com.dalrivik.oil.util.AzkHelper;
import com.dalrivik.oil.util.DialogUtils;

public class ShowWebView extends BaseWebViewActivity {

	private String inTitle;
	private TextView titleTextView;
	private Dialog oDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);

		Bundle bundle = getIntent().getExtras();
		if (bundle == null) {
			Toast.makeText(this, "没有设置出传递bundle", Toast.LENGTH_LONG).show();
			finish();
		} else {
			String url = bundle.getString("url");
			if (TextUtils.isEmpty(url)) {
				Toast.makeText(this, "url为空", Toast.LENGTH_LONG).show();
				finish();
				return;
			}

			// The dialog is created before handleWebView because both clients receive it.
			oDialog = DialogUtils.initAZKDialog(this);
			handleTitle(bundle);
			handleWebView(url);
		}
	}

	/**
	 * 标题
	 * 
	 * @param bundle
	 */
	private void handleTitle(Bundle bundle) {
		inTitle = bundle.getString("title");
		titleTextView = (TextView) findViewById(R.id.actionbar_title);
		if (inTitle != null) {
			titleTextView.setText(inTitle);
		}
	}

	/**
	 * 加载页面
	 * 
	 * @param url
	 */
	private void handleWebView(String url) {
		webView = (WebView) findViewById(R.id.webview);

		initWebView();

		webView.setWebChromeClient(new BaseWebChromeClient(this, oDialog));
		webView.setWebViewClient(new AzkWebViewClient(this, oDialog));

		// 添加js接口
		webView.addJavascriptInterface(this, "ShowWebView");
		webView.loadUrl(url);
	}

	/**
	 * 刷新按钮
	 * 
	 * @param view
	 */
	public void doRefresh(View view) {
		doRefresh();
	}

	/**
	 * Does nothing before handleWebView sets webView; the dialog shown here is hidden by
	 * AzkWebViewClient when the reload finishes.
	 */
	public void doRefresh() {
		if (null != webView) {
			oDialog.show();
			webView.reload();
		}
	}

	/**
	 * 工具按钮状态变更
	 */
	public void toggleAction(boolean showRefresh) {
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		DialogUtils.closeDialog(oDialog);
	}

	@Override
	public void goBack(View view) {
		// The layout's back button behaves like the system back key.
		onBackPressed();
	}

	public void goHome(View view) {
		AzkHelper.goHome(this);
	}

	// ================================================

	/**
	 * create the options menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.refresh, menu);
		return true;
	}

	/**
	 * handle the option menu selection
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case R.id.refresh:
			doRefresh();
			break;
		default:
			break;
		}
		// The refresh item is handled above, yet the super result is returned, not true.
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		AzkHelper.showLog("注册 登录 onActivityResult: " + requestCode);
		// Only request code 6 is handled; its "url" extra replaces the current page, and a null
		// Intent is ignored.
		if (requestCode == 6) {
			if (data != null) {
				String url = data.getStringExtra("url");
				AzkHelper.showLog("url:" + url);
				webView.loadUrl(url);
			}
		}
	}

	private class AzkWebViewClient extends BaseWebViewClient {

		public AzkWebViewClient(Activity activity, Dialog progressDialog) {
			super(activity, progressDialog);
		}

		@Override
		public void onPageFinished(final WebView view, String url) {
			// Base handling runs first, hiding the dialog and leaving intercepted pages;
			// toggleAction then gets true whenever the current page is not the first history
			// entry.
			super.onPageFinished(view, url);

			if (null != oDialog) {
				oDialog.hide();
			}

			if (null != webView) {
				WebBackForwardList webBackForwardList = webView.copyBackForwardList();
				AzkHelper.showLog("webBackForwardList.getCurrentIndex(): " + webBackForwardList.getCurrentIndex());
				if (null != webBackForwardList) {
					toggleAction(webBackForwardList.getCurrentIndex() != 0);
				}
			}
		}
	}
}
