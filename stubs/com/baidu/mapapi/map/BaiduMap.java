/*
 * Stand-in for the Baidu map SDK's BaiduMap: the real one renders tiles natively. The stand-in
 * draws nothing; it keeps what the app puts on the map (overlays, the shown info window, the
 * my-location layer), the map status (centre and zoom) and the listeners, so that a run can read
 * them and fire a click. Camera changes (set or animate) apply at once.
 */
package com.baidu.mapapi.map;

import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {

	public interface OnMapClickListener {
		void onMapClick(LatLng point);

		boolean onMapPoiClick(MapPoi poi);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	/** The map opens over Beijing at a city-wide zoom. */
	private static final LatLng INITIAL_CENTRE = new LatLng(39.915, 116.404);
	private static final float INITIAL_ZOOM = 12f;

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final UiSettings uiSettings = new UiSettings();
	private final Projection projection = new Projection(this);
	private View view;
	private MapStatus mapStatus = new MapStatus(INITIAL_CENTRE, INITIAL_ZOOM);
	private InfoWindow shownInfoWindow;
	private boolean myLocationEnabled;
	private MyLocationConfiguration myLocationConfiguration;
	private MyLocationData myLocationData;
	private OnMapClickListener onMapClickListener;
	private OnMarkerClickListener onMarkerClickListener;
	private OnMapLoadedCallback onMapLoadedCallback;

	/**
	 * @param view the view showing this map (its size drives the projection); may be null and set
	 *             later
	 */
	BaiduMap(View view) {
		this.view = view;
	}

	void setView(View view) {
		this.view = view;
	}

	/**
	 * Drops every overlay and the info window. Overlays removed this way ignore a later remove().
	 */
	public synchronized void clear() {
		for (Overlay overlay : overlays) {
			overlay.map = null;
		}
		overlays.clear();
		shownInfoWindow = null;
	}

	/**
	 * Adds the overlay described by the options and returns it (a Marker, Circle or Polyline). The
	 * overlay copies the options, so they may be changed and added again.
	 */
	public synchronized Overlay addOverlay(OverlayOptions options) {
		if (options == null) {
			return null;
		}
		Overlay overlay = options.createOverlay();
		overlay.map = this;
		overlays.add(overlay);
		return overlay;
	}

	synchronized void removeOverlay(Overlay overlay) {
		overlays.remove(overlay);
	}

	/**
	 * For tests: the overlays on the map, in the order they were added.
	 */
	public synchronized List<Overlay> getOverlays() {
		return new ArrayList<Overlay>(overlays);
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public boolean isMyLocationEnabled() {
		return myLocationEnabled;
	}

	/** Spelled as in the SDK. */
	public void setMyLocationConfigeration(MyLocationConfiguration configuration) {
		myLocationConfiguration = configuration;
	}

	public MyLocationConfiguration getMyLocationConfiguration() {
		return myLocationConfiguration;
	}

	public void setMyLocationData(MyLocationData data) {
		myLocationData = data;
	}

	public MyLocationData getMyLocationData() {
		return myLocationData;
	}

	/** Replaces the previous listener. */
	public void setOnMapClickListener(OnMapClickListener listener) {
		onMapClickListener = listener;
	}

	public OnMapClickListener getOnMapClickListener() {
		return onMapClickListener;
	}

	/** Replaces the previous listener. */
	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	public OnMarkerClickListener getOnMarkerClickListener() {
		return onMarkerClickListener;
	}

	/**
	 * The map has nothing to load, so the callback runs once, posted to the main thread. A callback
	 * set again before it ran replaces the earlier one, which then never runs.
	 */
	public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
		synchronized (this) {
			onMapLoadedCallback = callback;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				OnMapLoadedCallback toRun;
				synchronized (BaiduMap.this) {
					toRun = onMapLoadedCallback;
					onMapLoadedCallback = null;
				}
				if (toRun != null) {
					toRun.onMapLoaded();
				}
			}
		});
	}

	/** Applied at once; nothing is animated. */
	public void animateMapStatus(MapStatusUpdate update) {
		setMapStatus(update);
	}

	public synchronized void setMapStatus(MapStatusUpdate update) {
		if (update != null) {
			mapStatus = update.apply(mapStatus, getViewWidth(), getViewHeight());
		}
	}

	public synchronized MapStatus getMapStatus() {
		return mapStatus;
	}

	/**
	 * Shows the window in place of any other. Its view is measured and laid out here, as the real
	 * map does when it draws the window, so the view has a size; showing again redraws a changed
	 * view.
	 */
	public void showInfoWindow(InfoWindow infoWindow) {
		if (infoWindow != null && infoWindow.getView() != null) {
			View windowView = infoWindow.getView();
			int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			windowView.measure(unspecified, unspecified);
			windowView.layout(0, 0, windowView.getMeasuredWidth(), windowView.getMeasuredHeight());
			windowView.invalidate();
		}
		synchronized (this) {
			shownInfoWindow = infoWindow;
		}
	}

	/** Safe when no window is shown. */
	public synchronized void hideInfoWindow() {
		shownInfoWindow = null;
	}

	/**
	 * For tests: the info window shown now, or null.
	 */
	public synchronized InfoWindow getShownInfoWindow() {
		return shownInfoWindow;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public Projection getProjection() {
		return projection;
	}

	/** The width of the map view, or of the screen before the view is laid out. */
	int getViewWidth() {
		if (view != null && view.getWidth() > 0) {
			return view.getWidth();
		}
		return screenMetrics().widthPixels;
	}

	/** The height of the map view, or of the screen before the view is laid out. */
	int getViewHeight() {
		if (view != null && view.getHeight() > 0) {
			return view.getHeight();
		}
		return screenMetrics().heightPixels;
	}

	private DisplayMetrics screenMetrics() {
		if (view != null) {
			return view.getResources().getDisplayMetrics();
		}
		return Resources.getSystem().getDisplayMetrics();
	}
}
