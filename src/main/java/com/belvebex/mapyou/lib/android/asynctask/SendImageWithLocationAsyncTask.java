/*
 * Stores a photo on the device in two sizes, records it as a message row for one member or for
 * every member of the selected group, uploads it, then marks those rows SUCCEED or ERROR. The
 * random file name made in the constructor ties the two image files, the database rows and the
 * upload together. The steps run in a fixed order: files first, then rows, then upload, then
 * status, so each step can rely on what the earlier one wrote.
 */
package com.belvebex.mapyou.lib.android.asynctask;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.Log;

import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;
import com.belvebex.mapyou.lib.android.domain.EnumLocationType;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMember;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMemberLocation;
import com.belvebex.mapyou.lib.android.service.GroupLocationService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Save photo picture to local and remote server.
 *
 */
public class SendImageWithLocationAsyncTask extends AsyncTask<Void, Void, Void> {

    Context context;
    Boolean isGroupMessaging;
    Double lat;
    Double lng;
    Float radius;
    String address;
    EnumLocationType enumLocationType;
    Long groupMemberId;
    Bitmap photoPictureBitmap;
    SharedPreferences sharedPref;
    /**
     * Base for both image file names, the content of every saved row, and the name passed to the
     * upload.
     */
    String randomFileName;
    /**
     * Stays null until saveInitialGroupMemberLocationToLocalDb runs, so if writing the files
     * throws, the ERROR update in doInBackground receives null.
     */
    List<GroupMemberLocation> groupMemberLocationListForImage;
    GroupLocationService groupLocationService = GroupLocationService.getInstance();

    public SendImageWithLocationAsyncTask(Context context, Boolean isGroupMessaging, Double lat, Double lng,
                                          Float radius, String address, EnumLocationType enumLocationType, Long groupMemberId, Bitmap photoPictureBitmap) {
        this.context = context;
        this.isGroupMessaging = isGroupMessaging;
        this.lat = lat;
        this.lng = lng;
        this.radius = radius;
        this.address = address;
        this.enumLocationType = enumLocationType;
        this.groupMemberId = groupMemberId;
        this.photoPictureBitmap = photoPictureBitmap;
        // Same preference file as the other send tasks; it supplies SELECTED_GROUP_ID for group
        // messages.
        sharedPref = context.getSharedPreferences("COOL_DIAN_SHARED_PREFERRENCES", Context.MODE_PRIVATE);
        randomFileName = MapyouAndroidCommonUtils.getRandomLongString();
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            // The files are written before any row refers to their name, and the rows exist before
            // the upload, so a failed upload still leaves a stored message.
            storePicturesInLocal();
            saveInitialGroupMemberLocationToLocalDb();
            groupLocationService.uploadImageMessageToServer(context, lat, lng, address, radius, enumLocationType,
                    randomFileName, isGroupMessaging, groupMemberId);
            // Every row saved for this photo is marked with the same status in one call.
            groupLocationService.updateSendStatus(GroupMemberLocation.EnumSendStatus.SUCCEED, groupMemberLocationListForImage,
                    null);
        } catch (Exception e) {
            // the picture stays stored locally with an error status
            groupLocationService.updateSendStatus(GroupMemberLocation.EnumSendStatus.ERROR, groupMemberLocationListForImage,
                    null);
            Log.e("MAPYOU_ANDROID", "Can not connect to Server when trying to send photo!", e);
        }
        return null;
    }

    private void storePicturesInLocal() {
        // store large photo
        int[] phoneScreenSize = MapyouAndroidCommonUtils.getPhoneScreenSize(context);
        // The large copy is resized to the screen width and height taken from index 0 and 1 of the
        // screen size array.
        Bitmap photoPictureBitmapLarge = MapyouAndroidCommonUtils.resizeImageForImageView(photoPictureBitmap, phoneScreenSize[0], phoneScreenSize[1]);
        MapyouAndroidCommonUtils.writeImageToFile(context, photoPictureBitmapLarge, randomFileName + "_large.jpg");
        // store small photo
        int photoPictureWidthSmall = phoneScreenSize[0] / MapyouAndroidConstants.RESIZE_PHOTO_TO_SMALL_RATIO;
        int photoPictureHeightSmall = phoneScreenSize[1] / MapyouAndroidConstants.RESIZE_PHOTO_TO_SMALL_RATIO;
        // Both copies are made from the original bitmap, not from the large copy.
        Bitmap photoPictureBitmapSmall = MapyouAndroidCommonUtils.resizeImageForImageView(photoPictureBitmap, photoPictureWidthSmall, photoPictureHeightSmall);
        MapyouAndroidCommonUtils.writeImageToFile(context, photoPictureBitmapSmall, randomFileName + "_small.jpg");

        // Drops the reference so the full-size bitmap can be garbage-collected once both copies
        // are written.
        photoPictureBitmap = null;
    }

    private void saveInitialGroupMemberLocationToLocalDb() {
        // Unboxes the Boolean, so a null flag throws here.
        if(isGroupMessaging) {
            groupMemberLocationListForImage = saveAndGetGroupMemberLocationsByGrMemLocType(GroupMemberLocation.EnumGrMemLocType.GROUP_IMAGE);
        } else {
            groupMemberLocationListForImage = saveAndGetGroupMemberLocationsByGrMemLocType(GroupMemberLocation.EnumGrMemLocType.IMAGE);
        }
    }

    private List<GroupMemberLocation> saveAndGetGroupMemberLocationsByGrMemLocType(GroupMemberLocation.EnumGrMemLocType enumGrMemLocType) {

        List<GroupMemberLocation> groupMemberLocationList = new ArrayList<GroupMemberLocation>();
        Date createdDate = new Date();
        // In group mode, one row is saved per member of the selected group, and all of them share
        // one createdDate.
        if(enumGrMemLocType.equals(GroupMemberLocation.EnumGrMemLocType.GROUP_IMAGE)) {
            // 0 is used when no group is selected; a null member list saves no rows and returns an
            // empty list.
            List<GroupMember> groupMemberList = groupLocationService.getGroupMemberListByGroupId(sharedPref.getLong("SELECTED_GROUP_ID", 0));
            if(groupMemberList != null) {
                for(GroupMember groupMember : groupMemberList) {
                    groupMemberLocationList.add(groupLocationService.saveGroupMemberLocation(groupMember.getId(), lat, lng, radius,
                            address, enumLocationType, randomFileName, enumGrMemLocType, createdDate));
                }
            }
        } else {
            // In one-to-one mode, a single row is saved for the member id given to the
            // constructor.
            groupMemberLocationList.add(groupLocationService.saveGroupMemberLocation(groupMemberId, lat, lng, radius,
                    address, enumLocationType, randomFileName, enumGrMemLocType, createdDate));
        }

        return groupMemberLocationList;
    }
}
