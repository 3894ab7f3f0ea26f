/*
 * Stand-in for the Baidu map SDK's BaiduMapOptions: settings for a map made in code
 * (SupportMapFragment.newInstance). The stand-in map draws no compass; zoom controls follow the
 * setting.
 */
package com.baidu.mapapi.map;

public final class BaiduMapOptions {

	boolean compassEnabled = true;
	boolean zoomControlsEnabled = true;

	public BaiduMapOptions() {
	}

	public BaiduMapOptions compassEnabled(boolean enabled) {
		compassEnabled = enabled;
		return this;
	}

	public BaiduMapOptions zoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
		return this;
	}
}
