/*
 * Sends a voice recording that already exists as a file, together with a location, to one member
 * or to the whole selected group. It stores one row per recipient, uploads the recording by file
 * name, then marks those rows SUCCEED or ERROR. Each row stores the value getFileNameByFullName
 * derives from the file's name, while the upload is given the name from getName as it is.
 */
package com.belvebex.mapyou.lib.android.asynctask;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.domain.EnumLocationType;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMember;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMemberLocation;
import com.belvebex.mapyou.lib.android.service.GroupLocationService;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Save voice file to local and remote server.
 *
 */
public class SendVoiceWithLocationAsyncTask extends AsyncTask<Void, Void, Void> {

    Context context;
    Boolean isGroupMessaging;
    Double lat;
    Double lng;
    Float radius;
    String address;
    EnumLocationType enumLocationType;
    Long groupMemberId;
    SharedPreferences sharedPref;
    /**
     * Only its name is used by this task; it is read in the constructor callers' place and never
     * opened here.
     */
    File voiceFile;
    List<GroupMemberLocation> groupMemberLocationList;
    GroupLocationService groupLocationService = GroupLocationService.getInstance();

    public SendVoiceWithLocationAsyncTask(Context context, Boolean isGroupMessaging, Double lat, Double lng,
                                          Float radius, String address, EnumLocationType enumLocationType, Long groupMemberId, File voiceFile) {
        this.context = context;
        this.isGroupMessaging = isGroupMessaging;
        this.lat = lat;
        this.lng = lng;
        this.radius = radius;
        this.address = address;
        this.enumLocationType = enumLocationType;
        this.groupMemberId = groupMemberId;
        this.voiceFile = voiceFile;
        // Same preference file as the other send tasks; it supplies SELECTED_GROUP_ID for group
        // messages.
        this.sharedPref = context.getSharedPreferences("COOL_DIAN_SHARED_PREFERRENCES", Context.MODE_PRIVATE);
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Runs before the try, so the rows exist before the upload; an exception while saving
        // leaves doInBackground without reaching either status update.
        saveInitialGroupMemberLocationToLocalDb();
        try {
            // Only the file's name is passed, not its path.
            groupLocationService.uploadVoiceMessageToServer(context, lat, lng, address, radius, enumLocationType,
                    voiceFile.getName(), isGroupMessaging, groupMemberId);
            // Every row saved for this recording is marked with the same status in one call.
            groupLocationService.updateSendStatus(GroupMemberLocation.EnumSendStatus.SUCCEED, groupMemberLocationList,
                    null);
        } catch (Exception e) {
            // the voice message stays stored locally with an error status
            groupLocationService.updateSendStatus(GroupMemberLocation.EnumSendStatus.ERROR, groupMemberLocationList,
                    null);
            Log.e("MAPYOU_ANDROID", "Can not connect to Server when trying to send photo!", e);
        }

        return null;
    }

    /**
     * Stores the voice message locally before it is uploaded to server.
     */
    private void saveInitialGroupMemberLocationToLocalDb() {
        // Unboxes the Boolean, so a null flag throws here.
        if(isGroupMessaging) {
            groupMemberLocationList = saveAndGetGroupMemberLocationsByGrMemLocType(GroupMemberLocation.EnumGrMemLocType.GROUP_VOICE);
        } else {
            groupMemberLocationList = saveAndGetGroupMemberLocationsByGrMemLocType(GroupMemberLocation.EnumGrMemLocType.VOICE);
        }
    }

    private List<GroupMemberLocation> saveAndGetGroupMemberLocationsByGrMemLocType(GroupMemberLocation.EnumGrMemLocType enumGrMemLocType) {

        List<GroupMemberLocation> groupMemberLocationList = new ArrayList<GroupMemberLocation>();
        Date createdDate = new Date();
        // In group mode, one row per member of the selected group is saved, and all rows share one
        // createdDate.
        if(enumGrMemLocType.equals(GroupMemberLocation.EnumGrMemLocType.GROUP_VOICE)) {
            // 0 is used when no group is selected; a null member list saves no rows and returns an
            // empty list.
            List<GroupMember> groupMemberList = groupLocationService.getGroupMemberListByGroupId(sharedPref.getLong("SELECTED_GROUP_ID", 0));
            if(groupMemberList != null) {
                for(GroupMember groupMember : groupMemberList) {
                    groupMemberLocationList.add(groupLocationService.saveGroupMemberLocation(groupMember.getId(), lat, lng, radius,
                            address, enumLocationType, MapyouAndroidCommonUtils.getFileNameByFullName(voiceFile.getName()), enumGrMemLocType, createdDate));
                }
            }
        } else {
            // In one-to-one mode, a single row is saved for the member id given to the
            // constructor.
            groupMemberLocationList.add(groupLocationService.saveGroupMemberLocation(groupMemberId, lat, lng, radius,
                    address, enumLocationType, MapyouAndroidCommonUtils.getFileNameByFullName(voiceFile.getName()), enumGrMemLocType, createdDate));
        }

        return groupMemberLocationList;
    }
}
