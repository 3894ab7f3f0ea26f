/*
 * Shows the message-based location records from the loader that MessageBasedLocationService
 * supplies, one row per record. Each row shows the time, the address, a GPS or network icon, and
 * the contact name and photo for the requestee's number. Contact details are fetched in the
 * background by FetchLocalStoreInfoByPhoneNumberAsyncTask and come back through a Handler. They
 * are cached per phone number in a map on the fragment, so a number already seen is bound from the
 * cache without a fetch. Each row records the number it was last bound to, so a late result cannot
 * overwrite a recycled row. Tapping the middle of a row opens the map activity with a CallRecord
 * built from that row.
 */
package com.belvebex.mapyou.lib.android.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.asynctask.FetchLocalStoreInfoByPhoneNumberAsyncTask;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;
import com.belvebex.mapyou.lib.android.domain.EnumLocationType;
import com.belvebex.mapyou.lib.android.domain.entity.CallRecord;
import com.belvebex.mapyou.lib.android.service.MessageBasedLocationService;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class MessageBasedLocationListFragment extends CallInfoListFragment {


    private MessageBasedLocationListAdapter messageBasedLocationListAdapter;
    /**
     * Cache keyed by phone number; each inner map holds the contact name and thumbnail under the
     * adapter's two keys, either of which may map to null. Entries are added only when a fetch's
     * handler runs, and no shown code removes them.
     */
    private Map<String, Map<String, Object>> mapOfContactNameAndPhoto;
    private Loader<Cursor> cursorLoaderForAllMessageBasedLocationListRecord;
    LayoutInflater inflater;
    ViewGroup root;
    private MessageBasedLocationService messageBasedLocationService;


    public MessageBasedLocationListFragment() {
        // The service comes from its getInstance accessor when the fragment is constructed, so it
        // is ready before any loader is requested.
        messageBasedLocationService = MessageBasedLocationService.getInstance();
        mapOfContactNameAndPhoto = new HashMap<String, Map<String, Object>>();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public CursorAdapter getCursorAdapter() {
        // Created lazily on first request and reused afterwards, so every caller gets the same
        // adapter and therefore the same cursor.
        if(messageBasedLocationListAdapter == null){
            messageBasedLocationListAdapter = new MessageBasedLocationListAdapter(getActivity());
        }
        return messageBasedLocationListAdapter;
    }

    @Override
    public Loader<Cursor> getCursorLoader() {
        // Each call asks the service for a new loader, and the field keeps only the most recent
        // one.
        cursorLoaderForAllMessageBasedLocationListRecord = messageBasedLocationService.getCursorLoaderForAllMessageBasedLocationListRecord(getActivity());
        return cursorLoaderForAllMessageBasedLocationListRecord;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.inflater = inflater;
        // Inflated with attachToRoot false, so the container attaches the returned view itself
        // rather than getting it twice.
        root = (ViewGroup)inflater.inflate(R.layout.fragment_list_with_empty_container_for_message_based_location_list, container,
                false);
        ViewGroup emptyViewContainer = (ViewGroup) root.findViewById(android.R.id.empty);

        // The empty-state layout goes inside the android.R.id.empty container, which the list
        // shows in place of rows when the adapter has none.
        inflater.inflate(R.layout.empty_message_based_location_list, emptyViewContainer, true);

        root.setBackgroundColor((Color.WHITE));
        ListView listView = (ListView) root.findViewById(android.R.id.list);
        // Lets focusable children inside a row, such as the clickable middle container, receive
        // focus and clicks.
        listView.setItemsCanFocus(true);
        listView.setCacheColorHint(Color.WHITE);
        listView.setSelector(android.R.color.transparent);
        listView.setEmptyView(root.findViewById(android.R.id.empty));
        return root;
    }

    private  class MessageBasedLocationListAdapter extends CursorAdapter{

        private static final String CONTACT_NAME_MAP_KEY = "CONTACT_NAME_MAP_KEY";
        private static final String THUMB_NAIL_PHOTO_BITMAP_MAP_KEY = "THUMB_NAIL_PHOTO_BITMAP_MAP_KEY";

        public MessageBasedLocationListAdapter(Context context) {
            // Starts with no cursor and with auto-requery off; rows appear only once a cursor is
            // supplied to the adapter.
            super(context, null, false);
        }


        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {

            final LayoutInflater inflater =
                    getActivity().getLayoutInflater();

            View view =inflater.inflate(R.layout.list_item_message_based_location, parent, false);

            // Looks each child view up once per inflated row and stores them as the tag, so
            // bindView on a recycled row skips findViewById.
            ViewHolder vh = new ViewHolder();
            vh.contactNameTextView = (TextView) view.findViewById(R.id.contact_name);
            vh.createdDateTextView = (TextView) view.findViewById(R.id.message_based_location_created_date);
            vh.thumbNailPhotoView = (ImageView) view.findViewById(R.id.list_message_based_location_thumbnail);
            vh.thumbNailPhotoContainer = view.findViewById(R.id.block_thumbnail_container);
            vh.theOtherSideAddressTextView = (TextView) view.findViewById(R.id.message_based_location_the_other_side_address);
            vh.middleLineContainer = (LinearLayout)view.findViewById(R.id.list_item_middle_container);
            vh.characterTextContainer = view.findViewById(R.id.character_view_container);
            vh.networkOrSatelliteIconImageView = (ImageView) view.findViewById(R.id.network_or_satellite_icon);
            view.setTag(vh);

            return view;
        }

        @Override
        public void bindView(final View view, final Context context, Cursor cursor) {
            final ViewHolder viewHolder = (ViewHolder) view.getTag();
            // Rows are recycled, so the previous number's name, initial, photo and icon must be
            // cleared before new values are applied or only partly applied.
            initializeView(viewHolder);

            String columnName = "created_date";

            // The created_date column is read as epoch milliseconds.
            Date createdDate = new Date(cursor.getLong(
                    cursor.getColumnIndexOrThrow(columnName)));
            columnName = "requesteePhoneNumber";
            final String phoneNumber = cursor.getString(
                    cursor.getColumnIndexOrThrow(columnName));
            // Set before any fetch starts so that a handler finishing later can tell whether this
            // row still shows the same number.
            viewHolder.latestBindKey = phoneNumber;
            columnName = "address";
            final String address = cursor.getString(
                    cursor.getColumnIndexOrThrow(columnName));

            columnName = "lat";
            final double lat = cursor.getDouble(
                    cursor.getColumnIndexOrThrow(columnName));
            columnName = "lng";
            final double lng = cursor.getDouble(
                    cursor.getColumnIndexOrThrow(columnName));
            columnName = "radius";
            final float radius = cursor.getFloat(
                    cursor.getColumnIndexOrThrow(columnName));

            // Only hour and minute are shown; a record created at 14:05 displays as "14:05".
            viewHolder.createdDateTextView.setText(MapyouAndroidCommonUtils.getFormatedDisplayDateByPattern(createdDate, "HH:mm"));


            viewHolder.theOtherSideAddressTextView.setText(address);

            //set location icon
            columnName = "enumLocationType";
            String enumLocationTypeString = cursor.getString(cursor.getColumnIndexOrThrow(columnName));
            EnumLocationType enumLocationType = null;
            // A null or empty type leaves the network icon from initializeView and passes a null
            // type to the click listener. Otherwise GPS selects the satellite icon and any other
            // constant selects the network icon; valueOf throws IllegalArgumentException for a
            // name that is not a constant.
            if(enumLocationTypeString != null && !enumLocationTypeString.equals("")) {
                enumLocationType = EnumLocationType.valueOf(enumLocationTypeString);
                if (EnumLocationType.GPS.equals(enumLocationType)) {
                    viewHolder.networkOrSatelliteIconImageView.setImageResource(R.drawable.satellite_icon);
                } else {
                    viewHolder.networkOrSatelliteIconImageView.setImageResource(R.drawable.network_icon);
                }
            }

            //setup middle line container click to view location history on map
            setupItemOnClickListener(viewHolder, phoneNumber, address,
                    lat, lng, radius,
                    enumLocationType, createdDate);



            // A cache hit binds right away; a miss starts a fetch whose result fills and then
            // caches a fresh map.
            final Map<String, Object> mapOfContactNameAndPhotoValue = mapOfContactNameAndPhoto.get(phoneNumber);

            if(mapOfContactNameAndPhotoValue == null) {

                // Filled by this bind's handler and cached only after both keys are set.
                final Map<String, Object> cachedMapOfContactNameAndPhoto = new HashMap<String, Object>();

                //show contact name
                final Handler localInfoCallForUserByPhoneNumberHandler = new Handler() {
                    // Runs on the looper of the thread that created the Handler, here the thread
                    // calling bindView, so it may touch views. Any exception is logged and
                    // swallowed, in which case nothing is cached for the number.
                    public void handleMessage(Message msg) {
                        try {

                            Bundle bundleOfCallRecordAndTheOtherSideUser = msg.getData();
                            Bitmap photoThumbnailBitmap = (Bitmap) bundleOfCallRecordAndTheOtherSideUser.get("KEY_PHOTO_THUMBNAIL_BITMAP");
                            String contactName = bundleOfCallRecordAndTheOtherSideUser.getString("KEY_THE_OTHER_USER_CONTACT_NAME");

                            assignContactNameAndThumbnailPhotoToView(contactName, photoThumbnailBitmap);

                            // If the same uncached number is bound twice before a result arrives,
                            // two fetches run and the later put replaces the earlier entry.
                            mapOfContactNameAndPhoto.put(phoneNumber, cachedMapOfContactNameAndPhoto);
                            Log.d("MAPYOU_ANDROID", "phoneNumber = " + phoneNumber + " is added into mapOfContactNameAndPhoto! The count of mapOfContactNameAndPhoto is: " + mapOfContactNameAndPhoto.size());

                        }catch(Exception e){
                            Log.e("MAPYOU_ANDROID", "Error in class CallHistoryAdapter, method localInfoCallForUserByCallHistoryIdHandler.handleMessage: ", e);
                        }
                    }

                    // Both keys are always stored, with null when a value is absent, so a cached
                    // entry holds an explicit null rather than a missing key.
                    private void assignContactNameAndThumbnailPhotoToView(String contactName, Bitmap photoThumbnailBitmap) {
                        if(contactName != null){
                            cachedMapOfContactNameAndPhoto.put(CONTACT_NAME_MAP_KEY, contactName);
                        }else{
                            cachedMapOfContactNameAndPhoto.put(CONTACT_NAME_MAP_KEY, null);
                        }
                        if(photoThumbnailBitmap != null){
                            cachedMapOfContactNameAndPhoto.put(THUMB_NAIL_PHOTO_BITMAP_MAP_KEY, photoThumbnailBitmap);
                        }else{
                            cachedMapOfContactNameAndPhoto.put(THUMB_NAIL_PHOTO_BITMAP_MAP_KEY, null);
                        }
                        // Uses the holder captured when this bind started, unless the row was rebound
                        // to another number since; the cache is filled either way.
                        if (phoneNumber.equals(viewHolder.latestBindKey)) {
                            assignValueToContactNameAndPhotoThumbnailView(viewHolder, contactName, phoneNumber, photoThumbnailBitmap);
                        }
                    }
                };
                //asynchronously fetch contact name and photo by phone number
                new FetchLocalStoreInfoByPhoneNumberAsyncTask(localInfoCallForUserByPhoneNumberHandler, context, phoneNumber).execute();
            }else{
                // A cached entry may hold null for both values; the row then keeps the placeholder
                // image set by initializeView.
                String contactName = (String) mapOfContactNameAndPhotoValue.get(CONTACT_NAME_MAP_KEY);
                Bitmap thumbNailPhotoBitmap = (Bitmap) mapOfContactNameAndPhotoValue.get(THUMB_NAIL_PHOTO_BITMAP_MAP_KEY);
                assignValueToContactNameAndPhotoThumbnailView(viewHolder, contactName, phoneNumber, thumbNailPhotoBitmap);
            }

        }

        private void assignValueToContactNameAndPhotoThumbnailView(ViewHolder viewHolder, String contactName, String phoneNumber, Bitmap thumbNailPhotoBitmap){
            // The name is shown only when non-empty; otherwise the text view stays GONE from
            // initializeView.
            if (contactName != null && !contactName.equals("")) {
                viewHolder.contactNameTextView.setVisibility(View.VISIBLE);
                viewHolder.contactNameTextView.setText(contactName);
            }

            if (thumbNailPhotoBitmap != null) {
                viewHolder.thumbNailPhotoView.setImageBitmap(thumbNailPhotoBitmap);
            } else {
                // Without a photo, the first letter of the name replaces the image: "Alice" shows
                // "A". A name identical to the number, such as one that is just the digits, keeps
                // the placeholder instead.
                if (contactName != null && !contactName.equals("") && !contactName.equals(phoneNumber)) {
                    ((TextView) viewHolder.characterTextContainer.findViewById(R.id.character_view_text)).setText(contactName.substring(0, 1));
                    viewHolder.characterTextContainer.setVisibility(View.VISIBLE);
                    viewHolder.thumbNailPhotoView.setVisibility(View.GONE);
                }
            }
        }

        public void initializeView(ViewHolder viewHolder){
            // bindView never sets a listener on the thumbnail container, so it stays null after
            // this reset.
            viewHolder.thumbNailPhotoContainer.setOnClickListener(null);
            viewHolder.thumbNailPhotoView.setImageResource(R.drawable.person_image_empty);
            viewHolder.contactNameTextView.setVisibility(View.GONE);
            viewHolder.characterTextContainer.setVisibility(View.GONE);
            viewHolder.thumbNailPhotoView.setVisibility(View.VISIBLE);
            viewHolder.networkOrSatelliteIconImageView.setImageResource(R.drawable.network_icon);
        }

        private void setupItemOnClickListener(ViewHolder viewHolder, final String phoneNumber, final String address,
                                              final double lat, final double lng, final float radius,
                                              final EnumLocationType enumLocationType, final Date createdDate){
            // Replaces the listener from the row's previous bind, so initializeView does not need
            // to clear it.
            viewHolder.middleLineContainer.setOnClickListener(
                                new View.OnClickListener(){
                                    @Override
                                    public void onClick(View v) {
                                        // Only the number, address, coordinates, radius and date
                                        // are set on the CallRecord. The location type travels
                                        // separately as the enum's name, or null when the row had
                                        // no type.
                                        Intent intent = new Intent(MessageBasedLocationListFragment.this.getActivity(), MapyouAndroidConstants.mapActivity);
                                        //put call record
                                        CallRecord callRecord = new CallRecord();
                                        callRecord.phoneNumber = phoneNumber;
                                        callRecord.theOtherSideAddress = address;
                                        callRecord.theOtherSideLat = lat;
                                        callRecord.theOtherSideLng = lng;
                                        callRecord.theOtherSideRadius = radius;
                                        callRecord.createdDate = createdDate;

                                        intent.putExtra("KEY_CALL_RECORD", callRecord);
                                        intent.putExtra("LOCATION_TYPE_FOR_MAP", enumLocationType == null ? null : enumLocationType.name());

                                        startActivity(intent);
                                    }
                                });

        }

        private class ViewHolder{
            TextView createdDateTextView;
            TextView contactNameTextView;
            TextView theOtherSideAddressTextView;
            ImageView networkOrSatelliteIconImageView;
            ImageView thumbNailPhotoView;
            View characterTextContainer;
            LinearLayout middleLineContainer;
            View thumbNailPhotoContainer;
            // The key of the row's latest bind; a lookup from an earlier bind leaves the row alone.
            String latestBindKey;

        }
    }

}
