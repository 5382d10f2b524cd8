/*
 * Drives the nearby, top-ten and search screens from MainActivity under Robolectric against the
 * stub server, with the guide marked seen and the city set to 上海. The static helpers rows, text,
 * footer and tap read list rows the way the adapter builds them, and StationDetailTest uses them
 * as well. System properties under LocationClient.SETTING and RecognizerDialog.SETTING set the
 * location fix and the voice result. tearDown clears both and restores Api.PER_PAGE, so each test
 * starts with no fix and pages of 25.
 */
package com.dalrivik.oil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrivik.oil.activity.AddOilStation;
import com.dalrivik.oil.activity.Nearby;
import com.dalrivik.oil.activity.OilStationDetail;
import com.dalrivik.oil.activity.Search;
import com.dalrivik.oil.activity.Top;
import com.dalrivik.oil.config.Api;
import com.dalrivik.oil.model.OilStation;
import com.dalrivik.oil.util.AzkHelper;
import com.baidu.location.LocationClient;
import com.iflytek.ui.RecognizerDialog;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The nearby, top-ten and search lists, from the home screen. */
@RunWith(RobolectricTestRunner.class)
public class StationListsTest {

	@Before
	public void setUp() {
		AppRunner.freshServer();
		// commit writes synchronously, so the guide flag and city are stored before the first
		// activity is built.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean(RuntimeEnvironment.getApplication().getString(R.string.pref_guide), true)
				.putString("city", "上海").commit();
	}

	@After
	public void tearDown() {
		System.clearProperty(LocationClient.SETTING);
		System.clearProperty(RecognizerDialog.SETTING);
		Api.PER_PAGE = 25;
	}

	/** The home screen, settled. */
	static MainActivity home() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AppRunner.settle();
		return main;
	}

	/** The data rows of a list (headers and footers left out), as its adapter makes them. */
	static List<View> rows(ListView list) {
		List<View> rows = new ArrayList<View>();
		// Positions run from after the headers to before the footers. Each row is built fresh by
		// getView with no recycled view, so it reflects current data even when not on screen. With
		// 1 header, 5 stations and 1 footer, getCount is 7 and i runs 1 to 5.
		for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
			rows.add(list.getAdapter().getView(i, null, list));
		}
		return rows;
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The list's 查看更多 footer, and whether it shows. */
	static View footer(ListView list, boolean shown) {
		// The footer is the adapter's last position; its first child is the 查看更多 view, whose
		// visibility must match what the caller expects.
		ViewGroup footer = (ViewGroup) list.getAdapter().getView(list.getCount() - 1, null, list);
		assertEquals(shown, footer.getChildAt(0).getVisibility() == View.VISIBLE);
		return footer;
	}

	/** The station the app opens OilStationDetail for after a tap on list position. */
	static OilStation tap(ListView list, int position) {
		list.performItemClick(null, position, 0);
		// The click's new screen is not opened; the started intent's serializable extra is read
		// back as the station the detail would show.
		Intent next = AppRunner.nextStarted();
		assertEquals(OilStationDetail.class.getName(), next.getComponent().getClassName());
		return (OilStation) next.getSerializableExtra(OilStationDetail.SERAILNAME);
	}

	private static void pullDown(View view) {
		long t = SystemClock.uptimeMillis();
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		for (int i = 0; i < actions.length; i++) {
			// Traced: y is 100, 200, 300, 300 for DOWN, MOVE, MOVE, UP at x 100, because min caps
			// i at 2. That makes a 200-pixel downward drag ending in a release, all stamped with
			// time t.
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, actions[i], 100, 100 + 100 * Math.min(i, 2), 0));
		}
	}

	@Test
	public void nearbyListsNearestStationsRefreshesLoadsMoreAndOpensOne() {
		// A fix at the first station's point with an address, and pages of five, so the list has a
		// second page.
		System.setProperty(LocationClient.SETTING, "31.232,121.475,上海市黄浦区西藏中路");
		Api.PER_PAGE = 5;
		home().goNearby(null);
		Nearby nearby = AppRunner.openNext();
		ListView list = nearby.getListView();
		AppRunner.waitFor(() -> rows(list).size() == 5);

		assertEquals("上海市黄浦区西藏中路", ((TextView) nearby.findViewById(R.id.locate)).getText().toString());
		View first = rows(list).get(0);
		assertEquals("中国石化人民广场加油站", text(first, R.id.name));
		assertEquals("7.38", text(first, R.id.price));
		assertEquals("93# 省2.7角", text(first, R.id.type));
		// 0.0 km because the fix sits at this station; the next row is 2.98 km away.
		assertEquals("0.0公里", text(first, R.id.distance));
		assertEquals("2.98公里", text(rows(list).get(1), R.id.distance));
		// The logo is read from a child view the list itself laid out rather than from a fresh
		// getView row, and the test waits for its bitmap to load.
		ImageView logo = (ImageView) list.getChildAt(1).findViewById(R.id.logo);
		AppRunner.waitFor(() -> logo.getDrawable() instanceof BitmapDrawable);

		// a full page shows 查看更多; its tap appends page 2
		footer(list, true).performClick();
		AppRunner.waitFor(() -> rows(list).size() == 10);
		assertEquals("中国石化五角场加油站", text(rows(list).get(5), R.id.name));

		// pulling the list down reloads page 1
		pullDown(list);
		// After the pull, the list is back to a single page of five.
		AppRunner.waitFor(() -> rows(list).size() == 5);
		assertEquals("中国石化人民广场加油站", text(rows(list).get(0), R.id.name));

		assertEquals("壳牌静安寺加油站", tap(list, 2).getName());
	}

	@Test
	public void nearbyWithoutLocationLoadsAroundTheDefaultPoint() {
		home().goNearby(null);
		Nearby nearby = AppRunner.openNext();
		ListView list = nearby.getListView();
		AppRunner.waitFor(() -> rows(list).size() > 0);
		// With no location property the fix fails: the toast and label report it, and the list
		// still loads around a default point, 8.49 km from the nearest station here.
		assertEquals("定位失败了: 167", ShadowToast.getTextOfLatestToast());
		assertEquals("获取地理位置失败了", ((TextView) nearby.findViewById(R.id.locate)).getText().toString());
		assertEquals("中国石化陆家嘴加油站", text(rows(list).get(0), R.id.name));
		assertEquals("8.49公里", text(rows(list).get(0), R.id.distance));
		// fewer than a page: no load more
		footer(list, false);

		// fixes without an address: closing stops locating, as does the timeout, which loads
		System.setProperty(LocationClient.SETTING, "31.232,121.475");
		// The app holds a single LocationClient shared by the screens, so its started state can be
		// checked after each Nearby.
		LocationClient client = AzkHelper.getApp(nearby).mLocationClient;
		// A Nearby destroyed right after setup stops the client. One left open with an addressless
		// fix still loads rows, and the client is stopped after that too.
		Robolectric.buildActivity(Nearby.class).setup().destroy();
		assertFalse(client.isStarted());
		ListView other = Robolectric.buildActivity(Nearby.class).setup().get().getListView();
		AppRunner.waitFor(() -> rows(other).size() > 0);
		assertFalse(client.isStarted());
	}

	@Test
	public void topListsTheCheapestWithRankBadges() {
		home().goTop(null);
		Top top = AppRunner.openNext();
		ListView list = top.getListView();
		AppRunner.waitFor(() -> list.getCount() == 8);
		String[] names = { "中海油闵行加油站", "中国石化人民广场加油站", "中国石化五角场加油站", "中国石油徐家汇加油站",
				"中国石化陆家嘴加油站", "BP虹桥加油站", "中国石油浦东机场加油站", "壳牌静安寺加油站" };
		List<View> rows = rows(list);
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], text(rows.get(i), R.id.name));
			int badge = shadowOf(((ImageView) rows.get(i).findViewById(R.id.left)).getDrawable()).getCreatedFromResId();
			// The expected badge is looked up by name, ic_top_1 to ic_top_8, so each rank is
			// checked against its own resource.
			assertEquals(top.getResources().getIdentifier("ic_top_" + (i + 1), "drawable", top.getPackageName()), badge);
		}
		assertEquals("7.30元/升", text(rows.get(0), R.id.price));
		assertEquals("93# 省3.5角", text(rows.get(0), R.id.type));
		assertEquals("中国石化人民广场加油站", tap(list, 1).getName());
	}

	@Test
	public void searchListsMatchingStationsNearTheFixWithVoiceAndAddLink() {
		System.setProperty(LocationClient.SETTING, "31.232,121.475,上海市黄浦区西藏中路");
		// The voice recognizer returns 石化 from this setting; the test expects it appended to the
		// typed 中国.
		System.setProperty(RecognizerDialog.SETTING, "石化");
		home().doSearch(null);
		Search search = AppRunner.openNext();
		EditText name = (EditText) search.findViewById(R.id.result);
		name.setText("中国");
		search.callMSC(null);
		AppRunner.waitFor(() -> name.getText().toString().equals("中国石化"));

		// The search runs on the keyboard's search action, not on a button.
		name.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		ListView list = search.getListView();
		// The adapter is set only when results arrive, so the wait covers both a null adapter and
		// an empty list.
		AppRunner.waitFor(() -> list.getAdapter() != null && list.getCount() > 0);
		List<String> found = new ArrayList<String>();
		for (View row : rows(list)) {
			found.add(text(row, R.id.name));
		}
		assertEquals("[中国石化人民广场加油站, 中国石化陆家嘴加油站, 中国石化五角场加油站, 中国石化东单加油站, 中国石化望京加油站,"
				+ " 中国石化天河加油站, 中国石化春熙路加油站]",
				found.toString());
		// 3.11 km is the distance from the fix to 陆家嘴, the second match.
		assertEquals("3.11公里", text(rows(list).get(1), R.id.distance));
		assertEquals("中国石化陆家嘴加油站", tap(list, 1).getName());

		search.findViewById(R.id.add_oil).performClick();
		assertEquals(AddOilStation.class.getName(), AppRunner.nextStarted().getComponent().getClassName());
	}

	@Test
	public void searchSendsNothingForAnEmptyNameAndSearchesAfterAFailedFix() {
		System.setProperty(LocationClient.SETTING, "31.232,121.475,上海市黄浦区西藏中路");
		home().doSearch(null);
		Search search = AppRunner.openNext();
		EditText name = (EditText) search.findViewById(R.id.result);
		name.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		AppRunner.settle();
		// An empty name sends nothing: no adapter is set and the latest dialog is not left
		// showing.
		assertNull(search.getListView().getAdapter());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// a failed fix still searches (around the last fix); no match shows the empty view's add link
		System.clearProperty(LocationClient.SETTING);
		name.setText("不存在的油站");
		name.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		AppRunner.waitFor(() -> search.getListView().getAdapter() != null);
		// No station matches, so the adapter is empty and the empty view with its second add link
		// appears.
		assertEquals(0, search.getListView().getAdapter().getCount());
		assertEquals(View.VISIBLE, search.findViewById(R.id.empty).getVisibility());
		search.findViewById(R.id.add_oil2).performClick();
		assertEquals(AddOilStation.class.getName(), AppRunner.nextStarted().getComponent().getClassName());

		// fixes without a position: the timeout searches and stops locating
		System.setProperty(LocationClient.SETTING, "0,0");
		name.setText("石化");
		name.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		AppRunner.waitFor(() -> search.getListView().getCount() > 0);
		// The search ran once the fix timed out, and locating has been stopped.
		assertFalse(AzkHelper.getApp(search).mLocationClient.isStarted());
	}
}
