/*
 * Stand-in for the Baidu map SDK's MKOLUpdateElement: the download state of one city's offline map.
 */
package com.baidu.mapapi.map.offline;

public class MKOLUpdateElement {

	public int cityID;
	public String cityName;
	/** Percent downloaded. */
	public int ratio;

	public MKOLUpdateElement() {
	}
}
