/*
 * Turns each start command into a LocationRequest that runs on its own and posts one answer to the
 * server, and stops the service once every request has finished. onStartCommand builds the request
 * from the extras and counts it. start takes a wake lock and runs the visibility check. A
 * permitted request either uploads a fake position or starts a location client with a recurring
 * time-out check. The first of a good fix or the time-out marks the request answered and posts a
 * form in the background. After that post, or after a refusal, finishRequest releases everything
 * and lowers the count.
 */
package com.belvebex.kanhu.android.systemservice;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.belvebex.kanhu.android.common.KanhuAndroidUtils;
import com.belvebex.kanhu.android.domain.FakeLocation;
import com.belvebex.mapyou.lib.android.asynctask.CheckIfEnableLocationListenerAsyncTask;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;
import com.belvebex.mapyou.lib.android.domain.EnumLocationType;
import com.belvebex.mapyou.lib.android.domain.EnumLocationVisibility;
import com.belvebex.mapyou.lib.android.http.MapyouRestTemplate;

import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Answers a one-off location request that came by push (GCM_REQUEST_LOCATION_TYPE). If the
 * visibility setting lets the requester see this phone, it takes one fix of the asked type and
 * uploads it; when no fix comes within GET_LOCATION_TIMEOUT it reports the time-out instead. A
 * refused request is dropped without any answer. Every extra arrives as a String.
 *
 * RequestGroupLocationSystemService does the same for group requests through the hooks below.
 */
public class RequestLocationSystemService extends Service {

	/**
	 * Opened in onCreate, before any start command, and read by every request for the visibility
	 * setting and the account id.
	 */
	protected SharedPreferences sharedPref;

	/** Requests still waiting for their answer; the service stops when none is left. */
	private int runningRequestCount = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		sharedPref = getSharedPreferences("COOL_DIAN_SHARED_PREFERRENCES", Context.MODE_PRIVATE);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent or one without extras starts no request; the service then stops at once
		// unless another request is still running.
		if (intent != null && intent.getExtras() != null) {
			Bundle extras = intent.getExtras();
			// Missing extras become null strings, and a missing type falls back to NETWORK.
			LocationRequest locationRequest = new LocationRequest(extras.getString(getRequesterPhoneNumberKey()),
					extras.getString(getRequestIdKey()), getEnumLocationTypeByName(extras.getString(getLocationTypeKey())));
			// Counted before the request starts, so every finishRequest has a matching increment.
			runningRequestCount++;
			locationRequest.start();
		}
		// True only when this command carried nothing and no earlier request is still running.
		if (runningRequestCount == 0) {
			stopSelf();
		}
		// A request lost with the process is not repeated; the requester sees its own time-out.
		return START_NOT_STICKY;
	}

	/** Extra and form field holding the requester's phone number. */
	protected String getRequesterPhoneNumberKey() {
		return "UPLOAD_LOC_INFO_REQUESTER_PHONE_NUMBER";
	}

	/** Extra and form field holding the server id of the request, echoed back in the answer. */
	protected String getRequestIdKey() {
		return "UPLOAD_LOC_INFO_MESSAGE_BASED_LOCATION_ID";
	}

	/** Extra holding the asked location type (GPS or NETWORK). */
	protected String getLocationTypeKey() {
		return "INDIVIDUAL_LOCATION_TYPE";
	}

	protected String getUploadLocationPath() {
		return "/mapyou_china/webservice/messaging_based_location/uploadLocInfo";
	}

	protected String getLocationTimeoutPath() {
		return "/mapyou_china/webservice/messaging_based_location/locationTimeout";
	}

	/**
	 * An empty, missing or unknown type is answered with a network fix.
	 */
	private static EnumLocationType getEnumLocationTypeByName(String name) {
		// equals is called on the constant's name, so a null name simply compares unequal and
		// gives NETWORK.
		return EnumLocationType.GPS.name().equals(name) ? EnumLocationType.GPS : EnumLocationType.NETWORK;
	}

	private void onRequestFinished() {
		runningRequestCount--;
		// Clamped at zero, so an extra finish cannot drive the count negative.
		if (runningRequestCount <= 0) {
			runningRequestCount = 0;
			stopSelf();
		}
	}

	/**
	 * One request from start to answer. It holds a partial wake lock meanwhile; location callbacks,
	 * time-out checks and the end of the upload run on the main thread.
	 */
	private class LocationRequest implements AMapLocationListener {

		private final String requesterPhoneNumber;
		private final String requestId;
		private final EnumLocationType enumLocationType;

		private PowerManager.WakeLock wakeLock;
		private LocationManagerProxy locationClient;
		/** The most accurate satellite fix so far, for a GPS request. */
		private AMapLocation bestGpsLocation;
		/**
		 * Elapsed-realtime milliseconds when the location client started; the overall time-out
		 * counts from here.
		 */
		private long locationStartTime;
		/**
		 * Elapsed time of the first satellite fix; the window for picking the best fix counts from
		 * here, not from the start.
		 */
		private long firstGpsFixTime;
		/**
		 * Set as soon as an answer or time-out post begins; later fixes and checks then do
		 * nothing.
		 */
		private boolean isAnswered = false;
		/**
		 * Guards finishRequest, so the wake lock is released and the count lowered once per
		 * request.
		 */
		private boolean isFinished = false;

		/**
		 * Created while onStartCommand runs on the main thread, so the checks run there alongside
		 * the location callbacks.
		 */
		private final Handler timeoutHandler = new Handler();
		private final Runnable timeoutCheck = new Runnable() {
			public void run() {
				checkTimeout();
			}
		};

		LocationRequest(String requesterPhoneNumber, String requestId, EnumLocationType enumLocationType) {
			this.requesterPhoneNumber = requesterPhoneNumber;
			this.requestId = requestId;
			this.enumLocationType = enumLocationType;
		}

		void start() {
			PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// The tag carries the concrete class name, so group and individual requests can be
			// told apart in wake-lock reports.
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MAPYOU_ANDROID:" + RequestLocationSystemService.this.getClass().getSimpleName());
			// Not reference counted: one release frees the lock however many times it was
			// acquired.
			wakeLock.setReferenceCounted(false);
			wakeLock.acquire();

			// With nothing stored, the default visibility's integer is read and mapped back to the
			// enum.
			EnumLocationVisibility enumLocationVisibility = EnumLocationVisibility.getEnumByInteger(sharedPref.getInt(
					"SHARED_PREFERRENCE_LOCATION_VISIBILITY", MapyouAndroidConstants.DEFAULT_VALUE_LOCATION_VISIBILITY.getValueInt()));
			// Created on the main thread, so requestLocation runs there when the task signals; the
			// message content is not read.
			Handler permittedHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					requestLocation();
				}
			};
			// The task sends a message when the requester may see this phone. When not, it
			// releases the wake lock itself, and the request ends here unanswered.
			new CheckIfEnableLocationListenerAsyncTask(getApplicationContext(), permittedHandler, requesterPhoneNumber,
					enumLocationVisibility, wakeLock) {
				@Override
				protected void onPostExecute(Boolean isPermitted) {
					// The parent's onPostExecute runs first; a refusal then ends the request here
					// without any server post.
					super.onPostExecute(isPermitted);
					if (!isPermitted) {
						Log.d("MAPYOU_ANDROID", "Location request from " + requesterPhoneNumber + " is refused by the visibility setting.");
						finishRequest();
					}
				}
			}.execute();
		}

		private void requestLocation() {
			// With the mock_location meta-data set to "yes", a fixed fake position answers at once.
			if (MapyouAndroidCommonUtils.getMetaValue(getApplicationContext(), "mock_location").equals("yes")) {
				FakeLocation fakeLocation = KanhuAndroidUtils.getRandomFakeLocation();
				// The fake answer carries the requested type, and no client or time-out check is
				// started for it.
				uploadLocation(fakeLocation.getLat(), fakeLocation.getLng(), fakeLocation.getAddress(), fakeLocation.getRadius(), enumLocationType);
				return;
			}
			// An own client, so screens stopping their cached clients do not end this request.
			locationClient = LocationManagerProxy.getInstance(getApplicationContext());
			// Updates every 2000 ms with no minimum distance, delivered to onLocationChanged
			// below.
			locationClient.requestLocationData("lbs", 2000L, 0, this);
			// Satellites only for a GPS request; a network request takes the first network fix.
			locationClient.setGpsEnable(EnumLocationType.GPS.equals(enumLocationType));
			locationStartTime = SystemClock.elapsedRealtime();
			// The first check runs one interval after the start; checkTimeout re-posts itself
			// until the request is answered.
			timeoutHandler.postDelayed(timeoutCheck, MapyouAndroidConstants.LOCATION_TIMEOUT_CHECK_INTERVAL);
		}

		public void onLocationChanged(AMapLocation loc) {
			// Fixes after the answer, null fixes and fixes with a non-zero error code are ignored,
			// and waiting goes on until the time-out.
			if (isAnswered || loc == null || loc.getAMapException().getErrorCode() != 0) {
				return;
			}
			// The provider string is mapped to a type; the result may be null, which a network
			// request reports as NETWORK.
			EnumLocationType fixType = KanhuAndroidUtils.getEnumLocationTypeByBaiduLocType(loc.getProvider());
			if (EnumLocationType.GPS.equals(enumLocationType)) {
				// Network fixes still come in while GPS is on; only a satellite fix answers.
				if (!EnumLocationType.GPS.equals(fixType)) {
					return;
				}
				if (bestGpsLocation == null) {
					bestGpsLocation = loc;
					firstGpsFixTime = SystemClock.elapsedRealtime();
				} else if (loc.hasAccuracy() && bestGpsLocation.hasAccuracy() && loc.getAccuracy() < bestGpsLocation.getAccuracy()) {
					bestGpsLocation = loc;
				}
				// A fix within the radius threshold answers at once; otherwise the best one of the
				// first GPS_RECEIVE_LOCATION_TIME_THRESHOLD ms does.
				if ((bestGpsLocation.hasAccuracy() && bestGpsLocation.getAccuracy() <= MapyouAndroidConstants.GPS_RECEIVE_LOCATION_RADIUS_THRESHOLD)
						|| SystemClock.elapsedRealtime() - firstGpsFixTime >= MapyouAndroidConstants.GPS_RECEIVE_LOCATION_TIME_THRESHOLD) {
					// This path runs only when a new satellite fix arrives, so checkTimeout also
					// tests the window in case none arrives.
					answerWithLocation(bestGpsLocation, EnumLocationType.GPS);
				}
			} else {
				// A network request answers with its first usable fix, whatever provider it came
				// from.
				answerWithLocation(loc, fixType == null ? EnumLocationType.NETWORK : fixType);
			}
		}

		private void checkTimeout() {
			if (isAnswered) {
				return;
			}
			long now = SystemClock.elapsedRealtime();
			// Example: with the first satellite fix at 5000 ms and a window of 8000 ms, any check
			// at 13000 ms or later answers with the best fix even though no new fix came.
			if (bestGpsLocation != null && now - firstGpsFixTime >= MapyouAndroidConstants.GPS_RECEIVE_LOCATION_TIME_THRESHOLD) {
				answerWithLocation(bestGpsLocation, EnumLocationType.GPS);
			} else if (now - locationStartTime >= MapyouAndroidConstants.GET_LOCATION_TIMEOUT) {
				// The client is stopped first, so no fix can arrive between posting the time-out
				// and finishing.
				stopLocationClient();
				uploadLocationTimeout();
			} else {
				timeoutHandler.postDelayed(timeoutCheck, MapyouAndroidConstants.LOCATION_TIMEOUT_CHECK_INTERVAL);
			}
		}

		private void answerWithLocation(AMapLocation loc, EnumLocationType fixType) {
			// Stopping first removes the listener and the pending check, so nothing else can
			// answer this request.
			stopLocationClient();
			// The fix's accuracy in meters is sent as the radius field.
			uploadLocation(loc.getLatitude(), loc.getLongitude(), KanhuAndroidUtils.getAddressStringByAddrStr(getApplicationContext(), loc.getAddress()),
					loc.getAccuracy(), fixType);
		}

		private void stopLocationClient() {
			// Also called from finishRequest after the client may already be gone, so both steps
			// must tolerate repeat calls.
			timeoutHandler.removeCallbacks(timeoutCheck);
			if (locationClient != null) {
				locationClient.removeUpdates(this);
				locationClient.destroy();
				locationClient = null;
			}
		}

		/**
		 * Fields common to the answer and the time-out: who answers, which request, which type.
		 */
		private MultiValueMap<String, String> newAnswerForm(EnumLocationType fixType) {
			MultiValueMap<String, String> form = new LinkedMultiValueMap<String, String>();
			// The own account id from preferences, 0 when none is stored.
			form.add("userId", String.valueOf(sharedPref.getLong("SHARED_PREFERRENCE_MY_ACCOUNT_PRIMARY_KEY", 0L)));
			form.add(getRequestIdKey(), requestId);
			form.add(getRequesterPhoneNumberKey(), requesterPhoneNumber);
			// For a time-out this is the requested type; for an answer it is the type of the fix
			// actually used.
			form.add("UPLOAD_LOC_INFO_LOCATION_TYPE", fixType.name());
			return form;
		}

		private void uploadLocation(double lat, double lng, String address, float radius, EnumLocationType fixType) {
			// Marked before the post starts, so fixes or checks arriving during the upload are
			// ignored.
			isAnswered = true;
			MultiValueMap<String, String> form = newAnswerForm(fixType);
			form.add("UPLOAD_LOC_INFO_LAT", String.valueOf(lat));
			form.add("UPLOAD_LOC_INFO_LNG", String.valueOf(lng));
			form.add("UPLOAD_LOC_INFO_ADDRESS", address);
			form.add("UPLOAD_LOC_INFO_RADIUS", String.valueOf(radius));
			// The device's wall-clock milliseconds at upload, not the time of the fix.
			form.add("UPLOAD_LOC_INFO_RECEIVED_TIME", String.valueOf(System.currentTimeMillis()));
			postToServer(getUploadLocationPath(), form);
		}

		private void uploadLocationTimeout() {
			isAnswered = true;
			// The time-out form has only the common fields and no coordinates.
			postToServer(getLocationTimeoutPath(), newAnswerForm(enumLocationType));
		}

		private void postToServer(final String path, final MultiValueMap<String, String> form) {
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					// Any failure of the post is only logged; the request still finishes and the
					// post is not retried.
					try {
						// A new template for each post, using the longer read time-out from the
						// shared constants.
						MapyouRestTemplate rest = new MapyouRestTemplate(MapyouAndroidConstants.LONG_TIME_OUT_FOR_SERVER_READ_DATA);
						rest.exchange(MapyouAndroidCommonUtils.getFullURL(getApplicationContext(), path), HttpMethod.POST,
								rest.getHttpEntity(form, MediaType.APPLICATION_FORM_URLENCODED), String.class);
					} catch (Exception e) {
						Log.e("MAPYOU_ANDROID", "Error in class " + RequestLocationSystemService.this.getClass().getSimpleName() + " when posting to " + path, e);
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					// Runs on the main thread after the post, whether it succeeded or not.
					finishRequest();
				}
			}.execute();
		}

		private void finishRequest() {
			// A second call returns at once, so the count is lowered only once per request.
			if (isFinished) {
				return;
			}
			isFinished = true;
			stopLocationClient();
			// Released only after the post has ended, so the phone stays awake through the upload.
			MapyouAndroidCommonUtils.releaseWakeLock(getApplicationContext(), wakeLock);
			onRequestFinished();
		}

		public void onLocationChanged(Location location) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	}
}
