package com.dalrivik.oil.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.baidu.mapapi.MapView;

/**
 * A MapView that reports single taps to an OnSingleTapListener and zooms in on a double tap
 * unless setDoubleClickZooming(false).
 */
public class TapControlledMapView extends MapView {

	private GestureDetector gestureDetector;
	private OnSingleTapListener singleTapListener;
	private boolean doubleClickZooming = true;

	public TapControlledMapView(Context context) {
		super(context);
		setupGestures(context);
	}

	public TapControlledMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupGestures(context);
	}

	public TapControlledMapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupGestures(context);
	}

	private void setupGestures(Context context) {
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				if (singleTapListener != null) {
					singleTapListener.onSingleTap(e);
				}
				return false;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (doubleClickZooming) {
					getController().setZoom(getZoomLevel() + 1);
				}
				return doubleClickZooming;
			}
		});
	}

	public void setDoubleClickZooming(boolean doubleClickZooming) {
		this.doubleClickZooming = doubleClickZooming;
	}

	public void setOnSingleTapListener(OnSingleTapListener singleTapListener) {
		this.singleTapListener = singleTapListener;
	}

	/**
	 * The single-tap listener hears the tap first, then the map handles it (panning, and offering
	 * taps to overlays), so a tap on a marker still opens its balloon after the listener ran.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		gestureDetector.onTouchEvent(ev);
		return super.onTouchEvent(ev);
	}
}
