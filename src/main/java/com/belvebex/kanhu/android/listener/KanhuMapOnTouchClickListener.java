/*
 * Handles taps on a Baidu map that shows two markers for a call record, the user's own and the
 * other side's. Tapping a marker draws an accuracy circle sized by the radius stored in the
 * marker's extras and shows an info window. It then animates the camera to that side's
 * coordinates, taken from the CallRecord and converted with the listener's single
 * enumLocationType. Tapping the map itself hides the info window and removes the circles. myCircle
 * and theOtherSideCircle hold the current overlays, so each tap can clear the earlier ones first.
 */
package com.belvebex.kanhu.android.listener;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ViewGroup;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.Circle;
import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.model.LatLng;
import com.belvebex.kanhu.android.common.KanhuAndroidUtils;
import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.asynctask.FetchLocalStoreInfoByPhoneNumberAsyncTask;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;
import com.belvebex.mapyou.lib.android.domain.EnumLocationType;
import com.belvebex.mapyou.lib.android.domain.entity.CallRecord;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMemberLocation;
import com.belvebex.mapyou.lib.android.service.GroupLocationService;

//实现OnMapClickListener 点击地图监听
//实现OnMarkerClickListener 点击地图上的标记监听
public class KanhuMapOnTouchClickListener implements BaiduMap.OnMapClickListener, BaiduMap.OnMarkerClickListener{
	private CallRecord callRecord;
	private GroupLocationService groupLocationService = GroupLocationService.getInstance();
	private BaiduMap mMap;
	private Activity activity;
	private Circle myCircle;
	private Circle theOtherSideCircle;

	/**
	 * This one type converts both sides' coordinates and also labels the other side's accuracy as
	 * GPS or network.
	 */
	EnumLocationType enumLocationType;
	public KanhuMapOnTouchClickListener(BaiduMap mMap, Activity activity, CallRecord callRecord, EnumLocationType enumLocationType) {
		this.mMap = mMap;
		this.activity = activity;
		this.callRecord = callRecord;
		this.enumLocationType = enumLocationType;
	}
	
	@Override
	public void onMapClick(LatLng point) {
		mMap.hideInfoWindow();
		if (myCircle != null) {
			myCircle.remove();
		}
		if (theOtherSideCircle != null) {
			theOtherSideCircle.remove();
		}
	}
	@Override
	public boolean onMapPoiClick(MapPoi poi) {return false;}	
	
	/**
	 * The other side's window is built asynchronously: FetchLocalStoreInfoByPhoneNumberAsyncTask
	 * looks up the phone number, and the handler below builds the title from the contact name it
	 * delivers. The window therefore appears after the lookup, and with no phone number nothing is
	 * shown.
	 */
	private void getContactNameAndShowInfoWindow(final Marker marker) {
		if (callRecord.phoneNumber != null) {
			Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					String contactName = msg.getData().getString("KEY_THE_OTHER_USER_CONTACT_NAME");
					
					String enumLocationtypeString;
			    	// A null or NETWORK type is labelled network; any other type is labelled GPS.
			    	if (enumLocationType != null && !enumLocationType.equals(EnumLocationType.NETWORK))
			    		enumLocationtypeString = activity.getString(R.string.gps);
			    	else
			    		enumLocationtypeString = activity.getString(R.string.network);
			    	
			    	// The accuracy suffix is added only when theOtherSideRadius is set, and it
			    	// uses the integer part, so 87.6 shows as 87.
			    	String theOtherSidePopupTitle = activity.getString(R.string.someone_location, contactName) + ((callRecord.theOtherSideRadius ==null)? "" : 
			    		activity.getString(R.string.accurate_to_meter, enumLocationtypeString, callRecord.theOtherSideRadius.intValue()));
			    	// The title is stored on the marker, so onMarkerClick reads this title on a
			    	// later tap of the same marker.
			    	marker.setTitle(theOtherSidePopupTitle);
			    	
			    	ViewGroup infoWindow = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.map_popup_view, null);
			        mMap.showInfoWindow(new InfoWindow(
			        		groupLocationService.setupInfoWindow(activity, infoWindow, theOtherSidePopupTitle, callRecord.theOtherSideAddress, 
			        				GroupMemberLocation.EnumGrMemLocType.LOCATION, null, null, MapyouAndroidConstants.MAP_INFO_WINDOW_CONTACT_ICON_WITH_TRIANGLE_OVAL_MARGIN_BOTTOM_DP), marker.getPosition(), 0));				
				}			
			};		
			(new FetchLocalStoreInfoByPhoneNumberAsyncTask(handler, activity, callRecord.phoneNumber)).execute();
		}
	}
	
	@Override
	public boolean onMarkerClick(Marker marker) {
		boolean handled = false;
		if (mMap != null && marker != null) {
			try {
				// Both circles are cleared before one new circle is drawn, so at most one circle
				// from this listener stays on the map.
				if (myCircle != null) {
					myCircle.remove();
				}
				if (theOtherSideCircle != null) {
					theOtherSideCircle.remove();
				}
				
				int myCircleLineColor = 		Color.argb(200, 51, 181, 229);
				int myCircleFillColor = 		Color.argb(20, 51, 181, 229);
				int theOtherSideCircleLineColor = 	Color.argb(200, 255, 68, 68);
				int theOtherSideCircleFillColor = 	Color.argb(10, 255, 68, 68);
				
				LatLng latlng = marker.getPosition();
				String title = marker.getTitle();
				// The radius comes from the marker's extras under KEY_RADIUS_IN_MARKER, not from
				// the call record.
				int radius = marker.getExtraInfo().getInt("KEY_RADIUS_IN_MARKER");
				MapStatusUpdate u = null;
				// The tapped side is decided by whether the marker title contains the localized
				// my_location text; every other marker is treated as the other side.
				if (title.contains(activity.getString(R.string.my_location))) {			
					myCircle = (Circle) mMap.addOverlay(new CircleOptions().center(latlng).radius(radius).stroke(new Stroke(1, myCircleLineColor)).fillColor(myCircleFillColor));
					// The camera target is recomputed from callRecord rather than taken from the
					// marker position; a null myLat or myLng becomes 0.0 before conversion.
					LatLng myLatLng = KanhuAndroidUtils.convertCommonLatlngToBaiduLatlng(new LatLng(callRecord.myLat == null ? 0.0 : callRecord.myLat, 
							callRecord.myLng == null ? 0.0 : callRecord.myLng), enumLocationType);
			    	ViewGroup infoWindow = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.map_popup_view, null);
			        mMap.showInfoWindow(new InfoWindow(
			        		groupLocationService.setupInfoWindow(activity, infoWindow, title, callRecord.myAddress, 
			        				GroupMemberLocation.EnumGrMemLocType.LOCATION, null, null, MapyouAndroidConstants.MAP_INFO_WINDOW_CONTACT_ICON_WITH_TRIANGLE_OVAL_MARGIN_BOTTOM_DP), marker.getPosition(), 0));
					
					u = MapStatusUpdateFactory.newLatLngZoom(myLatLng, MapyouAndroidConstants.MAP_ZOOM_LEVEL);
				} else {
					// zIndex(-1) is set only on the other side's circle; myCircle keeps the
					// default.
					theOtherSideCircle = (Circle) mMap.addOverlay(new CircleOptions().center(latlng).radius(radius).stroke(new Stroke(1, theOtherSideCircleLineColor)).zIndex(-1).fillColor(theOtherSideCircleFillColor));
					// The info window for this side appears only after the asynchronous contact
					// lookup finishes, while the circle and camera move happen right away.
					getContactNameAndShowInfoWindow(marker);

					// As for my side, a null theOtherSideLat or theOtherSideLng becomes 0.0 before
					// conversion.
					LatLng theOtherSideLatLng = KanhuAndroidUtils.convertCommonLatlngToBaiduLatlng(new LatLng(callRecord.theOtherSideLat == null ? 0.0 : callRecord.theOtherSideLat, 
							callRecord.theOtherSideLng == null ? 0.0 : callRecord.theOtherSideLng), enumLocationType);
					u = MapStatusUpdateFactory.newLatLngZoom(theOtherSideLatLng, MapyouAndroidConstants.MAP_ZOOM_LEVEL);				
				}
                // Each branch assigns u, so it is non-null here unless a step above threw first.
                mMap.animateMapStatus(u);
			} catch (Exception e) {
				Log.e("MAPYOU_ANDROID", "Error in class KanhuMapOnMarkerClickListener, method onMarkerClick", e);
			}
			// This is set outside the try, so any non-null marker on a non-null map counts as
			// handled, even if drawing failed and was only logged.
			handled = true;
		}
		return handled;
	}
}
