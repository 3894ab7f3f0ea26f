/*
 * Stand-in for the Baidu map SDK's CoordinateConverter. The real one shifts WGS-84 (GPS) and GCJ-02
 * (COMMON) coordinates into Baidu's own datum. The stand-in map draws nothing and the app only
 * displays the result, so the conversion is the identity: convert() returns the point it was given.
 */
package com.baidu.mapapi.utils;

import com.baidu.mapapi.model.LatLng;

public class CoordinateConverter {

	public enum CoordType {
		COMMON,
		GPS
	}

	private CoordType from;
	private LatLng source;

	public CoordinateConverter() {
	}

	public CoordinateConverter from(CoordType from) {
		// The type is kept but never read, while Baidu's converter chooses its datum shift by it.
		this.from = from;
		return this;
	}

	public CoordinateConverter coord(LatLng source) {
		this.source = source;
		return this;
	}

	/**
	 * The converted point (identity here), or null when no point was given.
	 */
	public LatLng convert() {
		return source;
	}
}
