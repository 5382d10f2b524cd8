/*
 * Drives the signed-in profile screen under Robolectric against the stub server, checking both
 * what Mine shows and what the server stores. Each test starts from a fresh server and one account
 * made in the setup. It signs in through Login from the home screen, then acts on Mine and the
 * screens it opens. Helpers imported from LoginTest do the typing, wait for the next started
 * screen and read toasts.
 */
package com.dalrivik.oil;

import static com.dalrivik.oil.LoginTest.awaitNext;
import static com.dalrivik.oil.LoginTest.awaitStarted;
import static com.dalrivik.oil.LoginTest.awaitToast;
import static com.dalrivik.oil.LoginTest.profileStatus;
import static com.dalrivik.oil.LoginTest.text;
import static com.dalrivik.oil.LoginTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalrivik.oil.activity.ChangePassword;
import com.dalrivik.oil.activity.Login;
import com.dalrivik.oil.activity.MedalDetail;
import com.dalrivik.oil.activity.Mine;
import com.dalrivik.oil.activity.ModifyNickName;
import com.dalrivik.oil.config.Api;
import com.dalrivik.oil.http.BasicHttpClient;
import com.dalrivik.oil.http.Http;

import java.io.IOException;

import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.OilServer;

/** The profile screen, log out, change nickname and password. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	/**
	 * Each test gets a fresh server and then the same account: mobile 13500000001, password pw and
	 * nickname 阿明, which signIn and the assertions below rely on.
	 */
	@Before
	public void account() throws IOException {
		AppRunner.freshServer();
		LoginTest.account("13500000001", "pw", "阿明");
	}

	/** Signs in from the home screen's profile button; Login then opens Mine. */
	private static Mine signIn() {
		Login login = LoginTest.loginFromHome();
		type(login, R.id.username, "13500000001");
		type(login, R.id.password, "pw");
		login.login(null);
		return awaitNext(Mine.class);
	}

	@Test
	public void mineShowsProfileAndMedalsThenLogsOut() throws IOException {
		// A price correction by the account earns medal 1 (the server's rule).
		DefaultHttpClient client = BasicHttpClient.newInstance();
		// The client signs in as this account, so the correction counts toward its medals; the
		// response is released unread because only its effect on the server matters.
		BasicHttpClient.setUser(client, "13500000001", "pw");
		Http.post(Api.CORRECT_OIL).with("text", "92号涨价了").with("station_id", "101").go(client).release();

		Mine mine = signIn();
		assertEquals("阿明", text(mine, R.id.nickname));
		assertEquals("13500000001", text(mine, R.id.mobile));
		ViewGroup medals = (ViewGroup) mine.findViewById(R.id.medal_list);
		// Medals arrive after the screen opens, so the test polls for exactly one medal view
		// before reading counts. Feedback is 1 from the single correction above; favourites are 0
		// because none were made.
		AppRunner.waitFor(() -> medals.getChildCount() == 1);
		assertEquals("1", text(mine, R.id.feedback_count));
		assertEquals("0", text(mine, R.id.favorite_count));
		assertEquals(View.VISIBLE, mine.findViewById(R.id.medal_wrapper).getVisibility());
		assertEquals("纠错达人", ((TextView) medals.getChildAt(0).findViewById(R.id.name)).getText().toString());

		medals.getChildAt(0).performClick();
		MedalDetail detail = awaitNext(MedalDetail.class);
		assertTrue(AppRunner.texts(detail).contains("纠错达人"));

		// After logout the activity finishes and the app drops its session, so an unauthenticated
		// GET of the profile API gets the server's 请先登录 message instead of profile data.
		mine.logout(null);
		assertTrue(mine.isFinishing());
		assertFalse(AzkApp.getInstance().isLogin());
		assertEquals("{\"message\":\"请先登录\"}", Http.get(Api.MINE).go().stringBody());
	}

	@Test
	public void modifyNicknameAndChangePassword() throws IOException {
		Mine mine = signIn();
		// doModify shows a two-item dialog: item 0 leads to nickname editing, item 1 to the
		// password change further down.
		mine.doModify(null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// The started intent is kept so that the nickname screen's result can be handed back to
		// mine with receiveResult below.
		Intent toModify = awaitStarted();
		ModifyNickName modify = AppRunner.<ModifyNickName>open(toModify).get();
		assertEquals("阿明", text(modify, R.id.nickname));
		type(modify, R.id.nickname, "明哥");
		modify.done(null);
		// done saves over the network and finishes later, so the test waits for finishing before
		// it reads the result code.
		AppRunner.waitFor(modify::isFinishing);
		shadowOf(mine).receiveResult(toModify, shadowOf(modify).getResultCode(), null);
		// Both the screen and the server's record must show the new nickname.
		assertEquals("明哥", text(mine, R.id.nickname));
		assertEquals("明哥", OilServer.user("13500000001").get("nickname"));

		mine.doModify(null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		ChangePassword change = awaitNext(ChangePassword.class);
		type(change, R.id.old_password, "pw");
		type(change, R.id.new_password, "pw2");
		// Confirmation differs from the new password, so done stops with a local toast before any
		// request.
		type(change, R.id.confirm_password, "pw3");
		change.done(null);
		assertEquals("新密码和确认密码不一致！", ShadowToast.getTextOfLatestToast());

		// The old password is now wrong while new and confirm match, so the server refuses and the
		// stored password stays pw.
		type(change, R.id.old_password, "nope");
		type(change, R.id.confirm_password, "pw2");
		change.done(null);
		awaitToast("原密码错误");
		assertEquals("pw", OilServer.user("13500000001").get("password"));

		// Only the old password is corrected; new and confirm still hold pw2 from the attempts
		// above.
		type(change, R.id.old_password, "pw");
		change.done(null);
		AppRunner.waitFor(change::isFinishing);
		assertEquals("修改成功！", ShadowToast.getTextOfLatestToast());
		assertEquals("pw2", OilServer.user("13500000001").get("password"));
		assertEquals(200, profileStatus());
	}
}
