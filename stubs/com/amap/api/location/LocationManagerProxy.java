/*
 * Stand-in for the AMap location SDK's LocationManagerProxy: hands on to Android's LocationManager.
 * requestLocationData registers with the network provider ("lbs" is the network provider) and,
 * while GPS is enabled (setGpsEnable(true)), with the GPS provider too. Each platform fix reaches
 * the listener on the main thread as an AMapLocation; its address comes from the platform Geocoder
 * when that knows one, else it is null. Each getInstance call makes a new client, so separately
 * kept clients do not stop each other. destroy() stops all updates and leaves the client usable.
 */
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LocationManagerProxy {

	/** The SDK's name of its network provider. */
	static final String NETWORK_PROVIDER_NAME = "lbs";

	private static final String TAG = "MAPYOU_ANDROID";

	private final Context context;
	private final LocationManager locationManager;
	private boolean gpsEnabled;
	/** Active requests, by listener. */
	private final Map<AMapLocationListener, Request> requests = new LinkedHashMap<AMapLocationListener, Request>();

	private LocationManagerProxy(Context context) {
		this.context = context.getApplicationContext() == null ? context : context.getApplicationContext();
		this.locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy(context);
	}

	/**
	 * Starts updates for the listener (replacing its earlier request): every minTime ms or
	 * minDistance metres, from the given provider ("lbs" or "network" = network, "gps" = GPS) and,
	 * while GPS is enabled, from GPS as well.
	 */
	public synchronized void requestLocationData(String provider, long minTime, float minDistance, AMapLocationListener listener) {
		if (listener == null) {
			return;
		}
		removeUpdates(listener);
		Request request = new Request(listener, toPlatformProvider(provider), minTime, minDistance);
		requests.put(listener, request);
		request.register(request.provider);
		if (gpsEnabled) {
			request.register(LocationManager.GPS_PROVIDER);
		}
	}

	/** Adds (true) or drops (false) GPS fixes for the current and later requests. */
	public synchronized void setGpsEnable(boolean enable) {
		gpsEnabled = enable;
		for (Request request : requests.values()) {
			if (enable) {
				request.register(LocationManager.GPS_PROVIDER);
			} else if (!LocationManager.GPS_PROVIDER.equals(request.provider)) {
				request.unregister(LocationManager.GPS_PROVIDER);
			}
		}
	}

	/** Stops the listener's updates; may be called from inside its callback. */
	public synchronized void removeUpdates(AMapLocationListener listener) {
		Request request = requests.remove(listener);
		if (request != null) {
			request.unregisterAll();
		}
	}

	/** Stops every update and turns GPS off; the client can be used again afterwards. */
	public synchronized void destroy() {
		for (Request request : new ArrayList<Request>(requests.values())) {
			request.unregisterAll();
		}
		requests.clear();
		gpsEnabled = false;
	}

	private static String toPlatformProvider(String provider) {
		if (provider == null || NETWORK_PROVIDER_NAME.equalsIgnoreCase(provider)) {
			return LocationManager.NETWORK_PROVIDER;
		}
		return provider;
	}

	private AMapLocation toAMapLocation(Location location) {
		AMapLocation aMapLocation = new AMapLocation(location);
		aMapLocation.setAddress(lookUpAddress(location));
		return aMapLocation;
	}

	/** The platform geocoder's address lines joined, or null when it has none. */
	private String lookUpAddress(Location location) {
		try {
			if (!Geocoder.isPresent()) {
				return null;
			}
			List<Address> addresses = new Geocoder(context, Locale.getDefault()).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
			if (addresses == null || addresses.isEmpty()) {
				return null;
			}
			Address address = addresses.get(0);
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
				if (address.getAddressLine(i) != null) {
					sb.append(address.getAddressLine(i));
				}
			}
			return sb.length() == 0 ? null : sb.toString();
		} catch (Exception e) {
			Log.d(TAG, "No address for the location: " + e);
			return null;
		}
	}

	/** One listener's registrations with the platform, one per platform provider. */
	private class Request {
		final AMapLocationListener listener;
		final String provider;
		final long minTime;
		final float minDistance;
		final Map<String, LocationListener> registered = new LinkedHashMap<String, LocationListener>();

		Request(AMapLocationListener listener, String provider, long minTime, float minDistance) {
			this.listener = listener;
			this.provider = provider;
			this.minTime = minTime;
			this.minDistance = minDistance;
		}

		void register(String platformProvider) {
			if (registered.containsKey(platformProvider)) {
				return;
			}
			LocationListener forwarder = new Forwarder(listener);
			try {
				locationManager.requestLocationUpdates(platformProvider, minTime, minDistance, forwarder, Looper.getMainLooper());
				registered.put(platformProvider, forwarder);
			} catch (RuntimeException e) {
				// no such provider, or no location permission
				Log.e(TAG, "Cannot request locations from " + platformProvider, e);
			}
		}

		void unregister(String platformProvider) {
			LocationListener forwarder = registered.remove(platformProvider);
			if (forwarder != null) {
				locationManager.removeUpdates(forwarder);
			}
		}

		void unregisterAll() {
			for (String platformProvider : new ArrayList<String>(registered.keySet())) {
				unregister(platformProvider);
			}
		}
	}

	/** Passes platform callbacks on to the app's listener, fixes as AMapLocation. */
	private class Forwarder implements LocationListener {
		private final AMapLocationListener listener;

		Forwarder(AMapLocationListener listener) {
			this.listener = listener;
		}

		@Override
		public void onLocationChanged(Location location) {
			if (location != null) {
				listener.onLocationChanged(toAMapLocation(location));
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			listener.onStatusChanged(provider, status, extras);
		}

		@Override
		public void onProviderEnabled(String provider) {
			listener.onProviderEnabled(provider);
		}

		@Override
		public void onProviderDisabled(String provider) {
			listener.onProviderDisabled(provider);
		}
	}
}
