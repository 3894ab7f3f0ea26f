/*
 * Shows one group member's profile: phone number, contact name with photo or initial, last known
 * location, a notification switch, and buttons for the map and the message history. onCreate reads
 * the member's phone number, contact name and id from the intent extras, binds the views, then
 * starts three independent background loads: contact details reported through a Handler, the
 * member record for the notification switch, and the member's last location. Each load fills its
 * own views when it finishes, so they can appear in any order. The map and message buttons reuse
 * the values those loads and the extras put into fields.
 */
package com.belvebex.mapyou.lib.android.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.asynctask.FetchLocalStoreInfoByPhoneNumberAsyncTask;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;
import com.belvebex.mapyou.lib.android.domain.EnumLocationType;
import com.belvebex.mapyou.lib.android.domain.entity.CallRecord;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMember;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMemberLocation;
import com.belvebex.mapyou.lib.android.service.GroupLocationService;

import java.text.SimpleDateFormat;

public class GroupMemberProfileActivity extends AbstractBaseActivity {

	private String phoneNumber;
	String contactName;
	private Long groupMemberId;
	/**
	 * Loaded off the main thread in setupNotificationToggleButton and written back each time the
	 * switch is clicked.
	 */
	GroupMember groupMember;
	TextView addressTextView;
	TextView locationTimeTextView;
	TextView latTextView;
	TextView lngTextView;
	TextView radiusTextView;
	TextView locationTypeTextView;
	View characterTextContainer;
	View locationInfoContainer;
	View groupMemberMapContainer;
	/**
	 * Set by the background load in setupLocationInformation; it stays null until that load ends,
	 * and also when the service returns nothing.
	 */
	GroupMemberLocation groupMemberLocation;
	ToggleButton notificationToggleButton;
	View individualMessageButton;
	GroupLocationService groupLocationService = GroupLocationService.getInstance();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        phoneNumber = bundle.getString("INTENT_KEY_PHONE_NUMBER");
        contactName = bundle.getString("INTENT_KEY_CONTACT_NAME");
        // getLong returns 0 when the extra is missing, so groupMemberId is never null here.
        groupMemberId = bundle.getLong("INTENT_KEY_GROUP_MEMBER_ID");
        
        setContentView(R.layout.group_member_profile);
        
        // Views are looked up only after setContentView, since before it findViewById has no
        // layout to search.
        characterTextContainer = findViewById(R.id.character_view_container);
        locationInfoContainer = findViewById(R.id.location_info_container);
        notificationToggleButton = (ToggleButton)findViewById(R.id.groupMemberNotificationToggleButton);
        addressTextView = (TextView)findViewById(R.id.groupMemberAddress);
        locationTimeTextView  = (TextView)findViewById(R.id.locationTime);
        this.latTextView = (TextView)findViewById(R.id.groupMemberLat);
        this.lngTextView = (TextView)findViewById(R.id.groupMemberLng);
        this.radiusTextView = (TextView)findViewById(R.id.groupMemberRadius);
        this.locationTypeTextView = (TextView)findViewById(R.id.groupMemberLocationType);
        groupMemberMapContainer = findViewById(R.id.groupMemberMapContainer);
        individualMessageButton = findViewById(R.id.individualMessageButton);
        
        setTitle(R.string.details);
        // None of these setup calls waits on another: each only binds a listener or starts
        // background work.
        setupContactDetailViews();
        setupNotificationToggleButton();
        setupLocationInformation();
        setupMapOnClickListener();
        setupMessageButtonOnClickListener();
    }
    
    private void setupMessageButtonOnClickListener() {
    	individualMessageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The history screen gets the same id, name and number, but under its own extra
				// keys.
				Intent intent = new Intent(GroupMemberProfileActivity.this, MessageHistoryListActivity.class);
				intent.putExtra("KEY_GROUP_MEMBER_ID_FOR_MESSAGE_HISTORY", groupMemberId);
				intent.putExtra("KEY_CONTACT_NAME_FOR_MESSAGE_HISTORY", contactName);
				intent.putExtra("KEY_PHONE_NUMBER_FOR_MESSAGE_HISTORY", phoneNumber);
				startActivity(intent);
			}
		});
	}

	private void setupMapOnClickListener() {
    	groupMemberMapContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		        // Copies the last location into a CallRecord so the map screen can draw the member
		        // as the other side of a call; this reads groupMemberLocation, which the location
		        // load fills.
		        Intent intent = new Intent(GroupMemberProfileActivity.this, MapyouAndroidConstants.mapActivity);
		        CallRecord callRecord = new CallRecord();
		        callRecord.phoneNumber = phoneNumber;
		        callRecord.createdDate = groupMemberLocation.createdDate;
		        callRecord.theOtherSideAddress = groupMemberLocation.address;
		        callRecord.theOtherSideLat = groupMemberLocation.lat;
		        callRecord.theOtherSideLng = groupMemberLocation.lng;
		        callRecord.theOtherSideRadius = groupMemberLocation.radius;
		        intent.putExtra("KEY_CALL_RECORD", callRecord);
		        // The location type travels as the enum's name, or as null when the type is
		        // unknown.
		        intent.putExtra("LOCATION_TYPE_FOR_MAP", groupMemberLocation.enumLocationType == null ? null : groupMemberLocation.enumLocationType.name());
		        startActivity(intent);
			}
		});
	}

	private void setupLocationInformation() {
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// Runs on a background thread; the result goes into the field so onPostExecute, on
				// the main thread, can read it.
				groupMemberLocation = groupLocationService.getLastGroupMemberLocationWithLatLngByGroupMember(groupMemberId);
				return null;
			}
			
			@Override
			protected void onPostExecute(Void aVoid) {
				// With no location at all, the whole location block is hidden instead of showing
				// empty rows.
				if (groupMemberLocation == null) {
					locationInfoContainer.setVisibility(View.GONE);
				}
				else {
					locationInfoContainer.setVisibility(View.VISIBLE);
					addressTextView.setText(groupMemberLocation.address);
					// The time is shown on a 24-hour clock with seconds, so half past three in the
					// afternoon reads as 15:30:00.
					String locationTimeString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(groupMemberLocation.createdDate);
					locationTimeTextView.setText(locationTimeString);
					latTextView.setText(groupMemberLocation.lat.toString());
					lngTextView.setText(groupMemberLocation.lng.toString());
					// The meter text is appended straight after the number, so a radius of 50
					// shows as 50 followed by that unit.
					radiusTextView.setText(groupMemberLocation.radius.toString() + getString(R.string.meter));
					EnumLocationType enumLocationType = groupMemberLocation.enumLocationType;
		
					String locationTypeText = "";
					// A null type counts as network positioning; every other type shows the GPS
					// text.
					if (enumLocationType == null || enumLocationType.equals(EnumLocationType.NETWORK)) {
						locationTypeText = getString(R.string.network_positioning);
					}
					else {
						locationTypeText = getString(R.string.gps_positioning);
					}
					
					locationTypeTextView.setText(locationTypeText);
				}
			}
		}.execute();
	}

	private void setupNotificationToggleButton() {
        notificationToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checked state is read on the main thread before the background work starts;
                // it is final so the task can capture it.
                final boolean isChecked = ((ToggleButton) v).isChecked();
                new AsyncTask<Void, Void, Void>() {
    				@Override
    				protected Void doInBackground(Void... params) {
    					// Saves the new setting on the member record in the background, using the
    					// groupMember that the fetch below loads.
    					groupMember.enableNotification = isChecked;
    		    		groupMember.save();
    					return null;
    				}
    			}.execute();
            }
        });
        
        // Fetches the member so that the switch starts out showing the stored setting.
        new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				groupMember = groupLocationService.getGroupMemberById(groupMemberId);
				return null;
			}
			
			@Override
			protected void onPostExecute(Void aVoid) {
				// A null setting means it was never set and counts as enabled, so the switch
				// starts checked.
				notificationToggleButton.setChecked(groupMember.enableNotification == null ? true : groupMember.enableNotification);
			}
		}.execute();
	}
    
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	private void setupContactDetailViews() {
		TextView phoneNumberTextView = (TextView)findViewById(R.id.group_member_profile_phone_number);
		// The number is shown at once; the name and the photo arrive later through the handler.
		phoneNumberTextView.setText(phoneNumber);
		
		// The Handler is created here on the main thread, so handleMessage runs there and may
		// update views.
		Handler localInfoCallForUserByPhoneNumberHandler = new Handler(){
			@Override
            public void handleMessage(Message msg) {
				// Any failure while reading the message is logged, and the views stay as they
				// were.
				try {
					Bundle bundleOfCallRecordAndTheOtherSideUser = msg.getData();
					Bitmap photoThumbnailBitmap = (Bitmap) bundleOfCallRecordAndTheOtherSideUser.get("KEY_PHOTO_THUMBNAIL_BITMAP");
					String contactName = bundleOfCallRecordAndTheOtherSideUser.getString("KEY_THE_OTHER_USER_CONTACT_NAME");
					assignValueToContactNameAndPhotoThumbnailView(contactName, photoThumbnailBitmap);
				} catch (Exception e) {
					Log.e("MAPYOU_ANDROID", "Error in class CallHistoryAdapter, method localInfoCallForUserByCallHistoryIdHandler.handleMessage: ", e);
				}
			}
			
			private void assignValueToContactNameAndPhotoThumbnailView(String contactName, Bitmap thumbNailPhotoBitmap) {
				ImageView photoImageView = (ImageView)findViewById(R.id.group_member_profile_photo);
				// The photo view is shown first and may be hidden again below in favour of the
				// initial.
				photoImageView.setVisibility(View.VISIBLE);


				if (contactName != null && !contactName.equals("")) {
					TextView contactNameTextView = (TextView)findViewById(R.id.group_member_profile_full_name);
					contactNameTextView.setVisibility(View.VISIBLE);
					contactNameTextView.setText(contactName);
					
					// Without a photo, show the first character of the contact name instead.
					if (thumbNailPhotoBitmap == null && contactName != null && !contactName.equals("")) {
						// When the stored name is just the phone number, no initial is drawn and
						// the photo view stays; otherwise a name starting with M shows M.
						if (!contactName.equals(phoneNumber)) {
							TextView characterOnCharacterView = (TextView)characterTextContainer.findViewById(R.id.character_view_text);
							characterOnCharacterView.setText(contactName.substring(0,1));
							
							characterTextContainer.setVisibility(View.VISIBLE);
							photoImageView.setVisibility(View.GONE);
						}
					} 
				}
				// A photo is applied even when the contact name is empty.
				if (thumbNailPhotoBitmap != null) {
					photoImageView.setImageBitmap(thumbNailPhotoBitmap);
				}
			}
		};
		
		// The task is given the handler, this activity and the number, and reports its results
		// back by posting a message.
		new FetchLocalStoreInfoByPhoneNumberAsyncTask(localInfoCallForUserByPhoneNumberHandler, this, phoneNumber).execute();
	}
}
