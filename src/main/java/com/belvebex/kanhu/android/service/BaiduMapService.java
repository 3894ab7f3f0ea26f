/*
 * Drives the map side of a call record. displayDynamicMap waits for a background lookup of the
 * other party's contact name and photo, then draws up to two Baidu markers and frames the camera
 * on them, while setupMyLocationListener toggles live AMap location updates from a button. On the
 * ringing screen, displayAddressAndMapThumbnail fills in the address and distance text, saves the
 * record and, when preferences and the network allow, fetches a static map image.
 * generateStaticMapImageBitmap does blocking HTTP and file work, keeps large and small copies and
 * writes their names back into the record. playVoiceInMap and stopVoiceInMap animate a voice icon
 * in a map info window around MediaPlayer playback.
 */
package com.belvebex.kanhu.android.service;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.belvebex.kanhu.android.asynctask.GetStaticMapBitMapAsyncTask;
import com.belvebex.kanhu.android.common.KanhuAndroidUtils;
import com.belvebex.kanhu.android.listener.KanhuMapOnTouchClickListener;
import com.belvebex.kanhu.android.listener.MyLocationListener;
import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.asynctask.FetchLocalStoreInfoByPhoneNumberAsyncTask;
import com.belvebex.mapyou.lib.android.asynctask.SaveCallRecordAsyncTask;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;
import com.belvebex.mapyou.lib.android.domain.EnumLocationType;
import com.belvebex.mapyou.lib.android.domain.EnumNetworkTypeForMapThumbnailDownload;
import com.belvebex.mapyou.lib.android.domain.EnumShowAddressAs;
import com.belvebex.mapyou.lib.android.domain.entity.CallRecord;
import com.belvebex.mapyou.lib.android.listener.MapyouSignalStrengthListener;
import com.belvebex.mapyou.lib.android.service.GroupLocationService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Holds no per-screen state: the map, views and call record are passed into each method, so one
 * shared instance can serve several screens.
 */
public class BaiduMapService {

    /**
     * Holds the single instance created by the first getInstance call.
     */
    private static BaiduMapService instance;
    /**
     * Used by displayDynamicMap to turn a contact photo and call details into each marker's icon
     * bitmap.
     */
    private GroupLocationService groupLocationService = GroupLocationService.getInstance();
    /**
     * Values stored as the my-location button's tag. setupMyLocationListener reads the tag, not
     * the icon, to decide whether a click starts or stops updates, so every state change sets the
     * tag and the icon together.
     */
    public static final String TAG_MY_LOCATION_BUTTON_DISABLED = "disabled";
    public static final String TAG_MY_LOCATION_BUTTON_ENABLED = "enabled";
    private static final int TWO_MINUTES = 1000 * 60 * 2;

    private BaiduMapService() {

    }


    public static BaiduMapService getInstance() {

        if (instance == null) {
            instance = new BaiduMapService();
        }
        return instance;
    }

    /**
     * Resets the map synchronously and wires the touch listener and location button, then starts
     * FetchLocalStoreInfoByPhoneNumberAsyncTask. Markers and camera moves happen only when that
     * task's message reaches the handler, so the map stays empty until the lookup replies.
     */
    public void displayDynamicMap(final Activity activity, final CallRecord callRecord, MapView mapView, final View bothMarkerIconContainer, final ImageView myLocationButton, final View myLocationButtonContainer, final MyLocationListener myLocationListener, final EnumLocationType enumLocationType) {
        try {
            /** init views */
            bothMarkerIconContainer.setVisibility(View.GONE);
            final BaiduMap mMap = mapView.getMap();
            // Drops markers and overlays left from an earlier record before new ones are drawn.
            mMap.clear();
            // disable my location and set the location mode as normal mode
            mMap.setMyLocationEnabled(false);
            // NORMAL mode keeps the camera from following location fixes. true turns on direction
            // display, and null keeps the SDK's default location icon.
            mMap.setMyLocationConfigeration(new MyLocationConfiguration(MyLocationConfiguration.LocationMode.NORMAL, true, null));

            // Set up Baidu Map Listener
            final KanhuMapOnTouchClickListener onTouchlistener = new KanhuMapOnTouchClickListener(mMap, activity, callRecord, enumLocationType);
            // One listener object handles both map and marker clicks. The single-marker branches
            // below also call it directly to open an info window without a tap.
            mMap.setOnMapClickListener(onTouchlistener);
            mMap.setOnMarkerClickListener(onTouchlistener);

            // set up my location listener
            setupMyLocationListener(activity, myLocationButton, myLocationButtonContainer, myLocationListener, mMap);

            /** callback to execute after fetching local store info */
            Handler handler = new Handler() {
                // The no-argument Handler binds to the calling thread's Looper, so this runs on
                // the thread that called displayDynamicMap (normally the UI thread), where
                // changing the map is allowed.
                public void handleMessage(Message msg) {


                    /** get some data from bundle */
                    Bundle contactInfo = msg.getData();
                    // These bundle keys must match the ones the fetch task puts into its message;
                    // otherwise the name and photo come back null.
                    String theOtherSideContactName = contactInfo.getString("KEY_THE_OTHER_USER_CONTACT_NAME");
                    Bitmap theOtherSideContactBitmap = contactInfo.getParcelable("KEY_PHOTO_THUMBNAIL_BITMAP");
                    String enumLocationtypeString = "";

                    // A null location type is treated like NETWORK, so only an explicit
                    // non-network type gets the GPS label in the titles.
                    if (enumLocationType == null || enumLocationType.equals(EnumLocationType.NETWORK)) {
                        enumLocationtypeString = activity.getString(R.string.network);
                    } else {
                        enumLocationtypeString = activity.getString(R.string.gps);
                    }

                    /** init other side things */
                    // get the other side popoup title
                    String theOtherSidePopupTitle = activity.getString(R.string.someone_location, theOtherSideContactName) +
                            (callRecord.theOtherSideRadius == null ? "" : activity.getString(R.string.accurate_to_meter, enumLocationtypeString, callRecord.theOtherSideRadius.intValue()));

                    // convert other side's location into baidu latlng system
                    LatLng theOtherSideLatLng = KanhuAndroidUtils.convertCommonLatlngToBaiduLatlng(
                            new LatLng(callRecord.theOtherSideLat == null ? 0 : callRecord.theOtherSideLat,
                                    callRecord.theOtherSideLng == null ? 0 : callRecord.theOtherSideLng), enumLocationType);


                    /** init my self things */
                    LatLng myLatLng = KanhuAndroidUtils.convertCommonLatlngToBaiduLatlng(new LatLng(
                            callRecord.myLat == null ? 0 : callRecord.myLat, callRecord.myLng == null ? 0 : callRecord.myLng),
                            enumLocationType);
                    // get the myself popoup title
                    String myPopupTitle = activity.getString(R.string.my_location) +
                            (callRecord.myRadius == null ? "" : activity.getString(R.string.accurate_to_meter, enumLocationtypeString, callRecord.myRadius.intValue()));

                    /** put radius into marker */
                    Bundle myBundle = new Bundle();
                    // Radii are truncated by intValue here and in the titles above, so 35.7
                    // becomes 35. A missing radius is stored as 0 in the marker and leaves the
                    // accuracy suffix off the title.
                    myBundle.putInt("KEY_RADIUS_IN_MARKER", callRecord.myRadius == null ? 0 : callRecord.myRadius.intValue());
                    Bundle theOtherSideBundle = new Bundle();
                    theOtherSideBundle.putInt("KEY_RADIUS_IN_MARKER",
                            callRecord.theOtherSideRadius == null ? 0 : callRecord.theOtherSideRadius.intValue());

                    /** set up my marker */
                    MarkerOptions myMarkerOptions = null;
                    // The 0 values substituted above only keep the conversion away from null.
                    // Options are built only for a complete coordinate pair, so no 0,0 point is
                    // ever drawn, and a side with a missing value keeps null options.
                    if (callRecord.myLat != null && callRecord.myLng != null) {
                        // Only my marker gets zIndex 5; the other side's marker keeps the SDK
                        // default.
                        myMarkerOptions = new MarkerOptions()
                                .position(myLatLng)
                                .extraInfo(myBundle)
                                .zIndex(5)
                                .title(myPopupTitle);
                        // My marker always starts from the bundled myself drawable and passes null
                        // for name and number, unlike the other side's call below.
                        Bitmap myContactBitmap = BitmapFactory.decodeResource(
                                activity.getResources(),
                                R.drawable.person_image_myself
                        );
                        Bitmap myCombinedMarkerIcon = groupLocationService.getContactImageBitmap(activity, myContactBitmap, null, null, callRecord.createdDate, true, null);
                        BitmapDescriptor myBitmapDescriptor = BitmapDescriptorFactory.fromBitmap(myCombinedMarkerIcon);
                        // Both markers use the same shared anchor pair, so the same point of each
                        // icon sits on its coordinate.
                        myMarkerOptions.icon(myBitmapDescriptor).anchor(MapyouAndroidConstants.MAP_MARKER_ANCHOR[0], MapyouAndroidConstants.MAP_MARKER_ANCHOR[1]);

                    }

                    /** set up the other side contact's marker */
                    MarkerOptions theOtherSideMarkerOptions = null;
                    if (callRecord.theOtherSideLat != null && callRecord.theOtherSideLng != null) {
                        theOtherSideMarkerOptions = new MarkerOptions()
                                .position(theOtherSideLatLng)
                                .extraInfo(theOtherSideBundle)
                                .title(theOtherSidePopupTitle);
                        // Uses the photo and name delivered by the fetch task, plus the record's
                        // phone number.
                        Bitmap theOtherSideCombinedMarkerIcon = groupLocationService.getContactImageBitmap(activity, theOtherSideContactBitmap, theOtherSideContactName, callRecord.phoneNumber, callRecord.createdDate, true, null);
                        BitmapDescriptor theOtherSideBitmapDescriptor = BitmapDescriptorFactory.fromBitmap(theOtherSideCombinedMarkerIcon);
                        theOtherSideMarkerOptions.icon(theOtherSideBitmapDescriptor).anchor(MapyouAndroidConstants.MAP_MARKER_ANCHOR[0], MapyouAndroidConstants.MAP_MARKER_ANCHOR[1]);
                    }

                    /** show both markers on the same map */
                    if (callRecord.myLat != null && callRecord.myLng != null &&
                            callRecord.theOtherSideLat != null && callRecord.theOtherSideLng != null) {
                        // With both positions known, both markers are added but no info window is
                        // opened, unlike the single-marker branches.
                        mMap.addOverlay(myMarkerOptions);
                        mMap.addOverlay(theOtherSideMarkerOptions);


                        /** calculate location and zoom level */
                        LatLngBounds bounds = new LatLngBounds.Builder()
                                .include(theOtherSideLatLng)
                                .include(myLatLng)
                                .build();
                        // Kept final so the button listener can replay the same bounds later.
                        // moveCamera applies it after the next layout pass, when the view has a
                        // size to fit the box into.
                        final MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newLatLngBounds(bounds);

                        /** show the icon for display both makers */
                        bothMarkerIconContainer.setVisibility(View.VISIBLE);
                        // The both-markers button is shown only in this branch. Clicking it
                        // animates back to the bounds after the user has panned or zoomed.
                        bothMarkerIconContainer.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // move the camera to show both markers
                                mMap.animateMapStatus(mapStatusUpdate);
                            }
                        });

                        // move the camera to show both markers
                        moveCamera(mMap, mapView, mapStatusUpdate);
                    }

                    /** show other side marker */
                    else if (callRecord.theOtherSideLat != null && callRecord.theOtherSideLng != null) {

                        // Other side only: its marker is centred at the shared zoom level, and its
                        // info window opens at once through the listener, as if it had been
                        // tapped.
                        Marker marker = (Marker) mMap.addOverlay(theOtherSideMarkerOptions);

                        MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newLatLngZoom(theOtherSideLatLng, MapyouAndroidConstants.MAP_ZOOM_LEVEL);
                        moveCamera(mMap, mapView, mapStatusUpdate);
                        onTouchlistener.onMarkerClick(marker);

                    }
                    /** show the marker of current phone */
                    else if (callRecord.myLat != null && callRecord.myLng != null) {

                        // Same as the branch above, but for this phone's position; reached only
                        // when the other side lacks a coordinate. With no coordinates on either
                        // side, no branch runs and the map stays empty.
                        Marker marker = (Marker) mMap.addOverlay(myMarkerOptions);

                        MapStatusUpdate mapStatusUpdate = MapStatusUpdateFactory.newLatLngZoom(myLatLng, MapyouAndroidConstants.MAP_ZOOM_LEVEL);
                        moveCamera(mMap, mapView, mapStatusUpdate);
                        onTouchlistener.onMarkerClick(marker);

                    }
                }
            };

            /** to get the other side user's contact icon */
            new FetchLocalStoreInfoByPhoneNumberAsyncTask(handler, activity, callRecord.phoneNumber).execute();
        } catch (Exception e) {
            // Catches only errors raised during synchronous setup; exceptions thrown later inside
            // handleMessage are outside this try block.
            Log.e("MAPYOU_ANDROID", "Error in class BaiduMapService, method displayDynamicMap: ", e);
        }
    }

    /**
     * Sets the button to disabled and installs a click listener that flips state using the view
     * tag. Calling this again resets the tag and icon to disabled.
     */
    public void setupMyLocationListener(final Activity activity, final ImageView myLocationButton, View myLocationButtonContainer, final MyLocationListener myLocationListener, final BaiduMap mMap) {
        // initial state set to disable
        myLocationButton.setImageResource(R.drawable.my_location_disabled);
        myLocationButton.setTag(BaiduMapService.TAG_MY_LOCATION_BUTTON_DISABLED);
        myLocationButtonContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LocationManagerProxy mLocClient = KanhuAndroidUtils.getMyLocClient(activity.getApplicationContext());
                // Only the exact disabled tag starts updates; any other tag, including the enabled
                // one, takes the stop branch.
                if (myLocationButton.getTag().equals(BaiduMapService.TAG_MY_LOCATION_BUTTON_DISABLED)) {
                    myLocationButton.setImageResource(R.drawable.my_location_enabled);
                    myLocationButton.setTag(BaiduMapService.TAG_MY_LOCATION_BUTTON_ENABLED);

                    mMap.setMyLocationEnabled(true);

                    // request location updates
                    mLocClient.requestLocationData("lbs", 2000, 0, myLocationListener);
                    // Updates are requested from the "lbs" provider every 2000 ms with a minimum
                    // distance of 0, and the listener's GPS flag is reset at each start.
                    myLocationListener.setHasObtainedGpsLocation(false);
                    mLocClient.setGpsEnable(true);

                } else {
                    mMap.setMyLocationEnabled(false);

                    // Disabling follows the same order as stopMyLocationListener: the listener is
                    // removed before the client is destroyed.
                    mLocClient.removeUpdates(myLocationListener);
                    mLocClient.destroy();

                    myLocationButton.setImageResource(R.drawable.my_location_disabled);
                    myLocationButton.setTag(BaiduMapService.TAG_MY_LOCATION_BUTTON_DISABLED);

                }
            }
        });
    }

    /**
     * A null client does nothing; a null listener skips removal but the client is still destroyed.
     */
    public void stopMyLocationListener(LocationManagerProxy locationClient, AMapLocationListener myLocationListener) {
        if (locationClient != null) {
            if (myLocationListener != null) {
                locationClient.removeUpdates(myLocationListener);
            }
            locationClient.destroy();
        }
    }

    /**
     * Defers the camera change until the next global layout of the map view, so bounds and zoom
     * are applied once the view has been measured. If the observer is no longer alive, nothing is
     * registered and the update is dropped.
     */
    public void moveCamera(final BaiduMap mMap, final View mapView, final MapStatusUpdate mapStatusUpdate) {
        if(mapView.getViewTreeObserver().isAlive()) {
            mapView.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {

                @SuppressWarnings("deprecation")
                @SuppressLint("NewApi")
                // We check which build version we are using.
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself first so it fires only once;
                    // removeGlobalOnLayoutListener is the pre-API-16 name of the same call.
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    mMap.setMapStatus(mapStatusUpdate);

                }
            });
        }
    }

    /**
     * Fills the address and distance text, saves the record in the background and, depending on
     * two stored preferences and connectivity, starts a static map download whose handler shows
     * the image when it arrives. The optional handler gets an empty message with what 0 at the end
     * whether or not a download started, so it signals that setup finished, not that the image is
     * ready.
     */
    public void displayAddressAndMapThumbnail(final Context context, Handler handler, CallRecord localCallRecord, final View ringingView, MapyouSignalStrengthListener mapyouSignalStrengthListener) {
        try {

            /** get showAddressInMapAsPreferences from shared preference */
            SharedPreferences sharedPreferences = context.getSharedPreferences("COOL_DIAN_SHARED_PREFERRENCES", Context.MODE_PRIVATE);
            // Missing preference keys fall back to the defaults in MapyouAndroidConstants.
            int showAddressInMapAsPreferences = sharedPreferences.getInt("SHARED_PREFERRENCE_SHOW_ADDRESS_AS", MapyouAndroidConstants.DEFAULT_VALUE_SHOW_ADDRESS_AS.getValueInt());

            /** get mapThumbnailDownloadNetworkTypePreferences from shared preference */
            int mapThumbnailDownloadNetworkTypePreferences = sharedPreferences.getInt("SHARED_PREFERRENCE_NETWORK_TYPE", MapyouAndroidConstants.DEFAULT_VALUE_NETWORK_TYPE.getValueInt());

            /** setup address view based on saved call record*/
            setupAddressView(context, ringingView, localCallRecord);

            /** save the call record */
            new SaveCallRecordAsyncTask(context, localCallRecord).execute();

            /** download android map thumbnail if the condition meets */
            if(
                    showAddressInMapAsPreferences == EnumShowAddressAs.MAP_AND_TEXT.getValueInt() &&
                    mapThumbnailDownloadNetworkTypePreferences == EnumNetworkTypeForMapThumbnailDownload.WIFI_AND_3G.getValueInt() ||
                    showAddressInMapAsPreferences == EnumShowAddressAs.MAP_AND_TEXT.getValueInt() &&
                    mapThumbnailDownloadNetworkTypePreferences == EnumNetworkTypeForMapThumbnailDownload.WIFI_ONLY.getValueInt() &&
                    MapyouAndroidCommonUtils.isWifiConnected(context)
            ) {

                /**
                 * either WIFI is connected or the average signal strength is Good or Great, in those two cases the downloading of map thumbnail can be possible
                 * */
                if (
                        MapyouAndroidCommonUtils.isWifiConnected(context)
                        || (MapyouAndroidCommonUtils.isOnline(context) && mapyouSignalStrengthListener.isAverageSignalStrengthEnough())
                        ) {
                    // Reached only when the user wants map and text, and either any network type
                    // is allowed or Wi-Fi only is chosen and Wi-Fi is up; && binds tighter than
                    // ||, which gives those two cases. Inside, Wi-Fi alone is enough, otherwise
                    // the device must be online with enough average signal. Example: a Wi-Fi-only
                    // preference with Wi-Fi down skips everything without a message, while an
                    // any-network preference on a weak mobile signal shows the weak-signal toast.
                    Handler handlerStaticMap = new Handler() {
                        public void handleMessage(Message msg) {
                            Bitmap staticMapImageBitmap = (Bitmap)msg.getData().get("HANDLER_KEY_BITMAP_OF_STATIC_MAP_IMAGE");
                            // A null bitmap leaves the map container in whatever visibility the
                            // layout gave it.
                            if (staticMapImageBitmap != null) {
                                ringingView.findViewById(R.id.ringing_screen_map_container).setVisibility(View.VISIBLE);
                                ImageView imageView = (ImageView)ringingView.findViewById(R.id.ringing_screen_static_map_image_view);
                                imageView.setImageBitmap(staticMapImageBitmap);
                                imageView.refreshDrawableState();
                            }
                        }
                    };

                    /** get the static map and display the map image */
                    new GetStaticMapBitMapAsyncTask(context, handlerStaticMap, localCallRecord).execute();
                } else {
                    // A weak signal both warns the user and turns the signal listener off; no
                    // retry is made here.
                    Toast.makeText(context, context.getString(R.string.signal_is_too_week_for_downloading), Toast.LENGTH_LONG).show();
                    mapyouSignalStrengthListener.disableListener();
                }
            }
            if (handler != null) {
                handler.sendEmptyMessage(0);
            }
        } catch (Exception e) {
            Log.e("MAPYOU_ANDROID", "Error in class LatLngService, method displayAddressAndMapThumbnail: ", e);
        }
    }

    /**
     * display the address view
     */
    private void setupAddressView(Context context, View ringingView, CallRecord callRecord) {

        /** parameter setting */
        String myAddress =  callRecord.myAddress;
        String theOtherSideAddress =  callRecord.theOtherSideAddress;
        // A null or empty address falls back to the unknown-address text. It is shown only if that
        // side's coordinates exist, because each container is made visible only under the
        // coordinate checks below.
        String myAddressDisplayString = myAddress != null && !myAddress.equals("") ? myAddress : context.getString(R.string.unknown_address);
        String theOtherSideAddressDisplayString = theOtherSideAddress != null && !theOtherSideAddress.equals("") ? theOtherSideAddress : context.getString(R.string.unknown_address);
        String theDistanceString = getTheDistanceDisplayString(context, callRecord);


        /** set the address and the distance between */
        if (callRecord.theOtherSideLat != null && callRecord.theOtherSideLng != null) {
            // display other side address
            View theOtherSideAddressContainer = ringingView.findViewById(R.id.ringing_screen_the_other_side_address_container);
            // Containers are only made visible here, never hidden, so the layout's initial
            // visibility decides what shows for missing data.
            theOtherSideAddressContainer.setVisibility(View.VISIBLE);
            TextView tView = (TextView) ringingView.findViewById(R.id.ringing_screen_the_other_side_address);
            tView.setText(theOtherSideAddressDisplayString);
            tView.refreshDrawableState();
        }
        if (callRecord.myLat != null && callRecord.myLng != null) {
            // display my address

            View myAddressContainer = ringingView.findViewById(R.id.ringing_screen_my_address_container);
            myAddressContainer.setVisibility(View.VISIBLE);
            TextView tView = (TextView) ringingView.findViewById(R.id.ringing_screen_my_address);
            tView.setText(myAddressDisplayString);
            tView.refreshDrawableState();
        }

        // An empty distance string, returned when any coordinate is missing, leaves the distance
        // row untouched.
        if(theDistanceString != null && !theDistanceString.equals("")) {
            // display the distance between the two contacts
            View distanceContainer = ringingView.findViewById(R.id.ringing_screen_distance_container);
            distanceContainer.setVisibility(View.VISIBLE);
            TextView tView = (TextView)ringingView.findViewById(R.id.ringing_screen_distance);
            tView.setText(theDistanceString);
            tView.refreshDrawableState();
        }
    }

    /**
     * Returns an empty string unless all four coordinates are present. Otherwise it formats a
     * range from the centre distance minus both radii up to the centre distance plus both radii.
     * Example: a distance of 1000 with radii 30 and 70 gives bounds 900 and 1100 before
     * getDistanceStringByValue formats each one.
     */
    public String getTheDistanceDisplayString(Context context, CallRecord callRecord) {
        Double theOtherSideLatitude = callRecord.theOtherSideLat;
        Double theOtherSideLongitude = callRecord.theOtherSideLng;
        Double myLatitude = callRecord.myLat;
        Double myLongitude = callRecord.myLng;

        StringBuilder sb = new StringBuilder();

        if (theOtherSideLatitude != null && theOtherSideLongitude != null
                && myLatitude != null && myLongitude != null
                ) {

            /** get the distance between the two locations */
            Double distanceBetweenTwoLocations = MapyouAndroidCommonUtils.getDistanceBetweenTwoLocations(
                    theOtherSideLatitude, theOtherSideLongitude, myLatitude, myLongitude);


            // Both radii are unboxed here and on the next line, so a record with all four
            // coordinates must also carry both radii.
            String minDistance = String.valueOf(MapyouAndroidCommonUtils.getDistanceStringByValue(context, distanceBetweenTwoLocations - callRecord.myRadius.floatValue() - callRecord.theOtherSideRadius.floatValue()));
            String maxDistance = String.valueOf(MapyouAndroidCommonUtils.getDistanceStringByValue(context, callRecord.myRadius.floatValue() + callRecord.theOtherSideRadius.floatValue() + distanceBetweenTwoLocations));


            // set the distance


            String thisScreenDistanceBetweenMeAndTheOtherSideSentence = context.getString(R.string.distance_between_us_with_radius, minDistance, maxDistance);


            sb.append(thisScreenDistanceBetweenMeAndTheOtherSideSentence);
        }

        return sb.toString();

    }

    private boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    /**
     * Builds a static image request, downloads it with Apache HttpClient on the calling thread and
     * writes it to a large file. If the file reaches MINIMUM_THUMBNAIL_FILE_SIZE bytes, it decodes
     * the file, writes a small thumbnail, stores both names on the record and returns the large
     * bitmap. A missing stream, a too-small file (which is deleted) or any exception gives null.
     */
    public Bitmap generateStaticMapImageBitmap(Context context, CallRecord callRecord) {
        try {

            StringBuilder urlBuilder = new StringBuilder("http://api.map.baidu.com/staticimage?");
            int[] staticMapSize = getStaticMapSize(context);
            urlBuilder
                    .append("width=" + staticMapSize[0] + "&height=" + staticMapSize[1]);


            // Marker icons are referenced by absolute URLs built from this folder path.
            String fullImageFolderUrl = MapyouAndroidCommonUtils.getFullURL(context, "/mapyou_china/images");

            /** if we have both locations of me and the other side, center on the other side and show both markers */
            if (callRecord.myLat != null && callRecord.myLng != null && callRecord.theOtherSideLat != null && callRecord.theOtherSideLng != null) {
                // Each point is written as longitude,latitude. Unlike the single-marker branches,
                // which fix zoom 15, no zoom parameter is sent in this branch.
                urlBuilder.append("&center=" + callRecord.theOtherSideLng + "," + callRecord.theOtherSideLat)
                        .append("&markers=" + callRecord.myLng + "," + callRecord.myLat + "|" + callRecord.theOtherSideLng + "," + callRecord.theOtherSideLat)
                        .append("&markerStyles=-1," + fullImageFolderUrl + "/my_location.png,-1|-1," + fullImageFolderUrl + "/the_other_side_location.png,-1");
            }

            /** OK, the other side provided his/her location, get the center based on his/her location */
            else if (callRecord.theOtherSideLat != null && callRecord.theOtherSideLng != null) {
                // My position is missing here, so the image centres on the other side at zoom 15.
                urlBuilder.append("&center=" + callRecord.theOtherSideLng + "," + callRecord.theOtherSideLat + "&zoom=15")
                        .append("&markers=" + callRecord.theOtherSideLng + "," + callRecord.theOtherSideLat)
                        .append("&markerStyles=-1," + fullImageFolderUrl + "/the_other_side_location.png,-1");
            }

            /** the other side lat and lng is invalid, use mine */
            else {
                // Used whenever the other side lacks a coordinate, whether or not mine exist.
                urlBuilder
                        .append("&center=" + callRecord.myLng + "," + callRecord.myLat + "&zoom=15")
                        .append("&markers=" + callRecord.myLng + "," + callRecord.myLat)
                        .append("&markerStyles=-1," + fullImageFolderUrl + "/my_location.png,-1");
            }
            // replace all the symbol "," and "|" seperately with string builder
            String url = urlBuilder.toString().replaceAll(Pattern.quote(","), "%2C").replaceAll(Pattern.quote("|"), "%7C");
            // Commas and pipes were percent-encoded just above as %2C and %7C; a raw pipe is not
            // allowed in the java.net.URI that HttpGet builds from this string.
            Log.d("MAPYOU_ANDROID", "Debug in class BaiduMapService, method generateStaticMapImageBitmap, url = " + url);
            // A new client is made on each call; execute blocks until the response arrives, so
            // this method belongs on a background thread.
            HttpClient httpclient = new DefaultHttpClient();

            // Prepare a request object
            HttpGet httpget = new HttpGet(url);

            // Execute the request
            HttpResponse response;
            response = httpclient.execute(httpget);
            // The status code is only logged. An error body is still written to the file and is
            // rejected only by the size check below.
            Log.d("MAPYOU_ANDROID", new Integer(response.getStatusLine().getStatusCode()).toString());


            // Get hold of the response entity
            HttpEntity entity = response.getEntity();
            Log.d("MAPYOU_ANDROID", "static map content type = " + entity.getContentType() + "; length = " + entity.getContentLength());
            /** create a large static map image file */
            InputStream instream = entity.getContent();
            if (instream != null) {
                // The file name includes the record id, so each record has its own image files,
                // and FileOutputStream overwrites an earlier download for the same record.
                File staticMapImageLargeFile = writeInputStreamIntoLocalFile(context, instream, "cooldian_static_map_large_call_record_id_" + callRecord.getId());

                if (staticMapImageLargeFile != null) {
                    long lengthOfFile = staticMapImageLargeFile.length();
                    // A file smaller than the minimum is treated as not being a map image and is
                    // deleted.
                    if(lengthOfFile >= MapyouAndroidConstants.MINIMUM_THUMBNAIL_FILE_SIZE) {
                        Bitmap staticMapImageLargeBitmap = MapyouAndroidCommonUtils.getBitmapFromImageFile(staticMapImageLargeFile);
                        /** create a small static map image file */
                        File staticMapImageSmallFile = cropAndResizeStaticMapToSmallImage(context, staticMapImageLargeBitmap, callRecord);

                        // manage the corresponding photos in local database
                        setStaticMapImagePathInLocalCallRecord(staticMapImageLargeFile, staticMapImageSmallFile, callRecord);

                        // this method would return large static map bitmap
                        return staticMapImageLargeBitmap;
                    } else {
                        // the file is too small to be a valid static map, delete it
                        staticMapImageLargeFile.delete();
                    }
                }

            }
        } catch (Exception e) {
            Log.e("MAPYOU_ANDROID", "Error in class BaiduMapService, method generateStaticMapImageBitmap: ", e);
        }
        return null;
    }


    /**
     *
     * @param context
     * @param infoWindow
     * @param mPlayer
     * @param infoWindowBaiduMap the helper displayed in the info window popoup
     * @param mMap
     * @param fileName
     * @return Handler interruptedAnimationHandler
     */
    public Handler playVoiceInMap(final Context context, final ViewGroup infoWindow, final InfoWindow infoWindowBaiduMap, final MediaPlayer mPlayer, final BaiduMap mMap, final String fileName) {
        // Each frame change below is followed by hideInfoWindow and showInfoWindow, re-showing the
        // window so the map displays the updated view.
        final ImageView image = (ImageView) infoWindow.findViewById(R.id.map_popup_image);
        image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // 画像表示
        image.setImageResource(R.drawable.voice_0_grey);
        /** set up a customized info window, i.e. InfoWindow */
        mMap.showInfoWindow(infoWindowBaiduMap);
        // h is bound to the calling thread's Looper, so the frame runnable and the stop handler
        // both change views on that thread.
        final Handler h = new Handler();

        /** cycle through the voice animation frames every 300 ms */
        final Thread thread = new Thread() {
            // i is the next frame index, 0 to 3, wrapping from 3 back to 0. This Thread is never
            // started; it is only posted to h as a Runnable, so run executes on h's thread.
            Integer i = 0;
            @Override
            public void run() {
                switch (i) {
                    case 0:
                        image.setImageResource(R.drawable.voice_0_grey);
                        i = 1;
                        break;
                    case 1:
                        image.setImageResource(R.drawable.voice_1_grey);
                        i = 2;
                        break;
                    case 2:
                        image.setImageResource(R.drawable.voice_2_grey);
                        i = 3;
                        break;
                    case 3:
                        image.setImageResource(R.drawable.voice_3_grey);
                        i = 0;
                        break;
                }
                mMap.hideInfoWindow();
                mMap.showInfoWindow(infoWindowBaiduMap);
                // Reposting at the end keeps the loop going every 300 ms. Only
                // h.removeCallbacks(thread), called by the stop handler or on a playback error,
                // ends it.
                h.postDelayed(this, 300);
            }
        };
        // The first frame change comes 300 ms after the call; grey frame 0, set above, shows until
        // then.
        h.postDelayed(thread, 300);

        // Returned so the caller can stop playback from outside. Any message halts the frames and
        // leaves frame 3, and only what 0 also re-shows the window. The flag turns later messages
        // into no-ops, so a completion message after a caller's stop changes nothing.
        final Handler interruptedAnimationHandler = new Handler() {
            boolean isAnimationStopped = false;
            @Override
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);
                if (!isAnimationStopped) {
                    // interupt the animation asap!!!
                    h.removeCallbacks(thread);
                    image.setImageResource(R.drawable.voice_3_grey);

                    /** change the boolean value for efficiency's sake*/
                    isAnimationStopped = true;

                    if (msg.what == 0) {
                        // update the info voice sign
                        mMap.hideInfoWindow();
                        mMap.showInfoWindow(infoWindowBaiduMap);
                    }
                }
            }
        };

        // Completion re-enables the gestures that onPostExecute turned off when playback started.
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer player) {
                // fire a message to handler to stop animation
                interruptedAnimationHandler.sendEmptyMessage(0);

                /** reEnable the ability of map interaction*/
                mMap.getUiSettings().setAllGesturesEnabled(true);
            }
        });

        // The player is prepared and started off the UI thread. Once it plays, map gestures are
        // disabled back on the UI thread until onCompletion or stopVoiceInMap turns them back on. Only an IOException is caught here.
        // In that case the animation is stopped and the message icon is shown instead of a voice
        // frame.
        new AsyncTask<Void, Void, Void>() {

            // Written in doInBackground and read in onPostExecute; AsyncTask runs them in that
            // order, so the background value is seen afterwards.
            Boolean hasError = false;

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    String filePath = MapyouAndroidCommonUtils.getExternalFilePath(context, fileName + ".3gp");
                    mPlayer.setDataSource(filePath);
                    // prepare is synchronous and can block on file access, which is why it runs in
                    // doInBackground.
                    mPlayer.prepare();

                    // play when prepared
                    mPlayer.start();

                    hasError = false;

                } catch (IOException e) {
                    hasError = true;
                    Log.e("MAPYOU_ANDROID", "Error when play voice!", e);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // On error the frames stop and the message icon replaces them; gestures stay on
                // because only the success path turns them off.
                if(hasError) {
                    // interept the current animation asap!!!
                    h.removeCallbacks(thread);
                    image.setImageResource(R.drawable.message_icon_for_group_messaging);

                    /** update the info voice sign*/
                    mMap.hideInfoWindow();
                    mMap.showInfoWindow(infoWindowBaiduMap);
                } else {
                    /** disable all gestures*/
                    mMap.getUiSettings().setAllGesturesEnabled(false);
                }
            }
        }.execute();

        return interruptedAnimationHandler;
    }

    /**
     * this method does the following things:
     * 1. stop the play music and animation
     * 2. re-enable all the interaction with map
     *
     * @param infoWindow
     * @param infoWindowBaiduMap
     * @param mPlayer
     * @param mMap
     */
    public void stopVoiceInMap(final ViewGroup infoWindow, final InfoWindow infoWindowBaiduMap, final MediaPlayer mPlayer, final BaiduMap mMap) {
        // Releases the player outright, so the same MediaPlayer cannot be used again. A released
        // player never reaches onCompletion, which is why gestures are re-enabled here. This sets
        // frame 3 once but does not remove the frame runnable; that is done by a message to the
        // handler returned from playVoiceInMap.
        final ImageView image = (ImageView) infoWindow.findViewById(R.id.map_popup_image);
        image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        /** stop player*/
        mPlayer.release();

        /** animation */
        image.setImageResource(R.drawable.voice_3_grey);

        /** show popup*/
        mMap.hideInfoWindow();
        mMap.showInfoWindow(infoWindowBaiduMap);
        /** reEnable the ability of map interaction*/
        mMap.getUiSettings().setAllGesturesEnabled(true);

    }

    /**
     * ThumbnailUtils.extractThumbnail scales the large map to fill the small dp size, converted to
     * pixels, and centre-crops the overflow, keeping the aspect ratio. Returns null when either
     * input is null, otherwise whatever writeImageToFile returns.
     */
    private File cropAndResizeStaticMapToSmallImage(Context context, Bitmap staticMapImageLargeBitmap, CallRecord callRecord) {
        File staticMapImageSmallFile = null;
        if (staticMapImageLargeBitmap != null && callRecord != null) {
            int smallStaticImageWidthPixel = MapyouAndroidCommonUtils.convertDpToPixel(context, MapyouAndroidConstants.STATIC_MAP_SMALL_WIDTH_DP);
            int smallStaticImageHeightPixel = MapyouAndroidCommonUtils.convertDpToPixel(context, MapyouAndroidConstants.STATIC_MAP_SMALL_HEIGHT_DP);
            Bitmap staticMapSmallBitmap = ThumbnailUtils.extractThumbnail(staticMapImageLargeBitmap, smallStaticImageWidthPixel, smallStaticImageHeightPixel);
            staticMapImageSmallFile =  MapyouAndroidCommonUtils.writeImageToFile(context, staticMapSmallBitmap, "cooldian_static_map_small_call_record_id_" + callRecord.getId() + ".jpg");
        }
        return staticMapImageSmallFile;
    }

    /** manage the corresponding photos in local database */
    private void setStaticMapImagePathInLocalCallRecord(File staticMapImageLargeFile, File staticMapImageSmallFile, CallRecord callRecord) {
        /** set the image path value */
        callRecord.staticMapImagePathLarge = staticMapImageLargeFile == null ? null : staticMapImageLargeFile.getName();
        // Only file names are stored, not full paths, and a null file stores null.
        // getStaticMapThumbnail takes such a name and resolves it through getExternalFilePath.
        callRecord.staticMapImagePathSmall = staticMapImageSmallFile == null ? null : staticMapImageSmallFile.getName();

        /** save it asap */
        callRecord.save();
    }

    /**
     * get the small version of static map of a given call record, return null if the given call record does not have any reference to a static map thumbnail.
     *
     * @param context
     * @param fileNameWithExtension
     * @return
     */
    public Bitmap getStaticMapThumbnail(Context context, String fileNameWithExtension) {
        // Returns null for a null name or for a file that no longer exists, so callers must handle
        // a missing thumbnail.
        if (fileNameWithExtension != null) {
            File staticMapSmallFile = new File(MapyouAndroidCommonUtils.getExternalFilePath(context, fileNameWithExtension));
            if (staticMapSmallFile.exists()) {
                return MapyouAndroidCommonUtils.getBitmapFromImageFile(staticMapSmallFile);

            }
        }
        return null;
    }

    /** size of the Baidu static map image derived from the phone screen size */
    private int[] getStaticMapSize(Context context) {
        // Index 0 is taken as the screen width and index 1 as the height. Example: on a 1440-wide
        // screen, with an adjustment of 40, the width of 1400 is cut to 1024; the height is the
        // screen height scaled by STATIC_MAP_PORTION_OF_HEIGHT and rounded.
        int[] screenSize = MapyouAndroidCommonUtils.getPhoneScreenSize(context);

        // the width and height are capped at 1024 pixels
        int width = screenSize[0] - MapyouAndroidConstants.ADJUST_WIDTH_FOR_STATIC_MAP;

        if(width > 1024) {
          width = 1024;
        }

        // Math.round of a double returns a long, hence the cast; the values are capped only from
        // above.
        int height = (int)Math.round(screenSize[1] * MapyouAndroidConstants.STATIC_MAP_PORTION_OF_HEIGHT);

        if(height > 1024) {
            height = 1024;
        }



        return new int[]{width, height};
    }

    /**
     * method to write the input stream into a file
     *
     * @param context
     * @param in
     * @param imageFileNameWithoutExtension
     */
    private File writeInputStreamIntoLocalFile(Context context, InputStream in, String imageFileNameWithoutExtension) {
        // Null when copying throws partway, so a truncated image is never used; both streams are
        // closed either way. The data is copied in 1024-byte chunks.
        File imageFile = null;
        OutputStream out = null;
        try {
            // set the path for the image file, create the file
            imageFile = MapyouAndroidCommonUtils.getFileByFileName(context, imageFileNameWithoutExtension + ".jpg");

            // write the image file from the input stream
            out = new FileOutputStream(imageFile);
            byte buf[] = new byte[1024];
            int len;
            // read returns -1 only at end of stream, and each pass writes just the len bytes
            // actually read, so a short final read is not padded.
            while ((len = in.read(buf)) != -1)
                out.write(buf, 0, len);
            in.close();
            out.flush();
            out.close();
        } catch (Exception e) {
            Log.e("MAPYOU_ANDROID", "Error in class BaiduMapService, method writeInputStreamIntoLocalFile: ", e);
            imageFile = null;
        } finally {
            // On the normal path both streams were already closed above. Closing them again here
            // has no effect under the Closeable contract, and it closes them when copying failed
            // partway.
            try {
                if (out != null) out.close();
                // The input stream is closed even when the output file could not be opened;
                // IOExceptions from closing are ignored.
                in.close();
            } catch (IOException e) {
            }
        }
        return imageFile;
    }
}
