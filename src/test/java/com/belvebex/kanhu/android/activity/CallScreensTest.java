/*
 * Robolectric tests of the call screens against the CallWorld rule, which supplies the app, the
 * call log, contacts and phone state. Each test seeds data with aCallWithPositions, opens a
 * screen, waits with waitFor until the asynchronous loading has drawn the rows, then checks the
 * views and the intents that clicks start. Two tests hold AsyncTasks in lookups and replay a
 * recycled row's lookups out of order, to check that an older bind's results do not overwrite a
 * newer one. The offline-map test moves the download on by advancing the main looper's clock.
 */
package com.belvebex.kanhu.android.activity;

import static com.belvebex.kanhu.android.systemservice.CallWorld.OTHER;
import static com.belvebex.kanhu.android.systemservice.CallWorld.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.belvebex.kanhu.android.systemservice.CallWorld;
import com.belvebex.kanhu.android.R;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.domain.EnumInOut;
import com.belvebex.mapyou.lib.android.domain.entity.CallRecord;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The call screens over the phone's call log and the call records the monitor kept: the call
 * history, a contact's profile, a call on the map, and the offline maps.
 */
@RunWith(RobolectricTestRunner.class)
public class CallScreensTest {

	/**
	 * A number with a missed call in the log but no call record, as opposed to OTHER.
	 */
	private static final String STRANGER = "13700000003";

	@Rule
	public final CallWorld world = new CallWorld(false);

	/**
	 * The tasks holdLookups captures, in the order they were submitted.
	 */
	private final List<Runnable> lookups = new ArrayList<Runnable>();

	@Test
	public void theCallHistoryGroupsTheCallLogByNumberWithThePositionsAndOpensWhatARowShows() {
		CallRecord record = aCallWithPositions();
		HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
		ListView list = (ListView) home.findViewById(android.R.id.list);
		// The second condition waits for the record's addresses, not just for the rows to exist.
		waitFor("both rows, with the call's addresses", () -> list.getChildCount() == 2
				&& list.getChildAt(0).findViewById(R.id.call_log_my_address_container).getVisibility() == View.VISIBLE);

		View row = list.getChildAt(0);
		assertEquals(OTHER, text(row, R.id.phone_number));
		// OTHER's incoming and outgoing calls, 10 and 8 minutes ago, are grouped into one row with
		// a count of 2.
		assertEquals("(2)", text(row, R.id.call_history_call_count));
		assertEquals("Other street", text(row, R.id.call_history_the_other_side_address));
		assertEquals("My street", text(row, R.id.call_history_my_address));
		// A BitmapDrawable shows the small static map file was read and set.
		assertTrue(((ImageView) row.findViewById(R.id.call_history_map_icon)).getDrawable() instanceof BitmapDrawable);
		// The stranger's call an hour ago is older, so its row comes second.
		View strangerRow = list.getChildAt(1);
		assertEquals(STRANGER, text(strangerRow, R.id.phone_number));
		// The stranger has no call record, so no address is shown.
		assertEquals(View.GONE, strangerRow.findViewById(R.id.call_log_the_other_side_address_container).getVisibility());

		// Each of the row's three targets starts something different: the middle calls back, the
		// thumbnail opens the profile, the map icon opens the map with the record.
		row.findViewById(R.id.list_item_middle_container).performClick();
		Intent callBack = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, callBack.getAction());
		assertEquals("tel:" + OTHER, callBack.getDataString());
		row.findViewById(R.id.block_thumbnail_container).performClick();
		Intent profile = shadowOf(home).getNextStartedActivity();
		assertEquals(ProfileDetailActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(OTHER, profile.getStringExtra("INTENT_KEY_PHONE_NUMBER_PROFILE_DETAIL"));
		row.findViewById(R.id.call_history_map_icon).performClick();
		Intent map = shadowOf(home).getNextStartedActivity();
		assertEquals(BaiduMapActivity.class.getName(), map.getComponent().getClassName());
		// The latitude shows the whole record travelled as a Serializable extra.
		assertEquals(record.theOtherSideLat, ((CallRecord) map.getSerializableExtra("KEY_CALL_RECORD")).theOtherSideLat);
		// a call without a record has no map to open
		strangerRow.findViewById(R.id.call_history_map_icon).performClick();
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void aProfileListsTheCallsWithThatNumberWithTheirPositionsAndShowsOneOnTheMap() {
		aCallWithPositions();
		Intent intent = new Intent(world.app, ProfileDetailActivity.class).putExtra("INTENT_KEY_PHONE_NUMBER_PROFILE_DETAIL", OTHER);
		ProfileDetailActivity profile = Robolectric.buildActivity(ProfileDetailActivity.class, intent).setup().get();
		assertEquals(OTHER, text(profile.getWindow().getDecorView(), R.id.profile_detail_phone_number));
		ListView list = (ListView) profile.findViewById(android.R.id.list);
		// The visible distance container shows the record's two positions were loaded into the
		// row.
		waitFor("the call with its distance", () -> list.getChildCount() == 1
				&& list.getChildAt(0).findViewById(R.id.list_item_profile_detail_distance_container).getVisibility() == View.VISIBLE);

		View row = list.getChildAt(0);
		assertEquals("Other street", text(row, R.id.list_item_profile_detail_the_other_side_address));
		assertEquals("My street", text(row, R.id.list_item_profile_detail_my_address));
		assertEquals(View.VISIBLE, row.findViewById(R.id.list_item_profile_detail_map_container).getVisibility());

		// Tapping a row shows the map frame inside the profile rather than starting another
		// screen.
		row.findViewById(R.id.list_item_profile_detail_whole_container).performClick();
		View mapFrame = profile.findViewById(R.id.profile_detail_baiduMapFrameLayout);
		assertEquals(View.VISIBLE, mapFrame.getVisibility());
		BaiduMap map = ((MapView) profile.findViewById(R.id.map)).getMap();
		// One overlay for each side of the call.
		waitFor("both sides on the map", () -> map.getOverlays().size() == 2);
		// Back closes the map and stays on the profile
		profile.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.GONE, mapFrame.getVisibility());
		assertFalse(profile.isFinishing());
	}

	@Test
	public void aCallHistoryRowReusedForAnotherNumberBeforeItsLookupsReturnShowsOnlyThatNumber() {
		aCallWithPositions();
		// A contact for OTHER gives the first bind a name and a character view that a stale result
		// could put on the reused row.
		world.addContact("Olga", OTHER);
		// From here on, every AsyncTask, including those the screen starts while loading, is
		// queued in lookups and does not run until the test runs it.
		holdLookups();
		HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
		ListView list = (ListView) home.findViewById(android.R.id.list);
		waitFor("both rows", () -> list.getChildCount() == 2);

		View row = reuseFirstRowForSecondBeforeItsLookupsReturn(list);
		// The stranger has no contact, so the name field shows the number; the contact name,
		// character view and address of the first bind's lookups ran last and must not appear.
		assertEquals(STRANGER, text(row, R.id.contact_name));
		assertEquals(View.GONE, row.findViewById(R.id.character_view_container).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.call_log_my_address_container).getVisibility());
		row.findViewById(R.id.call_history_map_icon).performClick();
		// The stale record must not make the map icon open a map for the stranger's row.
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void aProfileRowReusedForAnotherCallBeforeItsRecordReturnsShowsOnlyThatCall() {
		aCallWithPositions();
		// An older missed call two hours ago, with no record, becomes the profile's second row.
		world.callLogRow(OTHER, CallLog.Calls.MISSED_TYPE, System.currentTimeMillis() - 7200000);
		holdLookups();
		Intent intent = new Intent(world.app, ProfileDetailActivity.class).putExtra("INTENT_KEY_PHONE_NUMBER_PROFILE_DETAIL", OTHER);
		ProfileDetailActivity profile = Robolectric.buildActivity(ProfileDetailActivity.class, intent).setup().get();
		ListView list = (ListView) profile.findViewById(android.R.id.list);
		waitFor("the newer call and the older one without positions", () -> list.getChildCount() == 2);

		View row = reuseFirstRowForSecondBeforeItsLookupsReturn(list);
		// The second row has no record, so address and distance stay hidden although the first
		// bind's record lookup ran after it.
		assertEquals(View.GONE, row.findViewById(R.id.list_item_profile_detail_my_address_container).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.list_item_profile_detail_distance_container).getVisibility());
		row.findViewById(R.id.list_item_profile_detail_whole_container).performClick();
		// Clicking the reused row must not open the map with the stale record.
		assertEquals(View.GONE, profile.findViewById(R.id.profile_detail_baiduMapFrameLayout).getVisibility());
	}

	@Test
	public void theMapOfACallInProgressShowsBothSidesAndClosesWhenTheCallEnds() {
		CallRecord record = aCallWithPositions();
		Intent intent = new Intent(world.app, BaiduMapRingingActivity.class).putExtra("KEY_CALL_RECORD", record);
		BaiduMapRingingActivity screen = Robolectric.buildActivity(BaiduMapRingingActivity.class, intent).setup().get();
		BaiduMap map = ((MapView) screen.findViewById(R.id.map)).getMap();
		waitFor("both sides on the map", () -> map.getOverlays().size() == 2);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.two_layer_markers_icon_container).getVisibility());

		// An idle phone state means the call ended, and the screen finishes at once.
		world.phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void theOfflineMapScreenListsTheCitiesAndDownloadsTheTappedOnes() {
		BaidumapOfflineMapDownloadActivity screen = Robolectric.buildActivity(BaidumapOfflineMapDownloadActivity.class).setup().get();
		assertEquals(screen.getString(R.string.baidumap_offline_download), screen.getTitle().toString());
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		// The empty view is hidden because the list has rows.
		assertEquals(Arrays.asList("Beijing", "Shanghai", "Guangzhou"), rows(list));
		assertEquals(View.GONE, list.getEmptyView().getVisibility());

		// The tapped city's percentage rises to 100 % while the others stay plain.
		list.performItemClick(list.getChildAt(1), 1, 1);
		// The expected percentages at 300 ms and after 10 s pin the screen's download progress
		// timing; changing that timing breaks these checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(Arrays.asList("Beijing", "Shanghai  10%", "Guangzhou"), rows(list));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(Arrays.asList("Beijing", "Shanghai  100%", "Guangzhou"), rows(list));

		list.performItemClick(list.getChildAt(0), 0, 0);
		// A second download, started later, climbs on its own while Shanghai stays at 100%.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals(Arrays.asList("Beijing  50%", "Shanghai  100%", "Guangzhou"), rows(list));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(Arrays.asList("Beijing  100%", "Shanghai  100%", "Guangzhou"), rows(list));
	}

	/** Background lookups started from now on wait until a test lets them run. */
	private void holdLookups() {
		// The executor only adds each Runnable to lookups, so nothing runs until the test calls
		// run.
		ShadowPausedAsyncTask.overrideExecutor(lookups::add);
	}

	/**
	 * As scrolling does, binds the first row's view to the first row and then to the second one
	 * before the lookups of either bind return; those of the later bind return first. Returns the
	 * view.
	 */
	private View reuseFirstRowForSecondBeforeItsLookupsReturn(ListView list) {
		// Only the tasks queued by these two binds are replayed; earlier held ones stay queued.
		int held = lookups.size();
		// Passing the current child as convertView makes the adapter rebind that same view, as
		// recycling does.
		View row = list.getAdapter().getView(0, list.getChildAt(0), list);
		list.getAdapter().getView(1, row, list);
		// Runs from newest to oldest, so the second bind's lookups finish first; the idle that
		// follows delivers the results they posted to the main looper.
		for (int i = lookups.size() - 1; i >= held; i--) {
			lookups.get(i).run();
		}
		shadowOf(Looper.getMainLooper()).idle();
		return row;
	}

	private static List<String> rows(ListView list) {
		// Measuring and laying out at 480×800 makes the list create its child views for the
		// current data; each row is cast to a TextView.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			rows.add(((TextView) list.getChildAt(i)).getText().toString());
		}
		return rows;
	}

	/**
	 * Two calls with the other user a few minutes apart and an older missed call from a stranger
	 * in the call log, the newer call with the record the monitor kept of it (both positions and
	 * the static maps).
	 */
	private CallRecord aCallWithPositions() {
		long now = System.currentTimeMillis();
		// Times: the stranger's missed call an hour ago, OTHER's incoming call 10 minutes ago and
		// outgoing call 8 minutes ago.
		world.callLogRow(STRANGER, CallLog.Calls.MISSED_TYPE, now - 3600000);
		world.callLogRow(OTHER, CallLog.Calls.INCOMING_TYPE, now - 600000);
		// The log row's id links the record to this call through linkedCallHistoryId.
		long call = world.callLogRow(OTHER, CallLog.Calls.OUTGOING_TYPE, now - 480000);
		CallRecord record = new CallRecord();
		record.phoneNumber = OTHER;
		record.createdDate = new Date(now - 480000);
		record.inOrOut = EnumInOut.OUT;
		record.myLat = 39.983424;
		record.myLng = 116.322987;
		record.myRadius = 35f;
		record.myAddress = "My street";
		record.theOtherSideLat = 39.915;
		record.theOtherSideLng = 116.404;
		record.theOtherSideRadius = 30f;
		record.theOtherSideAddress = "Other street";
		record.linkedCallHistoryId = call;
		// One 120×60 bitmap is written as both the small and the large static map; only the file
		// names are stored in the record.
		Bitmap map = Bitmap.createBitmap(120, 60, Bitmap.Config.ARGB_8888);
		record.staticMapImagePathSmall = MapyouAndroidCommonUtils.writeImageToFile(world.app, map, "small.jpg").getName();
		record.staticMapImagePathLarge = MapyouAndroidCommonUtils.writeImageToFile(world.app, map, "large.jpg").getName();
		// Saved so that the screens find the record when they load it.
		record.save();
		return record;
	}

	private static String text(View parent, int id) {
		// Fails if the id is missing or names a view that is not a TextView.
		return ((TextView) parent.findViewById(id)).getText().toString();
	}
}
