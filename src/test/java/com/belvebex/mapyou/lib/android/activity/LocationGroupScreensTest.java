/*
 * Drives the shared location-group activities through Robolectric against the test backend, with
 * GroupTestWorld as the rule. setUp signs a user in and puts one contact in the phone book. Each
 * test builds activities from the intents the previous screen started and taps views found by text
 * or id. It then checks what was stored through GroupLocationService, the preferences and, for
 * deletion, the server. Waits are needed because the screens load data and call the server in the
 * background and post the results to the main looper.
 */
package com.belvebex.mapyou.lib.android.activity;

import static com.belvebex.mapyou.lib.android.activity.GroupTestWorld.pick;
import static com.belvebex.mapyou.lib.android.activity.GroupTestWorld.row;
import static com.belvebex.mapyou.lib.android.activity.GroupTestWorld.viewWithText;
import static com.belvebex.mapyou.lib.android.activity.GroupTestWorld.waitForText;
import static com.belvebex.mapyou.lib.android.activity.GroupTestWorld.waitUntil;
import static com.belvebex.mapyou.lib.android.activity.GroupTestWorld.waitForStartedActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.belvebex.kanhu.android.Screens;
import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;
import com.belvebex.mapyou.lib.android.domain.EnumLocationType;
import com.belvebex.mapyou.lib.android.domain.entity.CallRecord;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMember;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMemberLocation;
import com.belvebex.mapyou.lib.android.domain.entity.LocationGroup;
import com.belvebex.mapyou.lib.android.service.GroupLocationService;
import com.belvebex.mapyou.lib.android.service.UserService;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The location group screens of the shared part: creating a group, managing the groups and a
 * member's profile, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
// The window has the size the tests lay screens out at, so a layout does not resize a list and rebind its rows.
@Config(qualifiers = "w480dp-h1600dp")
public class LocationGroupScreensTest {

	private static final String BOB = "13900001111";
	private static final String CAROL = "13700001234";

	@Rule
	public final GroupTestWorld world = new GroupTestWorld();
	/**
	 * The singleton is read after the screens act, to see what they stored locally.
	 */
	private GroupLocationService groupLocationService = GroupLocationService.getInstance();

	@Before
	public void setUp() throws Exception {
		world.signIn("13800000001");
		world.addContact("Bob Li", BOB);
	}

	@Test
	public void newGroupIsNamedThenFilledFromThePhoneBookThenShownOnTheMap() {
		AddNewGroupActivity nameScreen = Robolectric.buildActivity(AddNewGroupActivity.class).setup().get();
		((EditText) nameScreen.findViewById(R.id.group_name)).setText("Family");
		nameScreen.findViewById(R.id.create_new_group_next).performClick();
		// getNextStartedActivity takes the intent off Robolectric's list, so later calls see only
		// newer starts.
		Intent next = shadowOf(nameScreen).getNextStartedActivity();
		assertEquals(PhoneBookListForNewLocationGroupActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("Family", next.getStringExtra("KEY_GROUP_NAME"));

		PhoneBookListForNewLocationGroupActivity picker = Robolectric.buildActivity(PhoneBookListForNewLocationGroupActivity.class, next).setup().get();
		// pick waits until Bob's row is bound and clickable before tapping it.
		pick(picker, BOB);
		Screens.tapAction(picker, R.id.confirm_add);

		// The group goes to the server first, and the map starts only after that answer, so this
		// waits.
		Intent map = waitForStartedActivity(picker);
		assertEquals(MapyouAndroidConstants.groupLocationActivity.getName(), map.getComponent().getClassName());
		List<LocationGroup> groups = groupLocationService.getAllLocationGroups();
		assertEquals(1, groups.size());
		assertEquals("Family", groups.get(0).groupName);
		// The new group becomes the selected one, stored by its local id.
		assertEquals(groups.get(0).getId().longValue(), world.prefs.getLong("SELECTED_GROUP_ID", 0));
		// Creating a group clears the first-launch flag, which the launch routing reads.
		assertFalse(world.prefs.getBoolean("SHARED_PREFERRENCE_FIRST_LAUNCH_INDICATOR", true));
		List<GroupMember> members = groupLocationService.getGroupMemberListByGroupId(groups.get(0).getId());
		assertEquals(1, members.size());
		// A server-side member id shows the member was stored from the server's answer.
		assertNotNull(members.get(0).groupMemberIdOnServer);
		assertEquals(BOB, UserService.getInstance().getUserById(members.get(0).userId).phoneNumber);
	}

	@Test
	public void aSenderInNoGroupGetsANewGroupAndTheMapOpensOnTheirPosition() {
		// Bob's position arrives as a message location while no group exists yet.
		GroupMemberLocation message = received(39.983424, 116.322987);
		Intent intent = new Intent(world.context, AddNewMemberIntoGroupActivity.class).putExtra("KEY_PHONE_NUMBER", BOB)
				.putExtra("KEY_CONTACT_NAME", "Bob Li").putExtra("KEY_GROUP_MEMBER_LOCATION", message);
		final AddNewMemberIntoGroupActivity chooser = Robolectric.buildActivity(AddNewMemberIntoGroupActivity.class, intent).setup().get();
		// With no group yet, the only entry is "create a new group".
		waitForText(chooser, chooser.getString(R.string.create_new_group));
		// The tap is repeated until a start is recorded, so a tap made before the list has loaded
		// does no harm. peek leaves the intent in place for the next line.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				chooser.findViewById(R.id.nextButtonOnAddNewMemberIntoGroup).performClick();
				return shadowOf(chooser).peekNextStartedActivity() != null;
			}
		});
		Intent next = shadowOf(chooser).getNextStartedActivity();
		assertEquals(AddNewGroupActivity.class.getName(), next.getComponent().getClassName());

		AddNewGroupActivity nameScreen = Robolectric.buildActivity(AddNewGroupActivity.class, next).setup().get();
		// The name screen says whom the group is for, using the contact name from the intent.
		assertEquals(nameScreen.getString(R.string.add_to_group, "Bob Li"),
				((TextView) nameScreen.findViewById(R.id.new_group_info_text)).getText().toString());
		((EditText) nameScreen.findViewById(R.id.group_name)).setText("Friends");
		nameScreen.findViewById(R.id.create_new_group_next).performClick();

		Intent map = waitForStartedActivity(nameScreen);
		assertEquals(MapyouAndroidConstants.groupLocationActivity.getName(), map.getComponent().getClassName());
		LocationGroup friends = groupLocationService.getAllLocationGroups().get(0);
		assertEquals("Friends", friends.groupName);
		// The map is told which group to show by local id and where to centre from the message's
		// position.
		assertEquals(friends.getId(), map.getSerializableExtra("GROUP_ID"));
		assertEquals(39.983424, map.getDoubleExtra("LAT_FROM_GROUP_LOCATION_NOTIFICATION", 0), 1e-9);
		GroupMember bob = groupLocationService.getGroupMemberListByGroupId(friends.getId()).get(0);
		// Bob's stored position in the new group is the message's position.
		assertEquals(116.322987, groupLocationService.getLastGroupMemberLocationWithLatLngByGroupMember(bob.getId()).lng, 1e-9);
	}

	@Test
	public void groupsAreListedRenamedGivenMembersAndDeleted() throws Exception {
		// Family has Bob and Work starts empty; Family is marked as the selected group.
		final LocationGroup family = world.createGroup("Family", BOB);
		LocationGroup work = world.createGroup("Work");
		world.prefs.edit().putLong("SELECTED_GROUP_ID", family.getId()).commit();
		world.addContact("Carol Zhao", CAROL);
		ActivityController<GroupListActivity> controller = Robolectric.buildActivity(GroupListActivity.class).setup();
		GroupListActivity list = controller.get();
		// Waits for the list to load and bind its rows before anything else is checked.
		row(list, "Family", R.id.group_list_container);
		// Rows show each group's creation date in minute format; Work's date must be on screen.
		assertNotNull(viewWithText(list, new SimpleDateFormat("yyyy-MM-dd HH:mm").format(work.createdDate)));

		// Rename: mark the group, then edit it.
		row(list, "Work", R.id.group_list_container).performClick();
		Screens.tapAction(list, R.id.edit_record);
		Intent edit = shadowOf(list).getNextStartedActivity();
		assertEquals(work.getId().longValue(), edit.getLongExtra("GROUP_ID", 0));
		final EditLocationGroupActivity editScreen = Robolectric.buildActivity(EditLocationGroupActivity.class, edit).setup().get();
		final EditText nameText = (EditText) editScreen.findViewById(R.id.group_name);
		// Waits until the stored name has loaded before typing the new one.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return nameText.getText().toString().equals("Work");
			}
		});
		nameText.setText("Office");
		editScreen.findViewById(R.id.save_edit_group).performClick();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return editScreen.isFinishing();
			}
		});
		// Pausing and resuming makes the list reload, so the row named Office below can be found.
		controller.pause().resume();

		// Add a member through the row's arrow.
		row(list, "Office", R.id.group_list_container).findViewById(R.id.group_list_navigation_next).performClick();
		Intent addMembers = shadowOf(list).getNextStartedActivity();
		assertEquals(PhoneBookListForGroupMemberListActivity.class.getName(), addMembers.getComponent().getClassName());
		PhoneBookListForGroupMemberListActivity picker = Robolectric.buildActivity(PhoneBookListForGroupMemberListActivity.class, addMembers).setup().get();
		pick(picker, CAROL);
		Screens.tapAction(picker, R.id.confirm_add);
		assertEquals(MapyouAndroidConstants.groupLocationActivity.getName(), waitForStartedActivity(picker).getComponent().getClassName());
		// Carol is the only member of the renamed group, so she is at index 0.
		GroupMember carol = groupLocationService.getGroupMemberListByGroupId(work.getId()).get(0);
		assertEquals(CAROL, UserService.getInstance().getUserById(carol.userId).phoneNumber);
		assertNotNull(carol.groupMemberIdOnServer);

		// Delete the selected group: gone here and on the server, and the selection moves on.
		row(list, "Family", R.id.group_list_container).performClick();
		Screens.tapAction(list, R.id.remove_record);
		final String deleted = list.getString(R.string.delete_group_successfully);
		// The toast is the sign that the background deletion has finished.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return deleted.equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertNull(groupLocationService.getGroupById(family.getId()));
		// Deleting the selected Family moved the selection on to the remaining group.
		assertEquals(work.getId().longValue(), world.prefs.getLong("SELECTED_GROUP_ID", 0));
		assertEquals("Office", groupLocationService.getGroupById(work.getId()).groupName);
		try {
			// The server answers a request for the deleted group with an error, which httpGet
			// raises as an IOException.
			world.server.httpGet("/mapyou_china/webservice/group_location/update_location_group_request/" + family.groupIdOnServer);
			fail("the server still knows the deleted group");
		} catch (IOException expected) {
		}

		// With the last group deleted too, the group map still opens with its header.
		ShadowToast.reset();
		row(list, "Office", R.id.group_list_container).performClick();
		Screens.tapAction(list, R.id.remove_record);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return deleted.equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertTrue(groupLocationService.getAllLocationGroups().isEmpty());
		// With no group left, the map must still come up and show its group name spinner.
		final Activity map = Screens.open(new Intent(world.context, MapyouAndroidConstants.groupLocationActivity));
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return map.findViewById(R.id.group_name_spinner).isShown();
			}
		});
	}

	@Test
	public void renamingAGroupThatIsGoneClosesTheScreen() throws Exception {
		LocationGroup work = world.createGroup("Work");
		// The group is removed locally before the edit screen opens, so the screen finds nothing
		// and finishes itself.
		groupLocationService.deleteGroupById(work.getId());
		Intent edit = new Intent(world.context, EditLocationGroupActivity.class).putExtra("GROUP_ID", work.getId().longValue());
		final EditLocationGroupActivity editScreen = Robolectric.buildActivity(EditLocationGroupActivity.class, edit).setup().get();
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return editScreen.isFinishing();
			}
		});
	}

	@Test
	public void memberProfileShowsThePhoneBookNameAndLastPositionAndOpensTheMap() throws Exception {
		LocationGroup family = world.createGroup("Family", BOB);
		final GroupMember bob = groupLocationService.getGroupMemberListByGroupId(family.getId()).get(0);
		GroupMemberLocation location = received(39.983424, 116.322987);
		location.groupMemberId = bob.getId();
		// Saved under Bob's member id, this becomes the last position the profile shows.
		location.save();
		Intent intent = new Intent(world.context, GroupMemberProfileActivity.class).putExtra("INTENT_KEY_PHONE_NUMBER", BOB)
				.putExtra("INTENT_KEY_CONTACT_NAME", "Bob").putExtra("INTENT_KEY_GROUP_MEMBER_ID", bob.getId().longValue());
		GroupMemberProfileActivity profile = Robolectric.buildActivity(GroupMemberProfileActivity.class, intent).setup().get();

		// The name comes from the phone book ("Bob Li"), not from the intent's "Bob".
		waitForText(profile, "Bob Li");
		// The badge letter is taken from that name.
		assertEquals("B", ((TextView) profile.findViewById(R.id.character_view_text)).getText().toString());
		// Address and location type come from the stored position.
		assertEquals("Haidian", ((TextView) profile.findViewById(R.id.groupMemberAddress)).getText().toString());
		assertEquals(profile.getString(R.string.gps_positioning), ((TextView) profile.findViewById(R.id.groupMemberLocationType)).getText().toString());

		// Notifications for this member are switched off and stored.
		profile.findViewById(R.id.groupMemberNotificationToggleButton).performClick();
		// The toggle's new state is written in the background, so the test polls the stored
		// member.
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return Boolean.FALSE.equals(groupLocationService.getGroupMemberById(bob.getId()).enableNotification);
			}
		});

		profile.findViewById(R.id.groupMemberMapContainer).performClick();
		Intent map = shadowOf(profile).getNextStartedActivity();
		assertEquals(MapyouAndroidConstants.mapActivity.getName(), map.getComponent().getClassName());
		// The map gets the position packed in a CallRecord, and the location type as a string.
		assertEquals(39.983424, ((CallRecord) map.getSerializableExtra("KEY_CALL_RECORD")).theOtherSideLat, 1e-9);
		assertEquals("GPS", map.getStringExtra("LOCATION_TYPE_FOR_MAP"));
	}

	/** A position received from a member, as the push handlers store it. */
	private static GroupMemberLocation received(double lat, double lng) {
		// Fills the fields the push handlers fill: position, a 25 m radius, an address, the GPS
		// type, the message kind, and not yet sent out.
		GroupMemberLocation location = new GroupMemberLocation();
		location.lat = lat;
		location.lng = lng;
		location.radius = 25f;
		location.address = "Haidian";
		location.enumLocationType = EnumLocationType.GPS;
		location.enumGrMemLocType = GroupMemberLocation.EnumGrMemLocType.MESSAGE;
		location.createdDate = new Date();
		location.isSentOut = false;
		return location;
	}
}
