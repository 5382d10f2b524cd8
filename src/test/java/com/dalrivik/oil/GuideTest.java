/*
 * Checks the first-run guide reached from LaunchActivity: three pages in order with their images,
 * and a start button shown only on the last. Pressing it records the guide preference, opens city
 * choice and finishes the guide.
 */
package com.dalrivik.oil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Adapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.dalrivik.oil.activity.ChooseCity;
import com.dalrivik.oil.util.AzkHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The guide's three pages, and the start button on the last one. */
@RunWith(RobolectricTestRunner.class)
public class GuideTest {

	@Test
	public void threePagesAndTheLastPagesButtonOpensCityChoice() {
		Robolectric.buildActivity(LaunchActivity.class).setup();
		Guide guide = AppRunner.openNext();
		Gallery pager = guide.findViewById(R.id.pager);
		Adapter pages = pager.getAdapter();
		assertEquals(3, pages.getCount());
		int[] images = { R.drawable.guide_1, R.drawable.guide_2, R.drawable.guide_3 };
		View page = null;
		for (int i = 0; i < 3; i++) {
			page = pages.getView(i, null, pager);
			// Each image is checked by the resource id its drawable was created from.
			assertEquals(images[i], shadowOf(((ImageView) page.findViewById(R.id.image)).getDrawable()).getCreatedFromResId());
			// Of the three pages, only index 2 shows the button.
			assertEquals(i == 2 ? View.VISIBLE : View.GONE, page.findViewById(R.id.btn_guide).getVisibility());
		}

		// After the loop, page holds the last page, whose button is the visible one.
		page.findViewById(R.id.btn_guide).performClick();
		assertTrue(AzkHelper.getBooleanPref(guide, guide.getString(R.string.pref_guide)));
		assertEquals(ChooseCity.class.getName(), AppRunner.nextStarted().getComponent().getClassName());
		assertTrue(guide.isFinishing());
	}
}
