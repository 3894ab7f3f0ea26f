/*
 * Creates a named group on the server from a list of phone numbers, stores it locally through
 * GroupLocationService and reports the members back. The constructor opens shared preferences and
 * an editor, and onPreExecute shows a progress dialog. doInBackground fills a
 * GroupObjectSentToServer with the stored account key, the group name and the numbers.
 * sentAddGroupOperationToServerAndSaveLocalGroup sends that object as JSON, lets the service
 * insert the group from the response, and records the first member's group id as the selected
 * group. onPostExecute dismisses the dialog, then sends the member list to the handler when
 * isSucceed holds and otherwise shows a toast.
 */
package com.belvebex.mapyou.lib.android.asynctask;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;
import com.belvebex.mapyou.lib.android.domain.GroupObjectSentToServer;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMember;
import com.belvebex.mapyou.lib.android.http.MapyouRestTemplate;
import com.belvebex.mapyou.lib.android.service.GroupLocationService;
import com.belvebex.mapyou.lib.android.ws.domain.WsLocationGroupResponse;
import com.google.gson.Gson;

import java.io.Serializable;
import java.util.List;

import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class createNewGroupOnServerAsyncTask extends AsyncTask<Void, Void, Void> {
	Context context;
	Handler handler;
	List<String> phoneNumbersForInsertion;
	private final String groupName;
	/**
	 * Starts true and is cleared only by the catch in
	 * sentAddGroupOperationToServerAndSaveLocalGroup.
	 */
	private boolean isSucceed = true;
	private GroupLocationService groupLocationService = GroupLocationService.getInstance();
	private final SharedPreferences sharedPref;
	/**
	 * Created once in the constructor and reused on the background thread to save the selected
	 * group.
	 */
	private final SharedPreferences.Editor editor;
	List<GroupMember> groupMemberList;
	private ProgressDialog progressDialog;

	public createNewGroupOnServerAsyncTask(Context context, Handler handler, List<String> phoneNumbers, String groupName) {
		super();
		this.context = context;
		this.handler = handler;
		this.phoneNumbersForInsertion = phoneNumbers;
		this.groupName = groupName;
		sharedPref = context.getSharedPreferences("COOL_DIAN_SHARED_PREFERRENCES", Context.MODE_PRIVATE);
		editor = sharedPref.edit();
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = ProgressDialog.show(context, context.getString(R.string.please_wait), context.getString(R.string.creating_new_group_in_progress), true);
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			GroupObjectSentToServer groupObjectSentToServer = new GroupObjectSentToServer();
			// Falls back to 0 when no account key has been stored.
			groupObjectSentToServer.setUserIdOnServer(sharedPref.getLong("SHARED_PREFERRENCE_MY_ACCOUNT_PRIMARY_KEY", 0));
			groupObjectSentToServer.setGroupName(groupName);
			groupObjectSentToServer.setPhoneNumberList(phoneNumbersForInsertion);
			sentAddGroupOperationToServerAndSaveLocalGroup(groupObjectSentToServer);
		} catch (Exception e) {
			Log.e("MAPYOU_ANDROID", "Error in class InsertTrustedListRecordsAsyncTask, method doInBackground: ", e);
		}
		
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		progressDialog.dismiss();
		if (isSucceed) {
			Bundle bundle = new Bundle();
			// The receiver reads the member list under KEY_GROUP_MEMBER_LIST.
			bundle.putSerializable("KEY_GROUP_MEMBER_LIST", (Serializable) groupMemberList);
			Message message = handler.obtainMessage();
			message.setData(bundle);
			handler.sendMessage(message);
		} else {
			Toast.makeText(context, R.string.could_not_reach_server, Toast.LENGTH_LONG).show();
		}
	}

	
	protected void sentAddGroupOperationToServerAndSaveLocalGroup(GroupObjectSentToServer groupObjectSentToServer) {
		MultiValueMap<String, String> variables = new LinkedMultiValueMap<String, String>();
		// The whole object goes as one JSON string in a single form field rather than as separate
		// fields.
		variables.add("groupObjectSentToServerJsonString", new Gson().toJson(groupObjectSentToServer));

		// Uses the long read timeout, where the user and registration tasks use the short one.
		MapyouRestTemplate restTemplate = new MapyouRestTemplate(MapyouAndroidConstants.LONG_TIME_OUT_FOR_SERVER_READ_DATA);

		try {
			ResponseEntity<WsLocationGroupResponse> responseEntity = restTemplate.exchange(
					MapyouAndroidCommonUtils.getFullURL(context, "/mapyou_china/webservice/group_location/add_new_group"),
					HttpMethod.POST, 
					restTemplate.getHttpEntity(variables, MediaType.APPLICATION_FORM_URLENCODED),
					WsLocationGroupResponse.class);
			WsLocationGroupResponse wsLocationGroupResponse =  responseEntity.getBody();
			
			// Exceptions from the exchange or from the local insert both reach the catch below and
			// mark the task as failed.
			groupMemberList = groupLocationService.insertNewGroupByResponseReturnedFromServer(wsLocationGroupResponse);
			if (groupMemberList != null && groupMemberList.size() > 0) {
				// The first member's groupId becomes the selected group; a null or empty list
				// leaves the earlier selection in place.
				editor.putLong("SELECTED_GROUP_ID", groupMemberList.get(0).groupId);
				editor.commit();
			}
		} catch (Exception e) {
			Log.e("MAPYOU_ANDROID", "Can not connect to Server when trying to send add new group operation to server!", e);
			// This makes onPostExecute show the could-not-reach-server toast instead of sending a
			// message.
			isSucceed = false;
		}
	}


}
