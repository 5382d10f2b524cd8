/*
 * Drives the sign-in flows against the stub OilServer: password login, Weibo login, registration
 * and password reset, each starting from the home screen's profile button as a guest. Static
 * helpers wait for the next started screen, fill in fields and await toasts. Accounts are made on
 * the server directly through Http and BasicHttpClient. Results are checked on screen and in the
 * server's stored user fields, and profileStatus confirms that the app's shared client now carries
 * credentials.
 */
package com.dalrivik.oil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.dalrivik.oil.activity.AddMobile;
import com.dalrivik.oil.activity.AddNickName;
import com.dalrivik.oil.activity.InputMobile;
import com.dalrivik.oil.activity.Login;
import com.dalrivik.oil.activity.Mine;
import com.dalrivik.oil.activity.Register;
import com.dalrivik.oil.activity.VerifyCode;
import com.dalrivik.oil.config.Api;
import com.dalrivik.oil.http.BasicHttpClient;
import com.dalrivik.oil.http.Http;
import com.weibo.sdk.android.Weibo;

import java.io.IOException;

import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.OilServer;

/** Password login, Weibo login, register, forgotten password. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Before
	public void server() {
		AppRunner.freshServer();
	}

	@After
	public void clearWeibo() {
		// System properties live for the whole JVM, so the value set by the Weibo test is removed
		// after every test.
		System.clearProperty(Weibo.SETTING);
	}

	/** The next screen the app starts, waited for. */
	static Intent awaitStarted() {
		// A one-element array lets the lambda keep the intent it saw, since a lambda can only
		// capture effectively final locals; the poll ends at the first non-null intent.
		Intent[] next = new Intent[1];
		AppRunner.waitFor(() -> (next[0] = AppRunner.nextStarted()) != null);
		return next[0];
	}

	static <T extends Activity> T awaitNext(Class<T> expected) {
		Intent next = awaitStarted();
		// Fails on a wrong destination before the screen is opened.
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return AppRunner.<T>open(next).get();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static void awaitToast(String text) {
		AppRunner.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The profile button of the home screen, as a guest: it opens Login with Mine as destination. */
	static Login loginFromHome() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.goMine(null);
		return awaitNext(Login.class);
	}

	/** An account made on the server directly: signed up with this mobile, and a nickname when given. */
	static void account(String mobile, String password, String nickname) throws IOException {
		DefaultHttpClient client = BasicHttpClient.newInstance();
		// Both posts use the same fresh client: after setUser, the nickname update is made as the
		// new user. Each response is released.
		Http.post(Api.SIGNUP).with("login_mobile", mobile).with("password", password).go(client).release();
		BasicHttpClient.setUser(client, mobile, password);
		Http.post(Api.UPDATE_NICKNAME).with("nickname", nickname).go(client).release();
	}

	/** What the app's shared client gets for the profile call, which needs the user's credentials. */
	static int profileStatus() throws IOException {
		// go() without a client goes through the app's shared client, so 200 here means the app
		// itself is signed in.
		return Http.get(Api.MINE).go().release().getStatusCode();
	}

	static Mine addNickName(String nickname) {
		AddNickName add = awaitNext(AddNickName.class);
		type(add, R.id.nickname, nickname);
		add.done(null);
		return awaitNext(Mine.class);
	}

	@Test
	public void passwordLoginAddsMobileAndNicknameThenOpensMine() throws IOException {
		OilServer.addOldUser("laowang", "secret");
		Login login = loginFromHome();

		login.findViewById(R.id.btn_submit).performClick();
		assertEquals("请输入用户名", ShadowToast.getTextOfLatestToast());
		type(login, R.id.username, "laowang");
		login.findViewById(R.id.btn_submit).performClick();
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		// Empty username and then empty password are each refused with a toast before any request:
		// after settling, the toast is unchanged and no screen has started.
		AppRunner.settle();
		assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
		assertNull(AppRunner.nextStarted());

		type(login, R.id.password, "wrong");
		login.findViewById(R.id.btn_submit).performClick();
		// A wrong password reaches the server and comes back as the error toast, without leaving
		// Login.
		awaitToast("用户名或密码错误");

		type(login, R.id.password, "secret");
		login.findViewById(R.id.btn_submit).performClick();
		// An old account with a username but no mobile goes to AddMobile first, then to
		// AddNickName.
		AddMobile addMobile = awaitNext(AddMobile.class);
		type(addMobile, R.id.mobile, "13800000001");
		addMobile.done(null);
		Mine mine = addNickName("老王");

		assertEquals("老王", text(mine, R.id.nickname));
		assertEquals("13800000001", text(mine, R.id.mobile));
		assertEquals("13800000001", OilServer.user("laowang").get("login_mobile"));
		assertEquals("老王", OilServer.user("laowang").get("nickname"));
		assertEquals(200, profileStatus());
		// The next start of the app signs in the same way, with the password.
		AzkApp.getInstance().onCreate();
		assertEquals(200, profileStatus());

		// Now complete, the account goes straight to Mine.
		AzkApp.getInstance().removeUserCookie();
		login = loginFromHome();
		type(login, R.id.username, "laowang");
		type(login, R.id.password, "secret");
		login.login(null);
		assertEquals("老王", text(awaitNext(Mine.class), R.id.nickname));
		assertEquals(200, profileStatus());
	}

	@Test
	public void accountWithoutNicknameKeepsItsMobile() throws IOException {
		// An account with a mobile but no nickname asks for one and keeps the mobile.
		DefaultHttpClient client = BasicHttpClient.newInstance();
		Http.post(Api.SIGNUP).with("login_mobile", "13800000003").with("password", "pw3").go(client).release();
		Login login = loginFromHome();
		type(login, R.id.username, "13800000003");
		type(login, R.id.password, "pw3");
		login.login(null);
		Mine mine = addNickName("小张");
		assertEquals("13800000003", text(mine, R.id.mobile));
		assertEquals("小张", OilServer.user("13800000003").get("nickname"));
		// Without a stored mobile the next start would sign the user out.
		AzkApp.getInstance().onCreate();
		assertTrue(AzkApp.getInstance().isLogin());
	}

	@Test
	public void weiboLoginBindsMobileWithPToken() throws IOException {
		// With the setting 10001, the server keys this Weibo account as weibo_10001, which is how
		// the assertions below read it.
		System.setProperty(Weibo.SETTING, "10001");
		loginFromHome().sinaLogin(null);

		Intent toAddMobile = awaitStarted();
		assertEquals(AddMobile.class.getName(), toAddMobile.getComponent().getClassName());
		// The intent to AddMobile carries the account's p_token as its password extra, the same
		// value the server stored.
		assertEquals(OilServer.user("weibo_10001").get("p_token"), toAddMobile.getStringExtra("password"));
		AddMobile addMobile = AppRunner.<AddMobile>open(toAddMobile).get();
		type(addMobile, R.id.mobile, "13900000001");
		addMobile.done(null);
		Mine mine = addNickName("微博");

		assertEquals("13900000001", OilServer.user("weibo_10001").get("login_mobile"));
		assertEquals("微博", text(mine, R.id.nickname));
		assertEquals(200, profileStatus());

		// Once it has a mobile and nickname, the account signs in straight to Mine, with its p_token.
		AzkApp.getInstance().removeUserCookie();
		loginFromHome().sinaLogin(null);
		mine = awaitNext(Mine.class);
		assertEquals("13900000001", text(mine, R.id.mobile));
		assertEquals(200, profileStatus());
	}

	@Test
	public void registerThenNicknameThenMine() throws IOException {
		// An existing account already holds 13700000001, so the first registration ends in the
		// already-registered toast.
		account("13700000001", "taken", "先来");
		Login login = loginFromHome();
		login.goRegister(null);
		Register register = awaitNext(Register.class);
		type(register, R.id.mobile, "13700000001");
		type(register, R.id.password, "pw");
		register.done(null);
		awaitToast("该手机号已注册");

		// Only the mobile changes; the password field still holds pw, which the server then
		// stores.
		type(register, R.id.mobile, "13700000002");
		register.done(null);
		Mine mine = addNickName("新人");

		assertEquals("新人", text(mine, R.id.nickname));
		assertEquals("13700000002", text(mine, R.id.mobile));
		assertEquals("pw", OilServer.user("13700000002").get("password"));
		assertEquals(200, profileStatus());
	}

	@Test
	public void forgottenPasswordResetsAndLogsIn() throws IOException {
		account("13600000001", "forgot", "忘了");
		Login login = loginFromHome();
		login.forgetPassword(null);
		InputMobile input = awaitNext(InputMobile.class);
		type(input, R.id.mobile, "13600000001");
		input.nextStep(null);
		VerifyCode verify = awaitNext(VerifyCode.class);
		assertEquals("手机号：13600000001", text(verify, R.id.mobile));

		String first = OilServer.verificationCode("13600000001");
		// The typed code always differs from the server's: 000001 if the real code is 000000,
		// otherwise 000000. This makes the wrong-code toast certain.
		type(verify, R.id.verify_code, first.equals("000000") ? "000001" : "000000");
		type(verify, R.id.password, "newpw");
		verify.done(null);
		awaitToast("验证码错误");

		verify.reSend(null);
		awaitToast("发送成功");
		// The resend must issue a new code, so the first one can't simply be retyped.
		assertNotEquals(first, OilServer.verificationCode("13600000001"));
		type(verify, R.id.verify_code, OilServer.verificationCode("13600000001"));
		verify.done(null);
		addNickName("记起来了");

		// The reset stored the new password and the app ended up signed in with it.
		assertEquals("newpw", OilServer.user("13600000001").get("password"));
		assertEquals(200, profileStatus());
		assertTrue(AzkApp.getInstance().isLogin());
	}
}
