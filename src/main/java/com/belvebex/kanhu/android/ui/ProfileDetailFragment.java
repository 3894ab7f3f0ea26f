/*
 * Lists the calls with one phone number, taken from the launching intent, and lets a tapped row
 * open a dynamic map. The base list fragment gets its loader and adapter from the two lazy
 * getters. The adapter binds each row in two stages: first the time and call-type icons, then an
 * async fetch by the row's call log ids whose handler fills the map thumbnail, addresses, distance
 * and click listener. Row views are recycled, so each bind resets the row and records its handler,
 * and replies from an earlier bind are dropped.
 */
package com.belvebex.kanhu.android.ui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.belvebex.kanhu.android.R;
import com.belvebex.kanhu.android.asynctask.FetchCallRecordByCallHistoryIdAsyncTask;
import com.belvebex.kanhu.android.common.KanhuAndroidUtils;
import com.belvebex.kanhu.android.listener.MyLocationListener;
import com.belvebex.kanhu.android.service.BaiduMapService;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.domain.entity.CallRecord;
import com.belvebex.mapyou.lib.android.loader.MapyouCallLogCursorLoader;
import com.belvebex.mapyou.lib.android.ui.CallInfoListFragment;
import com.belvebex.mapyou.lib.android.ui.viewholder.CallHistoryItemViewHolder;

import java.util.Date;

public class ProfileDetailFragment extends CallInfoListFragment{
    
	/**
	 * The pivot of the last tapped row, set in its click listener and used as the scale
	 * animation's centre; being static, they keep the last click's values across fragment
	 * instances.
	 */
	public static float clickedStaticMapCenterPointX=0;
	public static float clickedStaticMapCenterPointY=0;
	
	/**
	 * Replaced by a new listener on each row click, and passed to stopMyLocationListener in
	 * onPause; it stays null until the first click.
	 */
	public static MyLocationListener myLocationListener;
	
	/**
	 * One service instance from getInstance, shared by every fragment and row handler.
	 */
	private static  BaiduMapService baiduMapService = BaiduMapService.getInstance();
	

	/**
	 * Created on first request by getCursorAdapter and reused afterwards; the loader below follows
	 * the same rule.
	 */
	private CallLogDetailAdapter callLogDetailAdapter;
    private MapyouCallLogCursorLoader mapyouCallLogCursorLoader;

    
    /**
     * The number whose calls are listed; the loader filters by it.
     */
    private String phoneNumber;

	public void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, so a getCursorLoader call made during the base class's
		// onCreate already sees the number. The launching intent must carry extras: getExtras
		// returns null otherwise and this line throws.
		phoneNumber=getActivity().getIntent().getExtras().getString("INTENT_KEY_PHONE_NUMBER_PROFILE_DETAIL");
		super.onCreate(savedInstanceState);
	}


	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Not attached here, because the fragment framework adds the returned view to the
		// container itself.
		ViewGroup root=(ViewGroup) inflater.inflate(R.layout.fragment_list_profile_detail_list, container, false);
		
		// Inflated with attachToRoot true, so the empty layout becomes a child of the list
		// container and the lookup of android.R.id.empty below can find its views.
		inflater.inflate(R.layout.empty_layout, (ViewGroup) root.findViewById(R.id.profile_detail_list),true);

		root.setBackgroundColor(Color.WHITE);

		ListView listView=(ListView) root.findViewById(android.R.id.list);
		// Lets focusable views inside a row take focus instead of the row swallowing it.
		listView.setItemsCanFocus(true);
		// Matching the cache hint to the white background keeps the list from flashing a dark
		// colour while it scrolls.
		listView.setCacheColorHint(Color.WHITE);
		listView.setSelector(android.R.color.transparent);
		listView.setEmptyView(root.findViewById(android.R.id.empty));

		return root;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Stops location updates once the fragment leaves the foreground; the client is looked up
		// with the application context, not the activity.
		baiduMapService.stopMyLocationListener(KanhuAndroidUtils.getMyLocClient(getActivity().getApplicationContext()), myLocationListener);
	}

	private class CallLogDetailAdapter  extends CursorAdapter{

		public CallLogDetailAdapter(Context context) {
			// Starts with no cursor and without auto-requery, so no rows appear until a cursor is
			// handed to it.
			super(context, null, false);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			// Runs once per new row view; the looked-up child views are kept in a ViewHolder on
			// the view's tag so bindView can reuse them without searching again.
			View view = getActivity().getLayoutInflater().inflate(R.layout.list_item_profile_detail, parent, false);
			ViewHolder viewHolder = new ViewHolder();
            viewHolder.dateTimeTextView = (TextView) view.findViewById(R.id.list_item_profile_detail_date_time);
            viewHolder.callTypeView1 = (ImageView) view.findViewById(R.id.list_item_profile_detail_call_type_icon1);
            viewHolder.callTypeView2 = (ImageView) view.findViewById(R.id.list_item_profile_detail_call_type_icon2);
            viewHolder.callTypeView3 = (ImageView) view.findViewById(R.id.list_item_profile_detail_call_type_icon3);
            viewHolder.callCountTextView = (TextView) view.findViewById(R.id.list_item_profile_detail_call_count);

            viewHolder.theOtherSideAddressLayoutContainer = view.findViewById(R.id.list_item_profile_detail_the_other_side_address_container);
            viewHolder.theOtherSideAddressTextView = (TextView) view.findViewById(R.id.list_item_profile_detail_the_other_side_address);
            viewHolder.myAddressLayoutContainer = view.findViewById(R.id.list_item_profile_detail_my_address_container);
            viewHolder.myAddressTextView = (TextView) view.findViewById(R.id.list_item_profile_detail_my_address);
            viewHolder.distanceContainer = view.findViewById(R.id.list_item_profile_detail_distance_container);
            viewHolder.distanceTextView = (TextView) view.findViewById(R.id.list_item_profile_detail_distance);
            viewHolder.mapImageContainerView = view.findViewById(R.id.list_item_profile_detail_map_container);
            viewHolder.mapIconImageView = (ImageView) view.findViewById(R.id.list_item_profile_detail_static_map_image_view);

            viewHolder.wholeContainer = view.findViewById(R.id.list_item_profile_detail_whole_container);

			view.setTag(viewHolder);
			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ViewHolder viewHolder = (ViewHolder) view.getTag();
			// A recycled view still shows the previous row's map, distance and click listener, so
			// it is reset before any new data is applied.
			initializeView(viewHolder);

            String dateMilliSecString = cursor.getString(cursor.getColumnIndexOrThrow("created_date"));
            // The date is stored as a string of epoch milliseconds; a null or non-numeric value
            // makes parseLong throw. Only hours and minutes are shown, so "0" shows as the hour
            // and minute of the epoch in the formatter's zone, with no date.
            Long callingHistoryDateMilliSec = Long.parseLong(dateMilliSecString);

			viewHolder.dateTimeTextView.setText(MapyouAndroidCommonUtils.getFormatedDisplayDateByPattern(new Date(callingHistoryDateMilliSec),
                    "HH:mm"));

            String callTypesInString = cursor.getString(cursor.getColumnIndexOrThrow("call_types"));
            displayCallTypeIcon(context, viewHolder, callTypesInString);

            String callLogIdsString = cursor.getString(cursor.getColumnIndexOrThrow("call_log_ids"));
            // One row can stand for several calls: "12,15,20" gives three ids and "12" gives one;
            // a null column would throw here.
            String[] callLogIdsArray = callLogIdsString.split(",");

            // Created on the UI thread during binding, so its messages are handled on that thread
            // and may touch the row's views.
            Handler callRecordForUserByCallHistoryIdHandler = new Handler(){
                @Override
                public void handleMessage(Message msg){
                    // The row shows another call now.
                    if (viewHolder.latestHandler != this) {
                        return;
                    }
                    // Any failure while filling the row is logged, and the row keeps the reset
                    // state from initializeView.
                    try{
                        CallRecord callRecord = (CallRecord) msg.getData().get("HANDLER_KEY_CALL_RECORD");
                        Bitmap locationMapThumbnailBitmap = (Bitmap) msg.getData().get("KEY_STATIC_MAP_IMAGE_BITMAP");

                        setupLocationImage(locationMapThumbnailBitmap);
                        setupAddress(callRecord);
                        setupContainerOnClickListener(callRecord);
                    }catch(Exception e){
                        Log.e("MAPYOU_ANDROID", "Error in class CallHistoryAdapter, method localInfoCallForUserByCallHistoryIdHandler.handleMessage: ", e);
                    }
                }

                private void setupContainerOnClickListener(final CallRecord callRecord) {
                    // A row becomes clickable only when at least one side has both latitude and
                    // longitude; otherwise the null listener set during reset stays.
                    if((callRecord.theOtherSideLat!=null&&callRecord.theOtherSideLng!=null) || (callRecord.myLat!=null&&callRecord.myLng!=null)){
                        viewHolder.wholeContainer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                View rootView = v.getRootView();
                                View viewFrameLayout = rootView.findViewById(R.id.profile_detail_baiduMapFrameLayout);

                                final MapView mapView = (MapView) rootView.findViewById(R.id.map);
                                // A fresh listener for the map on each click, kept in the static
                                // field so onPause can stop it.
                                myLocationListener= new MyLocationListener(context, mapView.getMap());

                                baiduMapService.displayDynamicMap(getActivity(), callRecord, mapView,
                                        rootView.findViewById(R.id.two_layer_markers_icon_container), (ImageView) rootView.findViewById(R.id.my_location_button),
                                        rootView.findViewById(R.id.my_location_button_container), myLocationListener, null);
                                // Integer division before the float store: a width of 721 gives
                                // 360.
                                clickedStaticMapCenterPointX = v.getWidth() / 2;
                                //y coordinate adds the parent's top offset
                                clickedStaticMapCenterPointY = ((View) v.getParent()).getTop() + v.getTop() + v.getHeight() / 2;

                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                    // Grows the map frame on both axes from zero to full size
                                    // around the tapped row's centre, over 500 ms; below API 14
                                    // the frame just appears.
                                    Animation scaleAnimation = new ScaleAnimation(0, 1, 0, 1, clickedStaticMapCenterPointX, clickedStaticMapCenterPointY);
                                    scaleAnimation.setDuration(500);
                                    viewFrameLayout.startAnimation(scaleAnimation);
                                }

                                viewFrameLayout.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }

                private void setupLocationImage(Bitmap locationMapThumbnailBitmap){
                    // A null thumbnail leaves the map container hidden from the reset.
                    if(locationMapThumbnailBitmap!=null) {
                        viewHolder.mapImageContainerView.setVisibility(View.VISIBLE);
                        viewHolder.mapIconImageView.setImageBitmap(locationMapThumbnailBitmap);
                    }
                }

                private void setupAddress(CallRecord callRecord) {
                    String myAddress = callRecord.myAddress;
                    String theOtherSideAddress = callRecord.theOtherSideAddress;

                    String myAddressDisplayString;
                    // A null or empty address is shown as the unknown-address string; the other
                    // side's address follows the same rule below.
                    if (myAddress == null || myAddress.equals("")) {
                        myAddressDisplayString = context.getString(R.string.unknown_address);
                    } else {
                        myAddressDisplayString = myAddress;
                    }

                    String theOtherSideAddressDisplayString;
                    if (theOtherSideAddress == null || theOtherSideAddress.equals("")) {
                        theOtherSideAddressDisplayString = context.getString(R.string.unknown_address);
                    } else {
                        theOtherSideAddressDisplayString = theOtherSideAddress;
                    }

                    String theDistanceString = baiduMapService.getTheDistanceDisplayString(context, callRecord);

                    // Each address container is shown only when that side has both coordinates, so
                    // an address without coordinates is never displayed.
                    if(callRecord.theOtherSideLat!=null&&callRecord.theOtherSideLng!=null) {
                        viewHolder.theOtherSideAddressLayoutContainer.setVisibility(View.VISIBLE);
                        viewHolder.theOtherSideAddressTextView.setText(theOtherSideAddressDisplayString);
                        viewHolder.theOtherSideAddressTextView.refreshDrawableState();
                    }

                    if(callRecord.myLat!=null&&callRecord.myLng!=null) {
                        viewHolder.myAddressLayoutContainer.setVisibility(View.VISIBLE);
                        viewHolder.myAddressTextView.setText(myAddressDisplayString);
                        viewHolder.myAddressTextView.refreshDrawableState();
                    }

                    // The distance row is shown only for a non-empty string from the service.
                    if (theDistanceString != null && !theDistanceString.equals("")) {
                        viewHolder.distanceContainer.setVisibility(View.VISIBLE);
                        viewHolder.distanceTextView.setText(theDistanceString);
                        viewHolder.distanceTextView.refreshDrawableState();
                    }
                }
            };

            // Recorded before the task starts, so the check at the top of handleMessage accepts
            // only the reply to this bind.
            viewHolder.latestHandler = callRecordForUserByCallHistoryIdHandler;
            new FetchCallRecordByCallHistoryIdAsyncTask(context, callRecordForUserByCallHistoryIdHandler,
                    callLogIdsArray, false).execute();
		}
	}

    /**
     * Adds the views of this row layout to the base holder; the call-type and address fields set
     * in newView come from the base class.
     */
    private class ViewHolder extends CallHistoryItemViewHolder {
        public TextView dateTimeTextView;
        public View distanceContainer;
        public TextView distanceTextView;
        public View wholeContainer;
        public View mapImageContainerView;
        /** The handler of the row's latest bind; only it fills the row. */
        public Handler latestHandler;
    }
	
	@Override
	public Loader<Cursor> getCursorLoader() {
		// Built once with the number read in onCreate; later calls return the same loader.
		if(mapyouCallLogCursorLoader==null){
            mapyouCallLogCursorLoader = new MapyouCallLogCursorLoader(getActivity(), phoneNumber);
		}
		return mapyouCallLogCursorLoader;
	}

	@Override
    public CursorAdapter getCursorAdapter() {
        if(callLogDetailAdapter==null){
            callLogDetailAdapter = new CallLogDetailAdapter(getActivity());
        }
        return callLogDetailAdapter;
    }

    /**
     * Called from bindView before each bind; it hides the distance and map containers and drops
     * the click listener, on top of the base class's reset.
     */
    public void initializeView(ViewHolder viewHolder) {
        super.initializeView(viewHolder);
        viewHolder.distanceContainer.setVisibility(View.GONE);
        viewHolder.mapImageContainerView.setVisibility(View.GONE);
        viewHolder.wholeContainer.setOnClickListener(null);
    }
}
