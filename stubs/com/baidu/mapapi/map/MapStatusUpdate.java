/*
 * Stand-in for the Baidu map SDK's MapStatusUpdate: a camera change, made by MapStatusUpdateFactory
 * and applied by BaiduMap.setMapStatus/animateMapStatus. It can be kept and applied again.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public final class MapStatusUpdate {

	static final float MIN_ZOOM = 3f;
	static final float MAX_ZOOM = 21f;

	private final LatLng target;
	/** Null keeps the current zoom. */
	private final Float zoom;
	/** Set for a bounds update: centre on it and pick the largest zoom that shows it whole. */
	private final LatLngBounds bounds;

	MapStatusUpdate(LatLng target, Float zoom, LatLngBounds bounds) {
		this.target = target;
		this.zoom = zoom;
		this.bounds = bounds;
	}

	MapStatus apply(MapStatus current, int viewWidth, int viewHeight) {
		if (bounds != null) {
			double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
			double latSpan = bounds.northeast.latitude - bounds.southwest.latitude;
			double fit = MAX_ZOOM;
			if (lngSpan > 0) {
				fit = Math.min(fit, log2(viewWidth / (lngSpan * Projection.PIXELS_PER_DEGREE_AT_ZOOM_0)));
			}
			if (latSpan > 0) {
				fit = Math.min(fit, log2(viewHeight / (latSpan * Projection.PIXELS_PER_DEGREE_AT_ZOOM_0)));
			}
			return new MapStatus(bounds.getCenter(), clampZoom((float) fit));
		}
		LatLng newTarget = target == null ? current.target : target;
		float newZoom = zoom == null ? current.zoom : clampZoom(zoom.floatValue());
		return new MapStatus(newTarget, newZoom);
	}

	private static double log2(double value) {
		return Math.log(value) / Math.log(2);
	}

	private static float clampZoom(float zoom) {
		return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
	}
}
