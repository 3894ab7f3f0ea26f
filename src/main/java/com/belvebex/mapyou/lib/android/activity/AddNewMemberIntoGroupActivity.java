/*
 * Lets the user add a contact to one of their location groups, or branch to creating a new group.
 * onCreate reads the phone number, contact name and a serialized GroupMemberLocation from the
 * intent extras. It then loads the groups in the background into a spinner, with a "create new
 * group" entry appended at the end. The next button either forwards those extras to
 * AddNewGroupActivity or inserts the member through InsertGroupMemberListRecordsAsyncTask. That
 * task's handler passes the new member to saveLocationAndOpenNextScreen, which saves the location
 * against the member and opens the group map or the message history.
 */
package com.belvebex.mapyou.lib.android.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.asynctask.InsertGroupMemberListRecordsAsyncTask;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMember;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMemberLocation;
import com.belvebex.mapyou.lib.android.domain.entity.LocationGroup;
import com.belvebex.mapyou.lib.android.service.GroupLocationService;
import com.belvebex.mapyou.lib.android.service.UserService;

import java.util.Arrays;
import java.util.List;

public class AddNewMemberIntoGroupActivity extends AbstractBaseActivity {
	
	Button nextButton;
	
	TextView addMemberToGroupTextView;
	
	Spinner spinnerGroupNames;
	
	List<LocationGroup> allLocationGroups;
	
	/**
	 * Set only by the spinner listener, so it stays null until the groups have loaded and an item
	 * is selected; until then taps on the next button do nothing.
	 */
	LocationGroup selectedGroup;
	
	/**
	 * Location handed in by the caller; once the member exists it gets that member's id and is
	 * saved, or it is passed on unchanged to AddNewGroupActivity.
	 */
	GroupMemberLocation groupMemberLocation;
	
	String phoneNumber;
	
	String contactName;
	
	private GroupLocationService groupLocationService = GroupLocationService.getInstance();
	
	private UserService userService = UserService.getInstance();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final Bundle extras = getIntent().getExtras();

        getSupportActionBar().setTitle(R.string.add_new_member_info_group);
        
        setContentView(R.layout.add_new_member_into_group);
        
		// Assumes the starting intent carries extras, since a null bundle would throw here; the
		// keys match the ones redirectToAddNewGroupActivity writes.
		phoneNumber = extras.getString("KEY_PHONE_NUMBER");
		contactName = extras.getString("KEY_CONTACT_NAME");
		groupMemberLocation = (GroupMemberLocation) extras.getSerializable("KEY_GROUP_MEMBER_LOCATION");
		
		addMemberToGroupTextView = (TextView) findViewById(R.id.addToGroupTextView);
		// The add_to_group string is formatted with the contact name as its argument.
		addMemberToGroupTextView.setText(getString(R.string.add_to_group, contactName));
		
		//load the existing groups into the spinner
		setupSpinnerGroupNames();
		
		nextButton = (Button) findViewById(R.id.nextButtonOnAddNewMemberIntoGroup);
		nextButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				if (selectedGroup != null) {
					// the placeholder entry with server id 0 stands for "create new group"
					if (selectedGroup.groupIdOnServer.equals(0L)) {
						redirectToAddNewGroupActivity();
					} else {
						//setup add member to group 
						setupAddMemberToGroup();
					}
				}
			}
		});
	}
	
	/**
	 * Inserts the single phone number into selectedGroup in the background. The Handler is created
	 * here on the UI thread, so handleMessage runs there and expects the inserted members under
	 * KEY_GROUP_MEMBER_LIST.
	 */
	public void setupAddMemberToGroup() {
		
		Handler handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				
				Bundle data = msg.getData();
	            final List<GroupMember> groupMemberList = (List<GroupMember>) data.getSerializable("KEY_GROUP_MEMBER_LIST");
				// Only one number is inserted, so only the first entry is used; an empty list
				// would throw here.
				final GroupMember groupMember = groupMemberList.get(0);
				
				saveLocationAndOpenNextScreen(AddNewMemberIntoGroupActivity.this, groupMember, groupMemberLocation, contactName, phoneNumber);
				
			}
			
		}; 
		
		// Arrays.asList wraps the one number into the list form the task takes; the group is
		// identified by its local id, not groupIdOnServer.
		new InsertGroupMemberListRecordsAsyncTask(AddNewMemberIntoGroupActivity.this, selectedGroup.getId(), Arrays.asList(phoneNumber), handler).execute();
	}
	
	/**
	 * Links the location to the new member, then opens the group map on it or, without a valid
	 * location, the message history, and finishes the activity. AddNewGroupActivity uses it too.
	 */
	static void saveLocationAndOpenNextScreen(final AbstractBaseActivity activity, final GroupMember groupMember,
			final GroupMemberLocation groupMemberLocation, final String contactName, final String phoneNumber) {
		// The save runs off the UI thread, and navigation waits for onPostExecute, so the next
		// screen opens only after the location row is written.
		new AsyncTask<Void, Void, Void>() {
        		
            protected Void doInBackground(Void... params) {
            	// Links the location to the member's local id before the save, so the stored row
            	// points at the new member.
            	groupMemberLocation.groupMemberId = groupMember.getId();
            	groupMemberLocation.save();
            	return null;
            }
            
            @Override
            protected void onPostExecute(Void result) {
            	// Check whether the location is valid
                if (groupMemberLocation.lat != null && !groupMemberLocation.lat.equals(0.0)) {
                	// A latitude of exactly 0.0 counts as no location, so lat 0.0 or null goes to
                	// the message history while, for example, lat 31.2 opens the map.
                	Intent intent = new Intent(activity.getApplicationContext(), MapyouAndroidConstants.groupLocationActivity);

                    intent.putExtra("GROUP_ID", groupMember == null ? null : groupMember.groupId);
                    intent.putExtra("LAT_FROM_GROUP_LOCATION_NOTIFICATION", groupMemberLocation.lat);
                    intent.putExtra("LNG_FROM_GROUP_LOCATION_NOTIFICATION", groupMemberLocation.lng);
                    intent.putExtra("LOCATION_TYPE_FROM_GROUP_LOCATION_NOTIFICATION", groupMemberLocation.enumLocationType);
                    intent.putExtra("KEY_INFO_WINDOW_USER_ID", groupMember.userId);
                    
                    // CLEAR_TASK with NEW_TASK makes the map the root of a fresh task, so back
                    // does not return to the add-member screens.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    activity.startActivity(intent);
                } else {
                	// If there is no valid location
                	// redirect this user to message history activity to send message instead
                	openMessageHistory(activity, groupMember, contactName, phoneNumber);
                }
				
				// Finishes whichever activity was passed in, on both the map and the
				// message-history branch.
				activity.finish();
            }
		}.execute();
	}
	
	/**
	 * Opens the member's message history, keyed by the member's local id, and clears the task the
	 * same way as the map branch.
	 */
	static void openMessageHistory(AbstractBaseActivity activity, GroupMember groupMember, String contactName, String phoneNumber) {
		Intent redirectMessageHistoryIntent = new Intent(activity.getApplicationContext(), MessageHistoryListActivity.class);
		
		redirectMessageHistoryIntent.putExtra("KEY_GROUP_MEMBER_ID_FOR_MESSAGE_HISTORY", groupMember.getId());
		redirectMessageHistoryIntent.putExtra("KEY_CONTACT_NAME_FOR_MESSAGE_HISTORY", contactName);
		redirectMessageHistoryIntent.putExtra("KEY_PHONE_NUMBER_FOR_MESSAGE_HISTORY", phoneNumber);
		
		redirectMessageHistoryIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(redirectMessageHistoryIntent);
	}
	
	/**
	 * Forwards the same three extras that onCreate read, so AddNewGroupActivity receives the same
	 * data; finishing means returning from there does not land back here.
	 */
	private void redirectToAddNewGroupActivity() {
		Intent intent = new Intent(getApplicationContext(), AddNewGroupActivity.class);
		intent.putExtra("KEY_GROUP_MEMBER_LOCATION", groupMemberLocation);
		intent.putExtra("KEY_PHONE_NUMBER", phoneNumber);
		intent.putExtra("KEY_CONTACT_NAME", contactName);
		startActivity(intent);
		
		finish();
	}
	
	/**
	 * The groups are fetched off the UI thread, and the spinner gets its adapter and listener only
	 * in onPostExecute, after the load.
	 */
	private void setupSpinnerGroupNames() {
		spinnerGroupNames = (Spinner) findViewById(R.id.groupNameListSpinner);
		new AsyncTask<Void, Void, Void>() {
    		
            protected Void doInBackground(Void... params) {
            	allLocationGroups = groupLocationService.getAllLocationGroups();
            	
            	return null;
            }
            
            @Override
            protected void onPostExecute(Void result) {
            	LocationGroup addLocationGroup = new LocationGroup();
            	addLocationGroup.groupName = getString(R.string.create_new_group);
            	addLocationGroup.groupIdOnServer = 0L;
            	// Appending after the load puts the placeholder at index size()-1, which
            	// onItemSelected relies on.
            	allLocationGroups.add(addLocationGroup);
            	
            	ArrayAdapter<LocationGroup> groupNameArrayAdapter = 
         			new ArrayAdapter<LocationGroup>(AddNewMemberIntoGroupActivity.this, 
         				R.layout.simple_spinner_dropdown_item, allLocationGroups);
         		spinnerGroupNames.setAdapter(groupNameArrayAdapter);
         		spinnerGroupNames.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

         			public void onItemSelected(AdapterView<?> parent,
         					View view, int position, long id) {
         				selectedGroup = allLocationGroups.get(position);
         				
         				// The last position is the placeholder. For example, with three groups,
         				// position 3 shows a grey Next button and positions 0 to 2 show a green
         				// Confirm button.
         				if (position == allLocationGroups.size() - 1) {
         					nextButton.setBackgroundResource(R.drawable.grey_button);
        					nextButton.setTextColor(getResources().getColor(R.color.accent_5));
        					nextButton.setText(getString(R.string.next));
         				} else {
        					nextButton.setBackgroundResource(R.drawable.green_button);
        					nextButton.setTextColor(getResources().getColor(android.R.color.white));
        					nextButton.setText(getString(R.string.confirm_text));
         				}
         			}

         			public void onNothingSelected(AdapterView<?> parent) {
         				
         			}
         		});
            }
        }.execute();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    int id = item.getItemId();
	    // The home branch does nothing, so the up button is handled entirely by the superclass.
	    if (id == android.R.id.home) {
	    }
	    
	    return super.onOptionsItemSelected(item);
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}
}
