package com.dalrivik.oil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrivik.oil.activity.About;
import com.dalrivik.oil.activity.AppList;
import com.dalrivik.oil.activity.More;
import com.dalrivik.oil.util.AccessTokenKeeper;
import com.weibo.sdk.android.Weibo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The More screen, Weibo binding, the version check and the recommended apps. */
@RunWith(RobolectricTestRunner.class)
public class MoreTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void server() {
		AppRunner.freshServer();
	}

	@After
	public void clear() {
		System.clearProperty(Weibo.SETTING);
	}

	private More openMore() {
		return Robolectric.buildActivity(More.class).setup().get();
	}

	private static String status(More more) {
		return ((TextView) more.findViewById(R.id.sina_status)).getText().toString();
	}

	/** The newest alert dialog once it is shown, leaving out the version check's progress dialog. */
	private static AlertDialog nextDialog() {
		AppRunner.waitFor(() -> {
			Dialog d = ShadowAlertDialog.getLatestAlertDialog();
			// ProgressDialog extends AlertDialog, so it is skipped until the dialog with the
			// answer is showing.
			return d != null && !(d instanceof ProgressDialog) && d.isShowing();
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void moreShowsCityVersionAppsAndItsEntries() {
		// More reads the saved city from the default preferences.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("city", "北京").commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.goMore(null);
		More more = AppRunner.openNext();
		assertEquals("北京", ((TextView) more.findViewById(R.id.city)).getText().toString());
		assertEquals("当前版本v1.0", ((TextView) more.findViewById(R.id.version)).getText().toString());

		ViewGroup apps = (ViewGroup) more.findViewById(R.id.app_list);
		List<String> names = new ArrayList<String>();
		AppRunner.waitFor(() -> {
			names.clear();
			for (int i = 0; i < apps.getChildCount(); i++) {
				if (!(((ImageView) apps.getChildAt(i).findViewById(R.id.app_icon)).getDrawable() instanceof BitmapDrawable)) {
					return false;
				}
				names.add(((TextView) apps.getChildAt(i).findViewById(R.id.app_text)).getText().toString());
			}
			// The wait ends only when exactly three apps each have their icon loaded.
			return names.size() == 3;
		});
		assertEquals(Arrays.asList("淘金券", "停车宝", "违章查询"), names);
		// no store app resolves market:// here, so the rate entry is hidden
		assertEquals(View.GONE, more.findViewById(R.id.comment_wrapper).getVisibility());

		more.goAbout(null);
		List<String> about = AppRunner.texts(AppRunner.<About>openNext());
		assertTrue(about.contains("打折加油") && about.contains("当前版本v1.0"));
		more.goTel(null);
		// No wait is needed: the dial intent is already started when goTel returns.
		Intent dial = AppRunner.nextStarted();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:4000000000", dial.getDataString());

		ResolveInfo store = new ResolveInfo();
		store.activityInfo = new ActivityInfo();
		store.activityInfo.packageName = "com.example.store";
		store.activityInfo.name = "Store";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://details?id=" + app.getPackageName())), store);
		assertEquals(View.VISIBLE, openMore().findViewById(R.id.comment_wrapper).getVisibility());
	}

	@Test
	public void sinaHandlerBindsThenUnbinds() {
		More more = openMore();
		assertEquals("未绑定", status(more));
		System.setProperty(Weibo.SETTING, "10001");
		more.sinaHandler(null);
		AppRunner.waitFor(() -> "已绑定".equals(status(more)));
		// The stubbed sign-in for 10001 yields stub-token-10001, kept through AccessTokenKeeper.
		assertEquals("stub-token-10001", AccessTokenKeeper.readAccessToken(app).getToken());

		more.sinaHandler(null);
		// A second call while bound asks for confirmation; its positive button unbinds.
		nextDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRunner.waitFor(() -> "未绑定".equals(status(more)));
		// After unbinding, the stored token no longer makes a valid session.
		assertFalse(AccessTokenKeeper.readAccessToken(app).isSessionValid());
	}

	@Test
	public void updateNamesNewerVersionOrSaysNewestOrToastsOffline() {
		More more = openMore();
		more.update(null);
		AlertDialog dialog = nextDialog();
		assertEquals("打折加油有新版本更新", shadowOf(dialog).getTitle().toString());
		assertEquals("最新版本：1.10\n1. 新增勋章\n2. 修复若干问题", message(dialog));
		// Dismissed so that the next nextDialog can't return this one, still showing.
		dialog.dismiss();

		// 1.10 is newer than 1.9
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.9";
		more.update(null);
		(dialog = nextDialog()).dismiss();
		assertEquals("最新版本：1.10\n1. 新增勋章\n2. 修复若干问题", message(dialog));

		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.10";
		more.update(null);
		// At 1.10, the same as the server's version, the answer says the installed one is the
		// newest.
		assertEquals("你当前版本1.10已经是最新版本了", message(nextDialog()));

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		more.update(null);
		// The toast is read right after update, with no wait.
		assertEquals("您当前网络不可用", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void appListShowsGridAndDownloads() {
		openMore().goAppList(null);
		AppList list = AppRunner.openNext();
		GridView grid = (GridView) list.findViewById(R.id.gridview);
		// The full list has four apps, against three on More; the wait covers the last cell's
		// icon.
		AppRunner.waitFor(() -> grid.getChildCount() == 4
				&& ((ImageView) grid.getChildAt(3).findViewById(R.id.app_icon)).getDrawable() instanceof BitmapDrawable);
		assertEquals("洗车通", ((TextView) grid.getChildAt(3).findViewById(R.id.app_text)).getText().toString());

		grid.performItemClick(grid.getChildAt(0), 0, 0);
		AlertDialog dialog = nextDialog();
		assertEquals("身边商家的优惠券，随用随取", message(dialog));
		// The first app's desc is the prompt, and its positive button opens the app's download URL
		// with ACTION_VIEW.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent[] started = new Intent[1];
		AppRunner.waitFor(() -> (started[0] = AppRunner.nextStarted()) != null);
		Intent download = started[0];
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		assertEquals("http://download.example/taojinquan.apk", download.getDataString());

		// 违章查询 has no desc: the default prompt
		grid.performItemClick(grid.getChildAt(2), 2, 2);
		assertEquals("马上下载此应用", message(nextDialog()));
		// Only the dialog appears; nothing starts until it is confirmed.
		assertNull(AppRunner.nextStarted());
	}
}
