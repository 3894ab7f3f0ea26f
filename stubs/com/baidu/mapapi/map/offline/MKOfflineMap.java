/*
 * Stand-in for the Baidu map SDK's MKOfflineMap: downloads of offline city maps. The stand-in map
 * renders no tiles, so a download fetches nothing: it offers a few cities, and start(cityID) runs
 * that city's download as progress, ten percent a step on the main thread, reported to the
 * listener (TYPE_DOWNLOAD_UPDATE, the city id as state) until it is complete.
 */
package com.baidu.mapapi.map.offline;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MKOfflineMap {

	/** Listener event: a city's download progressed; the state is the city id. */
	public static final int TYPE_DOWNLOAD_UPDATE = 0;

	/**
	 * The SDK's offline city list is far longer; this stub always offers just these three ids, and
	 * start refuses any other.
	 */
	private static final int[] CITY_IDS = { 131, 289, 257 };
	private static final String[] CITY_NAMES = { "Beijing", "Shanghai", "Guangzhou" };

	/** Time between two progress steps of a download. */
	private static final long STEP_MILLIS = 300L;

	private final Handler mainThread = new Handler(Looper.getMainLooper());

	/** Download state of each started city, by city id. */
	private final Map<Integer, MKOLUpdateElement> downloads = new HashMap<Integer, MKOLUpdateElement>();

	private MKOfflineMapListener listener;

	public MKOfflineMap() {
	}

	public boolean init(MKOfflineMapListener listener) {
		this.listener = listener;
		return true;
	}

	/** The cities that offer an offline map. */
	public List<MKOLSearchRecord> getOfflineCityList() {
		List<MKOLSearchRecord> cities = new ArrayList<MKOLSearchRecord>();
		for (int i = 0; i < CITY_IDS.length; i++) {
			MKOLSearchRecord city = new MKOLSearchRecord();
			city.cityID = CITY_IDS[i];
			city.cityName = CITY_NAMES[i];
			cities.add(city);
		}
		return cities;
	}

	/**
	 * Starts the city's download; true when it was started or is already under way or done,
	 * false for a city that offers no offline map.
	 */
	public boolean start(int cityID) {
		if (downloads.containsKey(cityID)) {
			return true;
		}
		for (int i = 0; i < CITY_IDS.length; i++) {
			if (CITY_IDS[i] == cityID) {
				MKOLUpdateElement download = new MKOLUpdateElement();
				download.cityID = cityID;
				download.cityName = CITY_NAMES[i];
				downloads.put(cityID, download);
				mainThread.postDelayed(new Step(download), STEP_MILLIS);
				return true;
			}
		}
		return false;
	}

	/** The city's download state once started; null before. */
	public MKOLUpdateElement getUpdateInfo(int cityID) {
		return downloads.get(cityID);
	}

	public void destroy() {
		mainThread.removeCallbacksAndMessages(null);
		listener = null;
	}

	/** One progress step of a download; schedules the next until the city is complete. */
	private class Step implements Runnable {

		private final MKOLUpdateElement download;

		Step(MKOLUpdateElement download) {
			this.download = download;
		}

		@Override
		public void run() {
			// Ten 300 ms steps take a city from 0 to 100 percent in about three seconds; the SDK's
			// ratio follows real downloaded data.
			download.ratio = Math.min(100, download.ratio + 10);
			if (download.ratio < 100) {
				mainThread.postDelayed(this, STEP_MILLIS);
			}
			if (listener != null) {
				listener.onGetOfflineMapState(TYPE_DOWNLOAD_UPDATE, download.cityID);
			}
		}
	}
}
