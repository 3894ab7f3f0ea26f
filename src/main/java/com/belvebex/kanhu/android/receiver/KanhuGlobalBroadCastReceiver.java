/*
 * Runs at most one network location look-up at a time on request of local broadcasts and replies
 * with another local broadcast. onReceive keeps the application context and dispatches to start or
 * stop. startLocationClient creates a location client, registers the listener and posts a
 * recurring time-out check on the main looper. Whichever comes first, a usable fix in the listener
 * or the time-out in the check, calls stopLocationClient and then sends the reply, so each start
 * gets at most one reply. The fields of this one instance are shared by onReceive, the listener
 * and the check.
 */
package com.belvebex.kanhu.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.belvebex.kanhu.android.common.KanhuAndroidUtils;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;
import com.belvebex.mapyou.lib.android.domain.EnumBroadcastType;

/**
 * App-wide local receiver (registered by KanhuApplication for INTENT_GLOBAL_BROADCAST_RECEIVER).
 * BROADCAST_START_LOC_CLIENT starts a network location client; the first fix is sent back as
 * INTENT_GET_LOCATION_BROADCAST_RECEIVER, or INTENT_LOCATION_TIMEOUT_BROADCAST_RECEIVER when none
 * comes within GET_LOCATION_TIMEOUT. BROADCAST_STOP_LOC_CLIENT stops the client without a reply.
 * The senders use sendBroadcastSync, so this only starts or stops work and replies later.
 */
public class KanhuGlobalBroadCastReceiver extends BroadcastReceiver {

	/**
	 * Set on every broadcast; the listener and the time-out check need it to send their replies
	 * after onReceive has returned.
	 */
	private Context appContext;
	/**
	 * Non-null exactly while a look-up runs; the listener and the check test it, so events that
	 * arrive after a stop are ignored.
	 */
	private LocationManagerProxy locationClient;
	/**
	 * Elapsed-realtime milliseconds at the start, so changes to the wall clock do not move the
	 * time-out.
	 */
	private long locationStartTime;

	/**
	 * Bound to the main looper, so the check always runs on the main thread whatever thread builds
	 * the receiver.
	 */
	private final Handler timeoutHandler = new Handler(Looper.getMainLooper());
	private final Runnable timeoutCheck = new Runnable() {
		public void run() {
			if (locationClient == null) {
				return;
			}
			// Say the time-out is 10000 ms and the checks run every 3000 ms: a start at 0 is
			// checked at 3000, 6000, 9000 and 12000 ms, and the time-out is sent at 12000 ms, so
			// the reply can come up to one interval late.
			if (SystemClock.elapsedRealtime() - locationStartTime >= MapyouAndroidConstants.GET_LOCATION_TIMEOUT) {
				// Stopping first clears locationClient, so a fix arriving afterwards is ignored
				// and only the time-out is reported.
				stopLocationClient();
				LocalBroadcastManager.getInstance(appContext).sendBroadcast(new Intent("INTENT_LOCATION_TIMEOUT_BROADCAST_RECEIVER"));
			} else {
				timeoutHandler.postDelayed(this, MapyouAndroidConstants.LOCATION_TIMEOUT_CHECK_INTERVAL);
			}
		}
	};

	private final AMapLocationListener locationListener = new AMapLocationListener() {
		public void onLocationChanged(AMapLocation loc) {
			// A null fix or one with a non-zero error code is skipped, and the look-up keeps
			// waiting for a usable fix or the time-out.
			if (locationClient == null || loc == null || loc.getAMapException().getErrorCode() != 0) {
				return;
			}
			// Stopped before replying, so later fixes and the pending check send nothing more.
			stopLocationClient();
			Intent intent = new Intent("INTENT_GET_LOCATION_BROADCAST_RECEIVER");
			// The types match the reader: doubles for lat/lng, a float radius.
			intent.putExtra("KEY_GCM_REQUEST_LOCATION_LAT", loc.getLatitude());
			intent.putExtra("KEY_GCM_REQUEST_LOCATION_LNG", loc.getLongitude());
			intent.putExtra("KEY_GCM_REQUEST_LOCATION_RADIUS", loc.getAccuracy());
			// The address text of the fix is turned into the app's address string before it is
			// sent.
			intent.putExtra("KEY_GCM_REQUEST_LOCATION_ADDRESS", KanhuAndroidUtils.getAddressStringByAddrStr(appContext, loc.getAddress()));
			LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
		}

		public void onLocationChanged(Location location) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	};

	@Override
	public void onReceive(Context context, Intent intent) {
		// The application context is kept rather than the caller's, because replies are sent long
		// after onReceive returns.
		appContext = context.getApplicationContext();
		// The extra is compared with equals on the enum constants, so a missing or different value
		// matches neither branch and is ignored.
		Object broadcastType = intent.getSerializableExtra("GLOBAL_BROADCAST_TYPE");
		if (EnumBroadcastType.BROADCAST_START_LOC_CLIENT.equals(broadcastType)) {
			startLocationClient();
		} else if (EnumBroadcastType.BROADCAST_STOP_LOC_CLIENT.equals(broadcastType)) {
			stopLocationClient();
		}
	}

	/**
	 * A start while a client runs begins a fresh look-up with a fresh time-out.
	 */
	private void startLocationClient() {
		stopLocationClient();
		locationClient = LocationManagerProxy.getInstance(appContext);
		// Asks for updates every 2000 ms with no minimum distance; only the first usable fix is
		// used.
		locationClient.requestLocationData("lbs", 2000L, 0, locationListener);
		// The sender labels the result as a network location.
		locationClient.setGpsEnable(false);
		locationStartTime = SystemClock.elapsedRealtime();
		// The first check runs one interval after the start and re-posts itself until the look-up
		// is answered or timed out.
		timeoutHandler.postDelayed(timeoutCheck, MapyouAndroidConstants.LOCATION_TIMEOUT_CHECK_INTERVAL);
	}

	private void stopLocationClient() {
		// The pending check is removed even when no client runs, so a stop always cancels it.
		timeoutHandler.removeCallbacks(timeoutCheck);
		if (locationClient != null) {
			locationClient.removeUpdates(locationListener);
			// Clearing the field marks the look-up as over for the listener and for the check.
			locationClient.destroy();
			locationClient = null;
		}
	}
}
