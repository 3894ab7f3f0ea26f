/*
 * Stand-in for the Baidu map SDK's Overlay: something drawn on the map (Marker, Circle, Polyline).
 */
package com.baidu.mapapi.map;

public abstract class Overlay {

	/** The map holding this overlay; null once removed or cleared. */
	BaiduMap map;
	private final int zIndex;

	Overlay(int zIndex) {
		this.zIndex = zIndex;
	}

	/** Takes the overlay off its map; nothing happens if it is no longer on one. */
	public void remove() {
		BaiduMap holder = map;
		if (holder != null) {
			holder.removeOverlay(this);
			map = null;
		}
	}

	/** For tests: whether the overlay is on a map. */
	public boolean isOnMap() {
		return map != null;
	}

	public int getZIndex() {
		return zIndex;
	}
}
