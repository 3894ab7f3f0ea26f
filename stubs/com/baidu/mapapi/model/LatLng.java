/*
 * Stand-in for the Baidu map SDK's LatLng: an immutable latitude/longitude pair in degrees, a real
 * value type (equals and hashCode on both coordinates).
 */
package com.baidu.mapapi.model;

public final class LatLng {

	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof LatLng)) {
			return false;
		}
		LatLng other = (LatLng) o;
		return Double.compare(latitude, other.latitude) == 0 && Double.compare(longitude, other.longitude) == 0;
	}

	@Override
	public int hashCode() {
		long lat = Double.doubleToLongBits(latitude);
		long lng = Double.doubleToLongBits(longitude);
		return 31 * (int) (lat ^ (lat >>> 32)) + (int) (lng ^ (lng >>> 32));
	}

	@Override
	public String toString() {
		return "LatLng(" + latitude + ", " + longitude + ")";
	}
}
