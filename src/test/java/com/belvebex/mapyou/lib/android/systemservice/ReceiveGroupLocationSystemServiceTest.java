/*
 * Plays out group-location answers end to end. A test world signs this phone in, registers the
 * other members on an HTTP backend with push tokens, and creates the groups. Each answer asks the
 * group on the server, reads the request id from the member's push, posts the answer with that id,
 * and returns the service intent that the backend's push to this phone starts. Running
 * ReceiveGroupLocationSystemService on that intent stores the location and either posts a
 * notification or, when the group map is the top activity, refreshes the map. The service's work
 * ends asynchronously, so every check waits through waitUntil.
 */
package com.belvebex.mapyou.lib.android.systemservice;

import static com.belvebex.mapyou.lib.android.activity.GroupTestWorld.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.belvebex.kanhu.android.activity.GroupLocationActivity;
import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.activity.GroupTestWorld;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMember;
import com.belvebex.mapyou.lib.android.domain.entity.LocationGroup;
import com.belvebex.mapyou.lib.android.service.GroupLocationService;

import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * This phone is Alice's, owner of a group with Bob; Bob's side is played over HTTP. Bob's answer
 * (or time-out) comes by push; the service stores it and notifies, or refreshes the group map
 * when that is in front.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiveGroupLocationSystemServiceTest {

	/**
	 * Bob's number, which is also what his map marker stores and what bobsMarkerNear looks for.
	 */
	private static final String BOB = "13900001111";
	private static final String CAROL = "13900002222";
	/**
	 * Path prefix of the group-location endpoints on the backend.
	 */
	private static final String GROUP_LOCATION = "/mapyou_china/webservice/group_location/";

	/**
	 * As a JUnit rule, the world is set up before setUp runs and torn down after each test.
	 */
	@Rule
	public final GroupTestWorld world = new GroupTestWorld();
	private String bobToken;
	private LocationGroup family;
	private GroupMember bob;
	private NotificationManager notificationManager;

	@Before
	public void setUp() throws Exception {
		// The order matters: Bob's account and push token must exist before the group is created
		// with his number, so the server can push the request to him.
		world.signIn("13800000001");
		world.bindThisPhone();
		bobToken = world.bindPushToken(world.register(BOB));
		// A phone-book entry for Bob, so the notification titles carry his name instead of his
		// number.
		world.addContact("Bob Li", BOB);
		family = world.createGroup("Family", BOB);
		// The new group's only member is Bob.
		bob = GroupLocationService.getInstance().getGroupMemberListByGroupId(family.getId()).get(0);
		// Marks the family group as selected; the group map is built later with no extras and
		// still shows Bob's marker.
		world.prefs.edit().putLong("SELECTED_GROUP_ID", family.getId()).commit();
		notificationManager = (NotificationManager) world.context.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void bobsPositionIsStoredAndNotifiedAndSoIsHisTimeout() throws Exception {
		bobAnswers("uploadLocInfoForGroup", "UPLOAD_LOC_INFO_LAT", "39.983424", "UPLOAD_LOC_INFO_LNG", "116.322987",
				"UPLOAD_LOC_INFO_ADDRESS", "Haidian", "UPLOAD_LOC_INFO_RADIUS", "25.0", "UPLOAD_LOC_INFO_LOCATION_TYPE", "GPS");
		// The title carries the name from the phone book; the content carries the address posted
		// in the answer.
		Notification notification = waitForNotification(world.context.getString(R.string.someone_location, "Bob Li"));
		assertEquals("Haidian", shadowOf(notification).getContentText().toString());
		// The notification's pending intent opens the group map on this group's local id.
		Intent map = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MapyouAndroidConstants.groupLocationActivity.getName(), map.getComponent().getClassName());
		assertEquals(family.getId(), map.getSerializableExtra("GROUP_ID"));
		// The latitude is parsed from the posted string, hence the 1e-9 tolerance.
		assertEquals(39.983424, GroupLocationService.getInstance().getLastGroupMemberLocationWithLatLngByGroupMember(bob.getId()).lat, 1e-9);
		// Storing an answer sets this flag to false; the default true makes a missing key fail.
		assertFalse(world.prefs.getBoolean("GROUP_LOCATION_DATA_CHANGE_AND_REVIEWED", true));

		// A time-out carries only the location type, which the content text names.
		bobAnswers("locationTimeout", "UPLOAD_LOC_INFO_LOCATION_TYPE", "GPS");
		notification = waitForNotification(world.context.getString(R.string.location_timeout_title, "Bob Li"));
		assertEquals(world.context.getString(R.string.location_timeout_content, world.context.getString(R.string.gps)),
				shadowOf(notification).getContentText().toString());
	}

	@Test
	public void withTheGroupMapInFrontBobsNewPositionIsShownThere() throws Exception {
		bobAnswers("uploadLocInfoForGroup", "UPLOAD_LOC_INFO_LAT", "39.983424", "UPLOAD_LOC_INFO_LNG", "116.322987",
				"UPLOAD_LOC_INFO_ADDRESS", "Haidian", "UPLOAD_LOC_INFO_RADIUS", "25.0", "UPLOAD_LOC_INFO_LOCATION_TYPE", "GPS");
		waitForNotification(world.context.getString(R.string.someone_location, "Bob Li"));
		// Clears the first answer's notification, so the final check sees only what the second
		// answer might post.
		notificationManager.cancelAll();
		Activity groupMap = Robolectric.buildActivity(GroupLocationActivity.class).setup().get();
		// The map view's id comes from the app module's resources, not from this library's.
		final BaiduMap map = ((MapView) groupMap.findViewById(com.belvebex.kanhu.android.R.id.map)).getMap();
		// The map first shows the position Bob sent in the first answer.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return bobsMarkerNear(map, 39.983424, 116.322987);
			}
		});
		// Makes the activity manager report the group map as the top activity. With that, the
		// second answer must refresh the map and post no notification.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(world.context, GroupLocationActivity.class);
		shadowOf((ActivityManager) world.context.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));

		bobAnswers("uploadLocInfoForGroup", "UPLOAD_LOC_INFO_LAT", "39.923", "UPLOAD_LOC_INFO_LNG", "116.46",
				"UPLOAD_LOC_INFO_ADDRESS", "Chaoyang", "UPLOAD_LOC_INFO_RADIUS", "25.0", "UPLOAD_LOC_INFO_LOCATION_TYPE", "GPS");
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return bobsMarkerNear(map, 39.923, 116.46);
			}
		});
		// No notification at all: the first was cancelled, and the second answer only refreshed
		// the map.
		assertTrue(shadowOf(notificationManager).getAllNotifications().isEmpty());
	}

	@Test
	public void anAnswerHandledWhileTheOneBeforeIsStillWorkedOnKeepsBothApart() throws Exception {
		// Carol's push token must be bound before her group is created, as with Bob in setUp.
		String carolToken = world.bindPushToken(world.register(CAROL));
		LocationGroup friends = world.createGroup("Friends", CAROL);
		GroupMember carol = GroupLocationService.getInstance().getGroupMemberListByGroupId(friends.getId()).get(0);
		// Carol's notifications are off, so only Bob's answer is notified.
		carol.enableNotification = false;
		carol.save();
		// Both intents exist before either is handled, so the service gets the second while the
		// first is still being worked on.
		Intent bobs = answers(family, bobToken, "uploadLocInfoForGroup", "UPLOAD_LOC_INFO_LAT", "39.983424", "UPLOAD_LOC_INFO_LNG", "116.322987",
				"UPLOAD_LOC_INFO_ADDRESS", "Haidian", "UPLOAD_LOC_INFO_RADIUS", "25.0", "UPLOAD_LOC_INFO_LOCATION_TYPE", "GPS");
		Intent carols = answers(friends, carolToken, "uploadLocInfoForGroup", "UPLOAD_LOC_INFO_LAT", "39.923", "UPLOAD_LOC_INFO_LNG", "116.46",
				"UPLOAD_LOC_INFO_ADDRESS", "Chaoyang", "UPLOAD_LOC_INFO_RADIUS", "25.0", "UPLOAD_LOC_INFO_LOCATION_TYPE", "GPS");

		// One service takes both intents, the second before the first one's task is done.
		Robolectric.buildIntentService(ReceiveGroupLocationSystemService.class, bobs).create().handleIntent().get().onHandleIntent(carols);
		// The notification must carry Bob's address, not Carol's, so handling the second intent
		// did not overwrite what the first was still using.
		Notification notification = waitForNotification(world.context.getString(R.string.someone_location, "Bob Li"));
		assertEquals("Haidian", shadowOf(notification).getContentText().toString());
		assertEquals(39.983424, GroupLocationService.getInstance().getLastGroupMemberLocationWithLatLngByGroupMember(bob.getId()).lat, 1e-9);
		// Carol's answer is stored for her member too, though no notification was posted for it.
		assertEquals(39.923, GroupLocationService.getInstance().getLastGroupMemberLocationWithLatLngByGroupMember(carol.getId()).lat, 1e-9);
	}

	/**
	 * This phone asks the group; Bob's app takes the request from its push and posts the answer;
	 * the push the backend sends on reaches this phone, and the service it starts is run.
	 */
	private void bobAnswers(String endpoint, String... answer) throws Exception {
		// create() and then handleIntent() pass the intent to onHandleIntent once.
		Robolectric.buildIntentService(ReceiveGroupLocationSystemService.class, answers(family, bobToken, endpoint, answer)).create().handleIntent();
	}

	/** As above for the member with this push token, in this group; the intent of the service it starts. */
	private Intent answers(LocationGroup group, String token, String endpoint, String... answer) throws Exception {
		// Asks every member of the group on the server; each answer is tied to this request by the
		// id in the member's push.
		world.server.httpGet(GROUP_LOCATION + "update_location_group_request/" + group.groupIdOnServer);
		// The member's first queued push carries the id of the request.
		String requestId = world.pushesFor(token).get(0).getString("GROUP_MEMBER_LOCATION_ID");
		// Appends the request id as one more name and value pair to the form.
		String[] form = Arrays.copyOf(answer, answer.length + 2);
		form[answer.length] = "GROUP_MEMBER_LOCATION_ID";
		form[answer.length + 1] = requestId;
		world.server.httpPostForm(GROUP_LOCATION + endpoint, form);
		// The push the backend sends to this phone starts a service; its intent is handed back to
		// the caller to run.
		Intent started = world.nextPushedService();
		assertEquals(ReceiveGroupLocationSystemService.class.getName(), started.getComponent().getClassName());
		return started;
	}

	private Notification waitForNotification(final String title) {
		// A one-element array lets the anonymous callable pass the notification it found back out.
		final Notification[] shown = new Notification[1];
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Each answer's notification is posted under id 0, and the time-out replaces the
				// first one, so the title tells them apart.
				shown[0] = shadowOf(notificationManager).getNotification(0);
				return shown[0] != null && title.equals(shadowOf(shown[0]).getContentTitle().toString());
			}
		});
		return shown[0];
	}

	/** Whether the group map shows Bob's marker within 1 km of the position (it draws in map coordinates). */
	private boolean bobsMarkerNear(BaiduMap map, double lat, double lng) {
		// Only markers whose extra bundle holds Bob's number count; the first one found decides.
		for (Overlay overlay : map.getOverlays()) {
			if (overlay instanceof Marker && ((Marker) overlay).getExtraInfo() != null
					&& BOB.equals(((Marker) overlay).getExtraInfo().getString("KEY_PHONE_NUMBER_IN_MARKER"))) {
				// DistanceUtil gives metres, so 1000 is the 1 km bound; the marker is not at the
				// posted coordinates exactly, so an exact comparison would fail.
				return DistanceUtil.getDistance(((Marker) overlay).getPosition(), new LatLng(lat, lng)) < 1000;
			}
		}
		return false;
	}
}
