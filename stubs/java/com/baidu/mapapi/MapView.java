// Stand-in for the Baidu map SDK's MapView: a ViewGroup that keeps the map centre, zoom, overlays and pinned child views.
package com.baidu.mapapi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A map without tiles. It keeps the centre and zoom level, draws its overlays, lays out child
 * views pinned to a GeoPoint (LayoutParams.MODE_MAP) or to view coordinates (MODE_VIEW), pans
 * when dragged and offers single taps to its overlays, top one first.
 * <p>
 * Screen and map coordinates are mapped linearly: the view's centre is the map centre and one
 * degree is 256 × 2^zoom / 360 pixels on both axes.
 */
public class MapView extends ViewGroup {

	private final MapController controller = new MapController(this);
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	/** Baidu's default centre (Beijing) and zoom level. */
	private GeoPoint center = new GeoPoint(39915000, 116404000);
	private int zoomLevel = 12;

	private int touchSlop;
	private float downX, downY, lastX, lastY;
	private boolean dragging;

	public MapView(Context context) {
		super(context);
		init(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MapView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public int getZoomLevel() {
		return zoomLevel;
	}

	/** Does nothing; the stand-in shows no zoom buttons. */
	public void setBuiltInZoomControls(boolean on) {
	}

	/** Does nothing; the stand-in zooms at once, so overlays are always drawn. */
	public void setDrawOverlayWhenZooming(boolean on) {
	}

	void moveTo(GeoPoint point) {
		center = point;
		requestLayout();
		invalidate();
	}

	int zoomTo(int level) {
		zoomLevel = Math.max(3, Math.min(18, level));
		requestLayout();
		invalidate();
		return zoomLevel;
	}

	/** Pixels per microdegree at the current zoom level. */
	private double scale() {
		return 256.0 * (1 << zoomLevel) / 360e6;
	}

	Point toPixels(GeoPoint p) {
		double s = scale();
		int x = (int) Math.round(getWidth() / 2.0 + (p.getLongitudeE6() - center.getLongitudeE6()) * s);
		int y = (int) Math.round(getHeight() / 2.0 - (p.getLatitudeE6() - center.getLatitudeE6()) * s);
		return new Point(x, y);
	}

	GeoPoint fromPixels(float x, float y) {
		double s = scale();
		int lat = (int) Math.round(center.getLatitudeE6() - (y - getHeight() / 2.0) / s);
		int lng = (int) Math.round(center.getLongitudeE6() + (x - getWidth() / 2.0) / s);
		return new GeoPoint(lat, lng);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		measureChildren(widthMeasureSpec, heightMeasureSpec);
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			int left = 0;
			int top = 0;
			if (child.getLayoutParams() instanceof LayoutParams) {
				LayoutParams lp = (LayoutParams) child.getLayoutParams();
				left = lp.x;
				top = lp.y;
				if (lp.mode == LayoutParams.MODE_MAP && lp.point != null) {
					Point at = toPixels(lp.point);
					left += at.x;
					top += at.y;
				}
				int horizontal = lp.alignment & Gravity.HORIZONTAL_GRAVITY_MASK;
				if (horizontal == Gravity.CENTER_HORIZONTAL) {
					left -= w / 2;
				} else if (horizontal == Gravity.RIGHT) {
					left -= w;
				}
				int vertical = lp.alignment & Gravity.VERTICAL_GRAVITY_MASK;
				if (vertical == Gravity.CENTER_VERTICAL) {
					top -= h / 2;
				} else if (vertical == Gravity.BOTTOM) {
					top -= h;
				}
			}
			child.layout(left, top, left + w, top + h);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) {
			overlay.draw(canvas, this, false);
		}
		super.dispatchDraw(canvas);
	}

	/** Drags pan the map; a touch that ends within the touch slop is a tap offered to the overlays. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = event.getX();
			downY = lastY = event.getY();
			dragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && (Math.abs(event.getX() - downX) > touchSlop
					|| Math.abs(event.getY() - downY) > touchSlop)) {
				dragging = true;
			}
			if (dragging) {
				// The map follows the finger, so the centre moves the other way.
				moveTo(fromPixels(getWidth() / 2f - (event.getX() - lastX),
						getHeight() / 2f - (event.getY() - lastY)));
				lastX = event.getX();
				lastY = event.getY();
			}
			break;
		case MotionEvent.ACTION_UP:
			if (!dragging) {
				GeoPoint p = fromPixels(event.getX(), event.getY());
				for (int i = overlays.size() - 1; i >= 0; i--) {
					if (overlays.get(i).onTap(p, this)) {
						break;
					}
				}
			}
			break;
		}
		return true;
	}

	/**
	 * Places a child view on the map: in MODE_MAP at point plus (x, y) pixels, moving with the map;
	 * in MODE_VIEW at (x, y) in the view. alignment says which point of the child goes there
	 * (Gravity bits, e.g. BOTTOM_CENTER).
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {

		public static final int MODE_MAP = 0;
		public static final int MODE_VIEW = 1;
		public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

		public int mode;
		public GeoPoint point;
		public int x;
		public int y;
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			this(width, height, point, 0, 0, alignment);
		}

		public LayoutParams(int width, int height, GeoPoint point, int x, int y, int alignment) {
			super(width, height);
			this.mode = MODE_MAP;
			this.point = point;
			this.x = x;
			this.y = y;
			this.alignment = alignment;
		}
	}
}
