/*
 * Routes touches that fall on a map's info window. dispatchTouchEvent copies each event, shifts it
 * using the marker point and the window's size so the window's view gets it in its own
 * coordinates, and hands the original to the map only when the window does not take it. The
 * subclass reports the marker's point through getMarkerPointDynamically, which is asked again on
 * every event. init sets the offset (0 until it is called).
 */
package com.belvebex.mapyou.lib.android.ui.customview;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Holds the map view. The map draws its info window as a picture, so the views inside the window
 * get no touches of their own; this layout hands each touch over the window to the window's view,
 * shifted into the view's own coordinates, before the map sees it. A touch the window's view takes
 * does not reach the map.
 *
 * The window's bottom middle sits at the marker point (getMarkerPointDynamically), raised by the
 * offset given to init.
 */
public abstract class MapWrapperLayout extends RelativeLayout {

	/**
	 * Null means touches go straight to the map.
	 */
	private View infoWindow;
	private int bottomOffsetPixels;

	public MapWrapperLayout(Context context) {
		super(context);
	}

	public MapWrapperLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapWrapperLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * @param bottomOffsetPixels extra pixels between the marker point and the window's bottom
	 */
	public void init(int bottomOffsetPixels) {
		this.bottomOffsetPixels = bottomOffsetPixels;
	}

	/**
	 * The view of the info window shown now; null when none is shown, so touches go to the map
	 * only.
	 */
	public void setInfoWindow(View infoWindow) {
		this.infoWindow = infoWindow;
	}

	/**
	 * The screen point of the marker the window belongs to, in this layout's coordinates; null when
	 * unknown.
	 */
	protected abstract Point getMarkerPointDynamically();

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean handledByInfoWindow = false;
		if (infoWindow != null) {
			Point markerPoint = getMarkerPointDynamically();
			if (markerPoint != null) {
				// The copy keeps the shift off the event the map may still get; it is recycled
				// once the window is done with it.
				MotionEvent windowEvent = MotionEvent.obtain(ev);
				// Example: a 200×100 window, offset 20, marker at (300,400) gives a shift of
				// (100-300, 120-400) = (-200,-280). A touch at (300,370) lands at (100,90) in the
				// window: its middle, 10 px above its bottom edge.
				windowEvent.offsetLocation(infoWindow.getWidth() / 2f - markerPoint.x,
						infoWindow.getHeight() + bottomOffsetPixels - markerPoint.y);
				handledByInfoWindow = infoWindow.dispatchTouchEvent(windowEvent);
				windowEvent.recycle();
			}
		}
		// Short-circuits, so the map sees the event only when the info window did not handle it.
		return handledByInfoWindow || super.dispatchTouchEvent(ev);
	}
}
