/*
 * Feeds the user's own AMap location updates into a Baidu map's my-location layer, converting each
 * accepted fix to Baidu coordinates. The camera is centred only on the first accepted fix. Once a
 * gps fix arrives, later network fixes are dropped; setHasObtainedGpsLocation lets the owner set
 * or clear that flag from outside.
 */
package com.belvebex.kanhu.android.listener;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.belvebex.kanhu.android.common.KanhuAndroidUtils;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;
import com.belvebex.mapyou.lib.android.domain.EnumLocationType;

public class MyLocationListener implements AMapLocationListener {
	boolean isFirstLoc = true;	// 是否首次定位
	Context context;
	BaiduMap mBaiduMap;
	SharedPreferences sharedPref;
	
	//只要获取到过gps位置，就不再显示network位置
	private Boolean hasObtainedGpsLocation = false;
	
	public MyLocationListener(Context context, BaiduMap mBaiduMap) {
		this.context = context;
		this.mBaiduMap = mBaiduMap;
        sharedPref = context.getSharedPreferences("COOL_DIAN_SHARED_PREFERRENCES", Context.MODE_PRIVATE);
        isFirstLoc = true;
	}

	@Override
	public void onLocationChanged(AMapLocation location) {
        // The debug toast is shown for every fix, including network fixes that are dropped below.
        if (sharedPref.getBoolean("SHARED_PREFERRENCE_DEBUG_ENABLED", MapyouAndroidConstants.DEFAULT_DEBUG_ENABLED)) {
            Toast.makeText(context, 
        			"Get my location; Address=" + location.getAddress() + "; Radius=" + location.getAccuracy() + "; locationType=" + location.getProvider(),
        			android.widget.Toast.LENGTH_SHORT).show();
        }

        EnumLocationType enumLocationType = KanhuAndroidUtils.getEnumLocationTypeByBaiduLocType(location.getProvider());

        if (location.getProvider().equals("gps")) {
        	hasObtainedGpsLocation = true;
        }
        
        //已获取过gps位置后，忽略network位置
        if (!hasObtainedGpsLocation || enumLocationType == null || !enumLocationType.equals(EnumLocationType.NETWORK)) {
            LatLng convertedLatlng = KanhuAndroidUtils.convertCommonLatlngToBaiduLatlng(new LatLng(location.getLatitude(), location.getLongitude()), enumLocationType);
	        // Direction is fixed at 100 rather than taken from the fix.
	        MyLocationData locData = new MyLocationData.Builder()
	        .accuracy(location.getAccuracy())
	        // 此处设置方向信息，顺时针0-360
	        .direction(100)
	        .latitude(convertedLatlng.latitude)
	        .longitude(convertedLatlng.longitude)
	        .build();
	        mBaiduMap.setMyLocationData(locData);

	        // isFirstLoc becomes false only when a fix is accepted, so dropped network fixes do
	        // not use up the initial camera move.
	        if (isFirstLoc) {
	            isFirstLoc = false;	            
	            MapStatusUpdate u = MapStatusUpdateFactory.newLatLng(convertedLatlng);
	            mBaiduMap.animateMapStatus(u);
	        }
        }
        
	}
	
	/**
	 * Setting false lets network fixes show again until the next gps fix arrives.
	 */
	public void setHasObtainedGpsLocation(boolean hasObtainedGpsLocation) {
		this.hasObtainedGpsLocation = hasObtainedGpsLocation;
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}

	@Override
	public void onProviderDisabled(String provider) {
		
	}

	@Override
	public void onLocationChanged(Location location) {
		
	}
}
