/*
 * Renames a location group on the server and then in the local store. onCreate reads GROUP_ID and
 * loads the group in the background to fill the name field. The save button starts a task that
 * posts groupIdOnServer and the typed name as a form to updateGroupName. On success it writes the
 * new name into the loaded group, shows a toast and closes. On failure the screen stays open with
 * an unreachable-server toast, so the user can try again. managedLocationGroup is shared: the load
 * task sets it and the save task updates and saves it.
 */
package com.belvebex.mapyou.lib.android.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;
import com.belvebex.mapyou.lib.android.domain.entity.LocationGroup;
import com.belvebex.mapyou.lib.android.http.MapyouRestTemplate;
import com.belvebex.mapyou.lib.android.service.GroupLocationService;

import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class EditLocationGroupActivity extends AbstractBaseActivity {
	
	EditText groupNameEditText;
	
	GroupLocationService groupLocationService = GroupLocationService.getInstance();
	
	/**
	 * Local group id; getLong yields 0 when GROUP_ID is absent.
	 */
	Long groupId;
	
	LocationGroup managedLocationGroup;
	
	Button saveEditGroupButton;
	
	/**
	 * The activity itself, used by the tasks for the dialog, the toasts and building the server
	 * URL.
	 */
	Context context = this;
	 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        getSupportActionBar().setTitle(R.string.edit_group_name);
        
        setContentView(R.layout.edit_location_group);
        
		// Locate the group name EditText
		groupNameEditText = (EditText) findViewById(R.id.group_name);

		// Retrieve the value from its intent
		Bundle extras = getIntent().getExtras();
		groupId =  extras.getLong("GROUP_ID");
		
		new GetLocationGroupByIdAsyncTask().execute();
		
		saveEditGroupButton = (Button) findViewById(R.id.save_edit_group);
		saveEditGroupButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Each tap starts a new save task, which opens a progress dialog while the request
				// runs.
				new EditLocationGroupRecordAsyncTask().execute();
			}
		});
	}
	
	
	class GetLocationGroupByIdAsyncTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// A failure here is only logged, so managedLocationGroup stays null and
				// onPostExecute closes the screen.
				managedLocationGroup = groupLocationService.getGroupById(groupId);
			} catch (Exception e) {
				Log.e("MAPYOU_ANDROID", "Error in class DeleteLocationGroupRecordAsyncTask, method doInBackground: ", e);
			}
			
			return null; 
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// Without a group (a failed load, or the group is gone) there is nothing to rename.
			if (managedLocationGroup == null) {
				finish();
				return;
			}
			groupNameEditText.setText(managedLocationGroup.groupName);
		}
		
	}
	
	class EditLocationGroupRecordAsyncTask extends AsyncTask<Void, Void, Boolean> {

		private ProgressDialog progressDialog;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// The final true makes the dialog indeterminate, a spinner with no progress amount.
			progressDialog = ProgressDialog.show(context, getString(R.string.please_wait), getString(R.string.updating_group_name),
					true);
		}
		
		
		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean isSuccess;
			
			String updatedGroupName = groupNameEditText.getText().toString();
			MultiValueMap<String, String> replaceFieldsMap = new LinkedMultiValueMap<String, String>();
			// The group is looked up again here to get its server id; if it is gone, the result is
			// false and no request is sent.
			LocationGroup locationGroup = groupLocationService.getGroupById(groupId);
			
			if (locationGroup == null) {
				isSuccess = false;
			} else {
				// The server takes its own id, not the local one; for example, local id 3 with
				// server id 1024 sends groupId=1024.
				replaceFieldsMap.add("groupId", locationGroup.groupIdOnServer.toString());
				replaceFieldsMap.add("groupName", updatedGroupName);
				
				// Uses the longer read timeout constant for this request.
				MapyouRestTemplate rest = new MapyouRestTemplate(MapyouAndroidConstants.LONG_TIME_OUT_FOR_SERVER_READ_DATA);
				try {
					ResponseEntity<String> responseEntity = rest.exchange(MapyouAndroidCommonUtils.getFullURL(context, "/mapyou_china/webservice/group_location/updateGroupName"), 
							HttpMethod.POST, rest.getHttpEntity(replaceFieldsMap, MediaType.APPLICATION_FORM_URLENCODED), String.class);
					// Success depends only on exchange not throwing; the body is read but not
					// inspected.
					responseEntity.getBody();
					
					// The local name changes only after the server call returns, so a failed
					// request leaves the stored name as it was.
					managedLocationGroup.groupName = updatedGroupName;
					managedLocationGroup.save();
					
					isSuccess = true;
				} catch(Exception e) {
					Log.e("MAPYOU_ANDROID", "Error in class EditLocationGroupRecordAsyncTask, method doInBackground: ", e);
					isSuccess = false;
				}
			}
			
			return isSuccess; 
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// The dialog is dismissed first on both branches, before any toast.
			progressDialog.dismiss();
			
			if (result) {
				Toast.makeText(context, getString(R.string.update_group_successfully), Toast.LENGTH_SHORT).show();
				finish();
			} else {
				// The screen and the typed name stay as they are, so the user can tap save again.
				Toast.makeText(context, getString(R.string.could_not_reach_server), Toast.LENGTH_SHORT).show();
			}
		}
		
	}
	
}
