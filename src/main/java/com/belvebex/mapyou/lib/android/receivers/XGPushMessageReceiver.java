/*
 * Handles callbacks from the Tencent XG push library. A text message holds a JSON object whose
 * GCM_RECEIVED_MESSAGE_TYPE field picks a branch: most branches copy named fields into a service
 * intent as string extras and start that service, while location answers and timeouts update a
 * stored MessageBasedLocation row on a background task. Registration and unregistration results
 * can send the token to the server over HTTP and keep it under XG_PUSH_SERVICE_TOKEN in private
 * preferences; a stored token is what marks the service as bound. A debug preference adds toasts.
 */
package com.belvebex.mapyou.lib.android.receivers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;
import com.belvebex.mapyou.lib.android.dao.BaseDao;
import com.belvebex.mapyou.lib.android.domain.EnumLocationType;
import com.belvebex.mapyou.lib.android.domain.entity.MessageBasedLocation;
import com.belvebex.mapyou.lib.android.http.MapyouRestTemplate;
import com.belvebex.mapyou.lib.android.systemservice.ReceiveMessagingSystemService;
import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.web.client.RestTemplate;

public class XGPushMessageReceiver extends XGPushBaseReceiver {

	@Override
	public void onTextMessage(Context context, XGPushTextMessage xingePushTextMessage) {
		// A null message is ignored entirely, with no toast and no dispatch.
		if(xingePushTextMessage != null){
			String messageContent = xingePushTextMessage.getContent();
			
            SharedPreferences sharedPref = context.getSharedPreferences(
                    "COOL_DIAN_SHARED_PREFERRENCES", Context.MODE_PRIVATE);
    		// When the preference is unset, the default constant decides whether the raw payload
    		// is shown in a toast.
    		boolean debugEnabled = sharedPref.getBoolean("SHARED_PREFERRENCE_DEBUG_ENABLED", MapyouAndroidConstants.DEFAULT_DEBUG_ENABLED);
    		if(debugEnabled){
        		Toast.makeText(context, "Receive XG onTextMessage message; messageContent = " + messageContent, 
						Toast.LENGTH_LONG).show();
    		}
    		
    		try {
    			// Null or empty content is skipped; anything else must be a JSON object, and a
    			// missing type field throws JSONException, which the catch below only logs.
    			if(messageContent != null && !messageContent.equals("")){
            		JSONObject paramsObject = new JSONObject(messageContent);
            		
            		//Dispatch to the matching service by message type
            		String receivedMesssageType = paramsObject.getString("GCM_RECEIVED_MESSAGE_TYPE");
            		
            		// Each branch picks a target service and copies the listed JSON fields as
            		// string extras before starting it; an unknown type matches no branch and is
            		// dropped.
            		if("GCM_REQUEST_LOCATION_TYPE".equals(receivedMesssageType)){
    		        	Intent intentService = new Intent(context, MapyouAndroidConstants.requestLocationSystemService);
    		        	prepareExtrasByReceivedParams(intentService, paramsObject, "UPLOAD_LOC_INFO_REQUESTER_PHONE_NUMBER" , 
    		        			"UPLOAD_LOC_INFO_MESSAGE_BASED_LOCATION_ID", "INDIVIDUAL_LOCATION_TYPE");
    		        	context.startService(intentService);
            		} else if("GCM_REQUEST_GROUP_LOCATION_TYPE".equals(receivedMesssageType)){
    		        	Intent intentService = new Intent(context, MapyouAndroidConstants.requestGroupLocationSystemService);
    		        	prepareExtrasByReceivedParams(intentService, paramsObject, "REQUESTER_PHONE_NUMBER" , 
    		        			"GROUP_MEMBER_LOCATION_ID", "GROUP_LOCATION_TYPE");
    		        	context.startService(intentService);
            		} else if("GCM_RECEIVE_GROUP_LOCATION_TYPE".equals(receivedMesssageType)){

            			Intent intentService = new Intent(context, MapyouAndroidConstants.receiveGroupLocationSystemService);
    		        	prepareExtrasByReceivedParams(intentService, paramsObject, "GROUP_MEMBER_ID" , 
    		        			"UPLOAD_LOC_INFO_LAT", "UPLOAD_LOC_INFO_LNG", "UPLOAD_LOC_INFO_ADDRESS", 
    		        			"UPLOAD_LOC_INFO_RADIUS", "UPLOAD_LOC_INFO_LOCATION_TYPE",  "UPLOAD_LOC_INFO_RECEIVED_TIME");
    		        	context.startService(intentService);
            		} else if("GCM_GROUP_LOCATION_TIMEOUT_TYPE".equals(receivedMesssageType)){
 
            			// A group timeout goes to the same service as a group location, carrying
            			// only the member id and the location type, plus a true flag extra that
            			// lets the service tell the two apart.
            			Intent intentService = new Intent(context, MapyouAndroidConstants.receiveGroupLocationSystemService);
    		        	prepareExtrasByReceivedParams(intentService, paramsObject, "GROUP_MEMBER_ID", "UPLOAD_LOC_INFO_LOCATION_TYPE");
    		        	intentService.putExtra("GCM_GROUP_LOCATION_TIMEOUT_INDICATOR", true);
    		        	context.startService(intentService);
            		} else if("GCM_MESSAGE_MESSAGING".equals(receivedMesssageType) || "GCM_MESSAGE_LARGE_MESSAGING".equals(receivedMesssageType)){
            			
            			Intent intentService = new Intent(context, ReceiveMessagingSystemService.class);
    		        	prepareExtrasByReceivedParams(intentService, paramsObject, "MESSAGING_SENDER_PHONE_NUMBER" , 
    		        			"MESSAGING_LOC_INFO_MESSAGE", "MESSAGING_LOC_INFO_LAT", "MESSAGING_LOC_INFO_LNG",
    		        			"MESSAGING_LOC_INFO_ADDRESS", "MESSAGING_LOC_INFO_RADIUS", "MESSAGING_LOC_INFO_TYPE",
    		        			"MESSAGING_LOC_INFO_GR_MEM_LOC_TYPE", "MESSAGING_LOC_INFO_RECEIVED_TIME",
    		        			"GCM_RECEIVED_MESSAGE_TYPE");
    		        	context.startService(intentService);
            		} else if("GCM_IMAGE_MESSAGING".equals(receivedMesssageType) || "GCM_VOICE_MESSAGING".equals(receivedMesssageType)){
            			Intent intentService = new Intent(context, ReceiveMessagingSystemService.class);
    		        	prepareExtrasByReceivedParams(intentService, paramsObject, "MESSAGING_SENDER_PHONE_NUMBER", "MESSAGING_LOC_INFO_FILE_NAME",
    		        			"MESSAGING_LOC_INFO_LAT", "MESSAGING_LOC_INFO_LNG", "MESSAGING_LOC_INFO_ADDRESS", 
    		        			"MESSAGING_LOC_INFO_RADIUS", "MESSAGING_LOC_INFO_TYPE",  "MESSAGING_LOC_INFO_GR_MEM_LOC_TYPE", "MESSAGING_LOC_INFO_RECEIVED_TIME");
    		        	context.startService(intentService);
            		} else if("LATLNG".equals(receivedMesssageType) || "GCM_MESSAGE_BASED_LOCATION_TIMEOUT_TYPE".equals(receivedMesssageType)){
            			// The answer to a one-off location request fills its local row off the main thread.
            			// A timeout carries only the request id and the location type.
            			final boolean timeout = "GCM_MESSAGE_BASED_LOCATION_TIMEOUT_TYPE".equals(receivedMesssageType);
            			// This intent only gathers the fields as strings for the task below; it is
            			// never sent.
            			final Intent answer = new Intent();
    		        	prepareExtrasByReceivedParams(answer, paramsObject, "UPLOAD_LOC_INFO_MESSAGE_BASED_LOCATION_ID", "UPLOAD_LOC_INFO_LOCATION_TYPE");
    		        	// A timeout carries no coordinates or address, so asking for them would
    		        	// throw JSONException before the task starts.
    		        	if(!timeout){
    		        		prepareExtrasByReceivedParams(answer, paramsObject, "UPLOAD_LOC_INFO_LAT", "UPLOAD_LOC_INFO_LNG",
    		        				"UPLOAD_LOC_INFO_ADDRESS", "UPLOAD_LOC_INFO_RADIUS");
    		        	}
    		        	// The task does the database work off the main thread, so onTextMessage
    		        	// returns before the row is saved.
    		        	new AsyncTask<Void, Void, Void>() {
    		        		@Override
    		        		protected Void doInBackground(Void... arg0) {
    		        			try{
    		        				// The server id is parsed to a number and concatenated into
    		        				// the query, for example "messageBasedLocationIdOnServer=15";
    		        				// a non-numeric id throws NumberFormatException, which the
    		        				// catch below handles.
    		        				MessageBasedLocation row = (MessageBasedLocation) BaseDao.getInstance().getSingleObjectFromDB("messageBasedLocationIdOnServer="
    		        						+ Long.valueOf(answer.getStringExtra("UPLOAD_LOC_INFO_MESSAGE_BASED_LOCATION_ID")), null, MessageBasedLocation.class);
    		        				// When no local row matches, the answer is dropped without
    		        				// saving anything.
    		        				if(row != null){
    		        					// The text must equal a constant name exactly, such as
    		        					// "GPS", or valueOf throws and nothing is saved.
    		        					row.enumLocationType = EnumLocationType.valueOf(answer.getStringExtra("UPLOAD_LOC_INFO_LOCATION_TYPE"));
    		        					// On a timeout, the address column gets the localized
    		        					// timeout text and the previous coordinates stay
    		        					// untouched.
    		        					row.address = timeout ? context.getString(R.string.get_location_time_out) : answer.getStringExtra("UPLOAD_LOC_INFO_ADDRESS");
    		        					if(!timeout){
    		        						row.lat = Double.valueOf(answer.getStringExtra("UPLOAD_LOC_INFO_LAT"));
    		        						row.lng = Double.valueOf(answer.getStringExtra("UPLOAD_LOC_INFO_LNG"));
    		        						row.radius = Float.valueOf(answer.getStringExtra("UPLOAD_LOC_INFO_RADIUS"));
    		        					}
    		        					row.save();
    		        				}
    		        			} catch(Exception e){
    		        				// Any failure inside the task, whether parsing or saving, is
    		        				// logged here and never reaches the receiver.
    		        				Log.e("MAPYOU_ANDROID", "Failed to store the answer to a location request!", e);
    		        			}
    		        			return null;
    		        		}
    		        	}.execute();
            		}
            		
    			}
    			
    		} catch (JSONException e) {
    			// A branch whose fields were incomplete throws before startService, so its service
    			// is never started.
    			Log.e("MAPYOU_ANDROID", "Parse bind json infos error: " + e);
    		}
			
		}
	}

	@Override
	public void onNotifactionClickedResult(Context context, XGPushClickedResult xingePushClickedResult) {
		
	} 

	@Override
	public void onNotifactionShowedResult(Context context, XGPushShowedResult xingePushShowedResult) {
		
	}

	@Override
	public void onRegisterResult(Context context, int errorCode, XGPushRegisterResult result) {
		// Without a context or a result there is nothing to read or store, so the callback returns
		// silently.
		if(context == null || result == null){
            return;
        }
		
		String token = null;
        // Only error code 0 reads the token; otherwise the token stays null and the debug toast
        // shows token=null.
        if (errorCode == 0) {
        	token = result.getToken();
        	// The server is contacted only when no token is stored yet, so a later successful
        	// registration with a token already stored sends nothing, even if the new token
        	// differs.
        	if(!isXGPushServiceBind(context)){
        		registerXingePushOnServer(context, token);
        	}
        	
        }
        
        //Notice to user
        SharedPreferences sharedPref = context.getSharedPreferences(
                "COOL_DIAN_SHARED_PREFERRENCES", Context.MODE_PRIVATE);

		boolean debugEnabled = sharedPref.getBoolean("SHARED_PREFERRENCE_DEBUG_ENABLED", MapyouAndroidConstants.DEFAULT_DEBUG_ENABLED);
		if(debugEnabled){
    		Toast.makeText(context, "Receive XG onRegisterResult message; errorCode = " + errorCode + " token=" + token, 
    				Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onUnregisterResult(Context context, int errorCode) {
		if(context == null){
            return;
        }
		
		// After a successful unregister while a token is stored, an empty token is sent to the
		// server and, if that request succeeds, stored as well.
		if(errorCode == 0 && isXGPushServiceBind(context)){
			registerXingePushOnServer(context, "");
		}
		
        SharedPreferences sharedPref = context.getSharedPreferences(
                "COOL_DIAN_SHARED_PREFERRENCES", Context.MODE_PRIVATE);
        
		boolean debugEnabled = sharedPref.getBoolean("SHARED_PREFERRENCE_DEBUG_ENABLED", MapyouAndroidConstants.DEFAULT_DEBUG_ENABLED);
		if(debugEnabled){
			Toast.makeText(context, "Receive XG onUnregisterResult message; errorCode = " + errorCode, 
					Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onSetTagResult(Context context, int errorCode, String tag) {

	}

	@Override
	public void onDeleteTagResult(Context context, int errorCode, String tag) {		
		
	}
	
	/**
	 * Extract params based on received params
	 * @param intent
	 * @param paramsObject
	 * @param paramsObjectArray
	 * @throws JSONException
	 */
	protected void prepareExtrasByReceivedParams(Intent intent, JSONObject paramsObject, String ... paramsObjectArray) throws JSONException{
    	// Every listed name must exist in the JSON: getString turns numbers into text, so 31.2
    	// becomes "31.2", and it throws on the first missing name, leaving the earlier extras
    	// already set.
    	for(String param : paramsObjectArray){
    		intent.putExtra(param, paramsObject.getString(param));
    	}
	}
	
	/**
	 * Register xinge push on server side
	 * @param context
	 * @param token
	 */
	protected void registerXingePushOnServer(Context context, String token){
		
		
		// Send registration ID to the MapyouServer over HTTP
        final AsyncTask<Void, Void, Void> mRegisterTask = new AsyncTask<Void, Void, Void>() {
            // The request runs on a background thread because Android rejects network calls on the
            // main thread.
            @Override
            protected Void doInBackground(Void... arg0) {
                
            	SharedPreferences sharedPref = context.getSharedPreferences(
                        "COOL_DIAN_SHARED_PREFERRENCES", Context.MODE_PRIVATE);
                
            	try{
            		RestTemplate mapyouRestTemplate = new MapyouRestTemplate(MapyouAndroidConstants.LONG_TIME_OUT_FOR_SERVER_READ_DATA);
            		
            		//Get primary key of the user
        			String registerUrl = MapyouAndroidCommonUtils.getFullURL(context, "/mapyou_china/webservice/xgpush/register/" + 
        					sharedPref.getLong("SHARED_PREFERRENCE_MY_ACCOUNT_PRIMARY_KEY", 0) + "/" + token);
        			// The path holds the stored account key, or 0 when none is stored, followed by
        			// the token; key 42 with token "abc" ends in /register/42/abc, while an empty
        			// token ends in /register/42/. The response body is ignored.
        			mapyouRestTemplate.getForObject(registerUrl, String.class);	
            		
            	    //Store the push token within SharedPref
        			putPushServiceParamForXGIntoSharedPreferences(sharedPref, token);
            				
            	} catch(Exception e){
            		// The token is stored only after the request succeeds, so a failed request
            		// leaves the stored token as it was; if none was stored, the next successful
            		// registration tries the server again.
            		Log.e("MAPYOU_ANDROID", "Failed to upload service param on server!", e);
            	}
            	
                
				return null;
            }
            
        };
        // execute returns at once, so callers never wait for the server.
        mRegisterTask.execute(null, null, null);

	}
	
	/**
	 * Stores the XG push token in SharedPreferences
	 * @param sharedPref
	 * @param token
	 */
	private void putPushServiceParamForXGIntoSharedPreferences(SharedPreferences sharedPref, String token){
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("XG_PUSH_SERVICE_TOKEN", token);
        editor.commit();
	}
	
    /**
     * Bound means any non-null stored token, including the empty string stored after an
     * unregister.
     */
    protected boolean isXGPushServiceBind(Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences(
				"COOL_DIAN_SHARED_PREFERRENCES", Context.MODE_PRIVATE);
    	String registrationId = sharedPref.getString("XG_PUSH_SERVICE_TOKEN", null);
		    	
    	return registrationId != null;
    }
}
