/*
 * Stand-in for the Baidu map SDK's SupportMapFragment: a support-library Fragment showing a map.
 * Its BaiduMap exists from onCreate on; its view is a stand-in MapView.
 */
package com.baidu.mapapi.map;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

	private BaiduMapOptions options;
	private BaiduMap baiduMap;
	private MapView mapView;

	public SupportMapFragment() {
	}

	public static SupportMapFragment newInstance(BaiduMapOptions options) {
		SupportMapFragment fragment = new SupportMapFragment();
		fragment.options = options;
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (baiduMap == null) {
			baiduMap = new BaiduMap(null);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mapView = new MapView(getActivity(), baiduMap);
		if (options != null) {
			// Only the zoom-controls setting is applied; compassEnabled is ignored here, unlike
			// the Baidu SDK's fragment, which applies both.
			mapView.showZoomControls(options.zoomControlsEnabled);
		}
		return mapView;
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mapView != null) {
			mapView.onResume();
		}
	}

	@Override
	public void onPause() {
		if (mapView != null) {
			mapView.onPause();
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		if (mapView != null) {
			mapView.onDestroy();
		}
		super.onDestroy();
	}

	/** Null before onCreate. */
	public BaiduMap getBaiduMap() {
		return baiduMap;
	}
}
