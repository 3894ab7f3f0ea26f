/*
 * Receives location and text, image or voice messages passed in as intent extras and records them
 * for the sender's group membership. onHandleIntent parses the extras into instance fields, then
 * starts an UpdateMessagingAsyncTask that copies them when it is made. In the background the task
 * resolves the sender, downloads any attached file, fetches large message bodies and saves the
 * location. On the UI thread it looks up the sender's contact name and then picks a notification,
 * a vibration with a sound, or a local broadcast. This depends on group membership, screen state
 * and which activity is in front.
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
import com.belvebex.mapyou.lib.android.activity.AddNewMemberIntoGroupActivity;
import com.belvebex.mapyou.lib.android.activity.MessageHistoryListActivity;
import com.belvebex.mapyou.lib.android.asynctask.FetchLocalStoreInfoByPhoneNumberAsyncTask;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;
import com.belvebex.mapyou.lib.android.domain.EnumLocationType;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMember;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMemberLocation;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMemberLocation.EnumGrMemLocType;
import com.belvebex.mapyou.lib.android.domain.entity.User;
import com.belvebex.mapyou.lib.android.service.GroupLocationService;
import com.belvebex.mapyou.lib.android.service.UserService;

import java.util.Date;
import java.util.Random;

/**
 * Started-only service that turns one incoming messaging intent into a stored GroupMemberLocation
 * and then a notification, a sound or an in-app broadcast. Parsed extras are kept in instance
 * fields, which each background task copies when it is made, since the next intent may be parsed
 * while it still runs.
 */
public class ReceiveMessagingSystemService extends IntentService {
	
	UserService userService = UserService.getInstance();
	GroupLocationService groupLocationService = GroupLocationService.getInstance();
	/**
	 * Set on every onHandleIntent call before the task is made; the task reads this field, not a
	 * copy, for the flag reset and the selected group id.
	 */
	SharedPreferences sharedPref;
	
	public ReceiveMessagingSystemService(){
		super(ReceiveMessagingSystemService.class.getName());
	}
	
	// Message Variables
	String senderPhoneNumber;
	/**
	 * Holds the text body, or, when receivedMessageType is the large-messaging type, a numeric id
	 * that the task swaps for the body fetched from the server.
	 */
	String message;
	String fileName;
	
	// Location Info Variables
	Double lat;
	Double lng;
	/**
	 * Null when the extra is missing or empty; a zero radius is also stored as null later by
	 * prepareGroupMemberLocation.
	 */
	Float radius;
	EnumLocationType enumLocationType;
	String address;
	Date sendingTime;
	
	// GCM Message Info Variables
	EnumGrMemLocType enumGrMemLocType;
	/**
	 * Only the value "GCM_MESSAGE_LARGE_MESSAGING" changes behaviour; any other value, or null,
	 * keeps message as received.
	 */
	String receivedMessageType;
	
	GroupMemberLocation groupMemberLocation;
	User senderUser;
	GroupMember groupMember;
	String senderContactName;
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		// The same preferences file holds the debug switch, the data-change flag the task resets
		// and the selected group id read when choosing a notification.
		sharedPref = this.getSharedPreferences("COOL_DIAN_SHARED_PREFERRENCES", Context.MODE_PRIVATE);
		boolean debugEnabled = sharedPref.getBoolean("SHARED_PREFERRENCE_DEBUG_ENABLED", MapyouAndroidConstants.DEFAULT_DEBUG_ENABLED);
		
		if(debugEnabled){
			Toast.makeText(this, "Messaging is received!", Toast.LENGTH_SHORT).show();
		}
		
		if (intent != null) {
			try{
				// initParams must run before the task is built, because the task copies the fields
				// in its field initialisers. If parsing throws, for example on a missing sending
				// time, no task starts and the error is only logged.
				initParams(intent);
				// onHandleIntent returns right after starting the task, so an IntentService with
				// no further intents may stop while the task still runs. The task therefore works
				// through getApplicationContext.
				new UpdateMessagingAsyncTask().execute();
			}catch(Exception e){
				Log.e("MAPYOU_ANDROID", "Error in class: ReceiveMessagingSystemService, method: onStartCommand", e);
			}
		}
	}
	
	/**
	 * Numeric and enum extras that are null or empty become null fields. Malformed text throws
	 * NumberFormatException or IllegalArgumentException to the caller. For example, "12.5" as
	 * MESSAGING_LOC_INFO_LAT gives lat 12.5, and "" gives null.
	 */
	protected void initParams(Intent intent){
		Bundle extras = intent.getExtras();
		senderPhoneNumber = extras.getString("MESSAGING_SENDER_PHONE_NUMBER");
		message = extras.getString("MESSAGING_LOC_INFO_MESSAGE");
		fileName = extras.getString("MESSAGING_LOC_INFO_FILE_NAME");
		String latStr = extras.getString("MESSAGING_LOC_INFO_LAT");
		if(latStr != null && !latStr.equals(""))
			lat = Double.parseDouble(latStr);
		else
			lat = null;
		
		String lngStr = extras.getString("MESSAGING_LOC_INFO_LNG");
		if(lngStr != null && !lngStr.equals(""))
			lng = Double.parseDouble(lngStr);
		else
			lng = null;
		
		String radiusStr = extras.getString("MESSAGING_LOC_INFO_RADIUS");
		if(radiusStr != null && !radiusStr.equals(""))
			radius = Float.parseFloat(radiusStr);
		else
			radius = null;
		
		address = extras.getString("MESSAGING_LOC_INFO_ADDRESS");
		String sendingTimeStr = extras.getString("MESSAGING_LOC_INFO_RECEIVED_TIME");
		// The sending time has no empty check: it must be epoch milliseconds in text, such as
		// "1000" for one second after the epoch. A null or empty value makes Long.parseLong throw.
		sendingTime = new Date(Long.parseLong(sendingTimeStr));
		
		String enumLocationTypeStr = extras.getString("MESSAGING_LOC_INFO_TYPE");
		if(enumLocationTypeStr != null && !enumLocationTypeStr.equals(""))
			enumLocationType = EnumLocationType.valueOf(enumLocationTypeStr);
		else
			enumLocationType = null;
		
		String enumGrMemLocTypeStr = extras.getString("MESSAGING_LOC_INFO_GR_MEM_LOC_TYPE");
		if(enumGrMemLocTypeStr != null && !enumGrMemLocTypeStr.equals(""))
			enumGrMemLocType = EnumGrMemLocType.valueOf(enumGrMemLocTypeStr);
		else
			enumGrMemLocType = null;
		receivedMessageType = extras.getString("GCM_RECEIVED_MESSAGE_TYPE");
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service cannot be bound and is only reached through started
		// intents.
		return null;
	}
	
	// Generate notification for non group member
		private void generateNotificationForNonGroupMember(Context context, String tickertitle, String content, UpdateMessagingAsyncTask task) {
	    	
	    	int icon = R.drawable.mapyou_ic_launcher;
	    	
	    	NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	    	
	    	Intent intent = new Intent(context, AddNewMemberIntoGroupActivity.class);
	    	intent.putExtra("KEY_PHONE_NUMBER", task.senderPhoneNumber);
	    	intent.putExtra("KEY_CONTACT_NAME", task.senderContactName);
	    	// The location was built but not saved, because saving needs a group member id. It
	    	// travels to AddNewMemberIntoGroupActivity only inside this intent.
	    	intent.putExtra("KEY_GROUP_MEMBER_LOCATION", task.groupMemberLocation);
	    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	// A random id lets notifications from different non-members stack instead of replacing
	    	// each other. As the request code, it gives each one a PendingIntent with its own extras.
	    	Random random = new Random();
	    	int requestCode = random.nextInt();
	    	PendingIntent penndingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	    	
	    	Notification notification  = new NotificationCompat.Builder(context)
	    	.setContentTitle(tickertitle)
	    	.setContentText(content)
	    	.setSmallIcon(icon)
	    	.setAutoCancel(true)
	    	.setDefaults(Notification.DEFAULT_SOUND|Notification.DEFAULT_VIBRATE)
	    	.setContentIntent(penndingIntent)
	    	.build();
	    	
	    	notificationManager.notify(requestCode, notification);
	    }
	    
	    // Generate notification for location and broadcast group member
	    private void generateNotificationForGroupMember(Context context, String tickertitle, String content, UpdateMessagingAsyncTask task) {
	    	
	    	int icon = R.drawable.mapyou_ic_launcher;
	    	
	    	NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	    	
	    	Intent intent = null;
	    	// Zero and null latitude both count as no location. A text-only message, or one whose
	    	// latitude extra was "0", opens the message history for the member instead of the map.
	    	if(task.lat == null || task.lat.equals(0d)){
	    		intent = new Intent(context, MessageHistoryListActivity.class);
	    		// This branch reads groupMember without a null check. It relies on callers
	    		// reaching here only through notificationSetupForGroupMember, which runs only when
	    		// groupMember is non-null.
	    		intent.putExtra("KEY_GROUP_MEMBER_ID_FOR_MESSAGE_HISTORY", task.groupMember.getId());
	    		intent.putExtra("KEY_CONTACT_NAME_FOR_MESSAGE_HISTORY", task.senderContactName);
	    		intent.putExtra("KEY_PHONE_NUMBER_FOR_MESSAGE_HISTORY", task.senderPhoneNumber);
	    	}else{
	    		intent = new Intent(context, MapyouAndroidConstants.groupLocationActivity);
	    		intent.putExtra("GROUP_ID", task.groupMember == null ? null : task.groupMember.groupId);
	    		intent.putExtra("LAT_FROM_GROUP_LOCATION_NOTIFICATION", task.lat);
	    		intent.putExtra("LNG_FROM_GROUP_LOCATION_NOTIFICATION", task.lng);
	    		intent.putExtra("LOCATION_TYPE_FROM_GROUP_LOCATION_NOTIFICATION", task.enumLocationType);
	    		intent.putExtra("KEY_INFO_WINDOW_USER_ID", task.senderUser.getId());
	    	}
	    	intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent per target activity
	    	// and overwrites its extras with the newest message. That matches the single
	    	// replaceable notification below.
	    	PendingIntent penndingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	    	
	    	Notification notification  = new NotificationCompat.Builder(context)
	    	.setContentTitle(tickertitle)
	    	.setContentText(content)
	    	.setSmallIcon(icon)
	    	.setAutoCancel(true)
	    	.setDefaults(Notification.DEFAULT_SOUND|Notification.DEFAULT_VIBRATE)
	    	.setContentIntent(penndingIntent)
	    	.build();
	    	
	    	notificationManager.notify(0, notification); // Fixed id, so a newer notification replaces the previous one
	    }
	    
	    /**
	     * Runs the storage work in doInBackground, then the user-facing reaction in onPostExecute
	     * on the UI thread. The four unset fields are filled during that run and read by the
	     * notification methods.
	     */
	    private class UpdateMessagingAsyncTask extends AsyncTask<Void, Void, Void>{
	    	// This message's values, copied from the service's fields when the task is made.
	    	String senderPhoneNumber = ReceiveMessagingSystemService.this.senderPhoneNumber;
	    	String message = ReceiveMessagingSystemService.this.message;
	    	String fileName = ReceiveMessagingSystemService.this.fileName;
	    	Double lat = ReceiveMessagingSystemService.this.lat;
	    	Double lng = ReceiveMessagingSystemService.this.lng;
	    	Float radius = ReceiveMessagingSystemService.this.radius;
	    	EnumLocationType enumLocationType = ReceiveMessagingSystemService.this.enumLocationType;
	    	String address = ReceiveMessagingSystemService.this.address;
	    	Date sendingTime = ReceiveMessagingSystemService.this.sendingTime;
	    	EnumGrMemLocType enumGrMemLocType = ReceiveMessagingSystemService.this.enumGrMemLocType;
	    	String receivedMessageType = ReceiveMessagingSystemService.this.receivedMessageType;
	    	GroupMemberLocation groupMemberLocation;
	    	User senderUser;
	    	GroupMember groupMember;
	    	String senderContactName;

			@Override
			protected Void doInBackground(Void... unsed) {
				try {
					// The sender is looked up, or created, by phone number before the group
					// membership is resolved from that user.
					senderUser = userService.getOrCreateUserByPhoneNumber(senderPhoneNumber);
					
					groupMember = groupLocationService.getLocationGroupMemberByUser(senderUser);
					
					// Only image and voice types download a file; a file name with another type is
					// ignored. For example, fileName "abc" with IMAGE fetches "abc_small.jpg", and
					// with VOICE fetches "abc.3gp".
					if(fileName != null){
						if(enumGrMemLocType.equals(EnumGrMemLocType.IMAGE) || enumGrMemLocType.equals(EnumGrMemLocType.GROUP_IMAGE)){
							MapyouAndroidCommonUtils.downloadFileFromServer(getApplicationContext(), fileName + "_small.jpg", this);
						}else if(enumGrMemLocType.equals(EnumGrMemLocType.VOICE) || enumGrMemLocType.equals(EnumGrMemLocType.GROUP_VOICE)){
							MapyouAndroidCommonUtils.downloadFileFromServer(getApplicationContext(), fileName + ".3gp", this);
						}
					}
					
					if(receivedMessageType != null && receivedMessageType.equals("GCM_MESSAGE_LARGE_MESSAGING")){
						// Replaces the numeric id with the fetched text before the location is
						// built, so both the stored record and the notification show the full
						// body.
						message = groupLocationService.getLargeMessageFromServer(getApplicationContext(), Long.parseLong(message));
					}
					
					groupMemberLocation = prepareGroupMemberLocation();
					// A sender who is not a group member gets nothing saved; the unsaved location
					// is still used for the non-member notification.
					if(groupMember != null){
						groupMemberLocation.groupMemberId = groupMember.getId();
						groupMemberLocation.save();
					}
					
					// Reset data change flag
					SharedPreferences.Editor editor = sharedPref.edit();
					// Written even when nothing was saved, and commit blocks until the write
					// finishes, which is acceptable off the UI thread.
					editor.putBoolean("GROUP_LOCATION_DATA_CHANGE_AND_REVIEWED", false);
					editor.commit();
				} catch (Exception e) {
					// After a failure here, the task is cancelled, so onPostExecute does not run and
					// nothing is notified.
					Log.e("MAPYOU_ANDROID", "Error occured in Class UpdateMessagingAsyncTask, method doInBackground!", e);
					cancel(false);
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void unused) {
				super.onPostExecute(unused);
				// The Handler is created in onPostExecute, so it is bound to the UI thread's
				// looper. It expects the fetch task to deliver a message whose bundle carries the
				// contact name used in every notification title.
				Handler myHandler = new Handler(){
					@Override
					public void handleMessage(Message msg) {
						  Bundle bundle = msg.getData();
						  senderContactName = bundle.getString("KEY_THE_OTHER_USER_CONTACT_NAME");
						  // Non-members always get a notification. For members, a null
						  // enableNotification counts as enabled, while false suppresses every
						  // reaction, including sound and broadcast.
						  if(groupMember == null){
							  UpdateMessagingAsyncTask.this.notificationSetupForNonGroupMember();
						  }else if(groupMember.enableNotification == null || groupMember.enableNotification){
							// Defaults to -1 when no group has been selected, so the map-in-front
							// case cannot match any group in that state.
							Long currentGroupId = sharedPref.getLong("SELECTED_GROUP_ID", -1L);
							// Check if current screen is locked
							if(MapyouAndroidCommonUtils.isScreenOn(getApplicationContext())){
								// Check which activity is in the foreground
								boolean isMessageHistoryListActivityForeground = MapyouAndroidCommonUtils.isActivityForeground(getApplicationContext(), MessageHistoryListActivity.class.getCanonicalName());
								// With the history list in front, the user already sees new
								// entries, so only a 500 ms vibration and the alarm sound are
								// given, without a notification.
								if(isMessageHistoryListActivityForeground){
									MapyouAndroidCommonUtils.vibrate(getApplicationContext(), 500);
									MapyouAndroidCommonUtils.playNotificationAlarm(getApplicationContext());
								}else if(MapyouAndroidCommonUtils.isActivityForeground(getApplicationContext(), MapyouAndroidConstants.groupLocationActivity.getCanonicalName()) && currentGroupId.equals(groupMember.groupId) && lat != null && !lat.equals(0d)){
									MapyouAndroidCommonUtils.vibrate(getApplicationContext(), 500);
									MapyouAndroidCommonUtils.playNotificationAlarm(getApplicationContext());
									// Only send explicit broadcast when it's the current selected group
									Intent bIntent = new Intent(MapyouAndroidConstants.INTENT_FINISH_RECEIVE_GROUP_LOCATION);
									bIntent.putExtra("LAT_FROM_GROUP_LOCATION_FOR_FORGROUND", lat);
									bIntent.putExtra("LNG_FROM_GROUP_LOCATION_FOR_FORGROUND", lng);
									bIntent.putExtra("KEY_INFO_WINDOW_USER_ID", groupMember.userId);
									bIntent.putExtra("GROUP_ID", groupMember.groupId);
									// sendBroadcastSync runs the registered local receivers before
									// returning, so the map activity gets the new position while
									// still on this UI thread.
									LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcastSync(bIntent);
								}else{
									UpdateMessagingAsyncTask.this.notificationSetupForGroupMember();
								}
							}else{
								UpdateMessagingAsyncTask.this.notificationSetupForGroupMember();
							}
						}
					}
				};
				// The notification choice waits for this lookup because the titles need the
				// sender's contact name, which only arrives in the handler message.
				new FetchLocalStoreInfoByPhoneNumberAsyncTask(myHandler,getApplicationContext(), senderPhoneNumber).execute();
			}
			
			/**
			 * Image and voice notifications have empty content. Text messages, and messages without
			 * a type, show the message body.
			 */
			protected void notificationSetupForGroupMember(){
				if(EnumGrMemLocType.IMAGE.equals(enumGrMemLocType) || EnumGrMemLocType.GROUP_IMAGE.equals(enumGrMemLocType)){
					generateNotificationForGroupMember(getApplicationContext(),
							getString(R.string.image_message_received_title, senderContactName),
							"", this);
				}else if(EnumGrMemLocType.VOICE.equals(enumGrMemLocType) || EnumGrMemLocType.GROUP_VOICE.equals(enumGrMemLocType)){
					generateNotificationForGroupMember(getApplicationContext(),
							getString(R.string.voice_message_received_title, senderContactName),
							"", this);
				}else{
					generateNotificationForGroupMember(getApplicationContext(),
							getString(R.string.message_received_title, senderContactName),
							message, this);
				}
			}
			
			/**
			 * Picks the same titles and content by type as notificationSetupForGroupMember. The
			 * result goes to the non-member notification, which opens the add-member screen.
			 */
			protected void notificationSetupForNonGroupMember(){
				if(EnumGrMemLocType.IMAGE.equals(enumGrMemLocType) || EnumGrMemLocType.GROUP_IMAGE.equals(enumGrMemLocType)){
					generateNotificationForNonGroupMember(getApplicationContext(),
							getString(R.string.image_message_received_title, senderContactName),
							"", this);
				}else if(EnumGrMemLocType.VOICE.equals(enumGrMemLocType) || EnumGrMemLocType.GROUP_VOICE.equals(enumGrMemLocType)){
					generateNotificationForNonGroupMember(getApplicationContext(),
							getString(R.string.voice_message_received_title, senderContactName),
							"", this);
				}else{
					generateNotificationForNonGroupMember(getApplicationContext(),
							getString(R.string.message_received_title, senderContactName),
							message, this);
				}
			}
			
			private GroupMemberLocation prepareGroupMemberLocation(){
				GroupMemberLocation groupMemberLocation = new GroupMemberLocation();
				groupMemberLocation.message = message;
				groupMemberLocation.fileName = fileName;
				// Zero coordinates and zero radius are stored as null, so a location whose extras
				// read "0" is saved without a position; for example, lat 0.0 becomes null.
				groupMemberLocation.lat = lat == null || lat.doubleValue() == 0d ? null : lat;
				groupMemberLocation.lng = lng == null || lng.doubleValue() == 0d ? null : lng;
				groupMemberLocation.radius = radius == null || radius.floatValue() == 0f ? null : radius;
				groupMemberLocation.address = address;
				groupMemberLocation.enumLocationType = enumLocationType;
				groupMemberLocation.createdDate = sendingTime;
				// isSentOut false marks this record as received rather than sent by this device.
				groupMemberLocation.isSentOut = false;
				groupMemberLocation.enumGrMemLocType = enumGrMemLocType;
				// Check if current screen is locked
				if(MapyouAndroidCommonUtils.isScreenOn(getApplicationContext())){
					// Mark as viewed when the message history or group location activity is in the foreground
					if(MapyouAndroidCommonUtils.isActivityForeground(getApplicationContext(), MessageHistoryListActivity.class.getCanonicalName())
							|| MapyouAndroidCommonUtils.isActivityForeground(getApplicationContext(), MapyouAndroidConstants.groupLocationActivity.getCanonicalName())){
						groupMemberLocation.isViewed = true;
					}
				}
				return groupMemberLocation;
			}
	    }
}
