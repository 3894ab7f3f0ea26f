/*
 * Stand-in for the Baidu map SDK's OverlayOptions: the common type of the options that
 * BaiduMap.addOverlay turns into overlays.
 */
package com.baidu.mapapi.map;

public abstract class OverlayOptions {

	OverlayOptions() {
	}

	/** A new overlay holding a copy of these options. */
	abstract Overlay createOverlay();
}
