/*
 * Robolectric tests of the ShowWebView screen. The first test opens it through
 * Login.goMigrateNotify and checks, in order, the loaded URL and title, that refresh reloads once,
 * that a login link under Api.BASE_URL is taken over and starts Login, and that a download no app
 * can open starts nothing. The second test starts the screen without a url extra.
 */
package com.dalrivik.oil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import com.dalrivik.oil.activity.Login;
import com.dalrivik.oil.config.Api;
import com.dalrivik.oil.webview.ShowWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The web page screen Login.goMigrateNotify opens. */
@RunWith(RobolectricTestRunner.class)
public class WebViewTest {

	@Test
	public void loadsRefreshesAndCatchesLoginLink() {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		login.goMigrateNotify(null);
		ShowWebView page = AppRunner.openNext();
		WebView webView = (WebView) page.findViewById(R.id.webview);
		ShadowWebView shadow = shadowOf(webView);
		assertEquals("http://i.sample-oil.example/html/pricedCoupons/migrate.html", shadow.getLastLoadedUrl());
		assertEquals("用户登录", ((TextView) page.findViewById(R.id.actionbar_title)).getText().toString());

		page.doRefresh(null);
		assertEquals(1, shadow.getReloadInvocations());

		// A true result means the WebView does not load the link itself; the screen starts Login
		// instead.
		assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, Api.BASE_URL + "/login?from=migrate"));
		assertEquals(Login.class.getName(), AppRunner.nextStarted().getComponent().getClassName());

		// a download that no installed app opens is skipped
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		shadow.getDownloadListener().onDownloadStart("http://download.example/Oil.apk", "", "", "", 0);
		assertNull(AppRunner.nextStarted());
	}

	@Test
	public void missingUrlToastsAndCloses() {
		// Only the title extra is set, and the missing url extra is what causes the toast and the
		// finish.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowWebView.class).putExtra("title", "用户登录");
		ShowWebView page = Robolectric.buildActivity(ShowWebView.class, intent).setup().get();
		assertEquals("url为空", ShadowToast.getTextOfLatestToast());
		assertTrue(page.isFinishing());
	}
}
