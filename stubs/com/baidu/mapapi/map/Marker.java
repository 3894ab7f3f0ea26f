/*
 * Stand-in for the Baidu map SDK's Marker: a point overlay with an icon, a title and the extra-info
 * Bundle given in its options (the very same Bundle, not a copy).
 */
package com.baidu.mapapi.map;

import android.os.Bundle;

import com.baidu.mapapi.model.LatLng;

public final class Marker extends Overlay {

	private final LatLng position;
	private final Bundle extraInfo;
	private final BitmapDescriptor icon;
	private final float anchorX;
	private final float anchorY;
	private final boolean perspective;
	private String title;

	Marker(MarkerOptions options) {
		super(options.zIndex);
		this.position = options.position;
		this.extraInfo = options.extraInfo;
		this.icon = options.icon;
		this.anchorX = options.anchorX;
		this.anchorY = options.anchorY;
		this.perspective = options.perspective;
		this.title = options.title;
	}

	public LatLng getPosition() {
		return position;
	}

	/** Null when no title was given. */
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/** The Bundle given to MarkerOptions.extraInfo, or null. */
	public Bundle getExtraInfo() {
		return extraInfo;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}

	public float getAnchorX() {
		return anchorX;
	}

	public float getAnchorY() {
		return anchorY;
	}

	public boolean isPerspective() {
		return perspective;
	}
}
