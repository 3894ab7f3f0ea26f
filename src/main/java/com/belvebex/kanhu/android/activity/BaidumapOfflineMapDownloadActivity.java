/*
 * Lists the cities whose offline maps the map SDK offers and keeps each row's text in step with
 * its download progress. onCreate opens the SDK's offline map object with this screen as its
 * listener, copies the city list once and wires the list view to a string adapter. The SDK then
 * calls onGetOfflineMapState as downloads advance, and every such call or tap rebuilds all rows
 * from the copied list. The offline map object is created in onCreate and destroyed in onDestroy.
 */
package com.belvebex.kanhu.android.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.offline.MKOLSearchRecord;
import com.baidu.mapapi.map.offline.MKOLUpdateElement;
import com.baidu.mapapi.map.offline.MKOfflineMap;
import com.baidu.mapapi.map.offline.MKOfflineMapListener;
import com.belvebex.kanhu.android.R;
import com.belvebex.mapyou.lib.android.activity.AbstractNavigationDrawerActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Offline city maps of the map SDK: one row per city the SDK offers, with the download progress
 * once started; a tap starts (or resumes) that city's download.
 */
public class BaidumapOfflineMapDownloadActivity extends AbstractNavigationDrawerActivity implements MKOfflineMapListener {

	private MKOfflineMap offlineMap;
	/**
	 * Filled once in onCreate and never changed afterwards, so a row's position is also the city's
	 * index here. A null list from the SDK leaves it empty, and the empty view then shows.
	 */
	private List<MKOLSearchRecord> cities = new ArrayList<MKOLSearchRecord>();
	/**
	 * Holds only the display strings, in the same order as cities; refreshCityRows rebuilds it in
	 * full each time.
	 */
	private ArrayAdapter<String> cityAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.baidumap_offline_download);
		setContentView(R.layout.fragment_list_with_empty_container);

		offlineMap = new MKOfflineMap();
		// init takes this activity as the listener that receives the download state callbacks.
		offlineMap.init(this);
		List<MKOLSearchRecord> offlineCityList = offlineMap.getOfflineCityList();
		if (offlineCityList != null) {
			cities.addAll(offlineCityList);
		}

		ListView listView = (ListView) findViewById(android.R.id.list);
		ViewGroup emptyView = (ViewGroup) findViewById(android.R.id.empty);
		TextView emptyText = new TextView(this);
		emptyText.setText(R.string.no_offline_map_available);
		emptyView.addView(emptyText);
		listView.setEmptyView(emptyView);
		// Starts with an empty backing list; refreshCityRows fills the rows once the adapter is
		// attached.
		cityAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		listView.setAdapter(cityAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tapped position indexes cities directly because the rows were built from it
				// in the same order.
				offlineMap.start(cities.get(position).cityID);
				// Rows are rebuilt at once, so the percentage can show as soon as the SDK has
				// update info, without waiting for its first callback.
				refreshCityRows();
			}
		});
		refreshCityRows();
	}

	/** Called by the SDK; for TYPE_DOWNLOAD_UPDATE the state is the city id. */
	@Override
	public void onGetOfflineMapState(int type, int state) {
		// Other callback types leave the rows as they are. The city id carried in state is not
		// used, because all rows are rebuilt anyway.
		if (type == MKOfflineMap.TYPE_DOWNLOAD_UPDATE) {
			refreshCityRows();
		}
	}

	/** "City" before a download, "City  42%" once the SDK has download info for it. */
	private void refreshCityRows() {
		cityAdapter.clear();
		for (MKOLSearchRecord city : cities) {
			// For a city with no download started this gives null, which keeps the plain name.
			MKOLUpdateElement updateInfo = offlineMap.getUpdateInfo(city.cityID);
			cityAdapter.add(updateInfo == null ? city.cityName : city.cityName + "  " + updateInfo.ratio + "%");
		}
		cityAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		// Created in onCreate, so it is never null here; it is released before the activity itself
		// goes.
		offlineMap.destroy();
		super.onDestroy();
	}
}
