// Stand-in for the Baidu map SDK's Overlay: a layer MapView draws and offers taps to.
package com.baidu.mapapi;

import android.graphics.Canvas;

public abstract class Overlay {

	/** Draws the layer; MapView calls it before drawing its child views. */
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/**
	 * A single tap on the map at p. MapView offers it to the top layer first and stops at the
	 * first one that returns true.
	 */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
