/*
 * Stores the press point on ACTION_DOWN and compares it with the release point on ACTION_UP,
 * calling at most one SwipeListener method per gesture. All other actions are ignored and not
 * consumed.
 */
package com.belvebex.mapyou.lib.android.listener;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener telling which way a finger swiped across a view. A swipe is a press and release
 * at least MIN_DISTANCE pixels apart; the longer of the horizontal and vertical travel decides the
 * direction.
 */
public class SwipeDetector implements View.OnTouchListener {

	/**
	 * Receives the swipes detected on the view.
	 */
	public interface SwipeListener {
		void onLeftSwipe(View v);

		void onRightSwipe(View v);

		void onUpSwipe(View v);

		void onDownSwipe(View v);
	}

	static final int MIN_DISTANCE = 100;

	private final SwipeListener swipeListener;
	private float downX;
	private float downY;

	public SwipeDetector(SwipeListener swipeListener) {
		this.swipeListener = swipeListener;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			// The down event must be taken for the matching up event to arrive.
			return true;
		case MotionEvent.ACTION_UP:
			float deltaX = event.getX() - downX;
			float deltaY = event.getY() - downY;
			// A tie goes to horizontal. Example: a press at (50, 200) and release at (200, 230)
			// give deltaX 150 and deltaY 30, so this is a right swipe.
			if (Math.abs(deltaX) >= Math.abs(deltaY)) {
				if (Math.abs(deltaX) >= MIN_DISTANCE) {
					if (deltaX < 0) {
						swipeListener.onLeftSwipe(v);
					} else {
						swipeListener.onRightSwipe(v);
					}
					return true;
				}
			} else if (Math.abs(deltaY) >= MIN_DISTANCE) {
				if (deltaY < 0) {
					swipeListener.onUpSwipe(v);
				} else {
					swipeListener.onDownSwipe(v);
				}
				return true;
			}
			// A gesture too short in its dominant direction, for example 80 px, is not a swipe,
			// and the release is not consumed.
			return false;
		default:
			return false;
		}
	}
}
