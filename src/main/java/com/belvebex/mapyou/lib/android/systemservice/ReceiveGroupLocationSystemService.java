/*
 * Handles each incoming group-location intent. onHandleIntent clears the fields, parses the extras
 * into them, and starts UpdateGroupMemberLocationAsyncTask. In the background, the task finds the
 * group member, stores a new GroupMemberLocation unless the message reports a timeout, falls back
 * to the member's last stored coordinates when none arrived, and marks the group data as not
 * reviewed. Back on the main thread, it fetches the contact name through
 * FetchLocalStoreInfoByPhoneNumberAsyncTask. A Handler then shows a timeout notification, sends a
 * synchronous local broadcast to the visible group map, or shows a location notification.
 * sharedPref is assigned for each intent and read by the task and by the Handler.
 */
package com.belvebex.mapyou.lib.android.systemservice;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.asynctask.FetchLocalStoreInfoByPhoneNumberAsyncTask;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;
import com.belvebex.mapyou.lib.android.domain.EnumLocationType;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMember;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMemberLocation;
import com.belvebex.mapyou.lib.android.service.GroupLocationService;
import com.belvebex.mapyou.lib.android.service.UserService;

import java.util.Date;

/**
 * Handles group-location push messages. The fields hold one message's values; each inner task takes
 * its own copy of them when it is made, since the next intent may be handled while it still runs.
 */
public class ReceiveGroupLocationSystemService extends IntentService {
	
	Long groupMemberIdOnServer;
	Date uploadedTime;
	
	boolean locationTimeoutIndicator;
	EnumLocationType enumLocationType;
	Double lat;
	Double lng;
	String address;
	Float radius;
	
	String requesteePhoneNumber;
	SharedPreferences sharedPref;
	
	GroupLocationService groupLocationService = GroupLocationService.getInstance();
	UserService userService = UserService.getInstance();
	
	public ReceiveGroupLocationSystemService() {
		super(ReceiveGroupLocationSystemService.class.getName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A timeout message carries no lat, lng, address, radius or time, so without this reset it
		// would pick up the previous message's values.
		initParameters();
		
		// Must be assigned before the task runs, because the task and its Handler read it through
		// the outer instance.
		sharedPref = getSharedPreferences("COOL_DIAN_SHARED_PREFERRENCES", Context.MODE_PRIVATE);
		boolean debugEnabled = sharedPref.getBoolean("SHARED_PREFERRENCE_DEBUG_ENABLED",
				MapyouAndroidConstants.DEFAULT_DEBUG_ENABLED);
		if(debugEnabled) {
			Toast.makeText(this, "Receive Group Location info message is received!", Toast.LENGTH_SHORT).show();
		}
		
		try {
	        if (intent != null) {
	        	Bundle messageBundle = intent.getExtras();
	        	// A missing or malformed extra throws here: Long.parseLong(null) gives
	        	// NumberFormatException and valueOf(null) gives NullPointerException. The catch
	        	// below logs the error, and no task is started.
	        	groupMemberIdOnServer = Long.parseLong(messageBundle.getString("GROUP_MEMBER_ID"));
	        	locationTimeoutIndicator = messageBundle.getBoolean("GCM_GROUP_LOCATION_TIMEOUT_INDICATOR");
	        	enumLocationType = EnumLocationType.valueOf(messageBundle.getString("UPLOAD_LOC_INFO_LOCATION_TYPE"));
	        	
	        	// Coordinates are parsed only for non-timeout messages; on a timeout they stay
	        	// null from initParameters.
	        	if(!locationTimeoutIndicator) {
	        		lat = Double.parseDouble(
			        		messageBundle.getString("UPLOAD_LOC_INFO_LAT"));
			        lng = Double.parseDouble(
			        		messageBundle.getString("UPLOAD_LOC_INFO_LNG"));        	
			        address = messageBundle.getString("UPLOAD_LOC_INFO_ADDRESS");
			        radius = Float.parseFloat(messageBundle.getString("UPLOAD_LOC_INFO_RADIUS")); 
			        // The extra holds epoch milliseconds as a string, which is what the Date(long)
			        // constructor expects.
			        uploadedTime = new Date(Long.parseLong(messageBundle.getString("UPLOAD_LOC_INFO_RECEIVED_TIME")));
	        	}
				new UpdateGroupMemberLocationAsyncTask().execute();
	        }
		} catch (Exception e) {
			Log.e("MAPYOU_ANDROID", "Error in class: ReceiveGroupLocationSystemService, method: onStartCommand", e);
		}
	}
	
	private class UpdateGroupMemberLocationAsyncTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Set in doInBackground and read in onPostExecute; a null value there means no member
		 * matched the server id.
		 */
		GroupMember groupMember;
		Long groupMemberIdOnServer = ReceiveGroupLocationSystemService.this.groupMemberIdOnServer;
		Date uploadedTime = ReceiveGroupLocationSystemService.this.uploadedTime;
		boolean locationTimeoutIndicator = ReceiveGroupLocationSystemService.this.locationTimeoutIndicator;
		EnumLocationType enumLocationType = ReceiveGroupLocationSystemService.this.enumLocationType;
		// The type that timed out; enumLocationType may take the last stored position's type.
		EnumLocationType timedOutLocationType = enumLocationType;
		Double lat = ReceiveGroupLocationSystemService.this.lat;
		Double lng = ReceiveGroupLocationSystemService.this.lng;
		String address = ReceiveGroupLocationSystemService.this.address;
		Float radius = ReceiveGroupLocationSystemService.this.radius;
		/**
		 * The phone number of the member's user, later passed to the contact lookup that supplies
		 * the name shown in notifications.
		 */
		String requesteePhoneNumber;
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				groupMember = groupLocationService.getGroupMemberByIdOnServer(groupMemberIdOnServer);
				if(groupMember != null) {
					requesteePhoneNumber = userService.getUserById(groupMember.userId).phoneNumber;
					// A timeout message stores no location row.
					if(locationTimeoutIndicator == false) {
						saveGroupMemberLocation(groupMember.getId());
					}
					// Runs for both kinds of message, but only changes anything when lat is null
					// or 0.0, which is always the case for a timeout.
					assignLatestGMLIfIsTimeOut();
					//flag the group location data change as not yet reviewed
					SharedPreferences.Editor sharedPreferenceEditor = sharedPref.edit();
					// Committed synchronously, so the flag is written before onPostExecute runs.
					sharedPreferenceEditor.putBoolean("GROUP_LOCATION_DATA_CHANGE_AND_REVIEWED", false);
					sharedPreferenceEditor.commit();
				}
			} catch (Exception e) {
				Log.e("MAPYOU_ANDROID", "Error occured in Class UpdateMessageBasedLocationAsyncTask, method doInBackground!", e);
				// Nothing is notified for a message that failed here.
				cancel(false);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// When no member was found, nothing is notified or broadcast.
			if(groupMember != null) {
				// Created in onPostExecute on the main thread, so handleMessage also runs on the
				// main thread once the contact lookup reports back.
				Handler handler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						String contactName = msg.getData().getString("KEY_THE_OTHER_USER_CONTACT_NAME");
						// A null enableNotification setting counts as enabled.
						if(groupMember.enableNotification == null ||
								groupMember.enableNotification == true) {
							if(locationTimeoutIndicator) {
								String title = getString(R.string.location_timeout_title, contactName);
								String content = getString(R.string.location_timeout_content,
										timedOutLocationType.equals(EnumLocationType.GPS) ? getString(R.string.gps) : getString(R.string.network));
								generateNotification(getApplicationContext(), title, content);
							} else {
								// The -1 default means that, with no stored selection, the group
								// check below fails for any member whose groupId is not -1.
								Long currentGroupId = sharedPref.getLong("SELECTED_GROUP_ID", -1L);
								// The in-app path is taken only when all three hold: the screen is
								// on, the group location activity is in the foreground, and it
								// shows this member's group. Otherwise a notification is posted
								// with the address as its text.
								if(MapyouAndroidCommonUtils.isScreenOn(getApplicationContext()) && 
										MapyouAndroidCommonUtils.isActivityForeground(getApplicationContext(),
										MapyouAndroidConstants.groupLocationActivity.getCanonicalName()) &&
										currentGroupId.equals(groupMember.groupId)) {
									MapyouAndroidCommonUtils.vibrate(getApplicationContext(), 500);
									MapyouAndroidCommonUtils.playNotificationAlarm(getApplicationContext());
									Intent bIntent = new Intent(MapyouAndroidConstants.INTENT_FINISH_RECEIVE_GROUP_LOCATION);
									bIntent.putExtra("LAT_FROM_GROUP_LOCATION_FOR_FORGROUND", lat);
									bIntent.putExtra("LNG_FROM_GROUP_LOCATION_FOR_FORGROUND", lng);
									bIntent.putExtra("LOCATION_TYPE_FROM_GROUP_LOCATION_FOR_FORGROUND", enumLocationType);
									bIntent.putExtra("KEY_INFO_WINDOW_USER_ID", groupMember.userId);
									bIntent.putExtra("GROUP_ID", groupMember.groupId);
									// sendBroadcastSync delivers to every registered receiver
									// before returning, so the map gets the coordinates while this
									// handler is still running.
									LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcastSync(bIntent);
								} else {
									generateNotification(getApplicationContext(),
											getString(R.string.someone_location, contactName),
											address);
								}
							}
						}
					}   
				};  
				new FetchLocalStoreInfoByPhoneNumberAsyncTask(handler, 
						ReceiveGroupLocationSystemService.this.getApplicationContext(), requesteePhoneNumber).execute();
			} 
		}
		
		private void assignLatestGMLIfIsTimeOut() {
			// A null or 0.0 latitude counts as having no position. For example, after a timeout
			// lat is null, so the latest stored row with coordinates supplies lat, lng and type.
			// If no such row exists, the values stay null and are sent as null extras.
			if(lat == null || lat.equals(0.0)) {
				GroupMemberLocation lastGroupMemberLocation = groupLocationService.getLastGroupMemberLocationWithLatLngByGroupMember(groupMember.getId());
				if(lastGroupMemberLocation != null) {
					lat = lastGroupMemberLocation.lat;
					lng = lastGroupMemberLocation.lng;
					enumLocationType = lastGroupMemberLocation.enumLocationType;
				}
			}
		}
		
		private void saveGroupMemberLocation(Long groupMemberId) {
			GroupMemberLocation groupMemberLocation = new GroupMemberLocation();
			groupMemberLocation.groupMemberId = groupMemberId;
			groupMemberLocation.address = address;
			groupMemberLocation.lat = lat;
			groupMemberLocation.lng = lng;
			groupMemberLocation.radius = radius;
			groupMemberLocation.enumLocationType = enumLocationType;
			// The stored time is the upload time carried in the message, not the time of receipt.
			groupMemberLocation.createdDate = uploadedTime;
			groupMemberLocation.locationTimeoutIndicator = locationTimeoutIndicator;
			groupMemberLocation.isSentOut = false;
			groupMemberLocation.enumGrMemLocType = GroupMemberLocation.EnumGrMemLocType.LOCATION;
			groupMemberLocation.save();
		}
		
		private void generateNotification(Context context, String title, String message) {
			int icon = R.drawable.mapyou_ic_launcher;  
			
			NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE); 
			
			Intent groupLocationActivityIntent = new Intent(context, MapyouAndroidConstants.groupLocationActivity);
			groupLocationActivityIntent.putExtra("GROUP_ID", groupMember.groupId);
			groupLocationActivityIntent.putExtra("LAT_FROM_GROUP_LOCATION_NOTIFICATION", lat);
			groupLocationActivityIntent.putExtra("LNG_FROM_GROUP_LOCATION_NOTIFICATION", lng);
			groupLocationActivityIntent.putExtra("LOCATION_TYPE_FROM_GROUP_LOCATION_NOTIFICATION", enumLocationType);
			groupLocationActivityIntent.putExtra("KEY_INFO_WINDOW_USER_ID", groupMember.userId);
			// FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a non-activity context;
			// FLAG_ACTIVITY_CLEAR_TOP reuses an existing instance and removes the activities above
			// it.
			groupLocationActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// With request code 0 and FLAG_UPDATE_CURRENT, all these notifications share one
			// PendingIntent, whose extras are replaced by those of the latest message.
			PendingIntent penndingIntent = PendingIntent.getActivity(context, 0, groupLocationActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			
			Notification notification = new NotificationCompat.Builder(context)
			    .setContentTitle(title)
			    .setContentText(message)
			    .setSmallIcon(icon)
			    .setAutoCancel(true)
			    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
			    .setContentIntent(penndingIntent)
			    .build();
			
			// The fixed id 0 makes each new notification replace the previous one instead of
			// adding another.
			notificationManager.notify(0, notification);
		}
		
	}
	
	private void initParameters() {
		groupMemberIdOnServer = null;
		enumLocationType = null;
		lat = null;
		lng = null;
		address = null;
		radius = null;
		uploadedTime = null;
		requesteePhoneNumber = null;
		locationTimeoutIndicator = false;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service only handles started intents.
		return null;
	}
		
}
