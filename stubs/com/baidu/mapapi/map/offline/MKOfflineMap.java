/*
 * Stand-in for the Baidu map SDK's MKOfflineMap: downloads of offline city maps. The stand-in map
 * renders no tiles, so there are no offline maps: no city is offered (getOfflineCityList gives
 * null), nothing can be started and no city has download info.
 */
package com.baidu.mapapi.map.offline;

import java.util.List;

public class MKOfflineMap {

	/** Listener event: a city's download progressed; the state is the city id. */
	public static final int TYPE_DOWNLOAD_UPDATE = 0;

	private MKOfflineMapListener listener;

	public MKOfflineMap() {
	}

	public boolean init(MKOfflineMapListener listener) {
		this.listener = listener;
		return true;
	}

	/** Null: no city offers an offline map. */
	public List<MKOLSearchRecord> getOfflineCityList() {
		return null;
	}

	/** False: there is no offline map to download. */
	public boolean start(int cityID) {
		return false;
	}

	/** Null: no download has been started. */
	public MKOLUpdateElement getUpdateInfo(int cityID) {
		return null;
	}

	public void destroy() {
		listener = null;
	}
}
