/*
 * Shows the positions stored in one call record on a Baidu map. It shows the other party's
 * position when it is known and the user's own position otherwise. onResume reads the record and
 * its location type from the intent extras and inflates the popup view. It then calls
 * displayDynamicMap, which clears the map, wires one listener for map and marker taps, sets up the
 * my-location toggle and starts a contact lookup by phone number. That lookup's handler builds the
 * marker, defers a camera move until layout and invokes onMarkerClick itself, so the accuracy
 * circle and info window appear at once. Map taps and onPause tear down the popup state, any voice
 * playback and its animation handler.
 */
package com.belvebex.kanhu.android.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.amap.api.location.LocationManagerProxy;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.Circle;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.model.LatLng;
import com.belvebex.kanhu.android.R;
import com.belvebex.kanhu.android.common.KanhuAndroidUtils;
import com.belvebex.kanhu.android.listener.MyLocationListener;
import com.belvebex.kanhu.android.service.BaiduMapService;
import com.belvebex.kanhu.android.ui.customview.BaiduMapWrapperLayout;
import com.belvebex.mapyou.lib.android.activity.AbstractBaseActivity;
import com.belvebex.mapyou.lib.android.activity.DisplayPhotoActivity;
import com.belvebex.mapyou.lib.android.asynctask.FetchLocalStoreInfoByPhoneNumberAsyncTask;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;
import com.belvebex.mapyou.lib.android.domain.EnumLocationType;
import com.belvebex.mapyou.lib.android.domain.entity.CallRecord;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMemberLocation;
import com.belvebex.mapyou.lib.android.listener.OnInfoWindowElemTouchListener;
import com.belvebex.mapyou.lib.android.service.GroupLocationService;

public class LocationMapDetailActivity extends AbstractBaseActivity {
	/**
	 * Static, so every instance of this activity shares one service object; onPause and the voice
	 * popup call it.
	 */
	private static BaiduMapService baiduMapService = BaiduMapService.getInstance();
	private GroupLocationService groupLocationService = GroupLocationService.getInstance();
	
	BaiduMapWrapperLayout mapWrapperLayout;
	MapView mMapView;
	CallRecord callRecord;
	EnumLocationType enumLocationType;
	String fileName;
	
	/**
	 * Assigned in onResume before displayDynamicMap runs; the lookup handler checks it for null
	 * before drawing.
	 */
	BaiduMap mMap; 
	/**
	 * Inflated once per onResume and reused for every marker's popup, so its contents are refilled
	 * on each setupInfoWindow call.
	 */
	ViewGroup infoWindow;
	/**
	 * Set to LOCATION in onResume; it picks the popup colour and what a popup tap does.
	 */
	GroupMemberLocation.EnumGrMemLocType targetEnumGrMemLocType;
	MyLocationListener myLocationListener;
	/**
	 * Null whenever no voice clip is playing; onClickConfirmed tests it to decide between starting
	 * and stopping playback.
	 */
	private MediaPlayer mPlayer;
	/**
	 * Returned by playVoiceInMap; stays null until a clip has been played, which makes
	 * stopVoiceAnimation a no-op before then.
	 */
	private Handler voiceAnimationInterruptedHandler;
	View messagingContainer;
	/**
	 * Stored as the my-location button's tag; comparing the tag against these strings is how a
	 * click tells whether to switch tracking on or off.
	 */
	static final String TAG_MY_LOCATION_BUTTON_ENABLED = "enabled";
	static final String TAG_MY_LOCATION_BUTTON_DISABLED = "disabled";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle(R.string.location_info);
		setContentView(R.layout.location_map_detail);
		// Only views are looked up here; the record is read in onResume, so the map is rebuilt
		// each time the activity returns to the foreground.
		mapWrapperLayout = (BaiduMapWrapperLayout)findViewById(R.id.map_relative_layout);
		mMapView = (MapView) findViewById(R.id.map);
	}

	@Override
	protected void onResume() {
		mMapView.onResume();
		super.onResume();
		// Drops any popup the wrapper still holds from before the pause.
		mapWrapperLayout.setInfoWindow(null);
		
		Bundle extras = getIntent().getExtras();
		// The extras must be present and carry this serialized record; the handler dereferences
		// callRecord without a null check.
		this.callRecord = (CallRecord)extras.getSerializable("KEY_CALL_RECORD");
		String enumLocationTypeString = extras.getString("LOCATION_TYPE_FOR_MAP");
		// A missing or empty string gives null, which the handler labels as network; valueOf
		// throws IllegalArgumentException for a name the enum lacks.
		this.enumLocationType = (enumLocationTypeString == null || enumLocationTypeString.equals("")) ? null : EnumLocationType.valueOf(enumLocationTypeString);
		this.fileName = extras.getString("FILE_NAME_FOR_MAP");
		this.targetEnumGrMemLocType = GroupMemberLocation.EnumGrMemLocType.LOCATION;
		// A new listener is bound to the map on every resume; onPause stops the previous one
		// through the service.
		this.myLocationListener = new MyLocationListener(this, mMapView.getMap());
		mapWrapperLayout.init(0);
		this.infoWindow = (ViewGroup)getLayoutInflater().inflate(R.layout.map_popup_view, null);
		// Touch target inside the popup; the touch listener and background colour are applied to
		// this view, not to the whole popup.
		this.messagingContainer = this.infoWindow.findViewById(R.id.map_popup_container);

		this.mMap = mMapView.getMap();
		displayDynamicMap(findViewById(R.id.two_layer_markers_icon_container), 
						  (ImageView)findViewById(R.id.my_location_button),
						  findViewById(R.id.my_location_button_container),
						  myLocationListener);
	}
	
	/**
	 * The views are passed in rather than looked up, so the caller decides which button and
	 * container the toggle controls.
	 */
	protected void displayDynamicMap(final View bothMarkerIconContainer, 
									 final ImageView myLocationButton, 
									 final View myLocationButtonContainer,
									 final MyLocationListener myLocationListener) {
		try{		
			bothMarkerIconContainer.setVisibility(View.GONE);
			// Clearing first stops repeated resumes from stacking markers and circles on the map.
			this.mMap.clear();
			// The built-in my-location layer stays off until the user switches it on with the
			// button.
			this.mMap.setMyLocationEnabled(false);
			this.mMap.setMyLocationConfigeration(new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL, true, null));
			// One instance serves both map and marker taps, and the handler calls its
			// onMarkerClick directly, so circle tracking lives in one place.
			final MapOnTouchClickListener onTouchlistener = new MapOnTouchClickListener();
			this.mMap.setOnMapClickListener(onTouchlistener);
			this.mMap.setOnMarkerClickListener(onTouchlistener);
			setupMyLocationListener(this, myLocationButton, myLocationButtonContainer, myLocationListener, this.mMap);
			// Receives the contact info fetched by the async task and places the marker
			Handler handler =	new Handler() {
			    @Override
			    public void handleMessage(Message msg) {
			    	if(mMap != null){
						Bundle contactInfo = msg.getData();
						String theOtherSideContactName = contactInfo.getString("KEY_THE_OTHER_USER_CONTACT_NAME");
						Bitmap theOtherSideContactBitmap = contactInfo.getParcelable("KEY_PHOTO_THUMBNAIL_BITMAP");
						String enumLocationtypeString;
						// Any non-null type other than NETWORK is labelled GPS; a null type falls
						// into the network label.
						if(enumLocationType != null && !enumLocationType.equals(EnumLocationType.NETWORK)){
							enumLocationtypeString = getString(com.belvebex.mapyou.lib.R.string.gps);
						} else {
							enumLocationtypeString = getString(com.belvebex.mapyou.lib.R.string.network);
						}
						// The accuracy suffix is added only when a radius exists; for example, a
						// radius of 35.7 is passed as 35 via intValue together with the GPS or
						// network label.
						String theOtherSidePopupTitle = getString(com.belvebex.mapyou.lib.R.string.someone_location, theOtherSideContactName)
								+ (callRecord.theOtherSideRadius==null? "" : getString(com.belvebex.mapyou.lib.R.string.accurate_to_meter, enumLocationtypeString, callRecord.theOtherSideRadius.intValue()));
						// Missing coordinates become 0 here, but a marker is only built below when
						// both latitude and longitude are non-null.
						LatLng theOtherSideLatLng = KanhuAndroidUtils.convertCommonLatlngToBaiduLatlng(
								new LatLng(callRecord.theOtherSideLat==null? 0 : callRecord.theOtherSideLat.doubleValue(), 
										callRecord.theOtherSideLng==null? 0 : callRecord.theOtherSideLng.doubleValue()), enumLocationType);
						LatLng myLatLng = KanhuAndroidUtils.convertCommonLatlngToBaiduLatlng(
								new LatLng(callRecord.myLat==null? 0 : callRecord.myLat.doubleValue(), 
										callRecord.myLng==null? 0 : callRecord.myLng.doubleValue()), enumLocationType);
						
						String myPopupTitle = getString(com.belvebex.mapyou.lib.R.string.my_location)
								+ (callRecord.myRadius==null? "" : getString(com.belvebex.mapyou.lib.R.string.accurate_to_meter, enumLocationtypeString, callRecord.myRadius.intValue()));
						
						// The radius rides on the marker as extra info and is read back in
						// onMarkerClick; a null radius becomes 0, giving a circle of zero size.
						Bundle myBundle = new Bundle();
						myBundle.putInt("KEY_RADIUS_IN_MARKER", callRecord.myRadius==null? 0 : callRecord.myRadius.intValue());
						Bundle theOtherSideBundle = new Bundle();
						theOtherSideBundle.putInt("KEY_RADIUS_IN_MARKER", callRecord.theOtherSideRadius==null? 0 : callRecord.theOtherSideRadius.intValue());

						MarkerOptions myMarkerOptions = null;
						if(callRecord.myLat != null && callRecord.myLng != null){
							myMarkerOptions = new MarkerOptions()
									.position(myLatLng)
									.extraInfo(myBundle)
									.zIndex(5)
									.title(myPopupTitle);
							Bitmap myContactBitmap = BitmapFactory.decodeResource(
									getResources(), com.belvebex.mapyou.lib.R.drawable.person_image_myself);
							// The own-position icon passes no name or phone number, only the
							// built-in self image and the record's date.
							Bitmap myCombinedMarkerIcon = groupLocationService.getContactImageBitmap(
									LocationMapDetailActivity.this, myContactBitmap, null, null, callRecord.createdDate, true, null);
							// put thumbnail image on map marker
							BitmapDescriptor myBitmapDescriptor = BitmapDescriptorFactory.fromBitmap(myCombinedMarkerIcon);
							myMarkerOptions.icon(myBitmapDescriptor)
									.anchor(MapyouAndroidConstants.MAP_MARKER_ANCHOR[0], MapyouAndroidConstants.MAP_MARKER_ANCHOR[1]);
						}
						MarkerOptions theOtherSideMarkerOptions = null;
						if(callRecord.theOtherSideLat != null && callRecord.theOtherSideLng != null){
							theOtherSideMarkerOptions = new MarkerOptions()
									.position(theOtherSideLatLng)
									.extraInfo(theOtherSideBundle)
									.title(theOtherSidePopupTitle);
							// Uses the thumbnail and name delivered by the lookup, plus the
							// record's phone number.
							Bitmap theOtherSideCombinedMarkerIcon = groupLocationService.getContactImageBitmap(LocationMapDetailActivity.this, 
									theOtherSideContactBitmap, theOtherSideContactName, callRecord.phoneNumber, callRecord.createdDate, true, null);
							// put thumbnail image on map marker
							BitmapDescriptor theOtherSideBitmapDescriptor = BitmapDescriptorFactory.fromBitmap(theOtherSideCombinedMarkerIcon);
							theOtherSideMarkerOptions.icon(theOtherSideBitmapDescriptor)
									.anchor(MapyouAndroidConstants.MAP_MARKER_ANCHOR[0], MapyouAndroidConstants.MAP_MARKER_ANCHOR[1]);
						}
						
						MapStatusUpdate u;
						// At most one marker is added: the other party's if both of its
						// coordinates exist, else the user's own; with neither, nothing is drawn
						// and the camera does not move.
						if(callRecord.theOtherSideLat != null && callRecord.theOtherSideLng != null){
							Marker marker = (Marker)mMap.addOverlay(theOtherSideMarkerOptions);
							u = MapStatusUpdateFactory.newLatLngZoom(theOtherSideLatLng, MapyouAndroidConstants.MAP_ZOOM_LEVEL);
							// The move waits for the next layout pass, because the map view may
							// not be measured yet when this message arrives.
							moveCamera(mMap, mMapView, u);
							// Invoking the click handler opens the popup and draws the accuracy
							// circle without a user tap.
							onTouchlistener.onMarkerClick(marker);
						} else if(callRecord.myLat != null && callRecord.myLng != null){
							Marker marker = (Marker)mMap.addOverlay(myMarkerOptions);
							u = MapStatusUpdateFactory.newLatLngZoom(myLatLng, MapyouAndroidConstants.MAP_ZOOM_LEVEL);
							moveCamera(mMap, mMapView, u);
							onTouchlistener.onMarkerClick(marker);
						}
			    	}
			    }
			};
			
			// The lookup result reaches the map only through this handler's message data, under
			// the contact-name and thumbnail keys read above.
			new FetchLocalStoreInfoByPhoneNumberAsyncTask(handler, this, callRecord.phoneNumber).execute();

		} catch (Exception e) {
			// Catches only failures during setup; errors inside handleMessage happen later and are
			// caught by the handler's own thread, not here.
			Log.e("MAPYOU_ANDROID", "Error in class BaiduMapService, method displayDynamicMap: ", e);
		} 
	}

	public void setupMyLocationListener(final Activity activity, final ImageView myLocationButton, final View myLocationButtonContainer,
			final MyLocationListener myLocationListener, final BaiduMap mMap) {
		// The button starts disabled on every call, matching the setMyLocationEnabled(false) done
		// before this call.
		myLocationButton.setImageResource(com.belvebex.mapyou.lib.R.drawable.my_location_disabled);
		myLocationButton.setTag(TAG_MY_LOCATION_BUTTON_DISABLED);
		myLocationButtonContainer.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				LocationManagerProxy mLocClient = KanhuAndroidUtils.getMyLocClient(activity.getApplicationContext());
				if(myLocationButton.getTag().equals(TAG_MY_LOCATION_BUTTON_DISABLED)){
					myLocationButton.setImageResource(com.belvebex.mapyou.lib.R.drawable.my_location_enabled);
					myLocationButton.setTag(TAG_MY_LOCATION_BUTTON_ENABLED);
					mMap.setMyLocationEnabled(true);
					// Asks for updates through the "lbs" provider every 2000 ms with no minimum
					// distance, delivered to the shared listener.
					mLocClient.requestLocationData("lbs", 2000, 0.0f, myLocationListener);
					// reset hasObtainedGpsLocation before new location updates arrive
					myLocationListener.setHasObtainedGpsLocation(false);
					mLocClient.setGpsEnable(true);
				} else {
					// Turning off reverses the enable path: hide the layer, detach the listener,
					// destroy the client, then restore the disabled icon and tag.
					mMap.setMyLocationEnabled(false);
					mLocClient.removeUpdates(myLocationListener);
		            mLocClient.destroy();
					myLocationButton.setImageResource(com.belvebex.mapyou.lib.R.drawable.my_location_disabled);
					myLocationButton.setTag(TAG_MY_LOCATION_BUTTON_DISABLED);
				}
			}
		});
	}
	
	/**
	 * If the view tree observer is no longer alive, nothing is registered and the map status is
	 * never applied.
	 */
	public void moveCamera(final BaiduMap mMap, final View mapView, final MapStatusUpdate u){
		// apply the map status once the map view has been laid out
		if(mapView.getViewTreeObserver().isAlive()){
		    mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener (){
		        @SuppressLint("NewApi")
				@Override
		        public void onGlobalLayout(){
		        	// Before API 16 only the older, misspelled removal method exists; removing the
		        	// listener first makes the status apply exactly once.
		        	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
		        		mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		        	} else {
		        		mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		        	}
		            mMap.setMapStatus(u);
		        }
		    });
		}
	}
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        // Guarded because onDestroy can run without the map view having been set.
        if(mMapView != null){
        	mMapView.onDestroy();
        }
    }
    
    @Override
	protected void onPause() {
    	mMapView.onPause();
    	super.onPause();
    	// Stops location updates on every pause, whatever state the my-location button shows.
    	LocationMapDetailActivity.baiduMapService.stopMyLocationListener(KanhuAndroidUtils.getMyLocClient(getApplicationContext()), myLocationListener);
    	// Sends 1, the same code a map tap sends; 0 is sent when the user stops playback from the
    	// popup.
    	stopVoiceAnimation(1);
		removeMPlayer();
		mMap.getUiSettings().setAllGesturesEnabled(true);
	}
    
    /**
     * Releasing frees the player's native resources; nulling it makes later checks treat playback
     * as stopped.
     */
    private void removeMPlayer() {
		if(mPlayer != null){
			mPlayer.release();
			mPlayer = null;
		}
	}

    private void stopVoiceAnimation(int messageState) {
		if(voiceAnimationInterruptedHandler != null){
			voiceAnimationInterruptedHandler.sendEmptyMessage(messageState) ;
		}
	}
    
    
    /**
     * Keeps the last circles it drew so the next tap can remove them before drawing new ones.
     */
    private class MapOnTouchClickListener implements 
		BaiduMap.OnMapClickListener, BaiduMap.OnMarkerClickListener{

    	private GroupLocationService groupLocationService = GroupLocationService.getInstance();
    	private Circle myCircle;
    	private Circle theOtherSideCircle;

		@Override
		public void onMapClick(LatLng latLng) {
			// A tap on empty map closes the popup and undoes everything a marker tap set up,
			// including the touch listener, so the hidden popup no longer reacts.
			mMap.hideInfoWindow();
			//stop voice animation
			stopVoiceAnimation(1);
			removeMPlayer();	
			removeCircle();
			mMap.getUiSettings().setAllGesturesEnabled(true);
			mapWrapperLayout.setInfoWindow(null);
			messagingContainer.setOnTouchListener(null);
		}

		protected void removeCircle() {
			if(myCircle != null){
				myCircle.remove();
			}
			if(theOtherSideCircle != null){
				theOtherSideCircle.remove();
			}
		}

		@Override
		public boolean onMapPoiClick(MapPoi mapPoi) {
			// Returning false leaves map POI taps unhandled.
			return false;
		}
		
		@Override
		public boolean onMarkerClick(Marker marker) {
			// Returns true for any non-null marker, even if drawing fails, and false only when the
			// map or marker is null.
			boolean returnValue = false;
			if (mMap != null && marker != null) {
				try {
		    		// to clear the previously displayed circle around the marker
		    		removeCircle();
		    		
		    		// Blue tones mark the user's own circle and red tones the other party's; the
		    		// other party's fill is even more transparent, alpha 10 against 20.
		    		int myCircleLineColor = Color.argb(200, 51, 181, 229);
		    		int myCircleFillColor = Color.argb(20, 51, 181, 229);
		    		int theOtherSideCircleLineColor = Color.argb(200, 255, 68, 68);
		    		int theOtherSideCircleFillColor = Color.argb(10, 255, 68, 68);
	        		// to display the circle symbolizing the accuracy around the selected marker
		    		int radius = marker.getExtraInfo().getInt("KEY_RADIUS_IN_MARKER");
	        		MapStatusUpdate u;
	        		// the other side's marker is the one shown whenever its location is known
	        		if(callRecord.theOtherSideLat == null || callRecord.theOtherSideLng == null){
	                    // The branch follows the record, not the tapped marker; because only one
	                    // marker is ever added, the two agree.
	                    myCircle = (Circle)mMap.addOverlay(
	                    	new CircleOptions()
							    .center(marker.getPosition())
							    .radius(radius)
							    .stroke(new Stroke(1, myCircleLineColor))
							    .fillColor(myCircleFillColor));
	    				String address = callRecord.myAddress;
	    				setupInfoWindow(marker, address);
	    				LatLng latLng =  new LatLng(
	    						callRecord.myLat==null? 0 : callRecord.myLat.doubleValue(), 
	    						callRecord.myLng==null? 0 : callRecord.myLng.doubleValue());
	    				// The target is recomputed from the record with the same conversion the
	    				// handler used, so it matches the marker's position.
	    				u = MapStatusUpdateFactory.newLatLngZoom(KanhuAndroidUtils.convertCommonLatlngToBaiduLatlng(latLng, enumLocationType), MapyouAndroidConstants.MAP_ZOOM_LEVEL);
	        		} else {
	                    theOtherSideCircle = (Circle)mMap.addOverlay(
	                      	new CircleOptions()
		    					.center(marker.getPosition())
		    					.radius(radius)
		    					.stroke(new Stroke(1, theOtherSideCircleLineColor))
		    					.zIndex(-1)
		    					.fillColor(theOtherSideCircleFillColor));
	    				String address = callRecord.theOtherSideAddress;
	    				setupInfoWindow(marker, address);
	    				LatLng latLng = new LatLng(
	    						callRecord.theOtherSideLat==null? 0 : callRecord.theOtherSideLat.doubleValue(), 
	    						callRecord.theOtherSideLng==null? 0 : callRecord.theOtherSideLng.doubleValue());
	    				u = MapStatusUpdateFactory.newLatLngZoom(KanhuAndroidUtils.convertCommonLatlngToBaiduLatlng(latLng, enumLocationType), MapyouAndroidConstants.MAP_ZOOM_LEVEL);
	        		}
	        		// Animates toward the same target the deferred moveCamera sets, so the map
	        		// ends centred on the marker.
	        		mMap.animateMapStatus(u);
		    	} catch (Exception e) {
		    		Log.e("MAPYOU_ANDROID", "Error in class KanhuMapOnMarkerClickListener, method onMarkerClick", e);
				}
				returnValue = true;
			}
	    	return returnValue;
	    }

		/**
		 * Order matters: fill the views, register the popup with the wrapper so touches reach it,
		 * then attach the touch listener and show it.
		 */
		protected void setupInfoWindow(Marker marker, String address) {
			this.groupLocationService.setupInfoWindow(LocationMapDetailActivity.this, infoWindow, marker.getTitle(), address, targetEnumGrMemLocType, fileName, null, MapyouAndroidConstants.MAP_INFO_WINDOW_CONTACT_ICON_WITH_TRIANGLE_OVAL_MARGIN_BOTTOM_DP);
			mapWrapperLayout.setInfoWindowAndMapLatLng(infoWindow, mMap, marker.getPosition());
			InfoWindow infoWindowBaiduMap = new InfoWindow(infoWindow, marker.getPosition(), 0);
			setupPopUpWindowOnTouchListener(infoWindowBaiduMap, targetEnumGrMemLocType, fileName);
			mMap.showInfoWindow(infoWindowBaiduMap);
		}

		protected void setupPopUpWindowOnTouchListener(final InfoWindow infoWindowBaiduMap, final GroupMemberLocation.EnumGrMemLocType enumGrMemLocType, final String fileName) {
			int backgroundResource;
			int backgroundResourceClick;
			// A null type is treated like LOCATION: green bubble, with a darker green shown while
			// pressed.
			if(enumGrMemLocType == null || enumGrMemLocType.equals(GroupMemberLocation.EnumGrMemLocType.LOCATION)){
			    backgroundResource = R.drawable.custom_info_bubble_green;
			    backgroundResourceClick = R.drawable.custom_info_bubble_green_darker;
			} else {
			    backgroundResource = R.drawable.custom_info_bubble_blue;
			    backgroundResourceClick = R.drawable.custom_info_bubble_blue_darker;
			}
			messagingContainer.setBackgroundResource(backgroundResource);
			messagingContainer.setOnTouchListener(new OnInfoWindowElemTouchListener(messagingContainer, backgroundResource, backgroundResourceClick){
				@Override
			    protected void onClickConfirmed() {
					// With the LOCATION type set in onResume, neither branch runs, so a popup tap
					// only shows the pressed background.
					if(enumGrMemLocType != null && (enumGrMemLocType.equals(GroupMemberLocation.EnumGrMemLocType.IMAGE) || enumGrMemLocType.equals(GroupMemberLocation.EnumGrMemLocType.GROUP_IMAGE))){
						Intent intent = new Intent(LocationMapDetailActivity.this, DisplayPhotoActivity.class);
						intent.putExtra("KEY_INDICATOR_IS_GROUP_MESSAGING", fileName);
						intent.putExtra("INDICATOR_FROM_MESSAGE_HISTORY_ACTIVITY", true);
						startActivity(intent);
					} else if(enumGrMemLocType != null && (enumGrMemLocType.equals(GroupMemberLocation.EnumGrMemLocType.VOICE) || enumGrMemLocType.equals(GroupMemberLocation.EnumGrMemLocType.GROUP_VOICE))){
						// A tap while playing stops the clip through the service, signals 0 to the
						// animation handler and drops the player, so the next tap starts a new
						// one.
						if(mPlayer != null && mPlayer.isPlaying()){
							if (mPlayer != null && mPlayer.isPlaying()) {
								baiduMapService.stopVoiceInMap(infoWindow, infoWindowBaiduMap, mPlayer, mMap);
								stopVoiceAnimation(0);
								mPlayer = null;
							}
						} else {
							// Each playback gets a new player; the returned handler is kept so
							// pause and map taps can stop the animation.
							mPlayer = new MediaPlayer();
							voiceAnimationInterruptedHandler = baiduMapService.playVoiceInMap(LocationMapDetailActivity.this, infoWindow, infoWindowBaiduMap, mPlayer, mMap, fileName);
						}
					}
				}

				@Override
				protected void refreshInfoWindow() {
					mMap.hideInfoWindow();
	                mMap.showInfoWindow(infoWindowBaiduMap);
				}
			});
		}
	};
}
