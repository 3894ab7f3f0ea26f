/*
 * Stand-in for the Baidu map SDK's MyLocationConfiguration: how the my-location layer is shown.
 */
package com.baidu.mapapi.map;

public class MyLocationConfiguration {

	/**
	 * The SDK also has FOLLOWING and COMPASS modes; this stub offers only NORMAL.
	 */
	public enum LocationMode {
		/** The layer shows the position; the camera does not follow it. */
		NORMAL
	}

	public final LocationMode locationMode;
	public final boolean enableDirection;
	/** Null means the default my-location icon. */
	public final BitmapDescriptor customMarker;

	public MyLocationConfiguration(LocationMode locationMode, boolean enableDirection, BitmapDescriptor customMarker) {
		this.locationMode = locationMode;
		this.enableDirection = enableDirection;
		this.customMarker = customMarker;
	}
}
