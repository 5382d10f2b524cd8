/*
 * Adds WebView handling on top of BaseActivity: subclasses assign the public webView field and
 * then call initWebView to set up JavaScript, zoom, the user agent and a download handler. A
 * relogin broadcast reloads the page after the base username check. Back presses walk the page
 * history, skipping a run of entries tied to "need_push" pages, and fall back to the parent
 * activity or finish. The WebView itself is destroyed after a delay once the activity is
 * destroyed.
 */
package com.dalrivik.oil.base;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewConfiguration;
import android.webkit.DownloadListener;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.dalrivik.oil.util.AzkHelper;

/**
 * webview基类
 * 
 */
public class BaseWebViewActivity extends BaseActivity {

	/**
	 * Every method here checks it for null, so subclasses may leave it unset, and then back
	 * presses go straight to handleBack.
	 */
	public WebView webView;

	@Override
	protected void logined() {
		// The base check runs first, so its hooks and username update happen before the page
		// reloads.
		super.logined();
		if (webView != null) {
			webView.reload();
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	protected void initWebView() {
		if (webView != null) {
			WebSettings settings = webView.getSettings();
			settings.setJavaScriptEnabled(true);// 是否支持js
			settings.setGeolocationEnabled(true);// 地理位置应用是否可以使用
			settings.setBuiltInZoomControls(true);// 显示缩放工具

			// 我们在webview中加载的html中的js代码中含有window.open代码是弹出一个新的webview的
			settings.setJavaScriptCanOpenWindowsAutomatically(true);
			settings.setUserAgentString(AzkHelper.sAzkUserAgent);
			webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
			webView.setVerticalScrollBarEnabled(false);
			webView.setHorizontalScrollBarEnabled(false);
			// 下载
			webView.setDownloadListener(downloadListener());
		}
	}

	/** ** 下载监听 *** */
	private DownloadListener downloadListener() {
		return new DownloadListener() {

			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				// Downloads are handed to whatever app handles ACTION_VIEW for the URL; if
				// AzkHelper.isIntentAvailable returns false, the download is dropped silently.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				if (AzkHelper.isIntentAvailable(BaseWebViewActivity.this, intent)) {
					startActivity(intent);
				}
			}
		};
	}

	@Override
	public void onBackPressed() {
		if (webView != null) {
			try {
				WebBackForwardList webBackForwardList = webView
						.copyBackForwardList();
				// 获取历史记录大小
				int len = webBackForwardList.getSize();
				AzkHelper.showLog("step", "历史记录: " + (len - 1));
				// 获取当前历史记录的位置
				int currentIndex = webBackForwardList.getCurrentIndex();
				AzkHelper.showLog("step", "当前记录: " + currentIndex);
				String curUrl = webBackForwardList.getCurrentItem().getUrl();
				// Number of history steps to go back, counting the one leaving the current page.
				int backLen = 1;
				Uri curUri = Uri.parse(curUrl);
				for (int i = len - 1; i >= 0; i--) {
					String historyUrl = webBackForwardList.getItemAtIndex(i)
							.getUrl();
					// Forward entries beyond the current index are ignored.
					if (i <= currentIndex) {
						// If the current page lacks "need_push", the first reachable entry breaks
						// the loop and backLen stays 1, giving an ordinary one-step back.
						if (curUrl.contains("need_push")) {
							if (i != currentIndex) {
								Uri uri = Uri.parse(historyUrl);
								// Entries that contain "need_push" or share the current page's
								// path are skipped together. Example: history [A, B?need_push,
								// C?need_push], current 2; index 1 matches, making backLen 2; A
								// does not, so the WebView goes back 2 to A.
								if (historyUrl.contains("need_push")
										|| curUri.getPath().equals(
												uri.getPath())) {
									AzkHelper.showLog("step", "记录" + i+"包含need_push");
									backLen++;
								} else {
									AzkHelper.showLog("step", "记录" + i+"不包含need_push:"
											+ webBackForwardList
													.getItemAtIndex(i).getUrl());
									break;
								}
							}
						} else {
							break;
						}
					}
				}
				AzkHelper.showLog("step", "返回步数: " + backLen);
				// backLen < len keeps the jump inside the history; otherwise the back press leaves
				// the WebView.
				if (webView.canGoBack() && backLen < len
						&& webView.canGoBackOrForward(-backLen)) {
					webView.goBackOrForward(-backLen);
				} else {
					handleBack();
				}
			} catch (Exception e) {
				// Any exception while reading the history falls back to leaving the screen rather
				// than navigating.
				handleBack();
			}
		} else {
			handleBack();
		}
	}

	private void handleBack() {
		// Inside a hosting parent activity the back press is delegated to it; standalone, the
		// activity finishes.
		if (getParent() != null) {
			getParent().onBackPressed();
		} else {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (webView != null) {
			// The delay is the zoom controls timeout plus 100 ms, letting the built-in zoom
			// controls enabled in initWebView time out before the view is destroyed.
			webView.postDelayed(new Runnable() {

				@Override
				public void run() {
					webView.destroy();
				}
			}, ViewConfiguration.getZoomControlsTimeout() + 100);
		}
	}

}
