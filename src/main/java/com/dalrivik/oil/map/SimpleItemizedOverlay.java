package com.dalrivik.oil.map;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalrivik.oil.R;
import com.baidu.mapapi.ItemizedOverlay;
import com.baidu.mapapi.MapView;
import com.baidu.mapapi.OverlayItem;

import java.util.ArrayList;
import java.util.List;

/**
 * A marker layer whose items show a balloon (layout balloon_overlay: title and snippet) when
 * tapped. One balloon is shown at a time, pinned above the tapped item's point; a click on it
 * calls onBalloonTap.
 */
public class SimpleItemizedOverlay extends ItemizedOverlay<OverlayItem> {

	private final ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();
	private final MapView mapView;

	private View balloonView;
	/** Index of the item whose balloon is shown, -1 when none. */
	private int balloonIndex = -1;

	private boolean snapToCenter = true;
	private int balloonBottomOffset = 0;

	public SimpleItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		super(boundCenterBottom(defaultMarker));
		this.mapView = mapView;
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return items.get(i);
	}

	@Override
	public int size() {
		return items.size();
	}

	public void addAll(List<OverlayItem> overlayItems) {
		items.addAll(overlayItems);
		populate();
	}

	/** Removes every item; a balloon shown for one of them is hidden. */
	public void removeAll() {
		hideAllBalloons();
		items.clear();
		populate();
	}

	public void hideAllBalloons() {
		if (balloonView != null) {
			balloonView.setVisibility(View.GONE);
		}
		balloonIndex = -1;
	}

	/**
	 * Kept for the balloon's close button; balloon_overlay has none, so it changes nothing shown.
	 */
	public void setShowClose(boolean showClose) {
	}

	/**
	 * Kept for the balloon's disclosure arrow; balloon_overlay has none, so it changes nothing shown.
	 */
	public void setShowDisclosure(boolean showDisclosure) {
	}

	/** Whether the map moves its centre to an item when its balloon opens. */
	public void setSnapToCenter(boolean snapToCenter) {
		this.snapToCenter = snapToCenter;
	}

	/** Raises the balloon's bottom this many pixels above the item's point. */
	public void setBalloonBottomOffset(int pixels) {
		this.balloonBottomOffset = pixels;
	}

	/** A tap on a marker opens its balloon. */
	@Override
	protected boolean onTap(int index) {
		showBalloon(index);
		return true;
	}

	/**
	 * A click on the balloon of item index. Nothing happens by default; returns whether the tap
	 * was handled.
	 */
	protected boolean onBalloonTap(int index, OverlayItem item) {
		return false;
	}

	private void showBalloon(int index) {
		OverlayItem item = getItem(index);
		balloonIndex = index;

		MapView.LayoutParams params = new MapView.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
				item.getPoint(), 0, -balloonBottomOffset, MapView.LayoutParams.BOTTOM_CENTER);

		if (balloonView == null) {
			balloonView = LayoutInflater.from(mapView.getContext()).inflate(R.layout.balloon_overlay, mapView, false);
			balloonView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (balloonIndex >= 0) {
						onBalloonTap(balloonIndex, getItem(balloonIndex));
					}
				}
			});
			mapView.addView(balloonView, params);
		} else {
			mapView.updateViewLayout(balloonView, params);
		}

		((TextView) balloonView.findViewById(R.id.balloon_item_title)).setText(item.getTitle());
		((TextView) balloonView.findViewById(R.id.balloon_item_snippet)).setText(item.getSnippet());
		balloonView.setVisibility(View.VISIBLE);
		balloonView.bringToFront();

		if (snapToCenter) {
			mapView.getController().animateTo(item.getPoint());
		}
	}
}
