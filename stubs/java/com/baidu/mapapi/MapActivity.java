// Stand-in for the Baidu map SDK's MapActivity: the Activity base class map screens extend.
package com.baidu.mapapi;

import android.app.Activity;

public abstract class MapActivity extends Activity {

	/** Ties the screen to the map manager; false when there is none. */
	public boolean initMapActivity(BMapManager manager) {
		return manager != null;
	}

	protected abstract boolean isRouteDisplayed();
}
