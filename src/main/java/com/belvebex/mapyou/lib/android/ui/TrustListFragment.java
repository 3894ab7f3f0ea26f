/*
 * Shows the trust-list records as a list in which rows can be marked for deletion. Records come
 * from a loader supplied by the TrustListService singleton, and the adapter is built once and
 * reused. Each bind shows the record's phone number at once, then a background lookup by that
 * number fills in name and photo through a Handler, keyed by the record id so that late results
 * for a recycled row are dropped. The ids marked for deletion live in the host TrustListActivity,
 * which both sets each row's checked background and receives each click.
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
import com.belvebex.mapyou.lib.android.activity.TrustListActivity;
import com.belvebex.mapyou.lib.android.asynctask.FetchLocalStoreInfoByPhoneNumberAsyncTask;
import com.belvebex.mapyou.lib.android.service.TrustListService;

import java.util.concurrent.atomic.AtomicReference;

public class TrustListFragment extends BaseListFragment {

    private TrustListAdapter trustListAdapter;
    private Loader<Cursor> cursorLoaderForAllTrustListRecord;
    LayoutInflater inflater;
    ViewGroup root;
    /**
     * Fetched once when the fragment is constructed and used for every loader request.
     */
    private TrustListService trustListService = TrustListService.getInstance();
    TrustListActivity trustListActivity;

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        // The host must be a TrustListActivity; another activity type causes a ClassCastException
        // here.
        trustListActivity = ( TrustListActivity ) getActivity();
    }

    @Override
    public CursorAdapter getCursorAdapter()
    {
        if( null == trustListAdapter )
        {
            trustListAdapter = new TrustListAdapter( getActivity() );
        }
        return trustListAdapter;
    }

    @Override
    public Loader<Cursor> getCursorLoader()
    {
        // Each call asks the service for a new loader over all trust-list records, with no filter.
        cursorLoaderForAllTrustListRecord = trustListService.getCursorLoaderForAllTrustListRecord( getActivity() );
        return cursorLoaderForAllTrustListRecord;
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        this.inflater = inflater;
        root = ( ViewGroup ) inflater.inflate( R.layout.fragment_list_with_empty_container, container, false );
        // Adds the trust-list empty message to the empty container, shown by the list whenever
        // there are no records.
        inflater.inflate( R.layout.empty_trust_list, ( ViewGroup ) root.findViewById( android.R.id.empty ), true );
        root.setBackgroundColor( Color.WHITE );
        ListView lv = ( ListView ) root.findViewById( android.R.id.list );
        lv.setItemsCanFocus( true );
        lv.setCacheColorHint( Color.WHITE );
        lv.setSelector( android.R.color.transparent );
        lv.setEmptyView( root.findViewById( android.R.id.empty ) );
        return root;
    }

    private class TrustListAdapter extends CursorAdapter
    {

        public TrustListAdapter( Context context )
        {
            // No cursor at construction and no auto-requery; data appears only after a cursor is
            // handed to the adapter.
            super( context, null, false );
        }

        @Override
        public View newView( Context context, Cursor cursor, ViewGroup viewGroup )
        {
            View view = getActivity().getLayoutInflater().inflate( R.layout.list_item_trust_list, viewGroup, false );
            ViewHolder viewHolder = new ViewHolder();
            viewHolder.contactNameTextView = ( TextView ) view.findViewById( R.id.contact_name );
            viewHolder.phoneNumberTextView = ( TextView ) view.findViewById( R.id.phone_number );
            viewHolder.thumbNailPhotoView = ( ImageView ) view.findViewById( R.id.list_call_history_thumbnail );
            viewHolder.viewContainer = ( ViewGroup ) view.findViewById( R.id.list_item_middle_container );
            viewHolder.characterTextContainer = view.findViewById( R.id.character_view_container );
            view.setTag( viewHolder );
            return view;
        }

        @Override
        public void bindView( final View view, Context context, Cursor cursor )
        {
            final ViewHolder viewHolder = ( ViewHolder ) view.getTag();
            final String phoneNumber = cursor.getString( cursor.getColumnIndexOrThrow( "phoneNumber" ) );
            // Boxed so the id can be tested against the activity's delete set and compared inside
            // the handler after bindView returns.
            final Long trustListRecordId = cursor.getLong( cursor.getColumnIndexOrThrow( "_id" ) );
            initViews( viewHolder );
            // The record id, not the number, identifies the bind, so two records with the same
            // number still count as different binds.
            viewHolder.latestBindKey = trustListRecordId;
            // Marked records get the checked background; unmarked ones keep the transparent one
            // just set by initViews.
            if ( trustListActivity.getTrustListRecordIdsForDelete().contains( trustListRecordId ) )
            {
                viewHolder.viewContainer.setBackgroundResource( R.drawable.item_checked );
            }
            viewHolder.phoneNumberTextView.setText( phoneNumber );
            // The Handler is created on the thread calling bindView, so its messages are handled
            // there and may update the row's views.
            final AtomicReference<Handler> localInfoCallForUserByPhoneNumberHandler = new AtomicReference<Handler>( new Handler()
            {
                @Override
                public void handleMessage( Message msg )
                {
                    try {
                        // A row rebound to another record since this lookup began keeps its new content.
                        if ( !trustListRecordId.equals( viewHolder.latestBindKey ) )
                        {
                            return;
                        }
                        Bundle bundleOfCallRecordAndTheOtherSideUser = msg.getData();
                        Bitmap photoThumbnailBitmap = ( Bitmap ) bundleOfCallRecordAndTheOtherSideUser.get( "KEY_PHOTO_THUMBNAIL_BITMAP" );
                        String contactName = bundleOfCallRecordAndTheOtherSideUser.getString( "KEY_THE_OTHER_USER_CONTACT_NAME" );
                        assignValueToContactNameAndPhotoThumbnailView( viewHolder, contactName, phoneNumber, photoThumbnailBitmap );
                        // Clicks are enabled only once the lookup for the row's current record has
                        // answered.
                        setupOnClickListener( viewHolder, trustListRecordId );
                    } catch ( Exception e ){
                        Log.e("MAPYOU_ANDROID", "Error in class TrustListFragment, method localInfoCallForUserByPhoneNumberHandler.handleMessage: ", e );
                    }
                }
            } );
            // A new lookup starts on every bind; stale results are filtered by the key check, not
            // cancelled.
            new FetchLocalStoreInfoByPhoneNumberAsyncTask( localInfoCallForUserByPhoneNumberHandler.get(), context, phoneNumber ).execute();
        }

        private void initViews( ViewHolder viewHolder )
        {
            viewHolder.contactNameTextView.setText( null );
            viewHolder.thumbNailPhotoView.setImageResource( R.drawable.person_image_empty );
            viewHolder.viewContainer.setBackgroundResource( android.R.color.transparent );
            // Clears the listener from a recycled row so a click cannot act on the record it
            // showed before.
            viewHolder.viewContainer.setOnClickListener( null );
            viewHolder.thumbNailPhotoView.setScaleType( ImageView.ScaleType.CENTER_CROP );
            viewHolder.characterTextContainer.setVisibility( View.GONE );
            viewHolder.thumbNailPhotoView.setVisibility( View.VISIBLE );
        }

        private void setupOnClickListener( final ViewHolder viewHolder, final Long id )
        {
            viewHolder.viewContainer.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v )
                {
                    // An empty delete set means this click starts selection, so the activity first
                    // switches to its delete appearance.
                    if ( trustListActivity.getTrustListRecordIdsForDelete().isEmpty() )
                    {
                        trustListActivity.changeAppearanceToDeletePage( viewHolder.viewContainer );
                    }
                    // Passes the record id, so the activity's selection works on trust-list
                    // records rather than on phone numbers.
                    trustListActivity.setupItemBackgroundAndActionBarAppearance( viewHolder.viewContainer, id );
                }
            } );
        }

        private void assignValueToContactNameAndPhotoThumbnailView( ViewHolder viewHolder, String contactName, String phoneNumber, Bitmap thumbNailPhotoBitmap )
        {
            if ( null != contactName )
            {
                viewHolder.contactNameTextView.setText( contactName );
            }
            if ( null == thumbNailPhotoBitmap )
            {
                // Example: name "Bob" with number "5550001" shows "B" in place of the photo; a
                // name matching the number gives no initial.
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
                // Once a bitmap arrives it replaces the placeholder, and the initial view stays
                // hidden.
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
            Long latestBindKey;

        }

    }

}
