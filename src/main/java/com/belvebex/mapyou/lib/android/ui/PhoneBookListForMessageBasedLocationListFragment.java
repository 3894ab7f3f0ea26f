/*
 * Lists phone contacts from MapyouPhoneContactsCursorLoader, filtered by the current search
 * string, so the host PhoneBookListForMessageBasedLocationListActivity can pick a number. Each row
 * shows the number from the data1 column. The contact name and photo are fetched in the background
 * on every bind, with no cache, and arrive through a Handler. A row whose number equals the
 * activity's selected number is highlighted. Its click listener is attached only once its fetch
 * result arrives, and it forwards the number and name to the activity.
 */
package com.belvebex.mapyou.lib.android.ui;

import android.content.Context;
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
import android.widget.ListView;
import android.widget.TextView;

import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.activity.PhoneBookListForMessageBasedLocationListActivity;
import com.belvebex.mapyou.lib.android.asynctask.FetchLocalStoreInfoByPhoneNumberAsyncTask;
import com.belvebex.mapyou.lib.android.loader.MapyouPhoneContactsCursorLoader;

import java.util.concurrent.atomic.AtomicReference;

public class PhoneBookListForMessageBasedLocationListFragment extends BaseListFragment {

    PhoneBookListForMessageBasedLocationListActivity phoneBookListForMessageBasedLocationListActivity;
    LayoutInflater inflater;
    ViewGroup root;
    private PhoneContactsListAdapter phoneContactsListAdapter;
    private MapyouPhoneContactsCursorLoader mapyouPhoneContactsCursorLoader;
    String searchString = null;

    public PhoneBookListForMessageBasedLocationListFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast ties this fragment to that activity type; any other host throws
        // ClassCastException here. The field is set in onCreate, before any row is bound.
        phoneBookListForMessageBasedLocationListActivity = (PhoneBookListForMessageBasedLocationListActivity)getActivity();
    }

    @Override
    public CursorAdapter getCursorAdapter() {
        // Built lazily once and reused, so every caller gets the same adapter.
        if(phoneContactsListAdapter == null){
            phoneContactsListAdapter = new PhoneContactsListAdapter(getActivity());
        }
        return phoneContactsListAdapter;
    }

    @Override
    public Loader<Cursor> getCursorLoader() {
        // A new loader is built on each call using the search string at that moment; a null string
        // is passed through unchanged.
        mapyouPhoneContactsCursorLoader = new MapyouPhoneContactsCursorLoader(getActivity(), this.searchString);
        return mapyouPhoneContactsCursorLoader;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        this.inflater = inflater;
        root = (ViewGroup)inflater.inflate(R.layout.fragment_list_with_empty_container_for_message_based_location_list, container,
                false);
        ViewGroup emptyViewContainer = (ViewGroup) root.findViewById(android.R.id.empty);

        // The contacts-specific empty layout goes inside the android.R.id.empty container, which
        // the list shows when there are no rows.
        inflater.inflate(R.layout.empty_phone_contact_for_message_based_location_list, emptyViewContainer, true);

        root.setBackgroundColor((Color.WHITE));
        ListView listView = (ListView) root.findViewById(android.R.id.list);
        listView.setItemsCanFocus(true);
        listView.setCacheColorHint(Color.WHITE);
        listView.setSelector(android.R.color.transparent);
        listView.setEmptyView(root.findViewById(android.R.id.empty));
        return root;
    }

    private  class PhoneContactsListAdapter extends CursorAdapter {


        public PhoneContactsListAdapter(Context context) {
            // Starts with no cursor and with auto-requery off.
            super(context, null, false);
        }


        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {

            final LayoutInflater inflater =
                    PhoneBookListForMessageBasedLocationListFragment.this.getActivity().getLayoutInflater();

            View view =inflater.inflate(R.layout.list_item_phone_contact, parent, false);

            TextView contactNameTextView = (TextView)view.findViewById(R.id.contact_name);
            TextView phoneNumberTextView = (TextView)view.findViewById(R.id.phone_number);
            ImageView thumbNailPhotoView = (ImageView)view.findViewById(R.id.list_call_history_thumbnail);
            ViewGroup viewContainer = (ViewGroup)view.findViewById(R.id.list_item_middle_container);


            ViewHolder viewHolder = new ViewHolder();
            viewHolder.contactNameTextView = contactNameTextView;
            viewHolder.phoneNumberTextView = phoneNumberTextView;
            viewHolder.thumbNailPhotoView = thumbNailPhotoView;
            viewHolder.viewContainer = viewContainer;
            viewHolder.characterTextContainer = view.findViewById(R.id.character_view_container);
            view.setTag(viewHolder);

            return view;
        }

        @Override
        public void bindView(final View view, Context context, Cursor cursor) {
            final ViewHolder viewHolder = (ViewHolder) view.getTag();
            // Rows are recycled, so the old name, photo, highlight and click listener are cleared
            // before the new number is bound.
            initViews(viewHolder);

            // The number is read from the data1 column of the contacts cursor.
            String columnName = "data1";
            final String phoneNumber = cursor.getString(
                    cursor.getColumnIndexOrThrow(columnName));
            viewHolder.latestBindKey = phoneNumber;
            // Highlights the row when its number is the activity's current selection; otherwise
            // the transparent background from initViews stays.
            if(phoneNumber.equals(phoneBookListForMessageBasedLocationListActivity.getSelectedPhoneNumber())) {
                viewHolder.viewContainer.setBackgroundResource(R.drawable.item_checked);
            }

            viewHolder.phoneNumberTextView.setText(phoneNumber);


            //show contact name
            final AtomicReference<Handler>localInfoCallForUserByPhoneNumberHandler = new AtomicReference<Handler>(new Handler() {
                // Ignores results for a number the row no longer shows. Otherwise it fills the
                // name and photo, then attaches the click listener; exceptions are logged and
                // swallowed, which leaves the row without a listener.
                public void handleMessage(Message msg) {
                    try {
                        // A row rebound to another number since this lookup began keeps its new content.
                        if (!phoneNumber.equals(viewHolder.latestBindKey)) {
                            return;
                        }
                        Bundle bundleOfCallRecordAndTheOtherSideUser = msg.getData();
                        Bitmap photoThumbnailBitmap = (Bitmap) bundleOfCallRecordAndTheOtherSideUser.get("KEY_PHOTO_THUMBNAIL_BITMAP");
                        String contactName = bundleOfCallRecordAndTheOtherSideUser.getString("KEY_THE_OTHER_USER_CONTACT_NAME");
                        assignValueToContactNameAndPhotoThumbnailView(viewHolder, contactName, phoneNumber, photoThumbnailBitmap);

                        // Attached here rather than in bindView so the click can pass the fetched
                        // contact name. Until the result arrives the row has no listener and does
                        // not respond to taps.
                        setupOnClickListener(viewHolder, phoneNumber, contactName);


                    }catch(Exception e){
                        Log.e("MAPYOU_ANDROID", "Error in class PhoneContactsListAdapter, method localInfoCallForUserByPhoneNumberHandler.handleMessage: ", e);
                    }
                }
            });
            //asynchronously fetch contact name and photo by phone number
            new FetchLocalStoreInfoByPhoneNumberAsyncTask(localInfoCallForUserByPhoneNumberHandler.get(), context, phoneNumber).execute();
        }

        /**
         * Restores a freshly bound row to no name, the placeholder image, a transparent
         * background, no listener and no initial.
         */
        private void initViews(ViewHolder viewHolder) {
            viewHolder.contactNameTextView.setText(null);
            viewHolder.thumbNailPhotoView.setImageResource(R.drawable.person_image_empty);
            viewHolder.viewContainer.setBackgroundResource(android.R.color.transparent);
            viewHolder.viewContainer.setOnClickListener(null);
            viewHolder.thumbNailPhotoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            viewHolder.characterTextContainer.setVisibility(View.GONE);
            viewHolder.thumbNailPhotoView.setVisibility(View.VISIBLE);
        }

        /**
         * Passes the row's container so the activity can restyle that exact view as selected.
         */
        private void setupOnClickListener(final ViewHolder viewHolder, final String phoneNumber, final String contactName) {
            viewHolder.viewContainer
                            .setOnClickListener(
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Reads the activity from the fragment field set in
                                            // onCreate.
                                            phoneBookListForMessageBasedLocationListActivity.setupItemBackgroundAndActionBarAppearance(viewHolder.viewContainer, phoneNumber, contactName);
                                        }
                                    });

        }

        /**
         * Any non-null name is shown, including an empty one; the name view is never hidden in
         * this adapter.
         */
        private void assignValueToContactNameAndPhotoThumbnailView(ViewHolder viewHolder, String contactName, String phoneNumber, Bitmap thumbNailPhotoBitmap){
            if (contactName != null){
                viewHolder.contactNameTextView.setText(contactName);
            }
            if (thumbNailPhotoBitmap != null){
                viewHolder.thumbNailPhotoView.setImageBitmap(thumbNailPhotoBitmap);
            }else{
                // Without a photo, the first letter of a non-empty name that differs from the
                // number replaces the image; "Bob" shows "B".
                if (contactName != null && !contactName.equals("") && !contactName.equals(phoneNumber)) {
                    ((TextView)viewHolder.characterTextContainer.findViewById(R.id.character_view_text)).setText(contactName.substring(0,1));
                    viewHolder.characterTextContainer.setVisibility(View.VISIBLE);
                    viewHolder.thumbNailPhotoView.setVisibility(View.GONE);
                }
            }
        }

        private class ViewHolder{
            TextView contactNameTextView;
            TextView phoneNumberTextView;
            ImageView thumbNailPhotoView;
            View characterTextContainer;
            ViewGroup viewContainer;
            // The key of the row's latest bind; a lookup from an earlier bind leaves the row alone.
            String latestBindKey;
        }

    }

    /**
     * Takes effect only when getCursorLoader is next called; a loader already created keeps the
     * string it was built with.
     */
    public void setSearchString(String searchString) {
        this.searchString = searchString;
    }
}
