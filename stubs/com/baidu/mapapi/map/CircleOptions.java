/*
 * Stand-in for the Baidu map SDK's CircleOptions: fluent description of a Circle (centre, radius in
 * metres, outline, ARGB fill). A circle must have a centre.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class CircleOptions extends OverlayOptions {

	LatLng center;
	int radius;
	Stroke stroke;
	int fillColor;
	int zIndex;

	public CircleOptions() {
	}

	public CircleOptions center(LatLng center) {
		this.center = center;
		return this;
	}

	/** Metres. */
	public CircleOptions radius(int radius) {
		this.radius = radius;
		return this;
	}

	public CircleOptions stroke(Stroke stroke) {
		this.stroke = stroke;
		return this;
	}

	public CircleOptions fillColor(int fillColor) {
		this.fillColor = fillColor;
		return this;
	}

	public CircleOptions zIndex(int zIndex) {
		this.zIndex = zIndex;
		return this;
	}

	@Override
	Overlay createOverlay() {
		if (center == null) {
			throw new IllegalStateException("a circle needs a centre");
		}
		return new Circle(this);
	}
}
