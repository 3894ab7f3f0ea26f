/*
 * Shows the device's phone contacts as a selectable list and fills each row in two stages. The
 * getCursorAdapter and getCursorLoader overrides supply a single lazily built adapter and a fresh
 * loader built from the current search string, so setSearchString only takes effect on a loader
 * created after it is called. In bindView a row first gets its number at once, then a background
 * lookup by that number posts the name and photo back through a Handler. Which numbers are
 * selected is kept in the host activity, which this list reads for row backgrounds and updates
 * through row clicks.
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
import com.belvebex.mapyou.lib.android.activity.AbstractPhoneBookListActivity;
import com.belvebex.mapyou.lib.android.asynctask.FetchLocalStoreInfoByPhoneNumberAsyncTask;
import com.belvebex.mapyou.lib.android.loader.MapyouPhoneContactsCursorLoader;

import java.util.concurrent.atomic.AtomicReference;

public class PhoneBookListFragment extends BaseListFragment {

    private PhoneContactsListAdapter phoneContactsListAdapter;
    private MapyouPhoneContactsCursorLoader mapyouPhoneContactsCursorLoader;
    String searchString = null;
    LayoutInflater inflater;
    ViewGroup root;
    AbstractPhoneBookListActivity abstractPhoneBookListActivity;

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        // The cast requires the host activity to be an AbstractPhoneBookListActivity; any other
        // host fails here with a ClassCastException.
        abstractPhoneBookListActivity = ( AbstractPhoneBookListActivity ) getActivity();
    }

    @Override
    public CursorAdapter getCursorAdapter()
    {
        // Built once and then reused, so repeated calls hand back the same adapter and the cursor
        // it holds.
        if ( null == phoneContactsListAdapter )
        {
            phoneContactsListAdapter = new PhoneContactsListAdapter( getActivity() );
        }
        return phoneContactsListAdapter;
    }

    @Override
    public Loader<Cursor> getCursorLoader()
    {
        // A new loader is made on every call, taking searchString as it stands at that moment.
        mapyouPhoneContactsCursorLoader = new MapyouPhoneContactsCursorLoader( getActivity(), searchString );
        return mapyouPhoneContactsCursorLoader;
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        this.inflater = inflater;
        root = ( ViewGroup ) inflater.inflate( R.layout.fragment_list_with_empty_container, container, false );
        // Places the phone-contact empty message inside the empty container, which setEmptyView
        // below shows whenever the cursor has no rows.
        inflater.inflate( R.layout.empty_phone_contact, ( ViewGroup ) root.findViewById( android.R.id.empty ), true );
        root.setBackgroundColor( Color.WHITE );
        ListView lv = ( ListView ) root.findViewById( android.R.id.list );
        lv.setItemsCanFocus( true );
        lv.setCacheColorHint( Color.WHITE );
        // With a transparent selector, the only row highlight is the item_checked background set
        // in bindView.
        lv.setSelector( android.R.color.transparent );
        lv.setEmptyView( root.findViewById( android.R.id.empty ) );
        return root;
    }

    private class PhoneContactsListAdapter extends CursorAdapter
    {

        public PhoneContactsListAdapter( Context context )
        {
            // Starts without a cursor and with auto-requery off; rows appear only once a cursor is
            // supplied to the adapter.
            super( context, null, false );
        }

        @Override
        public View newView( Context context, Cursor cursor, ViewGroup viewGroup )
        {
            View view = getActivity().getLayoutInflater().inflate( R.layout.list_item_phone_contact, viewGroup, false );
            TextView contactName = ( TextView ) view.findViewById( R.id.contact_name );
            TextView phoneNumber = ( TextView ) view.findViewById( R.id.phone_number );
            ImageView thumbNailPhoto = ( ImageView ) view.findViewById( R.id.list_call_history_thumbnail );
            ViewGroup viewContainer = ( ViewGroup ) view.findViewById( R.id.list_item_middle_container );
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.contactNameTextView = contactName;
            viewHolder.phoneNumberTextView = phoneNumber;
            viewHolder.thumbNailPhotoView = thumbNailPhoto;
            viewHolder.viewContainer = viewContainer;
            viewHolder.characterTextContainer = view.findViewById( R.id.character_view_container );
            // Keeping the holder in the tag lets bindView reach the child views of a recycled row
            // without searching for them again.
            view.setTag( viewHolder );
            return view;
        }

        @Override
        public void bindView( final View view, Context context, Cursor cursor )
        {
            final ViewHolder viewHolder = ( ViewHolder ) view.getTag();
            // Rows are recycled, so the background, click listener and initial left by a previous
            // contact must be cleared before this contact is drawn.
            initViews( viewHolder );
            final String phoneNumber = cursor.getString( cursor.getColumnIndexOrThrow( "data1" ) );
            // Recorded before the lookup starts, so the handler can tell whether this row still
            // shows the same number when the result arrives.
            viewHolder.latestBindKey = phoneNumber;
            // Only selected numbers get the checked background; others keep the transparent one
            // from initViews.
            if ( abstractPhoneBookListActivity.getSelectedPhoneNumbersInPhoneBook().contains( phoneNumber ) )
            {
                viewHolder.viewContainer.setBackgroundResource( R.drawable.item_checked );
            }
            viewHolder.phoneNumberTextView.setText( phoneNumber );
            // The Handler is created on the thread running bindView, so handleMessage runs there
            // too and may touch the views; the AtomicReference only wraps it and is read straight
            // away.
            final AtomicReference<Handler> localInfoCallForUserByPhoneNumberHandler = new AtomicReference<Handler>( new Handler()
            {
                @Override
                public void handleMessage( Message msg )
                {
                    try {
                        // A row rebound to another number since this lookup began keeps its new content.
                        if ( !phoneNumber.equals( viewHolder.latestBindKey ) )
                        {
                            return;
                        }
                        Bundle bundleOfCallRecordAndTheOtherSideUser = msg.getData();
                        Bitmap photoThumbnailBitmap = ( Bitmap ) bundleOfCallRecordAndTheOtherSideUser.get( "KEY_PHOTO_THUMBNAIL_BITMAP" );
                        String contactName = bundleOfCallRecordAndTheOtherSideUser.getString( "KEY_THE_OTHER_USER_CONTACT_NAME" );
                        assignValueToContactNameAndPhotoThumbnailView( viewHolder, contactName, phoneNumber, photoThumbnailBitmap );
                        // The click listener is attached only after the lookup answers for the
                        // current bind, so a row whose lookup is pending, failed or stale does not
                        // respond to clicks.
                        setupOnClickListener( viewHolder, phoneNumber );
                    } catch ( Exception e ){
                        // Any failure is logged and dropped, leaving the row as initViews and
                        // bindView left it.
                        Log.e("MAPYOU_ANDROID", "Error in class PhoneContactsListAdapter, method localInfoCallForUserByPhoneNumberHandler.handleMessage: ", e );
                    }
                }
            } );
            // Every bind, including each rebind while scrolling, starts its own lookup; earlier
            // ones are not cancelled but are ignored by the key check.
            new FetchLocalStoreInfoByPhoneNumberAsyncTask( localInfoCallForUserByPhoneNumberHandler.get(), context, phoneNumber ).execute();
        }

        private void initViews( ViewHolder viewHolder )
        {
            viewHolder.contactNameTextView.setText( null );
            viewHolder.thumbNailPhotoView.setImageResource( R.drawable.person_image_empty );
            viewHolder.viewContainer.setBackgroundResource( android.R.color.transparent );
            viewHolder.viewContainer.setOnClickListener( null );
            viewHolder.thumbNailPhotoView.setScaleType( ImageView.ScaleType.CENTER_CROP );
            viewHolder.characterTextContainer.setVisibility( View.GONE );
            viewHolder.thumbNailPhotoView.setVisibility( View.VISIBLE );
        }

        private void setupOnClickListener( final ViewHolder viewHolder, final String phoneNumber )
        {
            viewHolder.viewContainer.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v )
                {
                    // On the first selection, while the set is still empty, the activity switches
                    // to its add appearance before the row's own background and bar are updated.
                    if ( abstractPhoneBookListActivity.getSelectedPhoneNumbersInPhoneBook().isEmpty() )
                    {
                        abstractPhoneBookListActivity.changeAppearanceToAddPage( viewHolder.viewContainer );
                    }
                    abstractPhoneBookListActivity.setupItemBackgroundAndActionBarAppearance( viewHolder.viewContainer, phoneNumber);
                }
            } );
        }

        private void assignValueToContactNameAndPhotoThumbnailView( ViewHolder viewHolder, String contactName, String phoneNumber, Bitmap thumbNailPhotoBitmap )
        {
            // A null name leaves the text blank as initViews set it.
            if ( null != contactName )
            {
                viewHolder.contactNameTextView.setText( contactName );
            }
            if ( null == thumbNailPhotoBitmap )
            {
                // For example, name "Anna" and number "5551234" show the initial "A" in place of
                // the photo; a name equal to the number, empty or null keeps the placeholder
                // image.
                boolean hasContactName = ( null != contactName && !"".equals( contactName ) && !contactName.equals( phoneNumber ) );
                if ( hasContactName )
                {
                    ( ( TextView ) viewHolder.characterTextContainer.findViewById( R.id.character_view_text ) ).setText( contactName.substring( 0, 1 ) );
                    viewHolder.characterTextContainer.setVisibility( View.VISIBLE );
                    viewHolder.thumbNailPhotoView.setVisibility( View.GONE );
                }
            }
            else
            {
                // A bitmap always wins over the initial, which stays hidden from initViews.
                viewHolder.thumbNailPhotoView.setImageBitmap( thumbNailPhotoBitmap );
            }
        }

        private class ViewHolder
        {

            TextView contactNameTextView;
            TextView phoneNumberTextView;
            ImageView thumbNailPhotoView;
            ViewGroup viewContainer;
            View characterTextContainer;
            // The key of the row's latest bind; a lookup from an earlier bind leaves the row alone.
            String latestBindKey;

        }

    }

    public void setSearchString( String searchString )
    {
        this.searchString = searchString;
    }

}
