/*
 * Checks how GroupLocationActivity bunches nearby members by calling displayMarkersAndGetBounds
 * directly on an activity that has only been created. Each test fills contactAddressInfoList with
 * members built by member, runs the method once and reads the map's overlays back by type. Member
 * markers are found by the phone number in their extras, and the oval is the one marker without
 * extras. Near and far placements differ only in latitude, and each test checks the bunch flags,
 * the connecting polylines, the oval and the returned bounds.
 */
package com.belvebex.kanhu.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.utils.DistanceUtil;
import com.belvebex.kanhu.android.app.KanhuApplication;
import com.belvebex.mapyou.lib.android.domain.ContactAddressInfo;
import com.belvebex.mapyou.lib.android.domain.EnumLocationType;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMemberLocation;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The group map puts members whose positions lie under 100 m from an earlier member's into one
 * bunch: each gets a marker shifted beside the shared position, joined to it by a line, and an oval
 * marks the shared position. Driven through displayMarkersAndGetBounds, which the screen runs for
 * every redraw of the group's markers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = KanhuApplication.class)
public class GroupLocationMarkerGroupingTest {

	/**
	 * The first member's position; every other member is offset from it north or south only.
	 */
	private static final double LAT = 39.983424;
	private static final double LNG = 116.322987;
	/** About 44 m of latitude. */
	private static final double NEAR = 0.0004;
	/** About 2.2 km of latitude. */
	private static final double FAR = 0.02;

	private GroupLocationActivity activity;

	@Before
	public void setUp() {
		// Only create() runs, and markerListInMap gets a fresh list because the tests count its
		// entries after the call.
		activity = Robolectric.buildActivity(GroupLocationActivity.class).create().get();
		activity.markerListInMap = new ArrayList<Marker>();
	}

	/**
	 * The user id doubles as the group member id and forms the display name; the phone number is
	 * what the marker's extras carry.
	 */
	private ContactAddressInfo member(long userId, String phoneNumber, double lat, double lng) {
		GroupMemberLocation location = new GroupMemberLocation();
		location.lat = lat;
		location.lng = lng;
		location.radius = 30f;
		location.enumLocationType = EnumLocationType.GPS;
		location.enumGrMemLocType = GroupMemberLocation.EnumGrMemLocType.LOCATION;
		location.createdDate = new Date();
		location.isViewed = true;
		ContactAddressInfo info = new ContactAddressInfo();
		info.setUserId(userId);
		info.setGroupMemberId(userId);
		info.setPhoneNumber(phoneNumber);
		info.setContactName("Member " + userId);
		info.setGroupMemberLocation(location);
		return info;
	}

	/** The map's overlays of this kind. */
	private <T extends Overlay> List<T> overlays(Class<T> kind) {
		List<T> found = new ArrayList<T>();
		for (Overlay overlay : activity.mMap.getOverlays()) {
			if (kind.isInstance(overlay)) {
				found.add(kind.cast(overlay));
			}
		}
		return found;
	}

	private Marker memberMarker(String phoneNumber) {
		for (Marker marker : overlays(Marker.class)) {
			Bundle extraInfo = marker.getExtraInfo();
			if (extraInfo != null && phoneNumber.equals(extraInfo.getString("KEY_PHONE_NUMBER_IN_MARKER"))) {
				return marker;
			}
		}
		return null;
	}

	/**
	 * Member markers always carry extras here, so the first marker with none is the oval.
	 */
	private Marker ovalMarker() {
		for (Marker marker : overlays(Marker.class)) {
			if (marker.getExtraInfo() == null) {
				return marker;
			}
		}
		return null;
	}

	@Test
	public void twoMembersUnder100mApartAreBunched() {
		List<ContactAddressInfo> members = new ArrayList<ContactAddressInfo>();
		members.add(member(1L, "13800000001", LAT, LNG));
		members.add(member(2L, "13800000002", LAT + NEAR, LNG));
		// Checked with the map library's own distance, so the test does not rest on the rough size
		// given for NEAR.
		assertTrue(DistanceUtil.getDistance(new LatLng(LAT, LNG), new LatLng(LAT + NEAR, LNG)) < 100);
		activity.contactAddressInfoList = members;

		// Member locations are read and may be rewritten in place; the returned bounds cover the
		// positions after bunching.
		LatLngBounds bounds = activity.displayMarkersAndGetBounds();

		// two shifted member markers and the oval
		assertEquals(3, overlays(Marker.class).size());
		Marker first = memberMarker("13800000001");
		Marker second = memberMarker("13800000002");
		assertNotNull(first);
		assertNotNull(second);
		assertTrue(first.getExtraInfo().getBoolean("KEY_MARKER_IN_BUNCH"));
		assertTrue(second.getExtraInfo().getBoolean("KEY_MARKER_IN_BUNCH"));
		// the second member now stands at the bunch's position
		assertEquals(LAT, members.get(1).getGroupMemberLocation().lat, 1e-9);
		// shifted left and right of the shared position, just above it
		assertTrue(first.getPosition().longitude < LNG);
		assertTrue(second.getPosition().longitude > LNG);
		assertTrue(first.getPosition().latitude > LAT);
		Marker oval = ovalMarker();
		assertNotNull(oval);
		assertNull(oval.getTitle());
		// The oval has no title and stands at the first member's original position.
		assertEquals(new LatLng(LAT, LNG), oval.getPosition());
		// a line from each shifted marker to the shared position
		List<Polyline> lines = overlays(Polyline.class);
		assertEquals(2, lines.size());
		for (Polyline line : lines) {
			// The second point of every line is the shared position; the shifted markers never
			// appear in the bounds.
			assertEquals(new LatLng(LAT, LNG), line.getPoints().get(1));
		}
		// one position only
		assertEquals(bounds.northeast, bounds.southwest);
		assertEquals(new LatLng(LAT, LNG), bounds.northeast);
		// markerListInMap holds the two member markers but not the oval.
		assertEquals(2, activity.markerListInMap.size());
	}

	@Test
	public void twoMembersFarApartStayApart() {
		List<ContactAddressInfo> members = new ArrayList<ContactAddressInfo>();
		members.add(member(1L, "13800000001", LAT, LNG));
		members.add(member(2L, "13800000002", LAT + FAR, LNG));
		activity.contactAddressInfoList = members;

		LatLngBounds bounds = activity.displayMarkersAndGetBounds();

		// One unbunched marker per member: no oval and no lines.
		assertEquals(2, overlays(Marker.class).size());
		assertEquals(0, overlays(Polyline.class).size());
		assertNull(ovalMarker());
		Marker second = memberMarker("13800000002");
		// getBoolean gives false when the key is missing, so this holds whether the flag is absent
		// or stored as false.
		assertFalse(second.getExtraInfo().getBoolean("KEY_MARKER_IN_BUNCH"));
		assertEquals(new LatLng(LAT + FAR, LNG), second.getPosition());
		// Unbunched members keep their positions, so the bounds run from LAT up to LAT + FAR.
		assertEquals(LAT + FAR, bounds.northeast.latitude, 1e-9);
		assertEquals(LAT, bounds.southwest.latitude, 1e-9);
	}

	@Test
	public void ofThreeMembersTheTwoNearOnesAreBunched() {
		List<ContactAddressInfo> members = new ArrayList<ContactAddressInfo>();
		members.add(member(1L, "13800000001", LAT, LNG));
		members.add(member(2L, "13800000002", LAT + FAR, LNG));
		// The third member is NEAR from the first but FAR + NEAR from the second, so it bunches
		// with the first.
		members.add(member(3L, "13800000003", LAT - NEAR, LNG));
		activity.contactAddressInfoList = members;

		LatLngBounds bounds = activity.displayMarkersAndGetBounds();

		// two shifted, the oval, and the lone far member
		assertEquals(4, overlays(Marker.class).size());
		assertEquals(2, overlays(Polyline.class).size());
		assertTrue(memberMarker("13800000001").getExtraInfo().getBoolean("KEY_MARKER_IN_BUNCH"));
		assertTrue(memberMarker("13800000003").getExtraInfo().getBoolean("KEY_MARKER_IN_BUNCH"));
		Marker far = memberMarker("13800000002");
		assertFalse(far.getExtraInfo().getBoolean("KEY_MARKER_IN_BUNCH"));
		assertEquals(new LatLng(LAT + FAR, LNG), far.getPosition());
		assertEquals(new LatLng(LAT, LNG), ovalMarker().getPosition());
		// The southwest corner is LAT, not LAT - NEAR, because the third member was moved onto the
		// first member's position.
		assertEquals(LAT + FAR, bounds.northeast.latitude, 1e-9);
		assertEquals(LAT, bounds.southwest.latitude, 1e-9);
	}

	@Test
	public void threeMembersWithin100mOfTheFirstMakeOneBunch() {
		List<ContactAddressInfo> members = new ArrayList<ContactAddressInfo>();
		members.add(member(1L, "13800000001", LAT, LNG));
		// The second and third members are 2 * NEAR apart, about 88 m, but each is compared with
		// the first member they lie near.
		members.add(member(2L, "13800000002", LAT + NEAR, LNG));
		members.add(member(3L, "13800000003", LAT - NEAR, LNG));
		activity.contactAddressInfoList = members;

		activity.displayMarkersAndGetBounds();

		// three shifted markers around the first member's position, and the oval
		assertEquals(4, overlays(Marker.class).size());
		assertEquals(3, overlays(Polyline.class).size());
		for (int userId = 1; userId <= 3; userId++) {
			Marker marker = memberMarker("1380000000" + userId);
			assertTrue(marker.getExtraInfo().getBoolean("KEY_MARKER_IN_BUNCH"));
			// The shifted markers stay within 100 m of the shared position, so the bunch is drawn
			// tightly around it.
			assertTrue(DistanceUtil.getDistance(marker.getPosition(), new LatLng(LAT, LNG)) < 100);
		}
		assertEquals(new LatLng(LAT, LNG), ovalMarker().getPosition());
	}
}
