/*
 * Stand-in for the Baidu map SDK's MKOLSearchRecord: a city offering an offline map.
 */
package com.baidu.mapapi.map.offline;

public class MKOLSearchRecord {

	public int cityID;
	public String cityName;

	public MKOLSearchRecord() {
	}
}
