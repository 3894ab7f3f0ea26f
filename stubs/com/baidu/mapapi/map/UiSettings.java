/*
 * Stand-in for the Baidu map SDK's UiSettings: whether the user may move the map by gestures.
 */
package com.baidu.mapapi.map;

public final class UiSettings {

	private volatile boolean allGesturesEnabled = true;

	UiSettings() {
	}

	/** May be called off the UI thread. */
	public void setAllGesturesEnabled(boolean enabled) {
		allGesturesEnabled = enabled;
	}

	public boolean isAllGesturesEnabled() {
		return allGesturesEnabled;
	}
}
