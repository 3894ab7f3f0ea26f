/*
 * Stand-in for the Baidu map SDK's MapPoi: a point of interest tapped on the map. The stand-in map
 * has no points of interest; the type exists for OnMapClickListener.onMapPoiClick.
 */
package com.baidu.mapapi.map;

public final class MapPoi {

	MapPoi() {
	}
}
