package com.belvebex.kanhu.android.systemservice;

import static com.belvebex.kanhu.android.systemservice.CallWorld.OTHER;
import static com.belvebex.kanhu.android.systemservice.CallWorld.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CallLog;
import android.telephony.CellSignalStrength;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.belvebex.kanhu.android.activity.BaiduMapRingingActivity;
import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;
import com.belvebex.mapyou.lib.android.domain.EnumLocationVisibility;
import com.belvebex.mapyou.lib.android.domain.entity.CallRecord;
import com.belvebex.mapyou.lib.android.service.CallRecordService;

import java.util.Arrays;
import java.util.Collection;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SignalStrengthBuilder;

/**
 * The call monitor as the platform runs it: the phone-state broadcasts reach the manifest
 * receiver, which starts CallMonitorSystemService; the other side of the call is a second user
 * whose phone talks to the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CallMonitorSystemServiceTest {

	/** A number whose phone does not run the app. */
	private static final String STRANGER = "13700000003";

	@Rule
	public final CallWorld world = new CallWorld(true);

	@Before
	public void setUp() {
		// Every test starts with my location visible to everyone.
		world.prefs.edit().putInt("SHARED_PREFERRENCE_LOCATION_VISIBILITY", EnumLocationVisibility.EVERYONE.getValueInt()).commit();
	}

	@Test
	public void anIncomingCallSwapsPositionsShowsThemOnTheOverlayAndKeepsTheRecordForTheCallLog() throws Exception {
		long otherId = world.register(OTHER);
		onWifi();
		// Taken before the ring so the call-log row written later carries a date from the start of
		// the call.
		long rang = System.currentTimeMillis();
		world.phoneState(TelephonyManager.EXTRA_STATE_RINGING, OTHER);
		// the other side's phone reports its outgoing call: the server pairs it with mine
		long theirs = world.otherSideCalls(otherId, "OUT");

		// My fix is given only once the service has registered a location listener, so it is not
		// lost.
		givePositionWhenAsked(39.983424, 116.322987);
		// the first poll finds nothing from the other side: the overlay comes with my address only
		waitFor("the overlay is shown", () -> overlay() != null && overlay().isAttachedToWindow());
		assertEquals(View.VISIBLE, overlay().findViewById(R.id.ringing_screen_my_address_container).getVisibility());
		assertEquals(View.GONE, overlay().findViewById(R.id.ringing_screen_the_other_side_address_container).getVisibility());

		// The other side's position is posted only after the overlay is up, so it can arrive only
		// through a later poll.
		world.otherSideIsAt(theirs, "39.915", "116.404", "Other street");
		waitFor("the other side's address is shown", () -> overlay().findViewById(R.id.ringing_screen_the_other_side_address_container).getVisibility() == View.VISIBLE);
		assertEquals("Other street", ((TextView) overlay().findViewById(R.id.ringing_screen_the_other_side_address)).getText().toString());
		assertEquals(View.VISIBLE, overlay().findViewById(R.id.ringing_screen_distance_container).getVisibility());
		waitFor("the static map is shown", () -> overlay().findViewById(R.id.ringing_screen_map_container).getVisibility() == View.VISIBLE);

		// a tap on the overlay opens the call on the map
		long now = SystemClock.uptimeMillis();
		// Down and up at the same point 50 ms apart make a tap with no movement, which the overlay
		// takes as a request to open the map.
		overlay().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		overlay().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		Intent map = shadowOf(world.app).getNextStartedActivity();
		assertEquals(BaiduMapRingingActivity.class.getName(), map.getComponent().getClassName());
		assertEquals(39.915, ((CallRecord) map.getSerializableExtra("KEY_CALL_RECORD")).theOtherSideLat, 1e-9);

		// the call ends; the phone writes its call-log row
		long row = world.callLogRow(OTHER, CallLog.Calls.INCOMING_TYPE, rang);
		world.phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
		// The static overlay field is already cleared once the idle broadcast has been handled.
		assertNull(overlay());
		waitFor("the record is linked to the call log", () -> CallRecordService.getInstance().getCallRecordByLinkedHistoryId(row) != null);
		CallRecord record = CallRecordService.getInstance().getCallRecordByLinkedHistoryId(row);
		assertEquals(OTHER, record.phoneNumber);
		assertEquals(39.983424, record.myLat, 1e-9);
		assertEquals(116.404, record.theOtherSideLng, 1e-9);
		assertEquals("Other street", record.theOtherSideAddress);
		// The small static map was saved as a file, and its name is kept on the record.
		assertTrue(MapyouAndroidCommonUtils.getFileByFileName(world.app, record.staticMapImagePathSmall).exists());
	}

	@Test
	public void onMobileDataTheSignalDecidesWhetherTheServerAndTheStaticMapAreAsked() throws Exception {
		// onWifi is not called here, so the connection is not wifi and the signal readings decide.
		long otherId = world.register(OTHER);
		// no reading yet when the phone rings: the monitor waits for one, and a weak one stops it
		world.phoneState(TelephonyManager.EXTRA_STATE_RINGING, OTHER);
		// No toast yet: the service holds off until a signal reading arrives.
		assertNull(ShadowToast.getLatestToast());
		// -107 dBm is weak enough to stop the monitor for this call, announced by a toast.
		signal(-107);
		assertEquals(world.app.getString(R.string.signal_is_too_week_and_disable_mapyou), ShadowToast.getTextOfLatestToast());
		// Ends the first call so the second ring is handled as a new call.
		world.phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);

		// a fair reading: the server is asked and the positions are swapped, but the signal is too
		// weak on average to fetch a static map
		world.phoneState(TelephonyManager.EXTRA_STATE_RINGING, OTHER);
		// -99 dBm still lets the server be asked, but the toast checked below says it is too weak
		// for the static map download.
		signal(-99);
		world.otherSideIsAt(world.otherSideCalls(otherId, "OUT"), "39.915", "116.404", "Other street");
		waitFor("the other side's address is shown", () -> overlay() != null
				&& overlay().findViewById(R.id.ringing_screen_the_other_side_address_container).getVisibility() == View.VISIBLE);
		assertEquals(world.app.getString(R.string.signal_is_too_week_for_downloading), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, overlay().findViewById(R.id.ringing_screen_map_container).getVisibility());
		world.phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
	}

	@Test
	public void theOtherSideIsPolledOnlyWhenItRunsTheAppAndOnlyWhileTheCallLasts() throws Exception {
		onWifi();
		// a call to a phone without the app: no polling, my position alone brings the overlay
		long dialled = System.currentTimeMillis();
		world.outgoingCall(STRANGER);
		givePositionWhenAsked(39.983424, 116.322987);
		waitFor("the overlay is shown", () -> overlay() != null && overlay().isAttachedToWindow());
		// The overlay appeared before the first outgoing poll interval had passed, so it was shown
		// from my position alone.
		assertTrue("shown before a first poll", System.currentTimeMillis() - dialled < MapyouAndroidConstants.POLL_SLEEP_SECONDS_CALL_OUT[0] * 1000L);
		assertEquals(View.VISIBLE, overlay().findViewById(R.id.ringing_screen_my_address_container).getVisibility());
		world.phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);

		// a call with a user of the app that ends before the first poll: its position is not fetched
		long otherId = world.register(OTHER);
		world.phoneState(TelephonyManager.EXTRA_STATE_RINGING, OTHER);
		long theirs = world.otherSideCalls(otherId, "OUT");
		// A registered location listener is taken as the sign that the service has reached the
		// point where the call is known.
		waitFor("the server knows the call", () -> !locationListeners().isEmpty());
		// Kept in a local so the record can still be checked after the call ends.
		CallRecord record = CallMonitorSystemService.localCallRecord;
		world.phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
		world.otherSideIsAt(theirs, "39.915", "116.404", "Other street");
		// Sleeps past the first incoming poll interval plus 1 s, then runs posted main-thread
		// work, so a poll still running would have had time to write the position.
		Thread.sleep(MapyouAndroidConstants.POLL_SLEEP_SECONDS_CALL_IN[0] * 1000L + 1000);
		shadowOf(Looper.getMainLooper()).idle();
		// Nothing was written: polling stopped with the call.
		assertNull(record.theOtherSideLat);
	}

	@Test
	public void draggingTheOverlayMovesItAndKeepsItsPlaceInsteadOfOpeningTheMap() {
		onWifi();
		world.outgoingCall(STRANGER);
		givePositionWhenAsked(39.983424, 116.322987);
		waitFor("the overlay is shown", () -> overlay() != null && overlay().isAttachedToWindow());

		// the finger goes 100 px down the screen and the overlay follows it, so under the finger
		// the point of the overlay stays the same
		long now = SystemClock.uptimeMillis();
		// DOWN at screen Y 300 and MOVE to 400 make a drag of 100 px.
		overlay().dispatchTouchEvent(touch(now, MotionEvent.ACTION_DOWN, 300));
		overlay().dispatchTouchEvent(touch(now + 50, MotionEvent.ACTION_MOVE, 400));
		overlay().dispatchTouchEvent(touch(now + 100, MotionEvent.ACTION_UP, 400));
		// No activity was started: a drag does not count as a tap.
		assertNull(shadowOf(world.app).getNextStartedActivity());
		// The overlay's new vertical position for outgoing calls is stored as 100.
		assertEquals(100, world.prefs.getInt("SHARED_PREFERRENCE_RINGING_SCREEN_VERTICAL_VALUE_FOR_OUTGOING_CALL", -1));
		world.phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
	}

	/** A touch at the given height on the screen, 20 px below the top of the overlay. */
	private static MotionEvent touch(long time, int action, float screenY) {
		MotionEvent event = MotionEvent.obtain(time, time, action, 10, screenY, 0);
		// setLocation shifts only the view-relative coordinates; getRawY still reports screenY, so
		// the event reads as screenY on screen and 20 px into the overlay.
		event.setLocation(10, 20);
		return event;
	}

	@Test
	public void callsAreNotWatchedWhileThePluginIsOff() {
		world.prefs.edit().putBoolean("CALL_LOCATION_SHARING_PLUGIN_ENABLE_KEY", false).commit();
		// With the plugin off, neither broadcast starts a service, so deliver returns null.
		assertNull(world.phoneState(TelephonyManager.EXTRA_STATE_RINGING, OTHER));
		assertNull(world.outgoingCall(OTHER));
	}

	/** A GSM reading of the given dBm from the platform. */
	private void signal(int dbm) {
		TelephonyManager telephony = (TelephonyManager) world.app.getSystemService(Context.TELEPHONY_SERVICE);
		// The reading is carried by a single GSM cell entry.
		shadowOf(telephony).setSignalStrength(SignalStrengthBuilder.newBuilder()
				.setCellSignalStrengths(Arrays.<CellSignalStrength>asList(CellSignalStrengthGsmBuilder.newBuilder().setRssi(dbm).build()))
				.build());
		// Idling delivers the signal change to listeners on the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Collection<?> locationListeners() {
		return shadowOf((LocationManager) world.app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners();
	}

	private View overlay() {
		// The service's static overlay view; null while none is shown.
		return CallMonitorSystemService.ringingView;
	}

	private void onWifi() {
		ConnectivityManager connectivity = (ConnectivityManager) world.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Connected wifi is set both as the wifi-typed network and as the active one, so either
		// lookup the app makes finds wifi.
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
				true, NetworkInfo.State.CONNECTED);
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		shadowOf(connectivity).setActiveNetworkInfo(wifi);
	}

	/** A network fix from the platform once the monitor asks, after the 2 s it asks between fixes. */
	private void givePositionWhenAsked(double lat, double lng) {
		// Waits until a location listener is registered, so the fix does not arrive before anyone
		// listens.
		waitFor("my position is asked for", () -> !locationListeners().isEmpty());
		CallWorld.giveFix(LocationManager.NETWORK_PROVIDER, lat, lng, 35f);
	}
}
