// Stand-in for the Baidu map SDK's CoordinateConvert: identity conversion (the real one shifts GCJ-02 to Baidu's BD-09 by a few hundred metres).
package com.baidu.mapapi;

import android.os.Bundle;

/**
 * The stand-in map draws every point where its coordinates say, so converting leaves them as they
 * are: fromGcjToBaidu packs the point into a Bundle, as the real SDK does, and bundleDecode unpacks it.
 */
public class CoordinateConvert {

	public static Bundle fromGcjToBaidu(GeoPoint point) {
		Bundle bundle = new Bundle();
		bundle.putInt("x", point.getLongitudeE6());
		bundle.putInt("y", point.getLatitudeE6());
		return bundle;
	}

	public static GeoPoint bundleDecode(Bundle bundle) {
		return new GeoPoint(bundle.getInt("y"), bundle.getInt("x"));
	}
}
