package com.dalrivik.oil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.baidu.location.LocationClient;
import com.baidu.mapapi.ItemizedOverlay;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.OverlayItem;
import com.dalrivik.oil.activity.OilMap;
import com.dalrivik.oil.activity.OilMapList;
import com.dalrivik.oil.activity.OilStationDetail;
import com.dalrivik.oil.config.Api;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.OilServer;

/** The map of stations around the fix, its balloons, reload after a drag, and its list. */
@RunWith(RobolectricTestRunner.class)
public class OilMapTest {

	/** Pixels per degree at the map's zoom level 14. */
	private static final double PX_PER_DEGREE = 256.0 * (1 << 14) / 360;

	@Before
	public void setUp() {
		AppRunner.freshServer();
	}

	@After
	public void tearDown() {
		System.clearProperty(LocationClient.SETTING);
		Api.PER_PAGE = 25;
	}

	/** A finger on the map through these points: down at the first, up at the last. */
	private static void touch(View view, float[]... points) {
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < points.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == points.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, points[i][0], points[i][1], 0));
		}
	}

	private static OverlayItem first(MapView mapView) {
		return ((ItemizedOverlay<?>) mapView.getOverlays().get(0)).getItem(0);
	}

	@Test
	public void mapShowsStationsAroundTheFixOpensThemReloadsAfterADragAndLists() {
		// 0.002° south of 中国石化人民广场加油站, so its marker stands clear of the my-location marker
		System.setProperty(LocationClient.SETTING, "31.230,121.475,上海市黄浦区西藏中路");
		StationListsTest.home().goMap(null);
		OilMap map = AppRunner.openNext();
		MapView mapView = (MapView) map.findViewById(R.id.map_view);
		AppRunner.waitFor(() -> !mapView.getOverlays().isEmpty());
		ItemizedOverlay<?> stations = (ItemizedOverlay<?>) mapView.getOverlays().get(0);
		assertEquals(20, stations.size());
		assertEquals("中国石化人民广场加油站 7.38元/升", stations.getItem(0).getTitle());

		mapView.getChildAt(0).performClick();
		assertEquals("当前位置 :上海市黄浦区西藏中路", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// a tap on the marker opens its balloon; a tap on the balloon opens the station
		float cx = mapView.getWidth() / 2f;
		float y = (float) (mapView.getHeight() / 2f - 0.002 * PX_PER_DEGREE
				- map.getResources().getDrawable(R.drawable.ic_oil).getIntrinsicHeight() / 2f);
		touch(mapView, new float[] { cx, y }, new float[] { cx, y });
		View balloon = mapView.getChildAt(1);
		assertEquals("黄浦区西藏中路120号", StationListsTest.text(balloon, R.id.balloon_item_snippet));
		balloon.performClick();
		Intent detail = AppRunner.nextStarted();
		assertEquals("101", ((com.dalrivik.oil.model.OilStation) detail.getSerializableExtra(OilStationDetail.SERAILNAME)).getId());

		// a drag of about 1 km keeps the stations; one of about 3 km west reloads around the new centre
		OverlayItem before = first(mapView);
		touch(mapView, new float[] { 10, 10 }, new float[] { 60, 20 }, new float[] { 110, 30 }, new float[] { 110, 30 });
		AppRunner.settle();
		assertSame(before, first(mapView));
		touch(mapView, new float[] { 0, 200 }, new float[] { 100, 190 }, new float[] { 200, 180 }, new float[] { 240, 180 },
				new float[] { 240, 180 });
		AppRunner.waitFor(() -> first(mapView).getTitle().startsWith("壳牌静安寺加油站"));

		// the list around the same point, paged
		Api.PER_PAGE = 5;
		map.goList(null);
		OilMapList oilMapList = AppRunner.openNext();
		ListView list = oilMapList.getListView();
		AppRunner.waitFor(() -> StationListsTest.rows(list).size() == 5);
		assertEquals("壳牌静安寺加油站", StationListsTest.text(StationListsTest.rows(list).get(0), R.id.name));
		StationListsTest.footer(list, true).performClick();
		AppRunner.waitFor(() -> StationListsTest.rows(list).size() == 10);

		// a failed load-more asks for the same page again
		OilServer.stop();
		StationListsTest.footer(list, true).performClick();
		AppRunner.settle();
		OilServer.start();
		StationListsTest.footer(list, true).performClick();
		AppRunner.waitFor(() -> StationListsTest.rows(list).size() == 15);
		assertEquals("壳牌新街口加油站", StationListsTest.text(StationListsTest.rows(list).get(10), R.id.name));
	}
}
