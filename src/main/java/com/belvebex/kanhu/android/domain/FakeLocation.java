/*
 * Holds a coordinate pair, an address and an accuracy radius, all set once by the constructor and
 * read through getters; the fields have package access, so classes in this package can still
 * change them.
 */
package com.belvebex.kanhu.android.domain;

/**
 * A fixed position with its address and accuracy radius (meters), used in place of a real fix.
 */
public class FakeLocation {

	double lat;
	double lng;
	String address;
	float radius;

	public FakeLocation(double lat, double lng, String address, float radius) {
		this.lat = lat;
		this.lng = lng;
		this.address = address;
		this.radius = radius;
	}

	public double getLat() {
		return lat;
	}

	public double getLng() {
		return lng;
	}

	public String getAddress() {
		return address;
	}

	public float getRadius() {
		return radius;
	}
}
