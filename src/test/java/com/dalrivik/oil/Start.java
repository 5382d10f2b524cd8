package com.dalrivik.oil;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.dalrivik.oil.activity.ChooseCity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: runs the app under Robolectric the way the launcher does (the manifest's application,
 * then LaunchActivity), against the stub server, following each screen the app starts and
 * printing its texts. A fresh install reaches the Guide; -Dcity=上海 starts as a returning user
 * who saw the guide and chose that city. Run: mvn -q test -Dtest=Start [-Dcity=上海]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void launch() {
		AppRunner.freshServer();
		String city = System.getProperty("city");
		if (city != null) {
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
					.putBoolean(RuntimeEnvironment.getApplication().getString(R.string.pref_guide), true).commit();
			// chosen earlier the way a user chooses it, so the server knows the city too
			ChooseCity choose = Robolectric.buildActivity(ChooseCity.class).setup().get();
			choose.getWindow().getDecorView().findViewWithTag(city).performClick();
			AppRunner.waitFor(() -> AppRunner.nextStarted() != null);
		}
		Activity screen = Robolectric.buildActivity(LaunchActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		for (int i = 0; i < 10; i++) {
			AppRunner.settle();
			System.out.println("== " + screen.getClass().getSimpleName());
			if (!screen.isFinishing()) {
				System.out.println(String.join("\n", AppRunner.texts(screen)));
			}
			Intent next = AppRunner.nextStarted();
			if (next == null) {
				break;
			}
			screen = AppRunner.open(next).get();
		}
	}
}
