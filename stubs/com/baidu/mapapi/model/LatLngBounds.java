/*
 * Stand-in for the Baidu map SDK's LatLngBounds: the smallest latitude/longitude box holding every
 * point given to its Builder (a single point gives a box of one point).
 */
package com.baidu.mapapi.model;

public final class LatLngBounds {

	public final LatLng northeast;
	public final LatLng southwest;

	LatLngBounds(LatLng northeast, LatLng southwest) {
		this.northeast = northeast;
		this.southwest = southwest;
	}

	public LatLng getCenter() {
		return new LatLng((northeast.latitude + southwest.latitude) / 2, (northeast.longitude + southwest.longitude) / 2);
	}

	public boolean contains(LatLng point) {
		return point != null
				&& point.latitude >= southwest.latitude && point.latitude <= northeast.latitude
				&& point.longitude >= southwest.longitude && point.longitude <= northeast.longitude;
	}

	@Override
	public String toString() {
		return "LatLngBounds(southwest=" + southwest + ", northeast=" + northeast + ")";
	}

	public static final class Builder {
		private boolean empty = true;
		private double north;
		private double south;
		private double east;
		private double west;

		public Builder() {
		}

		/**
		 * Null points are ignored.
		 */
		public Builder include(LatLng point) {
			if (point != null) {
				if (empty) {
					north = south = point.latitude;
					east = west = point.longitude;
					empty = false;
				} else {
					north = Math.max(north, point.latitude);
					south = Math.min(south, point.latitude);
					east = Math.max(east, point.longitude);
					west = Math.min(west, point.longitude);
				}
			}
			return this;
		}

		/**
		 * Null when no point was included.
		 */
		public LatLngBounds build() {
			if (empty) {
				return null;
			}
			return new LatLngBounds(new LatLng(north, east), new LatLng(south, west));
		}
	}
}
