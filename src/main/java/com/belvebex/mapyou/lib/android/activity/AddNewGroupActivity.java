/*
 * Reads the caller's extras, shows a hint that matches them and checks the typed name when Next is
 * pressed. A passed phone number sends the name to createGroupWithPassedMember, which starts
 * createNewGroupOnServerAsyncTask and handles its reply in a Handler; without one the name goes on
 * to the contact picker. The fields filled from the extras are read again later by the click
 * listener and by the handler.
 */
package com.belvebex.mapyou.lib.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.asynctask.createNewGroupOnServerAsyncTask;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMember;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMemberLocation;

import java.util.Arrays;
import java.util.List;

/**
 * Asks for the name of a new location group. Without a passed-in member the contacts are picked
 * next in PhoneBookListForNewLocationGroupActivity. When AddNewMemberIntoGroupActivity passes a
 * member (a sender who is in no group), the group is created right here with that one number and
 * the passed location is stored under the new member.
 */
public class AddNewGroupActivity extends AbstractBaseActivity {

	EditText groupNameEditText;

	TextView newGroupInfoTextView;

	GroupMemberLocation groupMemberLocation;

	/**
	 * Filled from the extras in onCreate; a non-null phoneNumber switches the screen to the
	 * single-member flow.
	 */
	String phoneNumber;

	String contactName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setTitle(R.string.add_new_group);

		setContentView(R.layout.add_new_group);

		groupNameEditText = (EditText) findViewById(R.id.group_name);
		newGroupInfoTextView = (TextView) findViewById(R.id.new_group_info_text);

		// Clicking the info icon shows what a location group is.
		MapyouAndroidCommonUtils.getAndSetupInfoDialog(this, findViewById(R.id.infoShowCreateNewGroup),
				R.string.add_new_group_info_title, R.string.add_new_group_info_content);

		Bundle extras = getIntent().getExtras();
		// Stays false without extras, so a plain start shows no hint.
		boolean noGroupIndicator = false;
		if (extras != null) {
			// The same keys AddNewMemberIntoGroupActivity puts in.
			phoneNumber = extras.getString("KEY_PHONE_NUMBER");
			contactName = extras.getString("KEY_CONTACT_NAME");
			groupMemberLocation = (GroupMemberLocation) extras.getSerializable("KEY_GROUP_MEMBER_LOCATION");
			noGroupIndicator = extras.getBoolean("KEY_NO_GROUP_INDICATOR", false);
		}

		// A passed number takes precedence over the no-group flag.
		if (phoneNumber != null) {
			// Shows the contact name when one was passed, else the bare number.
			newGroupInfoTextView.setText(getString(R.string.add_to_group, contactName == null ? phoneNumber : contactName));
			newGroupInfoTextView.setVisibility(View.VISIBLE);
		} else if (noGroupIndicator) {
			newGroupInfoTextView.setText(R.string.no_group_please_create_one);
			newGroupInfoTextView.setVisibility(View.VISIBLE);
		} else {
			newGroupInfoTextView.setVisibility(View.GONE);
		}

		findViewById(R.id.create_new_group_next).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Trimmed first, so a name of only spaces counts as empty and only triggers the
				// toast.
				String groupName = groupNameEditText.getText().toString().trim();
				if (groupName.length() == 0) {
					Toast.makeText(AddNewGroupActivity.this, R.string.please_input_new_group_name, Toast.LENGTH_SHORT).show();
				} else if (phoneNumber != null) {
					createGroupWithPassedMember(groupName);
				} else {
					Intent intent = new Intent(AddNewGroupActivity.this, PhoneBookListForNewLocationGroupActivity.class);
					// The trimmed name travels to the picker under KEY_GROUP_NAME.
					intent.putExtra("KEY_GROUP_NAME", groupName);
					startActivity(intent);
					// The picker opens the group map when it is done, so this screen is not kept
					// below it.
					finish();
				}
			}
		});
	}

	/**
	 * Creates the group on the server with the passed number as its only member. Then it links the
	 * passed location to that member and opens either the map or the message history.
	 */
	protected void createGroupWithPassedMember(String groupName) {
		// Created on the UI thread in the click handler, so the no-argument Handler binds to the
		// main looper and handleMessage may touch views and show toasts.
		Handler handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				// The reply carries the created members under KEY_GROUP_MEMBER_LIST; a missing
				// entry gives null, handled below.
				final List<GroupMember> groupMemberList = (List<GroupMember>) msg.getData().getSerializable("KEY_GROUP_MEMBER_LIST");
				// A group now exists, so the router no longer sends the user here.
				editor.putBoolean("SHARED_PREFERRENCE_FIRST_LAUNCH_INDICATOR", false);
				editor.commit();
				// With a missing or empty member list the error is logged and this screen stays
				// open, so Next can be pressed again.
				if (groupMemberList == null || groupMemberList.isEmpty()) {
					Log.e("MAPYOU_ANDROID", "The new group came back without its member, phone number: " + phoneNumber);
					Toast.makeText(AddNewGroupActivity.this, R.string.could_not_reach_server, Toast.LENGTH_LONG).show();
					return;
				}
				// Only one phone number was sent, so the only member is the one just added.
				final GroupMember groupMember = groupMemberList.get(0);

				if (groupMemberLocation == null) {
					// Without a passed location nothing is stored; the user goes on to send a message instead.
					AddNewMemberIntoGroupActivity.openMessageHistory(AddNewGroupActivity.this, groupMember, contactName, phoneNumber);
					finish();
				} else {
					// With a location, both the save and the next screen are left to the shared
					// helper of AddNewMemberIntoGroupActivity.
					AddNewMemberIntoGroupActivity.saveLocationAndOpenNextScreen(AddNewGroupActivity.this, groupMember, groupMemberLocation, contactName, phoneNumber);
				}
			}
		};

		// Arrays.asList makes a fixed one-element list, so the server gets exactly the passed
		// number.
		new createNewGroupOnServerAsyncTask(this, handler, Arrays.asList(phoneNumber), groupName).execute();
	}
}
