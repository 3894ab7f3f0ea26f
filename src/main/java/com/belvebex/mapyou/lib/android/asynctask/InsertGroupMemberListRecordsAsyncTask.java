/*
 * Adds phone-book numbers as members of a local group by first posting them to the server and then
 * recording the server's answer in the local database. onPreExecute shows a progress dialog on the
 * UI thread. doInBackground resolves the group's server id, posts the numbers as one JSON array in
 * a form-encoded request, and passes the returned map of phone number to member server id to
 * GroupLocationService for local insertion. onPostExecute dismisses the dialog and, only on
 * success, sends the new member list to the caller's handler under KEY_GROUP_MEMBER_LIST; on
 * failure it shows a toast.
 */
package com.belvebex.mapyou.lib.android.asynctask;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMember;
import com.belvebex.mapyou.lib.android.domain.entity.LocationGroup;
import com.belvebex.mapyou.lib.android.http.MapyouRestTemplate;
import com.belvebex.mapyou.lib.android.service.GroupLocationService;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Insert GroupMember Records.
 * This includes: First add group member to server and then store newly added group member to local db.
 *
 */
public class InsertGroupMemberListRecordsAsyncTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * Created in onPreExecute and dismissed in onPostExecute, both on the UI thread, so it is
     * always set before it is dismissed.
     */
    private ProgressDialog progressDialog;
    Context context;
    List<String> selectedPhoneNumbersInPhoneBook;
    /**
     * Written by doInBackground and read by onPostExecute; it stays null when the server request
     * fails.
     */
    ArrayList<GroupMember> groupMemberList;
    Handler handler;
    /**
     * Local database id of the group, not the server's id; doInBackground translates it before the
     * request.
     */
    Long groupId;

    private GroupLocationService groupLocationService = GroupLocationService.getInstance();

    public InsertGroupMemberListRecordsAsyncTask(Context context, Long groupId, List<String> selectedPhoneNumbersInPhoneBook, Handler handler) {
        this.context = context;
        this.groupId = groupId;
        this.selectedPhoneNumbersInPhoneBook = selectedPhoneNumbersInPhoneBook;
        this.handler = handler;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The dialog is indeterminate, and the context must be one that can show a dialog, such as
        // an Activity.
        progressDialog = ProgressDialog.show(context, context.getString(R.string.please_wait), context.getString(R.string.add_group_member), true);
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        MultiValueMap<String, String> variables = new LinkedMultiValueMap<String, String>();
        // The server identifies groups by its own id, so the local id is resolved to the stored
        // LocationGroup to read groupIdOnServer.
        LocationGroup locationGroup = groupLocationService.getGroupById(groupId);
        Gson gson = new Gson();
        // Gson turns the list into one JSON array string, for example ["123","456"], which is sent
        // as a single form field.
        variables.add("phoneNumberListForGroupMemberAddJson", gson.toJson(selectedPhoneNumbersInPhoneBook));
        variables.add("groupId", locationGroup.groupIdOnServer.toString());

        // Uses the long read timeout constant for this request.
        MapyouRestTemplate mapyouRestTemplate = new MapyouRestTemplate(MapyouAndroidConstants.LONG_TIME_OUT_FOR_SERVER_READ_DATA);
        Map<String, Double> mapPhoneNumberGroupMemberServerId;
        try {
            // The response body is read as a raw Map and assigned unchecked to the declared map of
            // phone number to member server id.
            ResponseEntity<Map> responseEntity = mapyouRestTemplate.exchange(
                    MapyouAndroidCommonUtils.getFullURL(context, "/mapyou_china/webservice/group_location/addGroupMember"),
                    HttpMethod.POST, mapyouRestTemplate.getHttpEntity(variables, MediaType.APPLICATION_FORM_URLENCODED), Map.class);
            mapPhoneNumberGroupMemberServerId = responseEntity.getBody();
        } catch (Exception e) {
            // Any exception here, whether network, HTTP status or conversion, returns false before
            // anything is written locally.
            Log.e("MAPYOU_ANDROID", "Error in class InsertGroupMemberListRecordsAsyncTask, method doInBackground: ", e);
            return false;
        }

        // Runs only after a successful response, so every inserted member carries the id the
        // server assigned; exceptions from this call are not caught here.
        groupMemberList = groupLocationService.insertGroupMembersByPhoneNumberList(mapPhoneNumberGroupMemberServerId, groupId);
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        progressDialog.dismiss();
        if(result) {
            Toast.makeText(context, context.getString(R.string.add_group_member_successfully), Toast.LENGTH_SHORT).show();
            Message msg = handler.obtainMessage();
            Bundle b = new Bundle();
            // The field is declared as ArrayList rather than List because putSerializable needs a
            // Serializable value.
            b.putSerializable("KEY_GROUP_MEMBER_LIST", groupMemberList);
            msg.setData(b);
            handler.sendMessage(msg);
        } else {
            // False means the server step failed, so the handler gets no message and the caller's
            // list is left unchanged.
            Toast.makeText(context, context.getString(R.string.could_not_reach_server), Toast.LENGTH_SHORT).show();
        }

    }
}
