package com.dalrivik.oil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.TextView;

import com.dalrivik.oil.activity.ChooseCity;
import com.dalrivik.oil.activity.More;
import com.dalrivik.oil.util.AzkHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.OilServer;

/** Choosing the city, and the home screen's figures for it. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	@Before
	public void setUp() {
		AppRunner.freshServer();
		AzkHelper.setBooleanPref(RuntimeEnvironment.getApplication(),
				RuntimeEnvironment.getApplication().getString(R.string.pref_guide), true);
	}

	/** Taps the city's button; returns the screen the app then started. */
	private static Intent tapCity(ChooseCity choose, String city) {
		choose.getWindow().getDecorView().findViewWithTag(city).performClick();
		Intent[] next = new Intent[1];
		AppRunner.waitFor(() -> (next[0] = AppRunner.nextStarted()) != null);
		return next[0];
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Waits for the home screen to show this title, then checks its figures. */
	private static void assertHome(MainActivity main, String city, String station, String type, String price,
			String saving, String standard) {
		AppRunner.waitFor(() -> text(main, R.id.title).equals("打折加油 - " + city)
				&& text(main, R.id.cheapest_station).equals(station));
		assertEquals(type, text(main, R.id.custom_typeface1));
		assertEquals(price, text(main, R.id.custom_typeface2));
		assertEquals(saving, text(main, R.id.custom_typeface3));
		TextView standardView = main.findViewById(R.id.custom_typeface4);
		assertEquals(standard, standardView.getText().toString());
		Spanned spanned = (Spanned) standardView.getText();
		StrikethroughSpan[] spans = spanned.getSpans(0, spanned.length(), StrikethroughSpan.class);
		assertEquals(1, spans.length);
		assertEquals(standard.length(), spanned.getSpanEnd(spans[0]) - spanned.getSpanStart(spans[0]));
	}

	private static void assertShanghai(MainActivity main) {
		assertHome(main, "上海", "中海油闵行加油站", "93", "7.30", "3.50", "7.65");
	}

	private static void assertGuangzhou(MainActivity main) {
		assertHome(main, "广州", "中国石化天河加油站", "93", "7.45", "2.50", "7.70");
	}

	@Test
	public void choosingCityPostsSavesTagsItAndReloadsHome() {
		// No city yet: the launcher opens the city choice, and the first tap opens home for it.
		Robolectric.buildActivity(LaunchActivity.class).setup();
		ChooseCity choose = AppRunner.openNext();
		Intent toMain = tapCity(choose, "广州");
		assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP, toMain.getFlags());
		assertTrue(toMain.getBooleanExtra(ChooseCity.city_changed, false));
		assertTrue(choose.isFinishing());
		assertEquals("广州", AzkHelper.getStringPref(choose, "city"));
		ActivityController<MainActivity> home = AppRunner.open(toMain);
		assertGuangzhou(home.get());

		// From home's city button, and from More's, the new city reloads the open home screen.
		home.get().goChooseCity(null);
		home.newIntent(tapCity(AppRunner.openNext(), "上海"));
		assertShanghai(home.get());
		home.get().goMore(null);
		More more = AppRunner.openNext();
		more.goChooseCity(null);
		home.newIntent(tapCity(AppRunner.openNext(), "广州"));
		assertGuangzhou(home.get());
		assertEquals("广州", AzkHelper.getStringPref(more, "city"));
	}

	@Test
	public void splashPrefetchesTheChosenCitysHome() {
		for (String city : new String[] { "上海", "广州" }) {
			tapCity(Robolectric.buildActivity(ChooseCity.class).setup().get(), city);
			Robolectric.buildActivity(LaunchActivity.class).setup();
			Splash splash = AppRunner.openNext();
			Intent[] toMain = new Intent[1];
			AppRunner.waitFor(() -> (toMain[0] = AppRunner.nextStarted()) != null);
			assertTrue(splash.isFinishing());
			assertEquals(MainActivity.class.getName(), toMain[0].getComponent().getClassName());
			assertTrue(toMain[0].getStringExtra(MainActivity.CHEAPEST).contains(city));
			MainActivity main = AppRunner.<MainActivity>open(toMain[0]).get();
			if (city.equals("上海")) {
				assertShanghai(main);
			} else {
				assertGuangzhou(main);
			}
		}

		// With the server stopped, Splash still opens home, which makes its own request and shows its error.
		OilServer.stop();
		Robolectric.buildActivity(LaunchActivity.class).setup();
		AppRunner.openNext();
		Intent[] toMain = new Intent[1];
		AppRunner.waitFor(() -> (toMain[0] = AppRunner.nextStarted()) != null);
		assertNull(toMain[0].getStringExtra(MainActivity.CHEAPEST));
		AppRunner.open(toMain[0]);
		AppRunner.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		OilServer.start();
	}

	@Test
	public void unknownCityKeepsChoiceAndOnlyCityChangedReloads() {
		// A city the server doesn't serve: its message shows, nothing is saved and the screen stays.
		ChooseCity choose = Robolectric.buildActivity(ChooseCity.class).setup().get();
		View unknown = new View(choose);
		unknown.setTag("拉萨");
		choose.updateCity(unknown);
		AppRunner.waitFor(() -> "暂不支持该城市".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(AppRunner.nextStarted());
		assertEquals("", AzkHelper.getStringPref(choose, "city"));
		assertFalse(choose.isFinishing());

		ActivityController<MainActivity> home = AppRunner.open(tapCity(choose, "成都"));
		assertHome(home.get(), "成都", "中国石化春熙路加油站", "93", "7.52", "2.60", "7.78");

		// The server now answers for 上海; a new intent without city_changed leaves home as it was.
		tapCity(Robolectric.buildActivity(ChooseCity.class).setup().get(), "上海");
		home.newIntent(new Intent(home.get(), MainActivity.class));
		AppRunner.settle();
		assertEquals("7.78", text(home.get(), R.id.custom_typeface4));
	}
}
