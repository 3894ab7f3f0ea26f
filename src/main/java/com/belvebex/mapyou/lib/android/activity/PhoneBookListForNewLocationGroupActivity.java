/*
 * Contact picker for creating a location group. The base class handles the list and calls
 * confirmAddOperation, which passes the selected numbers and the optional group name to
 * createNewGroupOnServerAsyncTask. When the task messages the handler, the first-launch flag is
 * cleared and the group location screen replaces this one.
 */
package com.belvebex.mapyou.lib.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.asynctask.createNewGroupOnServerAsyncTask;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;
import com.belvebex.mapyou.lib.android.service.GroupLocationService;

public class PhoneBookListForNewLocationGroupActivity extends AbstractPhoneBookListActivity {

	String groupName;
	private GroupLocationService groupLocationService = GroupLocationService.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The group name is optional and stays null when the extra is absent.
		if (getIntent().getExtras() != null && getIntent().getExtras().getString("KEY_GROUP_NAME") != null) {
			groupName = getIntent().getExtras().getString("KEY_GROUP_NAME");
		}
	}

	@Override
	protected int getPageTitleId() {
		return R.string.select_contacts_for_location_group;
	}

	@Override
	protected void confirmAddOperation() {
		// Created on the UI thread, so handleMessage runs there and can start activities. The
		// message content is ignored; any message counts as success.
		Handler groupCreatedHandler = new Handler() {

			public void handleMessage(Message msg) {
				editor.putBoolean("SHARED_PREFERRENCE_FIRST_LAUNCH_INDICATOR", false).commit(); // first group created: first run ends
				Intent groupLocationIntent = new Intent(PhoneBookListForNewLocationGroupActivity.this, MapyouAndroidConstants.groupLocationActivity);
				startActivity(groupLocationIntent);
				finish();
			}
		};
		new createNewGroupOnServerAsyncTask(this, groupCreatedHandler, getSelectedPhoneNumbersInPhoneBook(), groupName).execute();
	}
}
