/*
 * Tests RequestLocationSystemService, the one-off request for this phone user's location, with
 * MessagingWorld supplying the backend, the other user and this phone. Each test posts the other
 * user's request over HTTP and lets the push start the service. It then waits until the service
 * has either stopped itself or registered a network listener, gives fixes through the
 * LocationManager shadow, and reads the single push queued for the other user. The visibility
 * preference decides between stopping and listening. The type named in the request decides which
 * provider's fix counts as the answer.
 */
package com.belvebex.kanhu.android.systemservice;

import static com.belvebex.mapyou.lib.android.activity.GroupTestWorld.giveFix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import com.belvebex.mapyou.lib.android.activity.MessagingWorld;
import com.belvebex.mapyou.lib.android.domain.EnumLocationVisibility;
import com.belvebex.mapyou.lib.android.service.TrustListService;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The requestee's side of a one-off location request: the other user asks for my location (over
 * HTTP), the push starts RequestLocationSystemService, which checks my visibility setting,
 * takes a fix of the asked type and answers, or reports the time-out; the backend hands the
 * answer to the other user.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestLocationSystemServiceTest {

	@Rule
	public final MessagingWorld world = new MessagingWorld();

	@Before
	public void setUp() {
		// The requester is in my phone book, which is whom I show my location by default.
		world.addContact("Olga", MessagingWorld.OTHER);
	}

	@Test
	public void networkRequestIsAnsweredWithTheFirstNetworkFix() throws Exception {
		// Returns once the service is listening, so the network fix below reaches it.
		RequestLocationSystemService service = otherAsksForMyLocation("NETWORK");
		giveFix(LocationManager.NETWORK_PROVIDER, 39.9, 116.4, 35f);

		JsonObject answer = answerToTheOtherUser();
		// LATLNG marks a position answer, as opposed to the time-out type asserted further down.
		assertEquals("LATLNG", answer.get("GCM_RECEIVED_MESSAGE_TYPE").getAsString());
		assertEquals(39.9, answer.get("UPLOAD_LOC_INFO_LAT").getAsDouble(), 1e-9);
		assertEquals(116.4, answer.get("UPLOAD_LOC_INFO_LNG").getAsDouble(), 1e-9);
		assertEquals(35.0, answer.get("UPLOAD_LOC_INFO_RADIUS").getAsDouble(), 1e-9);
		assertEquals("NETWORK", answer.get("UPLOAD_LOC_INFO_LOCATION_TYPE").getAsString());
		// Answering ends the service; it stops itself without being told.
		MessagingWorld.waitFor("the service stops", () -> shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void gpsRequestIsAnsweredBySatelliteOnly() throws Exception {
		otherAsksForMyLocation("GPS");
		// The network fix comes first and must be ignored. The answer carries only the later GPS
		// fix, as its latitude 39.95 shows.
		giveFix(LocationManager.NETWORK_PROVIDER, 39.9, 116.4, 35f);
		giveFix(LocationManager.GPS_PROVIDER, 39.95, 116.45, 8f);

		JsonObject answer = answerToTheOtherUser();
		assertEquals(39.95, answer.get("UPLOAD_LOC_INFO_LAT").getAsDouble(), 1e-9);
		assertEquals("GPS", answer.get("UPLOAD_LOC_INFO_LOCATION_TYPE").getAsString());
	}

	@Test
	public void withoutAFixTheTimeOutIsReported() throws Exception {
		otherAsksForMyLocation("NETWORK");
		// No fix is given at all; 61 s of main-looper time must cover the service's time-out for
		// the report below to arrive.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));

		JsonObject answer = answerToTheOtherUser();
		// The time-out report names the location type that was asked for.
		assertEquals("GCM_MESSAGE_BASED_LOCATION_TIMEOUT_TYPE", answer.get("GCM_RECEIVED_MESSAGE_TYPE").getAsString());
		assertEquals("NETWORK", answer.get("UPLOAD_LOC_INFO_LOCATION_TYPE").getAsString());
	}

	@Test
	public void underTheTrustListSettingOnlyTrustedPeopleAreAnswered() throws Exception {
		// Visibility is set before the request, so the service's check sees TRUST_LIST.
		world.prefs.edit().putInt("SHARED_PREFERRENCE_LOCATION_VISIBILITY", EnumLocationVisibility.TRUST_LIST.getValueInt()).commit();
		// The requester is in my phone book but not on my trust list: refused, with no answer.
		RequestLocationSystemService service = otherAsksForMyLocation("NETWORK");
		// The helper has already waited for the decision; having stopped itself means the request
		// was refused.
		assertTrue(shadowOf(service).isStoppedBySelf());
		giveFix(LocationManager.NETWORK_PROVIDER, 39.9, 116.4, 35f);
		// Even with a fix offered after the refusal, nothing was queued for the requester.
		assertTrue(world.pushesToTheOtherUser().isEmpty());

		// The number is added in dashed form, and the next request is answered, so the trust check
		// accepts this form for the requester's number.
		TrustListService.getInstance().addPhoneNumberInTrustList("139-0000-0002");
		otherAsksForMyLocation("NETWORK");
		giveFix(LocationManager.NETWORK_PROVIDER, 39.9, 116.4, 35f);
		assertEquals("LATLNG", answerToTheOtherUser().get("GCM_RECEIVED_MESSAGE_TYPE").getAsString());
	}

	/**
	 * The other user asks by HTTP; my push starts the service, run as the platform would, until
	 * the visibility check has decided: the service listens for fixes, or it has stopped.
	 */
	private RequestLocationSystemService otherAsksForMyLocation(String locationType) throws Exception {
		// The form names the requester by server id and this phone's user by phone number, with
		// the location type as a plain string.
		world.server.httpPostForm("/mapyou_china/webservice/messaging_based_location/requestLocInfo", "userId", "" + world.otherId,
				"requesteePhoneNumber", MessagingWorld.ME, "locationTypeString", locationType);
		Intent started = world.nextPushedService();
		assertEquals(RequestLocationSystemService.class.getName(), started.getComponent().getClassName());
		// startCommand(0, 1) passes no flags and start id 1, as a first start would.
		RequestLocationSystemService service = Robolectric.buildService(RequestLocationSystemService.class, started).create()
				.startCommand(0, 1).get();
		// Either outcome ends the wait: stopped means refused, and a network listener means the
		// service is waiting for a fix.
		MessagingWorld.waitFor("the visibility check decides", () -> shadowOf(service).isStoppedBySelf()
				|| !shadowOf((LocationManager) world.app.getSystemService(Context.LOCATION_SERVICE))
						.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
		return service;
	}

	/** The one push the backend queued for the other user in answer. */
	private JsonObject answerToTheOtherUser() {
		List<JsonObject> pushes = new ArrayList<JsonObject>();
		// addAll returns true only when it added something, so the wait ends as soon as any push
		// has been collected.
		MessagingWorld.waitFor("the other user gets the answer", () -> pushes.addAll(world.pushesToTheOtherUser()));
		// Exactly one push must have come; two would fail here.
		assertEquals(1, pushes.size());
		return pushes.get(0);
	}
}
