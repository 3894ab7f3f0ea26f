/*
 * Stand-in for the Baidu map SDK's Circle: a circle overlay, radius in metres.
 */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class Circle extends Overlay {

	private final LatLng center;
	private final int radius;
	private final Stroke stroke;
	private final int fillColor;

	Circle(CircleOptions options) {
		super(options.zIndex);
		this.center = options.center;
		this.radius = options.radius;
		this.stroke = options.stroke;
		this.fillColor = options.fillColor;
	}

	public LatLng getCenter() {
		return center;
	}

	public int getRadius() {
		return radius;
	}

	public Stroke getStroke() {
		return stroke;
	}

	public int getFillColor() {
		return fillColor;
	}
}
