/*
 * Drives KanhuLocationListener through the AMap LocationManagerProxy under Robolectric and checks
 * what it does with a fix. Each test builds a proxy and a listener tied to a CallRecord and to a
 * main-looper handler that only counts messages. waitForMessages then polls that count while
 * idling the main looper, where the listener's reply lands. The first test feeds fixes through the
 * shared giveFix helper; the second calls onLocationChanged directly with a failed fix.
 */
package com.belvebex.kanhu.android.listener;

import static com.belvebex.mapyou.lib.android.activity.GroupTestWorld.giveFix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.location.core.AMapLocException;
import com.belvebex.kanhu.android.R;
import com.belvebex.kanhu.android.app.KanhuApplication;
import com.belvebex.mapyou.lib.android.domain.entity.CallRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * A position given through the platform location shadow reaches KanhuLocationListener as the call
 * monitor wires it (network only, every 2000 ms): the first fix is written onto the local call
 * record, the caller's handler is told, and the listener stops listening.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = KanhuApplication.class)
public class KanhuLocationListenerTest {

	private Context context;
	private LocationManager locationManager;
	/**
	 * Number of messages the handler has received; reset in setUp so each test starts at zero.
	 */
	private int messages;
	private Handler handler;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		messages = 0;
		// Bound to the main looper, so messages are handled only when that looper is idled, as
		// waitForMessages does.
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				messages++;
			}
		};
	}

	/** The upload runs on a worker thread and reports back on the main thread. */
	private void waitForMessages(int expected, long timeoutMillis) throws InterruptedException {
		// Deadline on the monotonic nanosecond clock; 20000 ms becomes 20,000,000,000 ns.
		long end = System.nanoTime() + timeoutMillis * 1000000L;
		// Returns as soon as the count reaches expected or the deadline passes; it never fails by
		// itself, so the caller's assertEquals reports a missing message.
		while (messages < expected && System.nanoTime() < end) {
			Thread.sleep(20);
			// Idling runs whatever has been posted to the main looper so far, which is where
			// handleMessage increments the count.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void firstFixIsStoredAndListeningStops() throws Exception {
		CallRecord callRecord = new CallRecord();
		LocationManagerProxy client = LocationManagerProxy.getInstance(context);
		KanhuLocationListener listener = new KanhuLocationListener(context, handler, callRecord, 42L, client);
		// Network positions every 2000 ms with a minimum distance of 0; GPS is switched off
		// afterwards so only the network fix below is expected to reach the listener.
		client.requestLocationData("lbs", 2000L, 0, listener);
		client.setGpsEnable(false);

		giveFix(LocationManager.NETWORK_PROVIDER, 39.983424, 116.322987, 35f);
		// Allows up to 20 s for the first reply; the wait ends early once the message arrives.
		waitForMessages(1, 20000);

		assertEquals(1, messages);
		assertEquals(39.983424, callRecord.myLat.doubleValue(), 1e-9);
		assertEquals(116.322987, callRecord.myLng.doubleValue(), 1e-9);
		assertEquals(35f, callRecord.myRadius.floatValue(), 0f);
		// the stand-in location client knows no address
		assertEquals(context.getString(R.string.no_address_info), callRecord.myAddress);

		// the listener removed itself: a later fix changes nothing
		giveFix(LocationManager.NETWORK_PROVIDER, 40.056885, 116.308149, 80f);
		// A short wait for a second message that must not come; the count is expected to stay at
		// 1.
		waitForMessages(2, 1000);
		assertEquals(1, messages);
		assertEquals(39.983424, callRecord.myLat.doubleValue(), 1e-9);
		// The platform shadow holds no update listeners, so the removal reached LocationManager
		// itself.
		assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void aFailedFirstFixStillTellsTheCaller() throws Exception {
		LocationManagerProxy client = LocationManagerProxy.getInstance(context);
		KanhuLocationListener listener = new KanhuLocationListener(context, handler, new CallRecord(), 42L, client);
		client.requestLocationData("lbs", 2000L, 0, listener);
		// a fix that reports a timeout
		AMapLocation failed = new AMapLocation(new Location(LocationManager.NETWORK_PROVIDER));
		// The exception is set on the fix's field reflectively; the test expects a fix carrying it
		// to still produce exactly one message.
		ReflectionHelpers.setField(failed, "aMapException", new AMapLocException(4, "timeout"));
		// Called directly rather than through giveFix, so no platform position is involved.
		listener.onLocationChanged(failed);
		waitForMessages(1, 1000);
		assertEquals(1, messages);
	}
}
