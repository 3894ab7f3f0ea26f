/*
 * Exercises the group map screen end to end through the GroupTestWorld rule. Each test builds
 * groups and unsaved member messages, saves them, puts the selected group id into preferences and
 * only then builds GroupLocationActivity. The screen loads groups and markers asynchronously, so
 * assertions follow waitUntil polls, not the build call. The helpers find a member's marker by the
 * phone number in its extra info, wait for a real (non-progress) alert dialog, and check the
 * location-request pushes the backend recorded for a push token. JUnit makes a new test instance
 * per test, so each test gets its own world.
 */
package com.belvebex.kanhu.android.activity;

import static com.belvebex.mapyou.lib.android.activity.GroupTestWorld.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.belvebex.kanhu.android.R;
import com.belvebex.kanhu.android.Screens;
import com.belvebex.mapyou.lib.android.activity.DisplayPhotoActivity;
import com.belvebex.mapyou.lib.android.activity.GroupListActivity;
import com.belvebex.mapyou.lib.android.activity.GroupTestWorld;
import com.belvebex.mapyou.lib.android.activity.MessageHistoryListActivity;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;
import com.belvebex.mapyou.lib.android.domain.EnumLocationType;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMemberLocation;
import com.belvebex.mapyou.lib.android.domain.entity.LocationGroup;
import com.belvebex.mapyou.lib.android.service.GroupLocationService;
import com.belvebex.mapyou.lib.android.service.UserService;

import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The group map: the selected group's members with a position are on the map, the others in
 * the strip above it; the whole group or one member is asked for positions, which the backend
 * pushes to each registered member; the info window opens the member's messages.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupLocationActivityTest {

	/**
	 * Phone numbers serve as contact numbers, as the key inside marker extras and as push payload
	 * values; ALICE is the signed-in requester in every push.
	 */
	private static final String ALICE = "13800000001";
	private static final String BOB = "13900001111";
	private static final String CAROL = "13700001234";

	@Rule
	public final GroupTestWorld world = new GroupTestWorld();

	@Before
	public void setUp() throws Exception {
		// Runs before every test, so each starts signed in as ALICE with BOB and CAROL as
		// contacts; the contact names reappear in the not-registered dialog.
		world.signIn(ALICE);
		world.addContact("Bob Li", BOB);
		world.addContact("Carol Zhao", CAROL);
	}

	@Test
	public void showsTheGroupAndAsksTheGroupOrOneMemberForPositions() throws Exception {
		// Bob uses the app; Carol has not registered.
		String bobToken = world.bindPushToken(world.register(BOB));
		// Created before Family so the spinner holds Work at index 0 and Family at 1, which the
		// selection assertions below rely on.
		LocationGroup work = world.createGroup("Work");
		LocationGroup family = world.createGroup("Family", BOB, CAROL);
		// The screen reads SELECTED_GROUP_ID when it starts, so it must be stored before the
		// build; commit writes synchronously, unlike apply.
		world.prefs.edit().putLong("SELECTED_GROUP_ID", family.getId()).commit();
		// Only BOB gets a saved position, so he becomes a marker while CAROL, who has none, lands
		// in the strip above the map.
		GroupMemberLocation bobWasHere = bobsLastMessage(family, GroupMemberLocation.EnumGrMemLocType.LOCATION);
		bobWasHere.radius = 30f;
		bobWasHere.save();

		// setup() takes the activity through create, start and resume, but the group and marker
		// loading finishes later, hence the wait.
		final GroupLocationActivity activity = Robolectric.buildActivity(GroupLocationActivity.class).setup().get();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Ready only when both parts are drawn: BOB's marker on the map and exactly one
				// entry, CAROL's, in the strip.
				return marker(activity, BOB) != null && activity.groupMemberLinearLayout.getChildCount() == 1;
			}
		});
		// Groups appear in creation order with the manage-group entry always last, so index 2 here
		// is that entry.
		assertEquals("[Work, Family, " + activity.getString(R.string.manage_group) + "]", activity.allLocationGroups.toString());
		assertEquals(1, activity.spinnerGroupNames.getSelectedItemPosition());
		// Strip entries are tagged with the member's user id, which is how CAROL's entry is
		// recognised.
		assertEquals(UserService.getInstance().getOrCreateUserByPhoneNumber(CAROL).getId(),
				activity.groupMemberLinearLayout.getChildAt(0).getTag());
		// A call ending meanwhile (a broadcast with no extras) leaves the map alone.
		LocalBroadcastManager.getInstance(activity).sendBroadcastSync(new Intent(MapyouAndroidConstants.INTENT_FILTER_FINISH_MESSAGE_RECEIVER));

		// The whole group: Bob is asked, Carol is named as not registered.
		activity.findViewById(R.id.requestGroupLocationView).performClick();
		// waitForDialog also resets the dialog shadow, so later waits cannot return this dialog
		// again.
		AlertDialog notRegistered = waitForDialog();
		assertTrue(shadowOf(notRegistered).getMessage().toString().contains("Carol Zhao(" + CAROL + ")"));
		// A whole-group request is always of type NETWORK and reaches only registered members;
		// CAROL gets no push.
		assertRequested(world.pushesFor(bobToken), "NETWORK");

		// One member: tap Bob's marker, then ask by GPS (explained the first time) and by network.
		assertTrue(activity.mMap.getOnMarkerClickListener().onMarkerClick(marker(activity, BOB)));
		// The individual GPS and network request views are clicked only after the marker click has
		// opened BOB's info window.
		assertNotNull(activity.mMap.getShownInfoWindow());
		activity.findViewById(R.id.requestIndividualGPSLocationView).performClick();
		// The first GPS request shows an explanatory dialog, and the push is sent only after its
		// positive button.
		waitForDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Each later wait again expects exactly one push, so these checks rely on pushesFor giving
		// only pushes that arrived since the previous call.
		waitUntil(pushFor(bobToken, "GPS"));
		activity.findViewById(R.id.requestIndividualNetworkLocationView).performClick();
		waitUntil(pushFor(bobToken, "NETWORK"));

		// The info window opens Bob's messages; a tap on the map closes it.
		touch(activity.mMap.getShownInfoWindow().getView().findViewById(R.id.map_popup_container));
		// The tap on the popup container starts the message history with BOB's number as
		// KEY_PHONE_NUMBER_FOR_MESSAGE_HISTORY.
		Intent messages = shadowOf(activity).getNextStartedActivity();
		assertEquals(MessageHistoryListActivity.class.getName(), messages.getComponent().getClassName());
		assertEquals(BOB, messages.getStringExtra("KEY_PHONE_NUMBER_FOR_MESSAGE_HISTORY"));
		// Any map point works for a map click; BOB's marker position is merely a convenient
		// LatLng.
		activity.mMap.getOnMapClickListener().onMapClick(marker(activity, BOB).getPosition());
		assertNull(activity.mMap.getShownInfoWindow());
		// Once the info window is gone the group request view must be visible again.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.requestGroupLocationView).getVisibility());

		// The spinner switches to the empty group, and its last entry opens the group management.
		activity.spinnerGroupNames.setSelection(0);
		// The no-member toast is what signals that the switch to the empty group has run, so the
		// preference and marker checks follow this wait.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return activity.getString(R.string.group_has_no_member).equals(ShadowToast.getTextOfLatestToast());
			}
		});
		// The new selection is stored under the same preference key the screen read at startup.
		assertEquals(work.getId().longValue(), world.prefs.getLong("SELECTED_GROUP_ID", 0));
		assertNull(marker(activity, BOB));
		// With two groups, index 2 is the manage-group entry, which opens GroupListActivity
		// instead of changing the map.
		activity.spinnerGroupNames.setSelection(2);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// peek leaves the intent queued, so the get on the next line still returns it.
				return shadowOf(activity).peekNextStartedActivity() != null;
			}
		});
		assertEquals(GroupListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void backFromAPhotoOpenedOnTheMapReturnsToThatMap() throws Exception {
		// BOB is the group's only member, so at most one member marker is expected.
		LocationGroup family = world.createGroup("Family", BOB);
		world.prefs.edit().putLong("SELECTED_GROUP_ID", family.getId()).commit();
		GroupMemberLocation bobsPhoto = bobsLastMessage(family, GroupMemberLocation.EnumGrMemLocType.IMAGE);
		// A message of type IMAGE with a file name makes the info window open DisplayPhotoActivity
		// instead of the message history.
		bobsPhoto.fileName = "bobs_photo";
		bobsPhoto.save();

		ActivityController<GroupLocationActivity> controller = Robolectric.buildActivity(GroupLocationActivity.class).setup();
		final GroupLocationActivity map = controller.get();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return marker(map, BOB) != null;
			}
		});
		assertTrue(map.mMap.getOnMarkerClickListener().onMarkerClick(marker(map, BOB)));
		touch(map.mMap.getShownInfoWindow().getView().findViewById(R.id.map_popup_container));
		Intent photoIntent = shadowOf(map).getNextStartedActivity();
		assertEquals(DisplayPhotoActivity.class.getName(), photoIntent.getComponent().getClassName());
		// Pausing and stopping the map reproduces the photo screen covering it.
		controller.pause().stop();
		DisplayPhotoActivity photo = Robolectric.buildActivity(DisplayPhotoActivity.class, photoIntent).setup().get();
		// Back on the photo screen both finishes it and starts an intent aimed at the map.
		photo.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Intent back = shadowOf(photo).getNextStartedActivity();
		assertTrue(photo.isFinishing());

		// As the platform does: the map already in the task gets the intent when its launch mode
		// makes it the one instance there; otherwise a new map is made.
		ActivityInfo info = map.getPackageManager().getActivityInfo(back.getComponent(), 0);
		// Whichever branch runs, shown ends up as the map instance that received the back intent.
		GroupLocationActivity shown = map;
		// In single-task mode the existing map gets the intent through onNewIntent and then
		// restarts and resumes.
		if (info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
			controller.newIntent(back).restart().resume();
		} else {
			shown = Robolectric.buildActivity(GroupLocationActivity.class, back).setup().get();
		}
		GroupTestWorld.idle();
		assertNotNull(marker(shown, BOB));
		// String.valueOf turns a null group list into the text "null", so a missing list fails as
		// a mismatch and not with a NullPointerException.
		assertEquals("[Family, " + shown.getString(R.string.manage_group) + "]", String.valueOf(shown.allLocationGroups));
	}

	@Test
	public void aPushBeforeTheGroupListIsLoadedLeavesTheMapToShowTheGroup() throws Exception {
		LocationGroup family = world.createGroup("Family", BOB);
		world.prefs.edit().putLong("SELECTED_GROUP_ID", family.getId()).commit();
		bobsLastMessage(family, GroupMemberLocation.EnumGrMemLocType.LOCATION).save();
		// While tasks are held the group list cannot finish loading, so the broadcast below
		// reaches the screen first; Screens.settle then lets the held work run.
		Screens.holdTasks();
		GroupLocationActivity activity = Robolectric.buildActivity(GroupLocationActivity.class).setup().get();
		// The arrival names the selected group; after settling the marker must still appear, so
		// the early push must not block the group from being shown.
		groupLocationArrives(activity, family.getId());
		Screens.settle();
		assertNotNull(marker(activity, BOB));
	}

	/** What the push services broadcast when a member's position for the group has arrived. */
	private static void groupLocationArrives(GroupLocationActivity activity, long groupId) {
		// The group id travels as a long extra under GROUP_ID.
		Intent arrived = new Intent(MapyouAndroidConstants.INTENT_FINISH_RECEIVE_GROUP_LOCATION);
		arrived.putExtra("GROUP_ID", groupId);
		// sendBroadcastSync calls the registered receivers before it returns, so the push is
		// handled immediately.
		LocalBroadcastManager.getInstance(activity).sendBroadcastSync(arrived);
	}

	/** Bob's newest message of this type in the group, at his spot in Beijing; not saved yet. */
	private static GroupMemberLocation bobsLastMessage(LocationGroup group, GroupMemberLocation.EnumGrMemLocType type) {
		GroupMemberLocation location = new GroupMemberLocation();
		// Looks up BOB's membership in this group, so the group must already contain BOB or
		// getId() fails.
		location.groupMemberId = GroupLocationService.getInstance().getGroupMemberByUserIdAndGroupId(
				UserService.getInstance().getOrCreateUserByPhoneNumber(BOB).getId(), group.getId()).getId();
		location.lat = 39.983424;
		location.lng = 116.322987;
		location.enumLocationType = EnumLocationType.GPS;
		location.enumGrMemLocType = type;
		location.createdDate = new Date();
		location.isSentOut = false;
		location.isViewed = true;
		return location;
	}

	/** A finger's tap: down, then up, on the view. */
	private static void touch(View view) {
		// Down and up at the same point with the same times make a quick tap, which the popup
		// container treats as a click.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/**
	 * Returns the first Marker whose extras carry this number under KEY_PHONE_NUMBER_IN_MARKER;
	 * markers without extras are skipped, and null means the member has no marker.
	 */
	static Marker marker(GroupLocationActivity activity, String phoneNumber) {
		for (Overlay overlay : activity.mMap.getOverlays()) {
			if (overlay instanceof Marker && ((Marker) overlay).getExtraInfo() != null
					&& phoneNumber.equals(((Marker) overlay).getExtraInfo().getString("KEY_PHONE_NUMBER_IN_MARKER"))) {
				return (Marker) overlay;
			}
		}
		return null;
	}

	private static AlertDialog waitForDialog() {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				// ProgressDialog extends AlertDialog, so a loading spinner would otherwise count
				// as the awaited dialog.
				return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog);
			}
		});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Resetting clears the latest dialog, so the next waitForDialog waits for a newly shown
		// one.
		ShadowAlertDialog.reset();
		return dialog;
	}

	/** Waits until the backend pushed a location request of this type to the token. */
	private Callable<Boolean> pushFor(final String token, final String locationType) {
		return new Callable<Boolean>() {
			public Boolean call() throws Exception {
				List<JSONObject> pushes = world.pushesFor(token);
				// The type is checked only once something has arrived; with no pushes the poll
				// just returns false and keeps waiting.
				if (!pushes.isEmpty()) {
					assertRequested(pushes, locationType);
				}
				return !pushes.isEmpty();
			}
		};
	}

	private static void assertRequested(List<JSONObject> pushes, String locationType) throws Exception {
		// Exactly one push per check; a duplicate request for the same member would fail here.
		assertEquals(1, pushes.size());
		assertEquals("GCM_REQUEST_GROUP_LOCATION_TYPE", pushes.get(0).getString("GCM_RECEIVED_MESSAGE_TYPE"));
		assertEquals(ALICE, pushes.get(0).getString("REQUESTER_PHONE_NUMBER"));
		assertEquals(locationType, pushes.get(0).getString("GROUP_LOCATION_TYPE"));
	}
}
