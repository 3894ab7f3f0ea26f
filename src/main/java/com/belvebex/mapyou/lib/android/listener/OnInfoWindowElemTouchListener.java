/*
 * Keeps one pressed flag for the view. startPress and endPress act only when the flag changes:
 * they swap the background while keeping the padding and ask the subclass to redraw the window.
 * endPress reports whether a press was ended, so onTouch confirms a click only when an active
 * press is released.
 */
package com.belvebex.mapyou.lib.android.listener;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener for a view inside a map info window (the touches arrive through
 * MapWrapperLayout). A press inside the view shows the pressed background, a release inside it
 * restores the normal background and confirms the click; leaving the view or a cancel restores the
 * background without a click. The map draws the window as a picture, so refreshInfoWindow is called
 * after each background change to have the window drawn again.
 */
public abstract class OnInfoWindowElemTouchListener implements View.OnTouchListener {

	private final View view;
	private final int bgResource;
	private final int bgResourcePressed;
	private boolean pressed = false;

	public OnInfoWindowElemTouchListener(View view, int bgResource, int bgResourcePressed) {
		this.view = view;
		this.bgResource = bgResource;
		this.bgResourcePressed = bgResourcePressed;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The bounds are inclusive: on a 100 x 40 view, the point (100, 40) still counts as
		// inside.
		boolean inside = 0 <= event.getX() && event.getX() <= view.getWidth()
				&& 0 <= event.getY() && event.getY() <= view.getHeight();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (!inside) {
				// A press outside the view is refused, so nothing changes and the event can go
				// elsewhere.
				return false;
			}
			startPress();
			// taken, so the rest of the gesture comes here
			return true;
		case MotionEvent.ACTION_UP:
			// endPress runs first, so the background is restored even when the release is outside.
			// A finger that left the view and came back is no longer pressed and gives no click.
			if (endPress() && inside) {
				onClickConfirmed();
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			endPress();
			return true;
		default:
			if (!inside) {
				endPress();
			}
			// Other actions, such as moves, end the press once the finger leaves the view, after
			// which this returns false.
			return pressed;
		}
	}

	private void startPress() {
		if (!pressed) {
			pressed = true;
			setBackgroundKeepingPadding(bgResourcePressed);
			refreshInfoWindow();
		}
	}

	/**
	 * @return whether the view was pressed
	 */
	private boolean endPress() {
		if (pressed) {
			pressed = false;
			setBackgroundKeepingPadding(bgResource);
			refreshInfoWindow();
			return true;
		}
		return false;
	}

	/** A background with padding of its own would change the view's padding; it is kept. */
	private void setBackgroundKeepingPadding(int resource) {
		int left = view.getPaddingLeft();
		int top = view.getPaddingTop();
		int right = view.getPaddingRight();
		int bottom = view.getPaddingBottom();
		view.setBackgroundResource(resource);
		view.setPadding(left, top, right, bottom);
	}

	/** The view was clicked. */
	protected abstract void onClickConfirmed();

	/** Has the map draw the info window again (e.g. hide and show it). */
	protected abstract void refreshInfoWindow();
}
