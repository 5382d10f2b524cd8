/*
 * Checks two behaviours of MainActivity against the stub server: the toast and then the
 * MedalDetail screen for a medal just earned, and the exit dialog that back opens. The exit dialog
 * offers a launcher-shortcut checkbox until one exit has been confirmed, and after that it shows a
 * plain prompt. Shortcut creation is observed as INSTALL_SHORTCUT broadcasts recorded by
 * Robolectric's application shadow.
 */
package com.dalrivik.oil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import com.dalrivik.oil.activity.MedalDetail;
import com.dalrivik.oil.config.Api;
import com.dalrivik.oil.http.Http;
import com.dalrivik.oil.model.Medal;
import com.dalrivik.oil.util.AzkHelper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** On the home screen: the newly earned medal, and the exit dialog. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		AppRunner.freshServer();
	}

	private MainActivity openHome() {
		return AppRunner.<MainActivity>open(new Intent(app, MainActivity.class)).get();
	}

	/** Presses back and returns the dialog it shows. */
	private static AlertDialog back(MainActivity main) {
		main.onBackPressed();
		// Reads whatever alert dialog was shown last; this relies on back always showing one.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Taps a dialog button and lets its click run. */
	private static void tap(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// AlertDialog delivers button clicks through a handler message, so the main looper is
		// idled before finishing or broadcasts are checked.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private List<Intent> shortcutBroadcasts() {
		List<Intent> out = new ArrayList<Intent>();
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			// Only the launcher's install-shortcut action is kept; other broadcasts may be
			// recorded as well.
			if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())) {
				out.add(i);
			}
		}
		return out;
	}

	@Test
	public void newlyEarnedMedalIsToastedThenOpened() throws Exception {
		// A member whose first price correction earns medal 1 (the server's rule).
		Http.post(Api.SIGNUP).with("login_mobile", "13800000005").with("password", "secret").go().stringBody();
		// Signs the app in by setting its credentials directly, without going through Login.
		AzkHelper.getApp(app).setUserCookie("13800000005", "secret");
		Http.post(Api.CORRECT_OIL).with("station_id", "101").with("text", "7.20").go().stringBody();

		openHome();
		AppRunner.waitFor(() -> "您获得了纠错达人勋章".equals(ShadowToast.getTextOfLatestToast()));
		// Right after the toast nothing has started yet, so the order is toast first, then the
		// detail screen.
		assertNull(AppRunner.nextStarted());
		Intent[] next = new Intent[1];
		AppRunner.waitFor(() -> (next[0] = AppRunner.nextStarted()) != null);
		assertEquals(MedalDetail.class.getName(), next[0].getComponent().getClassName());
		// The medal reaches MedalDetail as a Serializable extra.
		assertEquals("纠错达人", ((Medal) next[0].getSerializableExtra(MedalDetail.SERIALNAME)).getName());
		MedalDetail detail = AppRunner.<MedalDetail>open(next[0]).get();
		assertEquals("勋章 - 纠错达人", ((TextView) detail.findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void noNewMedalOpensNothing() throws Exception {
		// A guest (the server refuses) and a member without a new medal: no toast, no screen.
		openHome();
		// Lets the guest's refused request finish before the member is set up.
		AppRunner.settle();
		Http.post(Api.SIGNUP).with("login_mobile", "13800000006").with("password", "secret").go().stringBody();
		AzkHelper.getApp(app).setUserCookie("13800000006", "secret");
		openHome();
		AppRunner.settle();
		assertNull(ShadowToast.getTextOfLatestToast());
		assertNull(AppRunner.nextStarted());
	}

	@Test
	public void firstExitOffersShortcutLaterExitsPlainPrompt() {
		MainActivity main = openHome();
		AlertDialog dialog = back(main);
		CheckBox box = dialog.findViewById(R.id.shortcut_ck);
		box.setChecked(true);
		tap(dialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
		Intent shortcut = shortcutBroadcasts().get(0);
		assertEquals("打折加油", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		// The default true makes this check fail if the extra is missing as well as if it is true.
		assertFalse(shortcut.getBooleanExtra("duplicate", true));
		Intent launch = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals(LaunchActivity.class.getName(), launch.getComponent().getClassName());

		main = openHome();
		dialog = back(main);
		// The second dialog has no checkbox view at all, not just an unticked one.
		assertNull(dialog.findViewById(R.id.shortcut_ck));
		assertEquals("确定要退出打折加油吗？", shadowOf(dialog).getMessage().toString());
		tap(dialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
		// Still one broadcast: the second exit added no shortcut.
		assertEquals(1, shortcutBroadcasts().size());
	}

	@Test
	public void cancelledOrUntickedExitAddsNoShortcut() {
		// Cancelling keeps the shortcut box for the next exit; confirming without it adds nothing.
		MainActivity main = openHome();
		tap(back(main), DialogInterface.BUTTON_NEGATIVE);
		assertFalse(main.isFinishing());
		AlertDialog dialog = back(main);
		// After a cancel the box is offered again, unticked.
		assertFalse(((CheckBox) dialog.findViewById(R.id.shortcut_ck)).isChecked());
		tap(dialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
		assertTrue(shortcutBroadcasts().isEmpty());
		// Once an exit was confirmed without the box, the next dialog no longer offers it.
		assertNull(back(openHome()).findViewById(R.id.shortcut_ck));
	}
}
