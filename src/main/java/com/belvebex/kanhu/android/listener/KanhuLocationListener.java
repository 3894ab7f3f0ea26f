/*
 * Receives AMap location fixes for a call record and stops the client on the first non-null
 * callback. When the device is online, it hands the best fix to
 * SetMyLatLngInLocalAndRemoteDBAsyncTask. The handler passed in is the channel back to the caller:
 * it receives empty message 0 on a location error, or on an exception after a fix was stored, and
 * it is also passed to the async task. The location field keeps the most accurate fix across
 * callbacks. If the manifest meta value mock_location is "yes", a fixed point replaces the real
 * fix before upload.
 */
package com.belvebex.kanhu.android.listener;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.belvebex.kanhu.android.asynctask.SetMyLatLngInLocalAndRemoteDBAsyncTask;
import com.belvebex.kanhu.android.common.KanhuAndroidUtils;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;
import com.belvebex.mapyou.lib.android.domain.entity.CallRecord;

public class KanhuLocationListener implements AMapLocationListener{
	private Context context;
	private CallRecord localCallRecord;
	private Long myRemoteCallRecordId;
	private Handler handler;
	private LocationManagerProxy mLocationClient;
	private int locationRequestCount;
	private AMapLocation location;
	private SharedPreferences sharedPref;

    public KanhuLocationListener(Context context, Handler handler, CallRecord localCallRecord, Long myRemoteCallRecordId, LocationManagerProxy mLocationClient) {
        this.context = context;
        this.localCallRecord = localCallRecord;
        this.myRemoteCallRecordId = myRemoteCallRecordId;
        this.handler = handler;
        this.mLocationClient = mLocationClient;
        locationRequestCount = 0;
        location = null;
        // Same preferences file that MyLocationListener uses; only the debug flag is read from it
        // here.
        sharedPref = context.getSharedPreferences("COOL_DIAN_SHARED_PREFERRENCES", Context.MODE_PRIVATE);
    }

	@Override
	public void onLocationChanged(AMapLocation loc) {
        if (loc != null) {
            try {
	            // Updates are removed and the client destroyed before the fix is examined, so this
	            // happens even when the fix carries an error code.
	            mLocationClient.removeUpdates(this);
	            mLocationClient.destroy();
	            String locationText = locationRequestCount + ": Get location is: Latitude = " + loc.getLatitude() + "; Longitude = " + loc.getLongitude() 
	            		+ "; Radius = " + loc.getAccuracy() + "; LocType = " + loc.getProvider();
	            Log.d("MAPYOU_ANDROID", locationText);
	            if (sharedPref.getBoolean("SHARED_PREFERRENCE_DEBUG_ENABLED", MapyouAndroidConstants.DEFAULT_DEBUG_ENABLED)) {
	                Toast.makeText(context, locationText, android.widget.Toast.LENGTH_SHORT).show();            	
	            }
	            
	            // A non-zero error code returns early, without counting the attempt or uploading
	            // anything; the caller still gets message 0, as after an upload, since no further
	            // fix will come.
	            if (loc.getAMapException().getErrorCode() != 0) {
	            	//表示定位出错了
	            	handler.sendEmptyMessage(0);
	            	return;
	            } else if (location == null) {
	            	location = loc;
	            } else if (loc.hasAccuracy() && location.hasAccuracy() && loc.getAccuracy() < location.getAccuracy()) {
           			location = loc;
	            	Log.d("MAPYOU_ANDROID", "Find the better location");
	            	if (sharedPref.getBoolean("SHARED_PREFERRENCE_DEBUG_ENABLED", MapyouAndroidConstants.DEFAULT_DEBUG_ENABLED)) {          		
	            		Toast.makeText(context, "Find the better location", android.widget.Toast.LENGTH_SHORT).show();
	            	}
	            }
	            
	            locationRequestCount++;
	            // locationRequestCount is at least 1 after the increment above, so this block runs
	            // on each successful callback.
	            if (locationRequestCount >= 1) {
	                // With mock_location set to "yes", the stored fix is replaced by a fixed
	                // network point with 60.3944 m accuracy, so the upload below sends that point
	                // instead of the real one.
	                if (MapyouAndroidCommonUtils.getMetaValue(context, "mock_location").equals("yes")) {
	                	android.location.Location mockLocation = new android.location.Location("NETWORK");
	                	mockLocation.setLatitude(39.987112);
	                	mockLocation.setLongitude(116.318526);
	                	mockLocation.setProvider("network");
	                	mockLocation.setAccuracy(60.3944F);	                	
	                    location = new AMapLocation(mockLocation);
	            	}
	            	
	                // When neither wifi nor a connection is found, no task starts and this method
	                // sends no message. The address passes through getAddressStringByAddrStr, so
	                // an empty address or one containing ",,," is uploaded as the placeholder
	                // text.
	                if (MapyouAndroidCommonUtils.isWifiConnected(context) || MapyouAndroidCommonUtils.isOnline(context)) {
	                    (new SetMyLatLngInLocalAndRemoteDBAsyncTask(context, localCallRecord, myRemoteCallRecordId, handler, location.getLatitude(), location.getLongitude(), KanhuAndroidUtils.getAddressStringByAddrStr(context, location.getAddress()), location.getAccuracy())).execute();
	                }
	            }	            
            } catch (Exception e) {
                Log.e("MAPYOU_ANDROID", "Error in class KanhuLocationListener, method onLocationChanged: ", e);
                // Message 0 is sent only if a fix had already been stored. An exception before
                // that point leaves the caller without any message.
                if (location != null) {
                    handler.sendEmptyMessage(0);                	
                }
            }
        }
	}

	/**
	 * Called when the provider is enabled by the user.
	 */	
	@Override
	public void onProviderEnabled(String provider) {
		
	}

	/**
	 * The provider and status callbacks are no-ops.
	 */
	@Override
	public void onProviderDisabled(String provider) {
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}

	/**
	 * The plain android.location overload is left empty; only the AMapLocation overload does any
	 * work.
	 */
	@Override
	public void onLocationChanged(Location location) {
		
	}
    
}
