/*
 * Stand-in for the Baidu map SDK's MapView: the real one is a natively rendered map. The stand-in
 * is a plain, empty View holding one BaiduMap (the same instance on every getMap call); its size
 * drives the map's projection.
 */
package com.baidu.mapapi.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class MapView extends View {

	private final BaiduMap map;
	private boolean zoomControlsShown = true;

	public MapView(Context context) {
		super(context);
		map = new BaiduMap(this);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		map = new BaiduMap(this);
	}

	/** The view of a SupportMapFragment, showing the fragment's map. */
	MapView(Context context, BaiduMap map) {
		super(context);
		this.map = map;
		map.setView(this);
	}

	public BaiduMap getMap() {
		return map;
	}

	public void showZoomControls(boolean show) {
		zoomControlsShown = show;
	}

	public boolean isZoomControlsShown() {
		return zoomControlsShown;
	}

	/** Nothing is rendered, so there is nothing to resume. */
	public void onResume() {
	}

	/** Nothing is rendered, so there is nothing to pause. */
	public void onPause() {
	}

	/** Releases what the map holds. */
	public void onDestroy() {
		map.clear();
	}
}
