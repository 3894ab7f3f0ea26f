/*
 * Exercises the message history screen through Robolectric, for the other user's member of a group
 * that setUp makes through the app, either for that member alone or for the whole group. Positions
 * arrive through givePosition. The send helper types and taps, then waits until the newest stored
 * row leaves IN_PROGRESS. Results are checked in three places: the stored rows, the pushes queued
 * for the other user, and the views the list adapter builds. shownRows and shownRow read those
 * views, with section headers in brackets and message rows as their visible text.
 */
package com.belvebex.mapyou.lib.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMember;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMemberLocation;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMemberLocation.EnumGrMemLocType;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMemberLocation.EnumSendStatus;
import com.belvebex.mapyou.lib.android.service.GroupLocationService;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * The message history of one member or of the whole group; a text goes out with my current
 * position.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageHistoryTest {

	/**
	 * The rule wraps setUp, so the group below is made with me already signed in and the other
	 * user registered.
	 */
	@Rule
	public final MessagingWorld world = new MessagingWorld();
	/**
	 * My group's member for the other user; each history opens for it, and its stored rows are the
	 * ones checked.
	 */
	private GroupMember other;

	@Before
	public void setUp() {
		other = world.myGroupWithTheOtherUser();
	}

	@Test
	public void textGoesToTheMemberWithMyCurrentPosition() throws Exception {
		MessageHistoryListActivity activity = open(false);
		world.givePosition(39.9, 116.4, 30f);
		// A network fix makes the found-position container visible, so the next send has a
		// position to attach.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.location_found_container).getVisibility());

		send(activity, "hello");

		// Index 0: the only push to the other user in this test.
		JsonObject push = world.pushesToTheOtherUser().get(0);
		assertEquals("GCM_MESSAGE_MESSAGING", push.get("GCM_RECEIVED_MESSAGE_TYPE").getAsString());
		assertEquals("hello", push.get("MESSAGING_LOC_INFO_MESSAGE").getAsString());
		assertEquals(39.9, push.get("MESSAGING_LOC_INFO_LAT").getAsDouble(), 1e-9);
		assertEquals(116.4, push.get("MESSAGING_LOC_INFO_LNG").getAsDouble(), 1e-9);
	}

	@Test
	public void failedGroupSendIsMarkedAndItsRetryGoesOut() throws Exception {
		MessageHistoryListActivity activity = open(true);
		world.givePosition(39.9, 116.4, 30f);
		// My real account key is kept so it can be restored before the retry; 0 is only the
		// default when the key is missing.
		long myAccount = world.prefs.getLong("SHARED_PREFERRENCE_MY_ACCOUNT_PRIMARY_KEY", 0);
		// The server refuses the send: it knows no such account.
		world.prefs.edit().putLong("SHARED_PREFERRENCE_MY_ACCOUNT_PRIMARY_KEY", 999).commit();

		// The refused send stays on its row as ERROR, and nothing is queued for the other user.
		assertEquals(EnumSendStatus.ERROR, send(activity, "to all").enumSendStatus);
		assertTrue(world.pushesToTheOtherUser().isEmpty());
		View row = shownRow(activity, "to all");
		assertEquals(View.VISIBLE, row.findViewById(R.id.errorImage).getVisibility());

		// The real account is back before the retry, so the server accepts it this time.
		world.prefs.edit().putLong("SHARED_PREFERRENCE_MY_ACCOUNT_PRIMARY_KEY", myAccount).commit();
		// The row's error mark is also the retry control.
		row.findViewById(R.id.errorImage).performClick();
		// The retry updates the same newest row, which turns SUCCEED, instead of adding a row.
		MessagingWorld.waitFor("the retry succeeds", () -> world.rowsOf(other).get(0).enumSendStatus == EnumSendStatus.SUCCEED);
		JsonObject push = world.pushesToTheOtherUser().get(0);
		assertEquals("to all", push.get("MESSAGING_LOC_INFO_MESSAGE").getAsString());
		// A send from the whole-group history is marked GROUP_MESSAGE.
		assertEquals("GROUP_MESSAGE", push.get("MESSAGING_LOC_INFO_GR_MEM_LOC_TYPE").getAsString());
		// The mark is read from freshly built views, so the wait ends once the list has been
		// reloaded with the new status.
		MessagingWorld.waitFor("the mark goes", () -> shownRow(activity, "to all").findViewById(R.id.errorImage).getVisibility() == View.GONE);
	}

	@Test
	public void withoutAFixInTimeTheTextGoesWithoutAPosition() throws Exception {
		MessageHistoryListActivity activity = open(false);
		// 62 seconds of main-looper time pass with no fix; the screen gives up by then, shows the
		// time-out toast and swaps in the disabled-location icon.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(62));
		assertEquals(activity.getString(R.string.get_location_time_out), ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.location_disabled,
				shadowOf(((ImageView) activity.findViewById(R.id.location_found_icon)).getDrawable()).getCreatedFromResId());

		// Sending does not wait for a position: it still succeeds, and the latitude field of the
		// push is empty.
		assertEquals(EnumSendStatus.SUCCEED, send(activity, "where am I").enumSendStatus);
		assertEquals("", world.pushesToTheOtherUser().get(0).get("MESSAGING_LOC_INFO_LAT").getAsString());
	}

	@Test
	public void historyIsShownInSectionsHeadedByDayAndMinute() throws Exception {
		// Yesterday at 10:00:05 and 40 s later at 10:00:45 fall in the same minute, so they share
		// one header; midnight today starts a second header.
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		yesterday.set(Calendar.HOUR_OF_DAY, 10);
		yesterday.set(Calendar.MINUTE, 0);
		yesterday.set(Calendar.SECOND, 5);
		store("first", yesterday.getTime());
		yesterday.add(Calendar.SECOND, 40);
		store("same minute", yesterday.getTime());
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		store("today", today.getTime());

		MessageHistoryListActivity activity = open(false);
		// Each header reads as the day's word followed by the minute, and comes before its rows,
		// oldest first.
		assertEquals(Arrays.asList("[" + activity.getString(R.string.yesterday) + " 10:00]", "first", "same minute",
				"[" + activity.getString(R.string.today) + " 00:00]", "today"), shownRows(activity));
	}

	private void store(String text, Date date) {
		// Stored directly as a MESSAGE row for the other user's member with the given date;
		// nothing is sent and nothing is pushed.
		GroupLocationService.getInstance().saveGroupMemberLocation(other.getId(), 39.9, 116.4, 20f, "Street", null, text,
				EnumGrMemLocType.MESSAGE, date);
	}

	/** The list as shown: section headers in brackets, then each row's text. */
	private List<String> shownRows(MessageHistoryListActivity activity) {
		List<String> shown = new ArrayList<String>();
		// The history loads after the screen opens, so the views are read again until the adapter
		// has rows; the list is cleared on each try so that no earlier partial read remains.
		MessagingWorld.waitFor("the history is loaded", () -> {
			shown.clear();
			for (View view : MessagingWorld.shownViews(activity)) {
				shown.add(textOf(view));
			}
			return !shown.isEmpty();
		});
		return shown;
	}

	private View shownRow(MessageHistoryListActivity activity, String text) {
		// A one-element array, so the lambda can set it; when several rows match, the last one
		// wins.
		View[] row = new View[1];
		MessagingWorld.waitFor("the row is shown", () -> {
			for (View view : MessagingWorld.shownViews(activity)) {
				row[0] = text.equals(textOf(view)) ? view : row[0];
			}
			return row[0] != null;
		});
		return row[0];
	}

	private static String textOf(View view) {
		// Section headers are plain TextViews, bracketed here to tell them apart from message
		// text.
		if (view instanceof TextView) {
			return "[" + ((TextView) view).getText() + "]";
		}
		TextView right = (TextView) view.findViewById(R.id.messaging_right);
		TextView left = (TextView) view.findViewById(R.id.messaging_left);
		// A message row shows its text on either the right or the left side; whichever is visible
		// is read.
		return (right.getVisibility() == View.VISIBLE ? right : left).getText().toString();
	}

	private MessageHistoryListActivity open(boolean group) {
		return world.openHistory(other, group);
	}

	/** Types the text, taps send and waits until the send has ended. */
	private GroupMemberLocation send(MessageHistoryListActivity activity, String text) {
		((EditText) activity.findViewById(R.id.message_to_be_sent)).setText(text);
		activity.findViewById(R.id.send_message_button).performClick();
		// rowsOf is newest first, so once this send is stored its row is at index 0.
		MessagingWorld.waitFor("the send ends", () -> {
			List<GroupMemberLocation> rows = world.rowsOf(other);
			return !rows.isEmpty() && rows.get(0).enumSendStatus != EnumSendStatus.IN_PROGRESS;
		});
		return world.rowsOf(other).get(0);
	}
}
