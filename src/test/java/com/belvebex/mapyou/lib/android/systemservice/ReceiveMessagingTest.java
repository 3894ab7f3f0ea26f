/*
 * Drives the app's push-receiving service through a MessagingWorld rule. In each test the other
 * user sends something and the pushed service intent is run. The test then polls until
 * GroupMemberLocation rows and posted notifications appear, and checks their fields. The polling
 * is needed because rows and notifications are not there when the service call returns; the
 * private helpers at the end wrap those waits. Tests that need a changed intent or unusual timing
 * take it with nextPushedService and start the service themselves.
 */
package com.belvebex.mapyou.lib.android.systemservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;

import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.activity.AddNewMemberIntoGroupActivity;
import com.belvebex.mapyou.lib.android.activity.MessagingWorld;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMember;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMemberLocation;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMemberLocation.EnumGrMemLocType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The other user's text, photo and voice messages reach me by push, are stored with their
 * position and files, and are notified.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiveMessagingTest {

	@Rule
	public final MessagingWorld world = new MessagingWorld();

	@Test
	public void textFromAMemberIsStoredWithItsPositionAndNotified() throws Exception {
		// The sender is made a member of my group, so the row is filed under that member and the
		// notification opens the group map, not the add-member screen used in the test of a sender
		// in no group.
		GroupMember other = world.myGroupWithTheOtherUser();
		// Latitude and longitude go out as strings; the row is expected to hold latitude as the
		// number 31.2, within 1e-9.
		world.otherSendsText("see you", "31.2", "121.5");
		world.runMyNextPushedService();

		GroupMemberLocation row = waitForRow(other);
		assertEquals("see you", row.message);
		assertEquals(EnumGrMemLocType.MESSAGE, row.enumGrMemLocType);
		assertEquals(31.2, row.lat, 1e-9);
		// A received message is expected to be stored with isSentOut false.
		assertFalse(row.isSentOut);
		Notification notification = waitForNotification();
		// The title comes from the message_received_title resource formatted with the sender's
		// name, so rewording the string keeps this check valid.
		assertEquals(world.app.getString(R.string.message_received_title, MessagingWorld.OTHER),
				shadowOf(notification).getContentTitle().toString());
		assertEquals("see you", shadowOf(notification).getContentText().toString());
		// A message with a position opens the group map at it.
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MapyouAndroidConstants.groupLocationActivity.getName(), opens.getComponent().getClassName());
		// The default 0 makes a missing latitude extra fail the assertion instead of throwing.
		assertEquals(31.2, opens.getDoubleExtra("LAT_FROM_GROUP_LOCATION_NOTIFICATION", 0), 1e-9);
	}

	@Test
	public void longTextIsFetchedWhole() throws Exception {
		GroupMember other = world.myGroupWithTheOtherUser();
		StringBuilder text = new StringBuilder();
		while (text.length() < 700) {
			text.append("a long story ");
		}
		world.otherSendsText(text.toString(), "31.2", "121.5");
		world.runMyNextPushedService();

		// The row must hold the whole fetched text, not the pushed id or a cut piece.
		assertEquals(text.toString(), waitForRow(other).message);
	}

	@Test
	public void photoAndVoiceArriveWithTheirFiles() throws Exception {
		GroupMember other = world.myGroupWithTheOtherUser();
		// The returned name is the base the row refers to; the small picture is then looked up as
		// that base plus "_small.jpg".
		String photo = world.otherSendsPhoto();
		world.runMyNextPushedService();
		assertEquals(EnumGrMemLocType.IMAGE, waitForRow(other).enumGrMemLocType);
		assertEquals(photo, world.rowsOf(other).get(0).fileName);
		assertTrue(MapyouAndroidCommonUtils.getFileByFileName(world.app, photo + "_small.jpg").length() > 0);
		assertEquals(world.app.getString(R.string.image_message_received_title, MessagingWorld.OTHER),
				shadowOf(waitForNotification()).getContentTitle().toString());

		// A second message in the same test: waitForRow would return at once because the photo row
		// already exists, so the wait below is for a second row.
		String voice = world.otherSendsVoice();
		world.runMyNextPushedService();
		MessagingWorld.waitFor("the voice is stored", () -> world.rowsOf(other).size() == 2);
		// Index 0 is the voice row, so rowsOf is expected to list the newest row first.
		assertEquals(EnumGrMemLocType.VOICE, world.rowsOf(other).get(0).enumGrMemLocType);
		assertTrue(MapyouAndroidCommonUtils.getFileByFileName(world.app, voice + ".3gp").length() > 0);
	}

	@Test
	public void aSenderInNoGroupOfMineCanBeAddedToOneWithTheMessage() throws Exception {
		// My only group holds a different number, so the sender is in none of my groups.
		world.myGroupWith("13700000003");
		world.otherSendsText("who am I", "31.2", "121.5");
		world.runMyNextPushedService();

		Notification notification = waitForNotification();
		// Even after notifying, the message is not stored under any member yet.
		assertNull(world.memberOf(MessagingWorld.OTHER));
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(AddNewMemberIntoGroupActivity.class.getName(), opens.getComponent().getClassName());

		// The activity is started with the notification's own saved intent, as a tap on it would.
		AddNewMemberIntoGroupActivity activity = Robolectric.buildActivity(AddNewMemberIntoGroupActivity.class, opens).setup().get();
		Spinner groups = (Spinner) activity.findViewById(R.id.groupNameListSpinner);
		MessagingWorld.waitFor("my groups are offered", () -> groups.getAdapter() != null);
		assertEquals(2, groups.getAdapter().getCount());
		groups.setSelection(0);
		// Spinner selection callbacks are posted to the main looper; idling it delivers them
		// before Next is clicked.
		shadowOf(Looper.getMainLooper()).idle();
		activity.findViewById(R.id.nextButtonOnAddNewMemberIntoGroup).performClick();
		// Adding the sender to the chosen group is what files the held message under the new
		// member, checked below.
		MessagingWorld.waitFor("the member is added", () -> world.memberOf(MessagingWorld.OTHER) != null);

		GroupMember other = world.memberOf(MessagingWorld.OTHER);
		assertEquals("who am I", waitForRow(other).message);
		MessagingWorld.waitFor("the group map opens", () -> activity.isFinishing());
		assertEquals(MapyouAndroidConstants.groupLocationActivity.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aMessageWithoutItsTypeIsNotifiedAsText() throws Exception {
		world.myGroupWithTheOtherUser();
		world.otherSendsText("no type", "31.2", "121.5");
		Intent intent = world.nextPushedService();
		intent.removeExtra("MESSAGING_LOC_INFO_GR_MEM_LOC_TYPE");
		// Starts the service as the system would for a single start: flags 0, start id 1.
		Robolectric.buildService(ReceiveMessagingSystemService.class, intent).create().startCommand(0, 1);

		assertEquals("no type", shadowOf(waitForNotification()).getContentText().toString());
	}

	@Test
	public void aMessageHandledWhileTheOneBeforeIsStillWorkedOnKeepsBothApart() throws Exception {
		world.myGroupWith("13700000003");
		world.otherSendsText("first", "31.2", "121.5");
		Intent first = world.nextPushedService();
		world.otherSendsText("second", "31.3", "121.6");
		Intent second = world.nextPushedService();

		// One service takes both intents, the second before the first one's task is done.
		ReceiveMessagingSystemService service = Robolectric.buildService(ReceiveMessagingSystemService.class, first).create().get();
		// Both intents are handed to one instance back to back without waiting. The second arrives
		// while the first is still being worked on, and each notification must still carry its own
		// text.
		service.onHandleIntent(first);
		service.onHandleIntent(second);
		List<String> texts = new ArrayList<String>();
		for (Notification notification : waitForNotifications(2)) {
			texts.add(shadowOf(notification).getContentText().toString());
		}
		// The two may finish in either order, so the texts are sorted before comparing.
		Collections.sort(texts);
		assertEquals(Arrays.asList("first", "second"), texts);
	}

	@Test
	public void eachStackedNotificationOfANonMemberOpensWithItsOwnMessage() throws Exception {
		world.myGroupWith("13700000003");
		world.otherSendsText("first", "31.2", "121.5");
		world.runMyNextPushedService();
		// Waiting for the first notification before the second is sent makes the two stack one
		// after the other.
		waitForNotifications(1);
		world.otherSendsText("second", "31.3", "121.6");
		world.runMyNextPushedService();

		for (Notification notification : waitForNotifications(2)) {
			// Each notification's intent carries the message to store once a group is picked. It
			// must match that notification's own text, so the second one's extras must not take
			// over the first's.
			GroupMemberLocation opensWith = (GroupMemberLocation) shadowOf(notification.contentIntent).getSavedIntent()
					.getSerializableExtra("KEY_GROUP_MEMBER_LOCATION");
			assertEquals(shadowOf(notification).getContentText().toString(), opensWith.message);
		}
	}

	private GroupMemberLocation waitForRow(GroupMember member) {
		MessagingWorld.waitFor("the message is stored", () -> !world.rowsOf(member).isEmpty());
		// Returns the first listed row, which is the newest one.
		return world.rowsOf(member).get(0);
	}

	private Notification waitForNotification() {
		NotificationManager manager = (NotificationManager) world.app.getSystemService(Context.NOTIFICATION_SERVICE);
		MessagingWorld.waitFor("a notification", () -> !shadowOf(manager).getAllNotifications().isEmpty());
		List<Notification> all = shadowOf(manager).getAllNotifications();
		// The last posted notification is the newest.
		return all.get(all.size() - 1);
	}

	private List<Notification> waitForNotifications(int count) {
		NotificationManager manager = (NotificationManager) world.app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Waits for exactly count notifications, not at least that many.
		MessagingWorld.waitFor(count + " notifications", () -> shadowOf(manager).getAllNotifications().size() == count);
		return shadowOf(manager).getAllNotifications();
	}
}
