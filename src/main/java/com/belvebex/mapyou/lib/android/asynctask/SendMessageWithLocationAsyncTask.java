/*
 * Sends a text message with a location to one member or to the whole selected group.
 * doInBackground first stores the text locally as one row per recipient, then uploads it, then
 * marks those rows SUCCEED or ERROR. Because the rows are written before the upload, a failed
 * upload leaves the message stored with an ERROR status.
 */
package com.belvebex.mapyou.lib.android.asynctask;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.belvebex.mapyou.lib.android.domain.EnumLocationType;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMember;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMemberLocation;
import com.belvebex.mapyou.lib.android.service.GroupLocationService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Send text message to groupmember with location info.
 *
 */
public class SendMessageWithLocationAsyncTask extends AsyncTask<Void, Void, Void> {

    Context context;
    String messageText;
    Boolean isGroupMessaging;
    Double lat;
    Double lng;
    Float radius;
    String address;
    EnumLocationType enumLocationType;
    Long groupMemberId;
    SharedPreferences sharedPref;
    /**
     * Rows saved for this message; they are read back only to update their send status.
     */
    List<GroupMemberLocation> groupMemberLocationList;
    GroupLocationService groupLocationService = GroupLocationService.getInstance();

    public SendMessageWithLocationAsyncTask(Context context, String messageText, Boolean isGroupMessaging, Double lat,
                                            Double lng, Float radius, String address, EnumLocationType enumLocationType, Long groupMemberId) {
        this.context = context;
        this.messageText = messageText;
        this.isGroupMessaging = isGroupMessaging;
        this.lat = lat;
        this.lng = lng;
        this.radius = radius;
        this.address = address;
        this.enumLocationType = enumLocationType;
        this.groupMemberId = groupMemberId;
        // Same preference file as the other send tasks; it supplies SELECTED_GROUP_ID for group
        // messages.
        sharedPref = context.getSharedPreferences("COOL_DIAN_SHARED_PREFERRENCES", Context.MODE_PRIVATE);
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            // Saving is inside the try, so an exception while saving also leads to the ERROR
            // update, with whatever list has been assigned by then.
            saveInitialGroupMemberLocationToLocalDb();
            groupLocationService.uploadMessagingToServer(context, lat, lng, address, radius, enumLocationType, messageText,
                    isGroupMessaging, groupMemberId);
            groupLocationService.updateSendStatus(GroupMemberLocation.EnumSendStatus.SUCCEED, groupMemberLocationList,
                    null);
        } catch (Exception e) {
            Log.e("MAPYOU_ANDROID", "Can not connect to Server when trying to send message!", e);
            // Every row saved for this message is marked ERROR in one call, so the message stays
            // stored with that status.
            groupLocationService.updateSendStatus(GroupMemberLocation.EnumSendStatus.ERROR, groupMemberLocationList,
                    null);
        }

        return null;
    }

    /**
     * Stores the text message locally before it is uploaded to server.
     */
    private void saveInitialGroupMemberLocationToLocalDb() {
        // Unboxes the Boolean, so a null flag throws here.
        if(isGroupMessaging) {
            groupMemberLocationList = saveAndGetGroupMemberLocationsByGrMemLocType(GroupMemberLocation.EnumGrMemLocType.GROUP_MESSAGE);
        } else {
            groupMemberLocationList = saveAndGetGroupMemberLocationsByGrMemLocType(GroupMemberLocation.EnumGrMemLocType.MESSAGE);
        }
    }

    private List<GroupMemberLocation> saveAndGetGroupMemberLocationsByGrMemLocType(GroupMemberLocation.EnumGrMemLocType enumGrMemLocType) {

        List<GroupMemberLocation> groupMemberLocationList = new ArrayList<GroupMemberLocation>();
        Date createdDate = new Date();
        // In group mode, one row per member of the selected group stores the message text, and all
        // rows share one createdDate.
        if(enumGrMemLocType.equals(GroupMemberLocation.EnumGrMemLocType.GROUP_MESSAGE)) {
            // 0 is used when no group is selected; a null member list saves no rows and returns an
            // empty list.
            List<GroupMember> groupMemberList = groupLocationService.getGroupMemberListByGroupId(sharedPref.getLong("SELECTED_GROUP_ID", 0));
            if(groupMemberList != null) {
                for(GroupMember groupMember : groupMemberList) {
                    groupMemberLocationList.add(groupLocationService.saveGroupMemberLocation(groupMember.getId(), lat, lng, radius,
                            address, enumLocationType, messageText, enumGrMemLocType, createdDate));
                }
            }
        } else {
            // In one-to-one mode, a single row is saved for the member id given to the
            // constructor.
            groupMemberLocationList.add(groupLocationService.saveGroupMemberLocation(groupMemberId, lat, lng, radius,
                    address, enumLocationType, messageText, enumGrMemLocType, createdDate));
        }

        return groupMemberLocationList;
    }
}
