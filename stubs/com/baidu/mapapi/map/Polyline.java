/*
 * Stand-in for the Baidu map SDK's Polyline: the overlay BaiduMap.addOverlay makes from
 * PolylineOptions, a line through its points.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Polyline extends Overlay {

	private final List<LatLng> points;
	private final int width;
	private final int color;

	Polyline(PolylineOptions options) {
		super(options.zIndex);
		this.points = Collections.unmodifiableList(new ArrayList<LatLng>(options.points));
		this.width = options.width;
		this.color = options.color;
	}

	public List<LatLng> getPoints() {
		return points;
	}

	public int getWidth() {
		return width;
	}

	public int getColor() {
		return color;
	}
}
