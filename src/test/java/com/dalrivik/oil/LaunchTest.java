/*
 * Runs LaunchActivity three times and checks which screen each launch starts: the guide first, the
 * city choice once the guide flag is set, and the splash once a city is also saved. The
 * preferences carry over between launches, so the order of the steps matters.
 */
package com.dalrivik.oil;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.PreferenceManager;

import com.dalrivik.oil.activity.ChooseCity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher's first screen depends on the guide and the saved city. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

	private String launch() {
		Robolectric.buildActivity(LaunchActivity.class).setup();
		// Reads the first screen the launcher started; a launch that started nothing fails here
		// with a null intent.
		return AppRunner.nextStarted().getComponent().getClassName();
	}

	@Test
	public void freshInstallShowsGuideThenCityChoiceThenSplash() {
		Context app = RuntimeEnvironment.getApplication();
		assertEquals(Guide.class.getName(), launch());

		// commit() writes synchronously, so the next launch already sees the flag.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean(app.getString(R.string.pref_guide), true).commit();
		assertEquals(ChooseCity.class.getName(), launch());

		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("city", "上海").commit();
		assertEquals(Splash.class.getName(), launch());
	}
}
