/*
 * Drives the requester's screens through Robolectric against a test backend. Each test starts from
 * the request list that setUp opens after putting two contacts in the phone book: one is the
 * registered other user and one is a number nobody registered. The request helper walks the menu,
 * the picker and the confirmation, then reads back the newest stored MessageBasedLocation. The
 * tests post the other side's answer or time-out to the backend themselves, and waitForAnswer
 * pulls my pushes until that row is filled. Two tests hold the contact-lookup tasks, rebind a
 * recycled row and release the lookups newest first, so that a stale lookup finishes last.
 */
package com.belvebex.mapyou.lib.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.belvebex.kanhu.android.Screens;
import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.dao.BaseDao;
import com.belvebex.mapyou.lib.android.domain.EnumLocationType;
import com.belvebex.mapyou.lib.android.domain.entity.CallRecord;
import com.belvebex.mapyou.lib.android.domain.entity.MessageBasedLocation;
import com.google.gson.JsonObject;
import com.tencent.android.tpush.XGPushManager;

import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The requester's side of a one-off location request: the list of my requests, a new request
 * to a contact picked from the phone book, and the answer (or the time-out) the other user's phone
 * sends back through the backend, which fills the request's row.
 */
@RunWith(RobolectricTestRunner.class)
// The window has the size the tests lay screens out at, so a layout does not resize a list and rebind its rows.
@Config(qualifiers = "w480dp-h1600dp")
public class MessageBasedLocationRequestTest {

	/**
	 * Path prefix of the location-request web service; the tests post the other user's answer and
	 * time-out to its endpoints, as that user's phone would.
	 */
	private static final String WS = "/mapyou_china/webservice/messaging_based_location/";
	/**
	 * Put in the phone book by setUp but never registered as a user, so a request to it ends in
	 * the refusal dialog instead of a stored row.
	 */
	private static final String UNREGISTERED = "13700001234";

	@Rule
	public final MessagingWorld world = new MessagingWorld();
	private MessageBasedLocationListActivity list;

	@Before
	public void setUp() {
		world.addContact("Olga", MessagingWorld.OTHER);
		world.addContact("Uma", UNREGISTERED);
		// setup() takes the list through create, start and resume, so it is on screen when a test
		// taps its menu.
		list = Robolectric.buildActivity(MessageBasedLocationListActivity.class).setup().get();
	}

	@Test
	public void networkRequestIsAnsweredAndTheRowShowsTheAnswer() throws Exception {
		// The helper returns the newest stored request, which here is the one just confirmed for
		// the other user's number.
		MessageBasedLocation request = request(R.id.getNetworkMessageBasedLocation, MessagingWorld.OTHER);
		assertEquals(list.getString(R.string.request_location_message_succeed), latestDialogMessage());
		assertEquals(MessagingWorld.OTHER, request.requesteePhoneNumber);
		// Index 0 is the request push, the only one sent to the other user so far in this test.
		JsonObject asked = world.pushesToTheOtherUser().get(0);
		assertEquals("GCM_REQUEST_LOCATION_TYPE", asked.get("GCM_RECEIVED_MESSAGE_TYPE").getAsString());
		assertEquals("NETWORK", asked.get("INDIVIDUAL_LOCATION_TYPE").getAsString());
		assertEquals(MessagingWorld.ME, asked.get("UPLOAD_LOC_INFO_REQUESTER_PHONE_NUMBER").getAsString());

		// The other user answers over HTTP, naming the request by its server-side id; my app
		// learns of it only through my push, which waitForAnswer fetches.
		world.server.httpPostForm(WS + "uploadLocInfo", "userId", "" + world.otherId,
				"UPLOAD_LOC_INFO_MESSAGE_BASED_LOCATION_ID", "" + request.messageBasedLocationIdOnServer,
				"UPLOAD_LOC_INFO_LAT", "31.2", "UPLOAD_LOC_INFO_LNG", "121.5", "UPLOAD_LOC_INFO_ADDRESS", "Bund 1",
				"UPLOAD_LOC_INFO_RADIUS", "40.0", "UPLOAD_LOC_INFO_LOCATION_TYPE", "NETWORK");
		waitForAnswer(request);
		ListRows.waitForTexts(list, R.id.message_based_location_the_other_side_address, "Bund 1");

		// The row opens the map at the answered position.
		ListRows.clickRow(list, R.id.message_based_location_the_other_side_address, "Bund 1");
		// The row's tap starts the map with the stored answer as a CallRecord under
		// KEY_CALL_RECORD and the location type as a separate string extra.
		Intent map = shadowOf(list).getNextStartedActivity();
		CallRecord shown = (CallRecord) map.getSerializableExtra("KEY_CALL_RECORD");
		assertEquals(31.2, shown.theOtherSideLat, 1e-9);
		assertEquals(121.5, shown.theOtherSideLng, 1e-9);
		assertEquals("NETWORK", map.getStringExtra("LOCATION_TYPE_FOR_MAP"));
	}

	@Test
	public void gpsRequestThatTimesOutShowsTheTimeOut() throws Exception {
		MessageBasedLocation request = request(R.id.getGPSMessageBasedLocation, MessagingWorld.OTHER);
		// The push carries the menu's choice of provider: GPS here, NETWORK in the first test.
		assertEquals("GPS", world.pushesToTheOtherUser().get(0).get("INDIVIDUAL_LOCATION_TYPE").getAsString());

		// A time-out carries no position, yet waitForAnswer still ends, so the time-out also fills
		// the row's address field, which the row shows as the time-out text.
		world.server.httpPostForm(WS + "locationTimeout", "userId", "" + world.otherId,
				"UPLOAD_LOC_INFO_MESSAGE_BASED_LOCATION_ID", "" + request.messageBasedLocationIdOnServer,
				"UPLOAD_LOC_INFO_LOCATION_TYPE", "GPS");
		waitForAnswer(request);
		ListRows.waitForTexts(list, R.id.message_based_location_the_other_side_address,
				list.getString(R.string.get_location_time_out));
		// The stored type stays GPS after the time-out.
		assertEquals(EnumLocationType.GPS, load(request).enumLocationType);
	}

	@Test
	public void requestToAnUnregisteredNumberIsRefusedWithItsDialog() throws Exception {
		// request returns null because no row was stored; setUp stored none and the refusal stores
		// none either.
		assertNull(request(R.id.getNetworkMessageBasedLocation, UNREGISTERED));
		// The refusal text is formatted with the contact's name and then the number, in that
		// order.
		assertEquals(list.getString(R.string.user_not_registered_for_message_based_location, "Uma", UNREGISTERED),
				latestDialogMessage());
	}

	/**
	 * Scrolling recycles the top row (Uma's answer) for Olga's before either contact lookup ends;
	 * Olga's ends first. The row shows Olga, and a tap opens the map at Olga's answer.
	 */
	@Test
	public void aRowRecycledBeforeItsLookupEndsShowsItsNewContact() {
		// Lookups the rows start are kept in this list until runNewestFirst runs them, so the test
		// chooses when and in what order they finish.
		List<Runnable> lookups = ListRows.holdTasks();
		// createdAt orders the list newest first: the answer stored at 2000 (the unregistered
		// number) is row 0 and the one at 1000 is row 1.
		answer(MessagingWorld.OTHER, "Bund 1", 1000);
		answer(UNREGISTERED, "Bund 2", 2000);
		ListRows.waitForTexts(list, R.id.message_based_location_the_other_side_address, "Bund 1", "Bund 2");
		// The view first bound for position 0 is bound again for position 1, as scrolling reuses
		// it; its first lookup is now stale.
		View row = ListRows.rebind(list, 0, 1);
		// Newest first means the stale lookup for position 0 ends last, the order in which it
		// could overwrite the row's new contact.
		ListRows.runNewestFirst(lookups);

		assertEquals("Olga", ((TextView) row.findViewById(R.id.contact_name)).getText().toString());
		// The tap has to follow the current binding: it opens position 1's answer, whose address
		// is the first one stored.
		row.findViewById(R.id.list_item_middle_container).performClick();
		CallRecord shown = (CallRecord) shadowOf(list).getNextStartedActivity().getSerializableExtra("KEY_CALL_RECORD");
		assertEquals("Bund 1", shown.theOtherSideAddress);
	}

	/**
	 * In the picker, scrolling binds the top row (Olga) once more and then recycles it for Uma
	 * before either lookup ends; Uma's ends first. The row shows Uma, and a tap picks Uma's number.
	 */
	@Test
	public void aPickerRowRecycledBeforeItsLookupEndsShowsAndPicksItsNewNumber() {
		// The picker is opened straight from the menu, without the request helper, so nothing is
		// confirmed or stored.
		Screens.tapAction(list, R.id.getNetworkMessageBasedLocation);
		PhoneBookListForMessageBasedLocationListActivity picker = Robolectric.buildActivity(
				PhoneBookListForMessageBasedLocationListActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
		// Both contacts are listed before the lookups are held, so only the rebinds below start
		// held lookups.
		ListRows.waitForTexts(picker, R.id.contact_name, "Olga", "Uma");
		List<Runnable> lookups = ListRows.holdTasks();
		// The top view is bound for position 0 a second time and then for position 1, which leaves
		// two stale lookups and one current one.
		View row = ListRows.rebind(picker, 0, 0, 1);
		ListRows.runNewestFirst(lookups);

		assertEquals("Uma", ((TextView) row.findViewById(R.id.contact_name)).getText().toString());
		row.findViewById(R.id.list_item_middle_container).performClick();
		// The pick follows the rebound row, so the selected number is the unregistered one, not
		// the row's first contact.
		assertEquals(UNREGISTERED, picker.getSelectedPhoneNumber());
	}

	/** An answered request to this number, stored as the answer leaves it. */
	private static void answer(String number, String address, long createdAt) {
		// Stored straight into the database, with no request and no push; the position and radius
		// match what the answer in the first test posts.
		MessageBasedLocation answered = new MessageBasedLocation();
		answered.requesteePhoneNumber = number;
		answered.createdDate = new Date(createdAt);
		answered.address = address;
		answered.lat = 31.2;
		answered.lng = 121.5;
		answered.radius = 40f;
		answered.save();
	}

	private static String latestDialogMessage() {
		// Reads the message of the alert dialog shown last; it throws if no dialog has been shown
		// yet.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/**
	 * From the list's menu through the picker: picks the number, confirms, and waits for the
	 * closing dialog. The stored request (the newest), or null when none was stored.
	 */
	private MessageBasedLocation request(int menuItemId, String number) {
		// The menu item decides the location type; both paths end in the same picker and
		// confirmation.
		Screens.tapAction(list, menuItemId);
		if (menuItemId == R.id.getGPSMessageBasedLocation) {
			// The first GPS request explains GPS first; the picker opens on "got it".
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Idling the main looper runs the work the click posted, which starts the picker's
			// intent read below.
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Built from the intent the list started, so the picker gets whatever extras the list put
		// in it.
		PhoneBookListForMessageBasedLocationListActivity picker = Robolectric.buildActivity(
				PhoneBookListForMessageBasedLocationListActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
		ListRows.clickRow(picker, R.id.phone_number, number);
		Screens.tapAction(picker, R.id.confirm_get_location);
		// The wait ends on a shown dialog whose positive button reads OK; both outcomes, success
		// and refusal, end in such a dialog.
		MessagingWorld.waitFor("the request's answer dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().equals("OK"));
		// Sorted by createdDate descending, the single row read is the newest one, or null when
		// the table holds none.
		return (MessageBasedLocation) BaseDao.getInstance().getSingleObjectFromDB(null, "createdDate desc",
				MessageBasedLocation.class);
	}

	/** Fetches my pushes until the request's row holds an answer. */
	private void waitForAnswer(MessageBasedLocation request) {
		// Each try pulls my pending pushes and then rereads the row by id, because the object
		// passed in is not updated by what the push stores.
		MessagingWorld.waitFor("the answer is stored", () -> {
			XGPushManager.pullNow(world.app);
			return load(request).address != null;
		});
	}

	/**
	 * Reloads by local id, so callers see what the database holds now.
	 */
	private MessageBasedLocation load(MessageBasedLocation request) {
		return (MessageBasedLocation) BaseDao.getInstance().getSingleObjectById(request.getId(), MessageBasedLocation.class);
	}
}
