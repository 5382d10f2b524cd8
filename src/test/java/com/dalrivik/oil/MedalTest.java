/*
 * Walks from the home screen's medal button to the newest-medals grid, then to the all-medals
 * grid, then to one medal's detail. It checks the texts shown and waits for the images downloaded
 * from the stub server. loadedCells polls until every grid cell holds a BitmapDrawable, so texts
 * are read only once the images have arrived.
 */
package com.dalrivik.oil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrivik.oil.activity.MedalDetail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The newest medals, all medals, and one medal's detail. */
@RunWith(RobolectricTestRunner.class)
public class MedalTest {

	@Before
	public void server() {
		AppRunner.freshServer();
	}

	/** The cells' texts once every cell shows its downloaded image. */
	private static List<String> loadedCells(Activity screen) {
		GridView grid = (GridView) screen.findViewById(R.id.gridview);
		List<String> texts = new ArrayList<String>();
		AppRunner.waitFor(() -> {
			// Each poll rebuilds the list from scratch; an empty grid keeps the wait going.
			texts.clear();
			for (int i = 0; i < grid.getChildCount(); i++) {
				ImageView image = (ImageView) grid.getChildAt(i).findViewById(R.id.image);
				// Any cell still without a bitmap fails this poll.
				if (!(image.getDrawable() instanceof BitmapDrawable)) {
					return false;
				}
				texts.add(((TextView) grid.getChildAt(i).findViewById(R.id.desc)).getText().toString());
			}
			return !texts.isEmpty();
		});
		return texts;
	}

	@Test
	public void newestThenAllThenDetail() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.goMedal(null);
		com.dalrivik.oil.activity.Medal newest = AppRunner.openNext();
		assertEquals(Arrays.asList("累计提交5条油价纠错即可获得", "收藏3个油站即可获得", "提交第一个新油站即可获得"),
				loadedCells(newest));

		newest.goMedalAll(null);
		Activity all = AppRunner.openNext();
		assertEquals(5, loadedCells(all).size());
		assertEquals("提交第一条油价纠错即可获得", loadedCells(all).get(0));

		GridView grid = (GridView) all.findViewById(R.id.gridview);
		// Position 1 is the second medal, whose detail is checked below.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		MedalDetail detail = AppRunner.openNext();
		List<String> texts = AppRunner.texts(detail);
		// The list of texts is the failure message, so a miss shows everything the screen
		// displayed.
		assertTrue(texts.toString(), texts.containsAll(Arrays.asList("勋章 - 发票达人", "发票达人",
				"上传第一张加油发票即可获得", "目前已有86人获得")));
		ImageView image = (ImageView) detail.findViewById(R.id.image);
		// medal 2's large image is 160 px wide; the layout's placeholder is 48
		AppRunner.waitFor(() -> image.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 160);
	}
}
