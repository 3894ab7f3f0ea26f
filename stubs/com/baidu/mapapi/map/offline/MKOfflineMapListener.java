/*
 * Stand-in for the Baidu map SDK's MKOfflineMapListener: told about offline map downloads.
 */
package com.baidu.mapapi.map.offline;

public interface MKOfflineMapListener {

	/**
	 * @param type  what happened, e.g. MKOfflineMap.TYPE_DOWNLOAD_UPDATE
	 * @param state for a download update, the city id
	 */
	void onGetOfflineMapState(int type, int state);
}
