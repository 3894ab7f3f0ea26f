/*
 * Runs RequestGroupLocationSystemService end to end on Bob's phone. setUp registers Alice with a
 * push token, signs Bob in on this phone, binds this phone's push token, and has Alice create a
 * group with Bob as its only member over HTTP. Each test sets Bob's visibility preference, sends
 * Alice's request to the backend, and lets the push that arrives start the service through
 * Robolectric. It then feeds fixes through the LocationManager shadow and reads what the backend
 * queued for Alice's token. Because the service works asynchronously, the helpers poll the
 * shadow's listener list and the service's stopped-by-self flag.
 */
package com.belvebex.kanhu.android.systemservice;

import static com.belvebex.mapyou.lib.android.activity.GroupTestWorld.giveFix;
import static com.belvebex.mapyou.lib.android.activity.GroupTestWorld.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import com.belvebex.mapyou.lib.android.activity.GroupTestWorld;
import com.belvebex.mapyou.lib.android.domain.EnumLocationVisibility;
import com.belvebex.mapyou.lib.android.service.TrustListService;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * This phone is Bob's, a member of Alice's group; Alice's side is played over HTTP. Her location
 * request comes by push, the service answers it from the location shadow within the visibility
 * setting, and the backend pushes the answer (or the time-out) on to Alice.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestGroupLocationSystemServiceTest {

	private static final String ALICE = "13800000001";
	private static final String BOB = "13900001111";
	/**
	 * Path prefix of the backend's group location endpoints; each request below appends an action
	 * and ids.
	 */
	private static final String GROUP_LOCATION = "/mapyou_china/webservice/group_location/";

	@Rule
	public final GroupTestWorld world = new GroupTestWorld();
	private String aliceToken;
	private long groupIdOnServer;
	private String bobsMemberId;

	@Before
	public void setUp() throws Exception {
		long aliceId = world.register(ALICE);
		// The token is the key under which pushesFor later reads what the backend sent Alice.
		aliceToken = world.bindPushToken(aliceId);
		world.signIn(BOB);
		// Binding this phone's token lets the backend's pushes reach nextPushedService.
		world.bindThisPhone();
		// The group is created as Alice's app would create it: a JSON form field naming Alice as
		// owner and Bob's number as the only member.
		JSONObject group = new JSONObject(world.server.httpPostForm(GROUP_LOCATION + "add_new_group", "groupObjectSentToServerJsonString",
				"{\"userIdOnServer\":" + aliceId + ",\"groupName\":\"Family\",\"phoneNumberList\":[\"" + BOB + "\"]}"));
		groupIdOnServer = group.getLong("groupIdOnServer");
		// groupMemberMap has one entry, so its single key is Bob's member id, which every answer
		// to Alice must carry.
		bobsMemberId = group.getJSONObject("groupMemberMap").keys().next();
	}

	@Test
	public void anyoneMayAskAndGetsTheNetworkFix() throws Exception {
		setVisibility(EnumLocationVisibility.EVERYONE);
		Service service = answer(GROUP_LOCATION + "update_location_group_request/" + groupIdOnServer);
		// The fix below only reaches the service if its listener is already registered, so the
		// test waits for that first.
		waitForListening();
		giveFix(LocationManager.NETWORK_PROVIDER, 39.983424, 116.322987, 40f);

		JSONObject answer = waitForPushToAlice();
		assertEquals("GCM_RECEIVE_GROUP_LOCATION_TYPE", answer.getString("GCM_RECEIVED_MESSAGE_TYPE"));
		assertEquals(bobsMemberId, answer.getString("GROUP_MEMBER_ID"));
		assertEquals(39.983424, answer.getDouble("UPLOAD_LOC_INFO_LAT"), 1e-9);
		assertEquals(116.322987, answer.getDouble("UPLOAD_LOC_INFO_LNG"), 1e-9);
		// A delta of 0 is enough because 40f survives the JSON round trip exactly.
		assertEquals(40f, (float) answer.getDouble("UPLOAD_LOC_INFO_RADIUS"), 0f);
		assertEquals("NETWORK", answer.getString("UPLOAD_LOC_INFO_LOCATION_TYPE"));
		// After the service stops itself, an empty listener list shows it unregistered from the
		// LocationManager.
		waitForStop(service);
		assertTrue(listeners().isEmpty());
	}

	@Test
	public void theVisibilitySettingDecidesWhetherAliceIsAnswered() throws Exception {
		// Under PHONE_BOOK, Alice is refused until her number is in the contacts.
		setVisibility(EnumLocationVisibility.PHONE_BOOK);
		assertEquals(false, isAnswered());
		world.addContact("Alice Wang", ALICE);
		assertEquals(true, isAnswered());

		// Under TRUST_LIST, being a contact is no longer enough; only the trust list entry lets
		// her be answered.
		setVisibility(EnumLocationVisibility.TRUST_LIST);
		assertEquals(false, isAnswered());
		TrustListService.getInstance().addPhoneNumberInTrustList(ALICE);
		assertEquals(true, isAnswered());
	}

	@Test
	public void withoutASatelliteFixInTimeAliceIsToldOfTheTimeout() throws Exception {
		setVisibility(EnumLocationVisibility.EVERYONE);
		// An individual request for Bob's member id that asks for a GPS fix only.
		Service service = answer(GROUP_LOCATION + "update_individual_location_in_group_request/" + bobsMemberId + "/GPS");
		waitForListening();
		// A network fix does not answer a GPS request.
		giveFix(LocationManager.NETWORK_PROVIDER, 39.983424, 116.322987, 40f);
		// Advances 61 s of main-looper time with no GPS fix; the time-out push asserted below must
		// fall within that span.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));

		JSONObject timeout = waitForPushToAlice();
		assertEquals("GCM_GROUP_LOCATION_TIMEOUT_TYPE", timeout.getString("GCM_RECEIVED_MESSAGE_TYPE"));
		assertEquals(bobsMemberId, timeout.getString("GROUP_MEMBER_ID"));
		assertEquals("GPS", timeout.getString("UPLOAD_LOC_INFO_LOCATION_TYPE"));
		waitForStop(service);
	}

	private void setVisibility(EnumLocationVisibility visibility) {
		// The visibility is stored as the enum's int value under the preference key the service is
		// run against.
		world.prefs.edit().putInt("SHARED_PREFERRENCE_LOCATION_VISIBILITY", visibility.getValueInt()).commit();
	}

	/** Alice asks; the push reaches this phone and starts the service, run as the platform would. */
	private Service answer(String request) throws Exception {
		world.server.httpGet(request);
		Intent started = world.nextPushedService();
		assertEquals(RequestGroupLocationSystemService.class.getName(), started.getComponent().getClassName());
		// startCommand(0, 1) passes no flags and start id 1, as for the first start of the
		// service.
		return Robolectric.buildService(RequestGroupLocationSystemService.class, started).create().startCommand(0, 1).get();
	}

	/** Whether a whole-group request is answered: with a fix at hand, the answer reaches Alice. */
	private boolean isAnswered() throws Exception {
		Service service = answer(GROUP_LOCATION + "update_location_group_request/" + groupIdOnServer);
		// Gives the service up to 100 rounds of 20 ms, about 2 s, to either register a listener or
		// stop itself after a refusal; the fix is given whichever happened.
		for (int i = 0; i < 100 && listeners().isEmpty() && !shadowOf(service).isStoppedBySelf(); i++) {
			GroupTestWorld.idle();
			Thread.sleep(20);
		}
		giveFix(LocationManager.NETWORK_PROVIDER, 39.983424, 116.322987, 40f);
		waitForStop(service);
		// Answered means at least one push was queued for Alice. pushesFor takes pushes off the
		// queue, so each call of this helper starts from an empty queue.
		return !world.pushesFor(aliceToken).isEmpty();
	}

	private List<?> listeners() {
		return shadowOf((LocationManager) world.context.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners();
	}

	private void waitForListening() {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return !listeners().isEmpty();
			}
		});
	}

	private void waitForStop(final Service service) {
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(service).isStoppedBySelf();
			}
		});
	}

	private JSONObject waitForPushToAlice() throws Exception {
		// A one-element array lets the anonymous Callable pass its last pull out to this method.
		final List<?>[] pushes = new List<?>[1];
		waitUntil(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				pushes[0] = world.pushesFor(aliceToken);
				return !pushes[0].isEmpty();
			}
		});
		// Exactly one push must have arrived; any more fails the test.
		assertEquals(1, pushes[0].size());
		return (JSONObject) pushes[0].get(0);
	}
}
