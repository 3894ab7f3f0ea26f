/*
 * Stand-in for the Baidu map SDK's PolylineOptions: fluent description of a Polyline.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions extends OverlayOptions {

	List<LatLng> points = new ArrayList<LatLng>();
	int width = 5;
	int color = 0xFF000000;
	int zIndex;

	public PolylineOptions() {
	}

	public PolylineOptions points(List<LatLng> points) {
		this.points = points == null ? new ArrayList<LatLng>() : new ArrayList<LatLng>(points);
		return this;
	}

	/** Pixels. */
	public PolylineOptions width(int width) {
		this.width = width;
		return this;
	}

	/** ARGB. */
	public PolylineOptions color(int color) {
		this.color = color;
		return this;
	}

	public PolylineOptions zIndex(int zIndex) {
		this.zIndex = zIndex;
		return this;
	}

	@Override
	Overlay createOverlay() {
		return new Polyline(this);
	}
}
