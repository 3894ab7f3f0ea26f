/*
 * Lets the user choose their own position on a Baidu map, either by taking fixes from the AMap
 * location client or by clearing it, and then hands the result to MessageHistoryListActivity.
 * onResume reads the starting position and the message-target extras from the launching intent,
 * wires the two button containers, and draws the map. Position state lives in the
 * myLat/myLng/myRadius/myAddress/enumLocationType fields, which the location listener, the clear
 * button and the confirm action all read and write. displayMap must run before any fix arrives,
 * because the location listener reuses the MarkerOptions it builds.
 */
package com.belvebex.kanhu.android.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMapOptions;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.Circle;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.map.SupportMapFragment;
import com.baidu.mapapi.model.LatLng;
import com.belvebex.kanhu.android.R;
import com.belvebex.kanhu.android.common.KanhuAndroidConstants;
import com.belvebex.kanhu.android.common.KanhuAndroidUtils;
import com.belvebex.kanhu.android.service.BaiduMapService;
import com.belvebex.mapyou.lib.android.activity.AbstractBaseActivity;
import com.belvebex.mapyou.lib.android.activity.MessageHistoryListActivity;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;
import com.belvebex.mapyou.lib.android.domain.EnumLocationType;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMemberLocation;
import com.belvebex.mapyou.lib.android.service.GroupLocationService;

import java.util.Date;
import java.util.Random;

public class MyLocationBaiduMapActivity  extends AbstractBaseActivity {
	
	/**
	 * Used only in onPause to stop location updates through the shared client.
	 */
	private static BaiduMapService baiduMapService = BaiduMapService.getInstance();
	BaiduMap baiduMap;
	private ImageView myLocationButton;
	private View myLocationButtonContainer;
	private View noMyLocationButtonContainer;
	
	
	/**
	 * The button's tag, not its image, records whether location updates are running; the container
	 * click handler reads it to decide between starting and stopping.
	 */
	public static final String TAG_MY_LOCATION_BUTTON_DISABLED = "disabled";
	public static final String TAG_MY_LOCATION_BUTTON_ENABLED = "enabled";
	
	private CustomizedKanhuMapOnTouchClickListener onTouchlistener;
	Boolean isGroupMessaging;
	private Long groupMemberId;
	private String receiverContactName;
	private String receiverPhoneNumber;
	private GroupLocationService groupLocationService = GroupLocationService.getInstance();
	private MenuItem confirmMenuItem;

	/**
	 * Boxed so that null can mean the user cleared the location; goToMessageHistoryListActivity
	 * forwards these values as they stand.
	 */
	private Double myLat;
	private Double myLng;
	private Float myRadius;
	private String myAddress;
	private Marker currentMarker;
	CustomizedMyLocationListener myLocationListener;
	/**
	 * Built once in displayMap and then mutated in place by each fix, so icon, anchor and zIndex
	 * carry over to later markers.
	 */
	private MarkerOptions myMarkerOptions;
	EnumLocationType enumLocationType;
	
	
	private BaiduMapOptions baiduMapOptions;
	
	private SupportMapFragment supportMapFragment;

	

	/**
	 * Only adds the map fragment; its BaiduMap is fetched in onResume, after the transaction has
	 * been committed.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle(R.string.get_my_location);
		setContentView(R.layout.map_screen_for_mylocation);
		myLocationButton = (ImageView)findViewById(R.id.my_location_button);
		myLocationButtonContainer = findViewById(R.id.my_location_button_container);
		noMyLocationButtonContainer = findViewById(R.id.no_my_location_container);
		
		
		baiduMapOptions = new BaiduMapOptions().compassEnabled(false)
		.zoomControlsEnabled(false);
		supportMapFragment = SupportMapFragment.newInstance(baiduMapOptions);

	    
		
		// Supplies a numeric suffix for the fragment tag.
		Random random = new Random(40000);
		getSupportFragmentManager().beginTransaction()
		.add(R.id.map, supportMapFragment, "map_fragment_mylocation"+random.nextInt())
		.commit();
	}
	
	
    /**
     * A new listener is created on each resume, and initParams rereads the intent extras, so the
     * position is reset to the launch values every time the activity comes back.
     */
    @Override
    protected void onResume(){
        super.onResume();
    
        baiduMap = supportMapFragment.getBaiduMap();
        myLocationListener = new CustomizedMyLocationListener();
        
        
        initParams();
        setupMyLocationListener();
        displayMap();
    }

	/**
	 * Missing extras come back as defaults: lat and lng become 0.0, radius becomes 0.0f (not
	 * null), the flag becomes false and the id becomes 0. displayMap treats a 0.0 coordinate as
	 * "no position".
	 */
	private void initParams() {
		Bundle bundle = getIntent().getExtras();
        myLat = bundle.getDouble("GET_MY_LOCATION_LAT");
        myLng = bundle.getDouble("GET_MY_LOCATION_LNG");
        myRadius = bundle.getFloat("GET_MY_LOCATION_RADIUS");
        myAddress = bundle.getString("GET_MY_LOCATION_ADDRESS");
        String myLocationEnumLocationType = bundle.getString("GET_MY_LOCATION_ENUM_LOCATION_TYPE");
        // valueOf throws if the stored string is not a constant name; displayMap's try block does
        // not cover this call.
        enumLocationType = (myLocationEnumLocationType == null? null : EnumLocationType.valueOf(myLocationEnumLocationType));
        this.isGroupMessaging = bundle.getBoolean("KEY_INDICATOR_IS_GROUP_MESSAGING");
        this.groupMemberId = bundle.getLong("KEY_GROUP_MEMBER_ID_FOR_MESSAGE_HISTORY");
        this.receiverContactName = bundle.getString("KEY_CONTACT_NAME_FOR_MESSAGE_HISTORY");
        this.receiverPhoneNumber = bundle.getString("KEY_PHONE_NUMBER_FOR_MESSAGE_HISTORY");
	}

	/**
	 * The button is forced into the disabled state first, so the performClick in displayMap always
	 * starts updates rather than stopping them.
	 */
	private void setupMyLocationListener() {
		
		
		myLocationButton.setImageResource(com.belvebex.mapyou.lib.R.drawable.my_location_disabled);
		myLocationButton.setTag(TAG_MY_LOCATION_BUTTON_DISABLED);

		myLocationButtonContainer.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				
				if(myLocationButton.getTag().equals(TAG_MY_LOCATION_BUTTON_DISABLED)) {
					enableMyLocationButtonAndStartLocationClient();
				}else {
					disableMyLocationButtonAndStopLocationClient();
				}
			}
		});
		
		// Clearing still lets the user confirm, sending null position fields. The grey bar marks
		// "no location" and the green bar set in onLocationChanged marks a fix. This handler needs
		// confirmMenuItem, which exists only after onCreateOptionsMenu.
		noMyLocationButtonContainer.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				baiduMap.clear();
				getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.grey_dark_lighter));
				confirmMenuItem.setVisible(true);
				confirmMenuItem.setEnabled(true);
				confirmMenuItem.setIcon(R.drawable.navigation_accept);
				if(abTitle != null) {
					abTitle.setTextColor(getResources().getColor(android.R.color.white));
				}
				myLat = null;
				myLng = null;
				myRadius = null;
				myAddress = null;
				enumLocationType = null;
				// Stops updates so that a late fix cannot refill the fields that were just
				// cleared.
				if(myLocationButton.getTag().equals(TAG_MY_LOCATION_BUTTON_ENABLED)) {
					disableMyLocationButtonAndStopLocationClient();
				}
				Toast.makeText(getApplicationContext(), getString(R.string.my_location_is_cleared), Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	/**
	 * Requests fixes every 2000 ms with a zero-metre minimum distance, delivered to
	 * myLocationListener.
	 */
	public void enableMyLocationButtonAndStartLocationClient() {
		LocationManagerProxy mLocClient = KanhuAndroidUtils.getMyLocClient(
				getApplicationContext());

		myLocationButton.setImageResource(R.drawable.my_location_enabled);
		myLocationButton.setTag(TAG_MY_LOCATION_BUTTON_ENABLED);
		baiduMap.setMyLocationEnabled(true);

		mLocClient.requestLocationData("lbs", 2000L, 0.0f, myLocationListener);
		// Resets the GPS flag so network fixes are accepted again until the first GPS fix of this
		// session arrives.
		myLocationListener.setObtainedGpsLocation(false);
		mLocClient.setGpsEnable(true);
	}
	
	/**
	 * removeUpdates must come before destroy so the listener is detached from the client that is
	 * being torn down.
	 */
	public void disableMyLocationButtonAndStopLocationClient() {

		LocationManagerProxy mLocClient = KanhuAndroidUtils.getMyLocClient(
				getApplicationContext());

		baiduMap.setMyLocationEnabled(false);
		
		mLocClient.removeUpdates(myLocationListener);
		mLocClient.destroy();
		myLocationButton.setImageResource(com.belvebex.mapyou.lib.R.drawable.my_location_disabled);
		myLocationButton.setTag(TAG_MY_LOCATION_BUTTON_DISABLED);
	}
	

	/**
	 * Confirm navigates away but still falls through to the superclass handler.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.confirm_add) {
			goToMessageHistoryListActivity();
		}
		return super.onOptionsItemSelected(item);

	}
	
	/**
	 * myLat, myLng, myRadius, isGroupMessaging and groupMemberId are boxed types, so Java picks
	 * the Serializable overload of putExtra without unboxing, and a null value is stored instead
	 * of throwing.
	 */
	private void goToMessageHistoryListActivity() {
		Intent intent = new Intent(this, MessageHistoryListActivity.class);
		
		intent.putExtra("GET_MY_LOCATION_LAT", this.myLat);
		intent.putExtra("GET_MY_LOCATION_LNG", this.myLng);
		intent.putExtra("GET_MY_LOCATION_ADDRESS", this.myAddress);
		intent.putExtra("GET_MY_LOCATION_RADIUS", this.myRadius);
		intent.putExtra("GET_MY_LOCATION_ENUM_LOCATION_TYPE", this.enumLocationType == null? null: this.enumLocationType.name());
		intent.putExtra("FROM_MY_LOCATION_ACTIVITY", true);
		intent.putExtra("KEY_INDICATOR_IS_GROUP_MESSAGING", isGroupMessaging);
		intent.putExtra("KEY_GROUP_MEMBER_ID_FOR_MESSAGE_HISTORY", groupMemberId);
		intent.putExtra("KEY_CONTACT_NAME_FOR_MESSAGE_HISTORY", this.receiverContactName);
		intent.putExtra("KEY_PHONE_NUMBER_FOR_MESSAGE_HISTORY", this.receiverPhoneNumber);
		
		startActivity(intent);
		// Finishing removes this picker from the back stack, so Back from the history screen does
		// not return here.
		finish();
    }
	

	/**
	 * Display dynamic map
	 */
	public void displayMap(){
		
		// Any exception, for example from a null myLat after a clear, is logged, and the rest of
		// the drawing and the camera move are skipped.
		try{
			baiduMap.clear();
			this.onTouchlistener = new CustomizedKanhuMapOnTouchClickListener(baiduMap, this, this.enumLocationType);
			baiduMap.setOnMapClickListener(onTouchlistener);
			baiduMap.setOnMarkerClickListener(onTouchlistener);
			LatLng myLatLngNormal;
			
			// Each coordinate falls back to Beijing on its own. For example, lat 0.0 with lng
			// 121.4 gives Beijing's latitude with 121.4.
			myLatLngNormal = new LatLng(myLat.equals(0.0)?KanhuAndroidConstants.BEIJING_LAT_LNG.latitude: myLat, myLng.equals(0.0)?KanhuAndroidConstants.BEIJING_LAT_LNG.longitude : myLng);
		
			// The conversion depends on enumLocationType, so the type must match the source of the
			// coordinates.
			LatLng myLatLng = KanhuAndroidUtils.convertCommonLatlngToBaiduLatlng(myLatLngNormal, this.enumLocationType);
			
			
			
	        Bundle myBundle = new Bundle();
	        // The radius travels inside the marker so that onMarkerClick can draw the accuracy
	        // circle; intValue truncates, so 25.7 m becomes 25.
	        myBundle.putInt("KEY_RADIUS_IN_MARKER", this.myRadius == null? 0 : myRadius.intValue());
	        myMarkerOptions = new MarkerOptions().position(myLatLng)
	        		.extraInfo(myBundle).zIndex(5).title(getMyPopupTitle());
	        
			
	        //Put my default contact_icon in the markerOption
		    Bitmap myContactBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.person_image_myself);
		    BitmapDescriptor myBitmapDescriptor = BitmapDescriptorFactory.fromBitmap(groupLocationService.getContactImageBitmap(
		    		this, myContactBitmap, null, null, new Date(), true, null));
		    myMarkerOptions.icon(myBitmapDescriptor)
		    .anchor(MapyouAndroidConstants.MAP_MARKER_ANCHOR[0], MapyouAndroidConstants.MAP_MARKER_ANCHOR[1]);
            
            MapStatusUpdate u ;
            
		    // Both coordinates must be non-zero for a marker to be placed. Otherwise no marker is
		    // shown, updates are started, and the camera uses the wider fallback zoom.
		    if((!myLat.equals(0d) && !myLng.equals(0d))) {
	            
	            Marker marker = (Marker) (baiduMap.addOverlay(myMarkerOptions));
	            // Calling the click handler directly shows the circle and info window without
	            // waiting for a tap.
	            onTouchlistener.onMarkerClick(marker);
	            u = MapStatusUpdateFactory.newLatLngZoom(myLatLng, MapyouAndroidConstants.MAP_ZOOM_LEVEL);
		    }else {
	            Toast.makeText(this, getString(R.string.getting_my_location_now), Toast.LENGTH_SHORT).show();
	            myLocationButtonContainer.performClick();
	            u = MapStatusUpdateFactory.newLatLngZoom(myLatLng, KanhuAndroidConstants.BAIDU_MAP_ZOOM_LEVEL_1);
		    }
            
            baiduMap.setMapStatus(u);
			
		}catch(Exception e){
			Log.e("MAPYOU_ANDROID", "Error in class BaiduMapService, method displayDynamicMap: ", e);
		}
	}
	/**
	 * A null type counts as network, so any type other than NETWORK is labelled GPS. A null radius
	 * gives just the base title. A radius of 0 from a missing extra still adds the accuracy text
	 * with 0.
	 */
	protected String getMyPopupTitle() {
		String enumLocationtypeString;
		if(enumLocationType == null || enumLocationType.equals(EnumLocationType.NETWORK)) {
			enumLocationtypeString = getString(R.string.network);
		}else {
			enumLocationtypeString = getString(R.string.gps);
		}
		
		return getString(R.string.my_location) + (myRadius==null? ("") :getString(R.string.accurate_to_meter, enumLocationtypeString, myRadius.intValue()));
	}
	
    @Override
    protected void onDestroy(){
        super.onDestroy();
        
    }
    
    /**
     * Updates stop on every pause; onResume does not restart them unless displayMap finds no saved
     * position.
     */
    @Override
    protected void onPause(){
        super.onPause();
        baiduMapService.stopMyLocationListener(KanhuAndroidUtils.getMyLocClient(
				getApplicationContext()), myLocationListener);
    }
    
	/**
	 * confirmMenuItem is kept for the clear handler and the location listener, which show and
	 * enable it.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.phone_book_selection_menu,
				menu);
		confirmMenuItem = menu.findItem(R.id.confirm_add);
		return super.onCreateOptionsMenu(menu);
	}
	
	
	
	/**
	 * Keeps at most one accuracy circle: the previous one is removed before a new one is drawn and
	 * when the map is tapped.
	 */
	class CustomizedKanhuMapOnTouchClickListener implements
			BaiduMap.OnMapClickListener, BaiduMap.OnMarkerClickListener {

		private Circle myCircle;
		private GroupLocationService groupLocationService = GroupLocationService.getInstance();
		private BaiduMap mMap;
		private Activity activity;
		EnumLocationType enumLocationType;

		public CustomizedKanhuMapOnTouchClickListener(BaiduMap mMap,
				Activity activity, EnumLocationType enumLocationType) {
			this.mMap = mMap;
			this.activity = activity;
			this.enumLocationType = enumLocationType;
		}
		
		/**
		 * A tap on empty map dismisses the info window and the circle but leaves the marker.
		 */
		public void onMapClick(LatLng latLng) {
			mMap.hideInfoWindow();
			if (myCircle != null) {
				myCircle.remove();
			}

		}

		public boolean onMapPoiClick(MapPoi mapPoi) {
			return false;
		}

		/**
		 * Returns true for any non-null marker, even if drawing fails, and false only when the map
		 * or marker is null.
		 */
		public boolean onMarkerClick(Marker marker) {
			if (mMap != null && marker != null) {
				try {
					
					if (myCircle != null) {
						myCircle.remove();
					}
					
					// Stroke and fill share one RGB colour; only alpha differs (200 against 20),
					// so the fill stays faint.
					int myCircleLineColor = Color.argb(200, 51, 181, 229);
					int myCircleFillColor = Color.argb(20, 51, 181, 229);
					
					String title = marker.getTitle();
					int radius = marker.getExtraInfo().getInt("KEY_RADIUS_IN_MARKER");
					
					myCircle = (Circle) mMap.addOverlay(new CircleOptions()
							.center(marker.getPosition())
							.radius(radius)
							.stroke(new Stroke(1, myCircleLineColor))
							.fillColor(myCircleFillColor));
					
					//add infoWindow
					ViewGroup infoWindow = (ViewGroup) activity
							.getLayoutInflater()
							.inflate(com.belvebex.mapyou.lib.R.layout.map_popup_view, null);
					// The address comes from the activity's current myAddress, not from the
					// marker, so it reflects the latest fix or clear.
					mMap.showInfoWindow(new InfoWindow(
							groupLocationService.setupInfoWindow(activity, infoWindow, title, myAddress, GroupMemberLocation.EnumGrMemLocType.LOCATION, null, null, MapyouAndroidConstants.MAP_INFO_WINDOW_CONTACT_ICON_WITH_TRIANGLE_OVAL_MARGIN_BOTTOM_DP),
							marker.getPosition(), 0));
					
					// Zooms to the fixed marker zoom level whenever a marker is shown, including
					// calls made from code.
					MapStatusUpdate u = MapStatusUpdateFactory.newLatLngZoom(marker.getPosition(), MapyouAndroidConstants.MAP_ZOOM_LEVEL);
					mMap.animateMapStatus(u);
					
				} catch (Exception e) {
					Log.e("MAPYOU_ANDROID",
							"Error in class KanhuMapOnMarkerClickListener, method onMarkerClick",
							e);
				}
				return true;
			}
			return false;
		}
	}
	

    /**
     * Each accepted fix overwrites the activity's position fields and redraws the single marker.
     */
    class CustomizedMyLocationListener implements AMapLocationListener {
    	
        boolean isObtainedGpsLocation = false;
        SharedPreferences sharedPref =  MyLocationBaiduMapActivity.this.getSharedPreferences(
				"COOL_DIAN_SHARED_PREFERRENCES", Context.MODE_PRIVATE);

		
		public void onLocationChanged(AMapLocation myLocation) {
			// The flag is set before the network check below, so the GPS fix itself is never
			// skipped.
			if (myLocation.getProvider().equals("gps")) {
				isObtainedGpsLocation = true;
			} 
			
			EnumLocationType fixLocationType = KanhuAndroidUtils.getEnumLocationTypeByBaiduLocType(myLocation.getProvider());
			// Once a GPS fix has arrived, later network fixes are ignored so a coarser position
			// cannot replace it. enumLocationType is assigned only after these checks, so a
			// skipped fix leaves the type of the kept fix.
			if(isObtainedGpsLocation && fixLocationType != null && fixLocationType.equals(EnumLocationType.NETWORK)) {
				return;
			}
			if(fixLocationType == null ) { 
            	return; 
            } 
			enumLocationType = fixLocationType;
			myLat = myLocation.getLatitude();
			myLng = myLocation.getLongitude();
			// The address text is derived from the fix and replaces any address that came in with
			// the intent.
			myAddress = KanhuAndroidUtils.getAddressStringByAddrStr(MyLocationBaiduMapActivity.this, myLocation.getAddress());
			myRadius = myLocation.getAccuracy();

			// Clearing removes the previous marker and circle, so only one marker is ever on the
			// map.
			baiduMap.clear();
			
			LatLng latLngNormal = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
			LatLng latLngConverted = KanhuAndroidUtils.convertCommonLatlngToBaiduLatlng(latLngNormal, enumLocationType);
			
			
	        Bundle myBundle = new Bundle();
	        myBundle.putInt("KEY_RADIUS_IN_MARKER", myRadius == null? 0 : myRadius.intValue());
	        
	        myMarkerOptions.extraInfo(myBundle);
	        myMarkerOptions.position(latLngConverted);
	        myMarkerOptions.title(getMyPopupTitle());
	        
            currentMarker = (Marker) (baiduMap.addOverlay(myMarkerOptions));
            // newLatLng only pans, keeping the zoom that onMarkerClick sets.
            MapStatusUpdate u =  MapStatusUpdateFactory.newLatLng(latLngConverted);

            baiduMap.animateMapStatus(u);
            if(currentMarker != null) {
            	onTouchlistener.onMarkerClick(currentMarker);
            }

            // The green bar together with the enabled confirm item marks that a usable fix is
            // available.
            getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.holo_green_light));
            confirmMenuItem.setVisible(true);
            confirmMenuItem.setEnabled(true);
            confirmMenuItem.setIcon(R.drawable.navigation_accept);
            if(abTitle != null) {
            	abTitle.setTextColor(getResources().getColor(android.R.color.white));
            }
		}

		/**
		 * The Android Location overload and the status callbacks below are left empty; only the
		 * AMapLocation overload reacts to fixes.
		 */
		public void onLocationChanged(Location location) {
			
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
			
		}
		public void onProviderEnabled(String provider) {
			
		}
		public void onProviderDisabled(String provider) {
			
		}
		
		/**
		 * Called by enableMyLocationButtonAndStartLocationClient with false at the start of each
		 * update session.
		 */
		public void setObtainedGpsLocation(boolean isObtainedGpsLocation) {
			this.isObtainedGpsLocation = isObtainedGpsLocation;
		}

    }
	
	
	

}
