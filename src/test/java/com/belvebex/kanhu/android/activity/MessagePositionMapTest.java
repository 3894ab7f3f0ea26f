/*
 * Follows positions from the message history onto the maps, using the MessagingWorld rule for
 * conversation state. A received message's position opens LocationMapDetailActivity, while my own
 * current position opens MyLocationBaiduMapActivity, whose confirm action starts the history again
 * with the chosen position. Each map is built from the intent the previous screen started, and
 * waitForMarker polls until a marker is drawn. Expected marker positions go through
 * KanhuAndroidUtils.convertCommonLatlngToBaiduLatlng because the map shows converted coordinates.
 */
package com.belvebex.kanhu.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.LocationManager;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.SupportMapFragment;
import com.baidu.mapapi.model.LatLng;
import com.belvebex.kanhu.android.R;
import com.belvebex.kanhu.android.Screens;
import com.belvebex.kanhu.android.common.KanhuAndroidUtils;
import com.belvebex.mapyou.lib.android.activity.MessageHistoryListActivity;
import com.belvebex.mapyou.lib.android.activity.MessagingWorld;
import com.belvebex.mapyou.lib.android.domain.EnumLocationType;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMember;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * A message's position opens on the map; my own position opens on my-location map, which hands
 * it back to the history.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagePositionMapTest {

	@Rule
	public final MessagingWorld world = new MessagingWorld();
	private GroupMember other;

	@Before
	public void setUp() {
		// The member of my group on the other side of the conversation; its id must come back in
		// the intent that returns to the history.
		other = world.myGroupWithTheOtherUser();
	}

	@Test
	public void receivedMessageShowsWhereItWasSent() throws Exception {
		// The message is only delivered once runMyNextPushedService handles the push, and its row
		// appears later, hence the wait.
		world.otherSendsText("here", "31.2", "121.5");
		world.runMyNextPushedService();
		MessagingWorld.waitFor("the message arrives", () -> !world.rowsOf(other).isEmpty());
		MessageHistoryListActivity history = world.openHistory(other, false);
		// The left-side location view belongs to a received row, and clicking it starts the map
		// screen built below.
		MessagingWorld.tappableInHistory(history, com.belvebex.mapyou.lib.R.id.location_type_message_history_left).performClick();

		LocationMapDetailActivity map = Robolectric.buildActivity(LocationMapDetailActivity.class,
				shadowOf(history).getNextStartedActivity()).setup().get();
		Marker marker = waitForMarker(((MapView) map.findViewById(R.id.map)).getMap());
		// A message position sent as GPS is converted with the GPS type before comparison.
		assertEquals(KanhuAndroidUtils.convertCommonLatlngToBaiduLatlng(new LatLng(31.2, 121.5), EnumLocationType.GPS), marker.getPosition());
		// The title joins the sender line and the accuracy line, with the accuracy given in
		// metres.
		assertEquals(map.getString(R.string.someone_location, MessagingWorld.OTHER)
				+ map.getString(R.string.accurate_to_meter, map.getString(R.string.gps), 25), marker.getTitle());
	}

	@Test
	public void myPositionOpensOnTheMapAndComesBackToTheHistory() throws Exception {
		MessageHistoryListActivity history = world.openHistory(other, false);
		// The position must exist before the click, so the history's location container has
		// something to open.
		world.givePosition(39.9, 116.4, 30f);
		history.findViewById(com.belvebex.mapyou.lib.R.id.location_found_container).performClick();

		MyLocationBaiduMapActivity map = Robolectric.buildActivity(MyLocationBaiduMapActivity.class,
				shadowOf(history).getNextStartedActivity()).setup().get();
		BaiduMap baiduMap = ((SupportMapFragment) map.getSupportFragmentManager().getFragments().get(0)).getBaiduMap();
		Marker marker = waitForMarker(baiduMap);
		// givePosition supplies a network position, so it is converted with the NETWORK type and
		// the title names the network source.
		assertEquals(KanhuAndroidUtils.convertCommonLatlngToBaiduLatlng(new LatLng(39.9, 116.4), EnumLocationType.NETWORK), marker.getPosition());
		assertEquals(map.getString(R.string.my_location) + map.getString(R.string.accurate_to_meter, map.getString(R.string.network), 30),
				marker.getTitle());

		// Locating again gives a new fix, which the confirm action in the bar then sends back.
		map.findViewById(R.id.my_location_button_container).performClick();
		// The second position, 39.95, replaces the first; the returned latitude below proves the
		// screen sends the newest one.
		world.givePosition(39.95, 116.4, 30f);
		Screens.tapAction(map, R.id.confirm_add);
		Intent back = shadowOf(map).getNextStartedActivity();
		assertEquals(MessageHistoryListActivity.class.getName(), back.getComponent().getClassName());
		assertTrue(back.getBooleanExtra("FROM_MY_LOCATION_ACTIVITY", false));
		assertEquals(39.95, back.getExtras().getDouble("GET_MY_LOCATION_LAT"), 1e-9);
		// The group member id comes back, so the history reopens the same conversation.
		assertEquals(other.getId().longValue(), back.getExtras().getLong("KEY_GROUP_MEMBER_ID_FOR_MESSAGE_HISTORY"));
	}

	@Test
	public void aNetworkFixAfterAGpsFixLeavesTheGpsFixAndItsTypeToSend() throws Exception {
		// The location client is kept across screens; one from an earlier test's app would hear no fix.
		ReflectionHelpers.setStaticField(KanhuAndroidUtils.class, "myLocationClient", null);
		MessageHistoryListActivity history = world.openHistory(other, false);
		world.givePosition(39.9, 116.4, 30f);
		history.findViewById(com.belvebex.mapyou.lib.R.id.location_found_container).performClick();
		MyLocationBaiduMapActivity map = Robolectric.buildActivity(MyLocationBaiduMapActivity.class,
				shadowOf(history).getNextStartedActivity()).setup().get();

		map.findViewById(R.id.my_location_button_container).performClick();
		// A GPS reading at 39.95 arrives first and a network reading at 39.9 follows; the screen
		// must keep the GPS one and its type.
		MessagingWorld.giveFix(LocationManager.GPS_PROVIDER, 39.95, 116.4, 5f);
		world.givePosition(39.9, 116.4, 30f);
		Screens.tapAction(map, R.id.confirm_add);
		Intent back = shadowOf(map).getNextStartedActivity();
		assertEquals(39.95, back.getExtras().getDouble("GET_MY_LOCATION_LAT"), 1e-9);
		assertEquals(EnumLocationType.GPS.name(), back.getStringExtra("GET_MY_LOCATION_ENUM_LOCATION_TYPE"));
	}

	private static Marker waitForMarker(BaiduMap map) {
		// A one-element array lets the lambda store its result, since captured locals must be
		// effectively final.
		Marker[] marker = new Marker[1];
		MessagingWorld.waitFor("a marker is on the map", () -> {
			for (Overlay overlay : map.getOverlays()) {
				if (overlay instanceof Marker) {
					// The loop keeps the last Marker among the overlays, not the first.
					marker[0] = (Marker) overlay;
				}
			}
			return marker[0] != null;
		});
		return marker[0];
	}
}
