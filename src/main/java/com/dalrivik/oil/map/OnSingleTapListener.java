/*
 * Callback for a single tap that receives the MotionEvent and returns a boolean.
 */
package com.dalrivik.oil.map;

import android.view.MotionEvent;

public interface OnSingleTapListener {
	public boolean onSingleTap(MotionEvent e);
}
