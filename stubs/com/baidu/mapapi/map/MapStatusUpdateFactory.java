/*
 * Stand-in for the Baidu map SDK's MapStatusUpdateFactory: builds camera changes. Zoom levels are
 * kept between 3 and 21.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

/**
 * The SDK also has zoomIn, zoomOut and zoomTo; this stub builds only these three.
 */
public final class MapStatusUpdateFactory {

	private MapStatusUpdateFactory() {
	}

	/** Moves the centre, keeping the zoom. */
	public static MapStatusUpdate newLatLng(LatLng latLng) {
		return new MapStatusUpdate(latLng, null, null);
	}

	public static MapStatusUpdate newLatLngZoom(LatLng latLng, float zoom) {
		return new MapStatusUpdate(latLng, Float.valueOf(zoom), null);
	}

	/**
	 * Centres on the bounds at the largest zoom that shows them in the map view (a one-point bounds
	 * gives the largest zoom). A null bounds leaves the camera as it is.
	 */
	public static MapStatusUpdate newLatLngBounds(LatLngBounds bounds) {
		return new MapStatusUpdate(null, null, bounds);
	}
}
