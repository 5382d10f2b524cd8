// Stand-in for the Baidu map SDK's MapController: moves and zooms its MapView.
package com.baidu.mapapi;

public class MapController {

	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mapView.moveTo(point);
	}

	/** Moves the centre to point; the stand-in moves at once, without animation. */
	public void animateTo(GeoPoint point) {
		mapView.moveTo(point);
	}

	/** @return the zoom level set, kept within Baidu's levels 3 to 18 */
	public int setZoom(int zoomLevel) {
		return mapView.zoomTo(zoomLevel);
	}
}
