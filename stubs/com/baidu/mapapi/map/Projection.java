/*
 * Stand-in for the Baidu map SDK's Projection: a simple linear (equirectangular) projection around
 * the map's centre. At zoom z one degree spans 256 * 2^z / 360 pixels, in both directions; the
 * centre sits in the middle of the map view.
 */
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

public final class Projection {

	static final double PIXELS_PER_DEGREE_AT_ZOOM_0 = 256.0 / 360.0;

	private final BaiduMap map;

	Projection(BaiduMap map) {
		this.map = map;
	}

	/**
	 * Screen pixel of the point, relative to the map view's top-left corner; null for a null point.
	 */
	public Point toScreenLocation(LatLng latLng) {
		if (latLng == null) {
			return null;
		}
		MapStatus status = map.getMapStatus();
		double scale = PIXELS_PER_DEGREE_AT_ZOOM_0 * Math.pow(2, status.zoom);
		double x = map.getViewWidth() / 2.0 + (latLng.longitude - status.target.longitude) * scale;
		// Unlike the SDK's Mercator map, a degree of latitude here spans the same pixels at every
		// latitude.
		double y = map.getViewHeight() / 2.0 - (latLng.latitude - status.target.latitude) * scale;
		return new Point((int) Math.round(x), (int) Math.round(y));
	}
}
