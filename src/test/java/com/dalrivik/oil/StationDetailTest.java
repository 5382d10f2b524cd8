/*
 * Exercises OilStationDetail and the screens it opens, reaching each station through the top-ten
 * list so the detail receives the station as the app passes it. System properties under
 * LocationClient.SETTING and Weibo.SETTING decide the location fix and the Weibo binding the code
 * sees. Those properties, StatusesAPI.lastStatus and Api.PER_PAGE are static state shared across
 * tests, so setUp and tearDown put them back. Row reading and footers come from StationListsTest's
 * helpers.
 */
package com.dalrivik.oil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.location.LocationClient;
import com.baidu.mapapi.ItemizedOverlay;
import com.baidu.mapapi.MapView;
import com.dalrivik.oil.activity.Favorite;
import com.dalrivik.oil.activity.Login;
import com.dalrivik.oil.activity.Mine;
import com.dalrivik.oil.activity.OilStationDetail;
import com.dalrivik.oil.activity.ShowAddress;
import com.dalrivik.oil.activity.ShowImage;
import com.dalrivik.oil.activity.Top;
import com.dalrivik.oil.config.Api;
import com.dalrivik.oil.http.Http;
import com.dalrivik.oil.util.AzkHelper;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.api.StatusesAPI;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.OilServer;

/** A station's detail, favouriting it and sharing it to Weibo. */
@RunWith(RobolectricTestRunner.class)
public class StationDetailTest {

	@Before
	public void setUp() {
		AppRunner.freshServer();
		// lastStatus holds the last posted Weibo status; clearing it lets the share test tell
		// "nothing posted" apart from a post left by an earlier test.
		StatusesAPI.lastStatus = null;
	}

	@After
	public void tearDown() {
		System.clearProperty(LocationClient.SETTING);
		System.clearProperty(Weibo.SETTING);
		// 25 is the page size other tests expect; the favourites test lowers it to 1.
		Api.PER_PAGE = 25;
	}

	/** The detail of the station with this name, opened from the top-ten list. */
	private static OilStationDetail detail(String name) {
		Top top = AppRunner.<Top>open(new Intent(RuntimeEnvironment.getApplication(), Top.class)).get();
		ListView list = top.getListView();
		// The fresh server's top list has a count of 8. The loop walks rows until the name
		// matches, so a name not on the list runs past the end and fails with an
		// IndexOutOfBoundsException rather than an assertion.
		AppRunner.waitFor(() -> list.getCount() == 8);
		int row = 0;
		while (!StationListsTest.text(StationListsTest.rows(list).get(row), R.id.name).equals(name)) {
			row++;
		}
		list.performItemClick(null, row, 0);
		// openNext's generic result is inferred as OilStationDetail from this method's return
		// type.
		return AppRunner.openNext();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static int resId(View image) {
		// Robolectric's shadow records which resource a drawable was made from, so icons can be
		// compared with R.drawable ids.
		return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void detailShowsTheStationItsServicesMapAndPhoto() {
		OilStationDetail detail = detail("中国石化人民广场加油站");
		assertEquals("中国石化人民广场加油站", text(detail, R.id.name));
		assertEquals("12人收藏", text(detail, R.id.fav));
		assertEquals("地址：黄浦区西藏中路120号", text(detail, R.id.address));
		assertEquals("93#", text(detail, R.id.type));
		assertEquals("7.38元/升", text(detail, R.id.price));
		// The date is shown relative to now, so only its form, digits then 年前, is checked.
		assertTrue(text(detail, R.id.date).matches("\\d+年前"));
		assertEquals("油站小助手添加", text(detail, R.id.uploader));
		assertEquals("24小时营业，有便利店", text(detail, R.id.desc));
		ImageView logo = (ImageView) detail.findViewById(R.id.logo);
		ImageView photo = (ImageView) detail.findViewById(R.id.image);
		// Logo and photo load in the background; a BitmapDrawable in each means both images have
		// been set.
		AppRunner.waitFor(() -> logo.getDrawable() instanceof BitmapDrawable && photo.getDrawable() instanceof BitmapDrawable);
		assertEquals(View.VISIBLE, detail.findViewById(R.id.desc_wrapper).getVisibility());
		ViewGroup services = (ViewGroup) detail.findViewById(R.id.service_list);
		assertEquals(2, services.getChildCount());
		assertEquals("公共交通卡", ((TextView) services.getChildAt(0).findViewById(R.id.text)).getText().toString());
		assertEquals(R.drawable.ic_bus, resId(services.getChildAt(0).findViewById(R.id.icon)));
		assertEquals("银联卡", ((TextView) services.getChildAt(1).findViewById(R.id.text)).getText().toString());
		assertEquals(R.drawable.ic_union, resId(services.getChildAt(1).findViewById(R.id.icon)));

		detail.findViewById(R.id.address).performClick();
		ShowAddress map = AppRunner.openNext();
		assertEquals("中国石化人民广场加油站", text(map, R.id.title));
		MapView mapView = (MapView) map.findViewById(R.id.map_view);
		ItemizedOverlay<?> marker = (ItemizedOverlay<?>) mapView.getOverlays().get(0);
		assertEquals(1, marker.size());
		// E6 values are degrees times one million: 31232000 is latitude 31.232 and 121475000 is
		// longitude 121.475.
		assertEquals(31232000, marker.getItem(0).getPoint().getLatitudeE6());
		assertEquals(121475000, marker.getItem(0).getPoint().getLongitudeE6());

		photo.performClick();
		ShowImage image = AppRunner.openNext();
		WebView web = (WebView) image.findViewById(R.id.webview);
		AppRunner.waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		// The image page is fed HTML whose img src is a file: URL, so the photo is shown from a
		// local file rather than the remote address.
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("src=\"file:"));
	}

	@Test
	public void detailLeavesOutWhatAStationLacks() {
		OilStationDetail bp = detail("BP虹桥加油站");
		assertEquals(View.GONE, bp.findViewById(R.id.desc_wrapper).getVisibility());
		assertEquals(View.GONE, bp.findViewById(R.id.service_wrapper).getVisibility());
		// This station has no photo, so showImage starts no screen.
		bp.showImage(null);
		assertNull(AppRunner.nextStarted());

		// any other flag than 交通卡 and 银联卡 reads as a car wash nearby
		ViewGroup services = (ViewGroup) detail("壳牌静安寺加油站").findViewById(R.id.service_list);
		// The second service of 壳牌静安寺 is such another flag and shows the wash text and icon.
		assertEquals("周边有洗车点", ((TextView) services.getChildAt(1).findViewById(R.id.text)).getText().toString());
		assertEquals(R.drawable.ic_wash, resId(services.getChildAt(1).findViewById(R.id.icon)));
	}

	@Test
	public void favouritesNeedALoginThenAddListAndRemove() throws Exception {
		OilStationDetail detail = detail("中国石化人民广场加油站");
		View fav = detail.findViewById(R.id.fav_button);
		fav.performClick();
		// With nobody signed in, the tap sends the user to Login and nothing is saved.
		assertEquals(Login.class.getName(), AppRunner.nextStarted().getComponent().getClassName());

		// a member, made as Register does
		Http.post(Api.SIGNUP).with("login_mobile", "13800000001").with("password", "secret").go();
		// The session is set directly on the app with the cookie, mobile and nickname a
		// registration leaves, so no Login screen is needed.
		AzkApp app = AzkHelper.getApp(detail);
		app.setUserCookie("13800000001", "secret");
		app.setMobile("13800000001");
		app.setNickName("老李");
		fav.performClick();
		AppRunner.waitFor(() -> "收藏成功了".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(R.drawable.ic_faved, resId(fav));
		// Station 101 is the one favourited; the server's list is compared as text.
		assertEquals("[101]", OilServer.user("13800000001").get("favorites").toString());

		// A fix with an address; the favourites list measures distance from it, 0.22 km for this
		// station.
		System.setProperty(LocationClient.SETTING, "31.230,121.475,上海市黄浦区");
		Mine mine = AppRunner.<Mine>open(new Intent(detail, Mine.class)).get();
		mine.goFavorite(null);
		Favorite favorite = AppRunner.openNext();
		ListView list = favorite.getListView();
		AppRunner.waitFor(() -> StationListsTest.rows(list).size() == 1);
		assertEquals("中国石化人民广场加油站", StationListsTest.text(StationListsTest.rows(list).get(0), R.id.name));
		assertEquals("0.22公里", StationListsTest.text(StationListsTest.rows(list).get(0), R.id.distance));

		// one a page: a failed load-more asks for the same page again; a pull during one replaces
		Http.post(Api.ADD_TO_FAV).with("station_id", "102").go().stringBody();
		// With one station per page, page 1 holds one of the two favourites and the footer offers
		// more.
		Api.PER_PAGE = 1;
		favorite.onRefresh();
		AppRunner.settle();
		// With the server stopped, the next load-more fails. After a restart, the same footer tap
		// must still fetch page 2, so the list reaches 2 rows and no page is skipped.
		OilServer.stop();
		StationListsTest.footer(list, true).performClick();
		AppRunner.settle();
		OilServer.start();
		StationListsTest.footer(list, true).performClick();
		AppRunner.waitFor(() -> StationListsTest.rows(list).size() == 2);
		// A load-more is started and a refresh follows before either settles; the list ends with
		// page 1's single row, so the refresh result wins over the append.
		StationListsTest.footer(list, true).performClick();
		favorite.onRefresh();
		AppRunner.settle();
		assertEquals(1, StationListsTest.rows(list).size());

		// closed without finishing (as on a rotation) within the fix timeout: nothing loads later
		System.setProperty(LocationClient.SETTING, "31.230,121.475");
		ListView gone = Robolectric.buildActivity(Favorite.class).setup().destroy().get().getListView();
		// The test waits out 16000 ms of uptime and then settles, so any load the destroyed screen
		// still had pending would have run; its adapter still holds only header and footer.
		long end = SystemClock.uptimeMillis() + 16000;
		AppRunner.waitFor(() -> SystemClock.uptimeMillis() > end);
		AppRunner.settle();
		assertEquals("header and footer only", 2, gone.getAdapter().getCount());

		// the member's lists carry the favourite: a new detail shows it, and its tap removes it
		View faved = detail("中国石化人民广场加油站").findViewById(R.id.fav_button);
		// A new detail shows ic_faved because the member's favourites come from the server, not
		// from the earlier detail.
		assertEquals(R.drawable.ic_faved, resId(faved));
		faved.performClick();
		AppRunner.waitFor(() -> "取消收藏成功了".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(R.drawable.ic_add_to_fav, resId(faved));
		// Removing 101 leaves only 102, added earlier by the direct ADD_TO_FAV post.
		assertEquals("[102]", OilServer.user("13800000001").get("favorites").toString());
	}

	private static void share(OilStationDetail detail) {
		detail.doShare(null);
		// doShare asks for confirmation in a dialog; share presses its positive button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void shareBindsWeiboFirstThenPostsTheStation() throws Exception {
		OilStationDetail withPhoto = detail("中国石化人民广场加油站");
		share(withPhoto);
		AppRunner.settle();
		// With no Weibo setting the binding does not complete and no status is posted.
		assertNull(StatusesAPI.lastStatus);

		// With the setting present, one share both binds and posts. The test waits for the later
		// toast, then checks that the binding toast was shown too.
		System.setProperty(Weibo.SETTING, "20001");
		share(withPhoto);
		AppRunner.waitFor(() -> "已成功分享到微博".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(ShadowToast.showedToast("已成功绑定新浪微博"));
		// The posted status is JSON carrying the text with station name, fuel type and price, the
		// station photo's address as pic, and the station's latitude.
		JSONObject status = new JSONObject(StatusesAPI.lastStatus);
		assertEquals("我在@示例账号 上发现了中国石化人民广场加油站，现在的油价是93#油7.38非常不错，推荐大家去加油！http://www.dealapp.example/jiayou",
				status.getString("text"));
		assertEquals("http://api.sample-oil.example/files/station_101.png", status.getString("pic"));
		assertEquals("31.232", status.getString("lat"));

		// bound now: a station without a photo posts its text only, no second binding
		System.clearProperty(Weibo.SETTING);
		OilStationDetail noPhoto = detail("中国石油徐家汇加油站");
		share(noPhoto);
		AppRunner.waitFor(() -> StatusesAPI.lastStatus.contains("徐家汇"));
		// A station without a photo posts no pic key at all.
		assertTrue(!new JSONObject(StatusesAPI.lastStatus).has("pic"));
	}
}
