/*
 * Robolectric tests that add a station through the real activities, against a stub server that is
 * reset before each test. openForm walks from home to search to the add form. choose feeds the
 * outcome of a list started for a result back into the form, and field and fill read and set text
 * boxes. Locations are faked through a system property, which is cleared after each test so a fix
 * never leaks into the next one.
 */
package com.dalrivik.oil;

import static com.dalrivik.oil.FeedbackUploadTest.signIn;
import static com.dalrivik.oil.FeedbackUploadTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.EditText;

import com.baidu.location.LocationClient;
import com.dalrivik.oil.activity.AddOilStation;
import com.dalrivik.oil.activity.Search;
import com.dalrivik.oil.util.AzkHelper;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.OilServer;

/** Adding a station from the search screen, with a located address, brand and city. */
@RunWith(RobolectricTestRunner.class)
public class AddStationTest {

	@Before
	public void setUp() {
		AppRunner.freshServer();
	}

	@After
	public void tearDown() {
		// Without this, a location set in one test would still be read by the next.
		System.clearProperty(LocationClient.SETTING);
	}

	/** Home (which keeps the city's standard price) → 搜索 → 我要添加. */
	private AddOilStation openForm() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Waiting for the standard price ensures home has loaded and kept it before the form,
		// which shows it, is opened.
		AppRunner.waitFor(() -> AppRunner.texts(main).contains("7.65"));
		tap(main, "搜索");
		Search search = AppRunner.openNext();
		tap(search, "我要添加");
		return AppRunner.openNext();
	}

	/** Opens the list the form started for a result, taps an entry, and hands the result back. */
	private static void choose(AddOilStation form, String entry) {
		// The intent the form started for a result is taken so that the same intent matches the
		// request when the result is delivered.
		ShadowActivity.IntentForResult asked = shadowOf(form).getNextStartedActivityForResult();
		Activity list = AppRunner.open(asked.intent).get();
		AppRunner.waitFor(() -> AppRunner.texts(list).contains(entry));
		tap(list, entry);
		// Tapping an entry must finish the list; otherwise no result would be handed back.
		assertTrue(list.isFinishing());
		shadowOf(form).receiveResult(asked.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
	}

	/** Taps the 选择 button beside a field. */
	private static void tapBeside(Activity activity, int id) {
		// This assumes each field shares a row with its button, and that the button is the row's
		// second child.
		ViewGroup row = (ViewGroup) activity.findViewById(id).getParent();
		assertTrue(row.getChildAt(1).performClick());
	}

	private static String field(Activity activity, int id) {
		return ((EditText) activity.findViewById(id)).getText().toString();
	}

	private static void fill(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	@Test
	public void memberAddsLocatedStationWithBrandAndCity() throws Exception {
		// Signing in as a member makes the upload carry that user's name.
		signIn("13800000015");
		AddOilStation form = openForm();
		assertTrue(AppRunner.texts(form).contains("本地基准:7.65元/升"));

		// The property holds latitude, longitude and address separated by commas. It is set before
		// tapping 定位 so the fix has both coordinates and an address.
		System.setProperty(LocationClient.SETTING, "39.9087,116.3975,北京市东城区东长安街1号");
		tap(form, "定位");
		// Locating finishes asynchronously, so the test waits for the address field to fill.
		AppRunner.waitFor(() -> field(form, R.id.station_address).length() > 0);
		assertEquals("北京市东城区东长安街1号", field(form, R.id.station_address));

		tapBeside(form, R.id.brand_name);
		choose(form, "中国石油");
		tapBeside(form, R.id.city);
		choose(form, "北京");
		assertEquals("中国石油", field(form, R.id.brand_name));
		assertEquals("北京", field(form, R.id.city));

		fill(form, R.id.station_name, "长安街加油站");
		fill(form, R.id.price, "7.45");
		fill(form, R.id.note, "24小时营业");
		tap(form, "提交");
		AppRunner.waitFor(() -> form.isFinishing());
		assertEquals("添加成功,等待审核", ShadowToast.getTextOfLatestToast());
		List<Map<String, Object>> all = OilServer.feedbacks();
		// The newest stored feedback is the one this submit just sent.
		Map<String, Object> sent = all.get(all.size() - 1);
		assertEquals("Station", sent.get("type"));
		assertEquals(OilServer.user("13800000015").get("username"), sent.get("user"));
		assertEquals("长安街加油站", sent.get("name"));
		assertEquals("北京", sent.get("city"));
		assertEquals("中国石油", sent.get("brand_name"));
		assertEquals("北京市东城区东长安街1号", sent.get("address"));
		assertEquals("7.45", sent.get("price"));
		assertEquals("24小时营业", sent.get("text"));
		// Coordinates arrive as the exact text given in the property, not as reformatted numbers.
		assertEquals("39.9087", sent.get("lat"));
		assertEquals("116.3975", sent.get("lng"));
	}

	@Test
	public void noFixReportsFailureAndEmptyNameSendsNothing() {
		// With no sign-in and no property set, the user is a guest and locating gets no fix.
		AddOilStation form = openForm();
		tap(form, "定位");
		AppRunner.waitFor(() -> "获取当前地址失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("", field(form, R.id.station_address));

		fill(form, R.id.price, "7.45");
		tap(form, "提交");
		AppRunner.settle();
		// With an empty name, submit shows no confirmation dialog and sends nothing.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(0, OilServer.feedbacks().size());

		fill(form, R.id.station_name, "无名站");
		tap(form, "提交");
		// Once a name is filled, submit asks for confirmation, and the positive button performs
		// the upload.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppRunner.waitFor(() -> form.isFinishing());
		Map<String, Object> sent = OilServer.feedbacks().get(0);
		assertEquals("无名站", sent.get("name"));
		assertNull("a guest", sent.get("user"));
		assertNull("no fix, no position", sent.get("lat"));

		// leaving while fixes without an address come stops locating
		System.setProperty(LocationClient.SETTING, "39.9,116.4");
		// A fresh form is built directly so that locating can start and then be torn down through
		// the lifecycle.
		ActivityController<AddOilStation> c = Robolectric.buildActivity(AddOilStation.class).setup();
		tap(c.get(), "定位");
		AppRunner.settle();
		c.pause().stop().destroy();
		// mLocationClient lives on the application object, so the form must stop it on the way out
		// or it would keep running.
		assertFalse(AzkHelper.getApp(c.get()).mLocationClient.isStarted());
	}
}
