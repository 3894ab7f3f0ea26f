/*
 * Shows the members of one chosen location group on a map screen. A drop-down of groups decides
 * which group is loaded. Member locations are fetched off the main thread and drawn as markers.
 * Tapping a marker opens an info window whose bubble shows a photo, plays voice or opens message
 * history. onResume reads notification extras and preferences; once the map has loaded it fills
 * the spinner, whose selection runs chooseTheGroupFromDropList and then displayDynamicMap.
 * Background tasks, the broadcast receiver and the marker listener share contactAddressInfoList,
 * markerListInMap and the push-message fields, and the chosen group id is passed between them
 * through the SELECTED_GROUP_ID preference.
 */
package com.belvebex.kanhu.android.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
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
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.utils.DistanceUtil;
import com.belvebex.kanhu.android.R;
import com.belvebex.kanhu.android.common.KanhuAndroidConstants;
import com.belvebex.kanhu.android.common.KanhuAndroidUtils;
import com.belvebex.kanhu.android.listener.MyLocationListener;
import com.belvebex.kanhu.android.service.BaiduMapService;
import com.belvebex.kanhu.android.ui.customview.BaiduMapWrapperLayout;
import com.belvebex.mapyou.lib.android.activity.AbstractNavigationDrawerActivity;
import com.belvebex.mapyou.lib.android.activity.AddNewGroupActivity;
import com.belvebex.mapyou.lib.android.activity.DisplayPhotoActivity;
import com.belvebex.mapyou.lib.android.activity.GroupListActivity;
import com.belvebex.mapyou.lib.android.activity.MessageHistoryListActivity;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;
import com.belvebex.mapyou.lib.android.domain.ContactAddressInfo;
import com.belvebex.mapyou.lib.android.domain.EnumLocationType;
import com.belvebex.mapyou.lib.android.domain.PhoneBookContact;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMemberLocation;
import com.belvebex.mapyou.lib.android.domain.entity.LocationGroup;
import com.belvebex.mapyou.lib.android.http.MapyouRestTemplate;
import com.belvebex.mapyou.lib.android.listener.OnInfoWindowElemTouchListener;
import com.belvebex.mapyou.lib.android.service.GroupLocationService;
import com.belvebex.mapyou.lib.android.service.PhoneBookService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.web.client.RestTemplate;

/**
 * sharedPref and editor, used throughout, are not declared or imported here, so they are inherited
 * from the drawer activity superclass.
 */
public class GroupLocationActivity extends AbstractNavigationDrawerActivity {

  /**
   * Tag values kept on myLocationButton; its click handler compares the current tag with
   * TAG_MY_LOCATION_BUTTON_DISABLED to decide whether to switch location display on or off.
   */
  public static final String TAG_MY_LOCATION_BUTTON_ENABLED = "enabled";
  public static final String TAG_MY_LOCATION_BUTTON_DISABLED = "disabled";
  /**
   * One static service instance is shared by every instance of this activity and by all of its
   * inner tasks.
   */
  private static GroupLocationService groupLocationService = GroupLocationService.getInstance();
  ActionBar ab;
  BaiduMapWrapperLayout mapWrapperLayout;
  ViewGroup infoWindow;
  BaiduMap mMap;
  MapView mapView;
  ImageView myLocationButton;
  MyLocationListener myLocationListener;
  private HorizontalScrollView groupMemberListScrollView;
  LocationGroup selectedLocationGroup;
  View groupLocationHeader;
  View myLocationButtonContainer;
  LinearLayout groupMemberLinearLayout;
  GroupMapOnTouchClickListener onTouchlistener;
  Spinner spinnerGroupNames;
  /**
   * Replaced by a new empty list in displayDynamicMap and filled by displayMarkersAndGetBounds. It
   * can hold null entries, because addMarkerIntoMap returns null for a member without coordinates.
   * animateToFocusMarker scans it for a user's marker.
   */
  List<Marker> markerListInMap;
  View bothMarkerIconContainer;
  ImageView bothMarkerIcon;

  /**
   * Members of the selected group with their latest locations, already converted to map
   * coordinates. Background threads write it (GetContactAddressInfoByGroupId and the marker-click
   * refresh), and the main thread reads it.
   */
  List<ContactAddressInfo> contactAddressInfoList;

  /**
   * The groups from groupLocationService plus one extra trailing entry, whose groupIdOnServer of 0
   * marks it as the group-management item. Spinner positions index straight into this list.
   */
  List<LocationGroup> allLocationGroups;

  View messagingContainer;

  /**
   * Registered in onResume and unregistered in onPause, so broadcasts are handled only while the
   * screen is in the foreground.
   */
  GroupLocationMessageArriveReceiver groupLocationMessageArriveReceiver =
          new GroupLocationMessageArriveReceiver();

  private MediaPlayer mPlayer;

  /**
   * The camera move chosen by displayDynamicMap. When it is null, animateToFocusMarker does
   * nothing.
   */
  MapStatusUpdate animateMapStatus = null;

  /**
   * Returned by playVoiceInMap. stopVoiceAnimation sends it message 0 or 1 to end the voice
   * animation.
   */
  Handler voiceAnimationInterruptedHandler;

  /**
   * Read from the intent extras. When it is true, onResume keeps the current map and skips the
   * reload once.
   */
  private Boolean redirectFromDisplayPhotoActivity = false;

  /**
   * Coordinates taken from a notification intent or a foreground broadcast, where 0.0 means none.
   * displayDynamicMap centres on them once and then resets them to 0.
   */
  Double latFromPushMessage = 0.0D;
  Double lngFromPushMessage = 0.0D;
  EnumLocationType enumLocationTypeFromPushMessage = EnumLocationType.NETWORK;
  /**
   * The user whose marker should be opened after the next redraw, where 0 means none.
   * animateToFocusMarker clears it once that marker is found.
   */
  Long userIdFromPushMessage = 0L;

  /**
   * True whenever onResume found intent extras. In that case animateToFocusMarker opens the
   * matching marker whatever its message type.
   */
  Boolean isFromNotification = false;

  private PhoneBookService phoneBookService = PhoneBookService.getInstance();

  /**
   * Set by the map-loaded callback. Later resumes then fill the spinner at once instead of
   * registering the callback again.
   */
  Boolean mapIsLoaded = false;

  private BaiduMapService baiduMapService = BaiduMapService.getInstance();
  /**
   * Null before the first onResume. On later resumes a stored true value makes onResume return
   * early and keep the map as it is.
   */
  Boolean isGroupLocationDataChangeAndReviewed = null;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Builds the custom action bar header, inflates the layout and wires the buttons. The map's
    // location layer and the group list are set up later, in onResume.
    super.onCreate(savedInstanceState);

    ab = getSupportActionBar();
    ab.setDisplayShowCustomEnabled(true);
    ab.setDisplayShowTitleEnabled(false);
    LayoutInflater inflater = (LayoutInflater) this
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    groupLocationHeader = inflater.inflate(R.layout.group_location_header, null);

    // The header stays hidden until the map-loaded callback in onResume shows it.
    groupLocationHeader.setVisibility(View.GONE);
    ab.setCustomView(groupLocationHeader);

    setContentView(R.layout.group_map_screen);

    mapWrapperLayout = (BaiduMapWrapperLayout) findViewById(R.id.map_relative_layout);

    bothMarkerIconContainer = findViewById(R.id.two_layer_markers_icon_container);

    myLocationButtonContainer = findViewById(R.id.my_location_button_container);

    spinnerGroupNames = (Spinner) findViewById(R.id.group_name_spinner);

    setupRequestGroupLocationButton();
    setupGroupMessageButton();

    myLocationButton = (ImageView) findViewById(R.id.my_location_button);

    bothMarkerIcon = (ImageView) findViewById(R.id.two_layer_markers_icon);

    groupMemberLinearLayout = (LinearLayout) findViewById(R.id.group_map_member_list);

    groupMemberListScrollView =
            (HorizontalScrollView) findViewById(R.id.group_map_member_list_scroll_view);

    // Must run after myLocationButton and myLocationButtonContainer are found, because it sets
    // their image, tag and click listener.
    setupMyLocationButton();

    mapView = (MapView) findViewById(R.id.map);
    mapView.showZoomControls(false);
    // mMap is used from onResume onward, so it has to be assigned here in onCreate.
    mMap = mapView.getMap();
  }

  @Override
  protected void onNewIntent (Intent intent) {
    super.onNewIntent(intent);
    // Replaces the stored intent, so that onResume, which runs next, reads the new notification's
    // extras and not the old ones.
    setIntent(intent);
  }

  @Override
  protected void onResume() {
    // Resumes the map view, reads any notification extras into fields and preferences, and then
    // decides whether to rebuild the group map.
    mapView.onResume();
    super.onResume();

    MapyouAndroidCommonUtils.registerXGPush(this);


    // Reset on every resume, so only an intent that actually carries extras counts as coming from
    // a notification.
    isFromNotification = false;

    Bundle bundle = getIntent().getExtras();
    if (bundle != null) {
      redirectFromDisplayPhotoActivity = bundle.getBoolean(
              "INDICATOR_FROM_DISPLAY_PHOTO_ACTIVITY", false);

      // -1 means the extras hold no group id. Any other value is stored as SELECTED_GROUP_ID, so
      // the spinner selects that group when it is filled.
      Long groupIdFromNotification = bundle.getLong(
              "GROUP_ID", -1L);

      latFromPushMessage = bundle
              .getDouble("LAT_FROM_GROUP_LOCATION_NOTIFICATION", 0);
      lngFromPushMessage = bundle
              .getDouble("LNG_FROM_GROUP_LOCATION_NOTIFICATION", 0);
      enumLocationTypeFromPushMessage = (EnumLocationType) bundle
              .getSerializable("LOCATION_TYPE_FROM_GROUP_LOCATION_NOTIFICATION");

      userIdFromPushMessage = bundle
              .getLong("KEY_INFO_WINDOW_USER_ID", 0L);



      if (!groupIdFromNotification.equals(-1L)) {
        editor.putLong("SELECTED_GROUP_ID", groupIdFromNotification);
        editor.commit();
      }

      // Set for any intent with extras, which includes returning from the photo screen.
      isFromNotification = true;
    }

    mMap.setMyLocationConfigeration(new MyLocationConfiguration(
            MyLocationConfiguration.LocationMode.NORMAL, true, null));
    // A new listener is bound to this map on every resume; the my-location button and
    // disableMyLocationListener both use this instance.
    myLocationListener = new MyLocationListener(getApplicationContext(), mMap);

    registerGroupLocationArriveReceiver();

    // Clear the extras so they are processed only once
    setIntent(new Intent());

  
    if (redirectFromDisplayPhotoActivity) {
      redirectFromDisplayPhotoActivity = false;
    } else {
      if (!isFromNotification) {


        // On the first resume the map is always loaded. On later resumes without notification
        // extras, a stored true value returns early. The value is true after a real group was
        // chosen and false after the management entry was chosen, so coming back from group
        // management reloads the list.
        if (isGroupLocationDataChangeAndReviewed == null) {
          isGroupLocationDataChangeAndReviewed =
                  sharedPref.getBoolean("GROUP_LOCATION_DATA_CHANGE_AND_REVIEWED", false);

        } else {
          isGroupLocationDataChangeAndReviewed =
                  sharedPref.getBoolean("GROUP_LOCATION_DATA_CHANGE_AND_REVIEWED", false);

          if (isGroupLocationDataChangeAndReviewed ) {
            return;
          }
        }
      }



      // Clears any info window left from before the wrapper layout is re-initialised for this
      // load.
      mapWrapperLayout.setInfoWindow(null);
      mapWrapperLayout.init(Color.TRANSPARENT);

      // A fresh info window view is inflated on each reload; messagingContainer, inside it, later
      // receives the bubble's touch listener.
      infoWindow = (ViewGroup) getLayoutInflater().inflate(R.layout.map_popup_view, null);
      messagingContainer = infoWindow.findViewById(R.id.map_popup_container);

      // Filling the spinner triggers a group selection, which redraws markers, so the first time
      // it waits for the map-loaded callback; later resumes run it directly.
      if (mapIsLoaded) {
        setupSpinnerGroupNames();
      } else {
        mMap.setOnMapLoadedCallback(new BaiduMap.OnMapLoadedCallback() {
          @Override
          public void onMapLoaded() {
            groupLocationHeader.setVisibility(View.VISIBLE);
            mapIsLoaded = true;
            setupSpinnerGroupNames();
          }
        });
      }
    }

  }

  private void registerGroupLocationArriveReceiver() {
    LocalBroadcastManager.getInstance(this).registerReceiver(groupLocationMessageArriveReceiver,
            new IntentFilter(
                    MapyouAndroidConstants.INTENT_FINISH_RECEIVE_GROUP_LOCATION));

  }

  private void setupRequestGroupLocationButton() {
    View updateGroupButton = findViewById(R.id.requestGroupLocationView);

    updateGroupButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // Sends the update request for the group currently stored in SELECTED_GROUP_ID, with a
        // progress dialog shown while it runs.
        new SendUpdateGroupLocationRequest().execute();
      }

    });
  }

  private void setupGroupMessageButton() {
    View groupMessageButton = findViewById(R.id.groupMessageView);

    groupMessageButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        Intent intent = new Intent(GroupLocationActivity.this, MessageHistoryListActivity.class);

        // This flag tells the message history screen to open group messaging rather than one
        // member's history.
        intent.putExtra("KEY_INDICATOR_IS_GROUP_MESSAGING", true);

        startActivity(intent);
      }
    });
  }

  private void setupSpinnerGroupNames() {

    new AsyncTask<Void, Void, Void>() {

      @Override
      protected Void doInBackground(Void... params) {

        // Reading the groups happens off the main thread. onPostExecute, on the main thread,
        // builds the adapter from the result.
        allLocationGroups = groupLocationService
                .getAllLocationGroups();

        return null;
      }

      @Override
      protected void onPostExecute(Void aVoid) {
        // The last item of the list opens the group management screens
        LocationGroup addLocationGroup = new LocationGroup();
        addLocationGroup.groupName = getString(R.string.manage_group);
        addLocationGroup.groupIdOnServer = 0L;

        // Appended after the real groups, so the management entry is always the last position in
        // the spinner.
        allLocationGroups.add(addLocationGroup);

        // ArrayAdapter labels each row with its item's toString, so the text shown comes from
        // LocationGroup.toString.
        ArrayAdapter<LocationGroup> groupNameArrayAdapter = new ArrayAdapter<LocationGroup>(
                GroupLocationActivity.this, R.layout.simple_spinner_dropdown_item,
                allLocationGroups
        );

        spinnerGroupNames.setAdapter(groupNameArrayAdapter);


        // The listener is attached before setSelection, so both the selection below and later user
        // choices call chooseTheGroupFromDropList.
        spinnerGroupNames.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
          @Override
          public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            chooseTheGroupFromDropList(position);
          }

          @Override
          public void onNothingSelected(AdapterView<?> parent) {
          }
        });

        // Finds the spinner position of the group id stored in SELECTED_GROUP_ID, using the local
        // id that getPositionIdByGroupId compares.
        spinnerGroupNames.setSelection(getPositionIdByGroupId(sharedPref
                .getLong("SELECTED_GROUP_ID", 0L), allLocationGroups));
      }
    }.execute();
  }

  protected void chooseTheGroupFromDropList(int position) {

    // The position comes from the spinner, so it indexes allLocationGroups, including the trailing
    // management entry.
    selectedLocationGroup = allLocationGroups.get(position);
    Long selectedGroupId = selectedLocationGroup.getId();
    Long groupIdOnServer = selectedLocationGroup.groupIdOnServer;

    // The management entry is recognised by groupIdOnServer being 0. It stores false, so the next
    // resume reloads. If it is the only item, the user has no groups and is sent to create one;
    // otherwise the group list opens.
    if (groupIdOnServer.equals(0L)) {

      editor.putBoolean("GROUP_LOCATION_DATA_CHANGE_AND_REVIEWED", false);

      editor.commit();

      if (allLocationGroups.size() == 1) {
        Intent intent = new Intent(getApplicationContext(),
                AddNewGroupActivity.class);

        intent.putExtra("KEY_NO_GROUP_INDICATOR", true);

        startActivity(intent);
      } else {
        startActivity(new Intent(getApplicationContext(), GroupListActivity.class));
      }

    } else {
      // A real group stores true together with its local id, so later plain resumes keep this map,
      // and SendUpdateGroupLocationRequest targets this group.
      editor.putBoolean("GROUP_LOCATION_DATA_CHANGE_AND_REVIEWED", true);
      editor.putLong("SELECTED_GROUP_ID", selectedGroupId);
      editor.commit();


      // Reads back the id committed just above, which is selectedGroupId.
      displayDynamicMap(sharedPref.getLong(
              "SELECTED_GROUP_ID",
              0L));
    }
  }

  /**
   * A linear search on the local id (getId), not on groupIdOnServer. It returns -1 for a null list
   * or when nothing matches. For example, with local ids 5 and 9 at positions 0 and 1, a groupId
   * of 9 returns 1.
   */
  private int getPositionIdByGroupId(Long groupId, List<LocationGroup> locationGroupList) {

    if (locationGroupList != null) {
      for (int i = 0; i < locationGroupList.size(); i++) {

        if (groupId.equals(locationGroupList.get(i).getId())) return i;
      }
    } else {
      return -1;
    }
    return -1;
  }

  /**
   * Resets the map to group mode, then loads the group's members in the background. The handler
   * picks the camera target once the data arrives. Exceptions thrown while setting this up are
   * only logged.
   */
  protected void displayDynamicMap(long groupId) {

    try {
      displayGroupLocationMenuButton();

      groupMemberListScrollView.setVisibility(View.GONE);

      animateMapStatus = null;
      // Removes every marker, circle, line and oval from the previous group before the new data is
      // drawn.
      mMap.clear();

      markerListInMap = new ArrayList<Marker>();

      // Switches the my-location display and its updates off, and puts the button back in its
      // disabled state, on every group change.
      myLocationButton.setImageResource(R.drawable.my_location_disabled);
      myLocationButton.setTag(TAG_MY_LOCATION_BUTTON_DISABLED);
      mMap.setMyLocationEnabled(false);
      disableMyLocationListener();

      // A new listener starts with no saved circle or marker fields from the previous group.
      onTouchlistener = new GroupMapOnTouchClickListener();
      mMap.setOnMapClickListener(onTouchlistener);
      mMap.setOnMarkerClickListener(onTouchlistener);


      bothMarkerIconContainer.setVisibility(View.GONE);

      // The Handler is created on the main thread, so handleMessage runs there even though
      // GetContactAddressInfoByGroupId sends its message from doInBackground.
      Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

          Handler onClickNonLocationMemberHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
              onTouchlistener.hideWindowAndCircle();
            }
          };

          // Builds the strip of members without locations. Tapping one of them runs
          // onClickNonLocationMemberHandler, which closes any open info window and accuracy
          // circle.
          groupLocationService.setupNonLocationMemberList(GroupLocationActivity.this, groupLocationHeader, contactAddressInfoList, groupMemberLinearLayout, groupMemberListScrollView, onClickNonLocationMemberHandler);

          if ((contactAddressInfoList == null) || (contactAddressInfoList.size() == 0)) {

            Toast.makeText(GroupLocationActivity.this, getString(R.string.group_has_no_member), Toast.LENGTH_SHORT).show();
          } else if (hasNoLocationForAllMembers()) {
            animateMapStatus =
                    MapStatusUpdateFactory.newLatLngZoom(KanhuAndroidUtils.convertCommonLatlngToBaiduLatlng(KanhuAndroidConstants.BEIJING_LAT_LNG, EnumLocationType.GPS), KanhuAndroidConstants.BAIDU_MAP_ZOOM_LEVEL_1);

            // Only on the very first such load: the preference flag is cleared off the main
            // thread, and then an update request is sent so members report their locations.
            if (sharedPref.getBoolean(
                    "FIRST_TIME_REFRESH_GROUP_LOCATION_ACTIVITY", true)) {
              new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {

                  editor
                          .putBoolean(
                                  "FIRST_TIME_REFRESH_GROUP_LOCATION_ACTIVITY",
                                  false);

                  editor.commit();
                  return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                  super.onPostExecute(aVoid);
                  new SendUpdateGroupLocationRequest().execute();
                }
              }.execute();

            }
          } else {
            new AsyncTask<Void, Void, Void>() {

              // Assigned in onPostExecute and then passed to setupBothMarkerButton, which keeps it
              // for its button.
              LatLngBounds latLngBounds;

              @Override
              protected Void doInBackground(Void... params) {

                return null;
              }

              @Override
              protected void onPostExecute(Void result) {
                // Markers and overlays are added to the map on the main thread.
                latLngBounds = displayMarkersAndGetBounds();
                ContactAddressInfo theOnlyOneLocationAmongGroupMembers =
                        getTheOnlyOneLocationAmongGroupMembers();

                // Camera priority: pushed coordinates first (converted using their location type),
                // then a group with exactly one located member, and otherwise the bounds of all
                // the location clusters.
                if ((!latFromPushMessage.equals(0d)) && (!lngFromPushMessage
                        .equals(0d))) {
                  animateMapStatus =
                          MapStatusUpdateFactory.newLatLngZoom(KanhuAndroidUtils.convertCommonLatlngToBaiduLatlng(
                                  new LatLng(latFromPushMessage,
                                          lngFromPushMessage),
                                  enumLocationTypeFromPushMessage), MapyouAndroidConstants.MAP_ZOOM_LEVEL);
                  // Reset after use, so later refreshes of this group do not jump back to the
                  // pushed point.
                  latFromPushMessage = 0d;
                  lngFromPushMessage = 0d;

                } else if ((theOnlyOneLocationAmongGroupMembers != null)) {
                  GroupMemberLocation groupMemberLocation =
                          theOnlyOneLocationAmongGroupMembers.getGroupMemberLocation();

                  // Member coordinates in contactAddressInfoList were already converted after
                  // fetching, so they are used unchanged.
                  animateMapStatus =
                          MapStatusUpdateFactory.newLatLngZoom(new LatLng(groupMemberLocation.lat,
                                  groupMemberLocation.lng), MapyouAndroidConstants.MAP_ZOOM_LEVEL);

                } else {
                  animateMapStatus = MapStatusUpdateFactory.newLatLngBounds(latLngBounds);

                }

                setupBothMarkerButton(latLngBounds);
                // Runs after the markers exist, because it searches markerListInMap for the pushed
                // user's marker.
                animateToFocusMarker();
              }
            }.execute();

          }
        }
      };

      // Starts the fetch. The handler above runs only if the fetch succeeds, since a failure is
      // logged in doInBackground and sends no message.
      new GetContactAddressInfoByGroupId(groupId, handler).execute();
    } catch (Exception e) {
      Log.e("MAPYOU_ANDROID",
              "Error in class MapService, method displayDynamicMap: ", e);
    }
  }

  /**
   * Moves the camera to animateMapStatus. It then looks in markerListInMap for the marker whose
   * stored user id matches userIdFromPushMessage, and opens it as if it had been tapped.
   */
  protected void animateToFocusMarker() {

    if (animateMapStatus != null) {

      mMap.animateMapStatus(animateMapStatus);

      if (!userIdFromPushMessage.equals(0L)) {

        for (Marker marker : markerListInMap) {
          if (marker != null) {
            Bundle extraInfo = marker.getExtraInfo();

            if (extraInfo != null && userIdFromPushMessage
                    .equals(extraInfo.getLong("KEY_INFO_WINDOW_USER_ID", 0L))) {


              // Notification launches open the member's marker in every case. Foreground
              // broadcasts open it only when the location carries a MESSAGE type.
              if (isFromNotification) {
                onTouchlistener.onMarkerClick(marker);
              } else {
                GroupMemberLocation groupMemberLocation = (GroupMemberLocation) extraInfo
                        .getSerializable("KEY_GROUP_MEMBER_LOCATION_IN_MARKER");
                if ((groupMemberLocation != null) && (groupMemberLocation.enumGrMemLocType != null)) {
                  if (groupMemberLocation.enumGrMemLocType.equals(
                          GroupMemberLocation.EnumGrMemLocType.MESSAGE)) {
                    onTouchlistener.onMarkerClick(marker);
                  }
                }
              }

              // Cleared only when a match is found, so a user with no marker stays pending for the
              // next redraw.
              userIdFromPushMessage = 0L;

              break;
            }
          }
        }
      }
    }

  }

  /**
   * Counts members with a latitude and returns that member only when the count is exactly one. For
   * example, [no lat, A, no lat] returns A, and [A, B] returns null once the count reaches 2. An
   * empty list returns null.
   */
  public ContactAddressInfo getTheOnlyOneLocationAmongGroupMembers() {
    int count = 0;
    ContactAddressInfo onlyOneContactAddressInfo = null;
    for (ContactAddressInfo contactAddressInfo : contactAddressInfoList) {
      if (contactAddressInfo.getGroupMemberLocation().lat != null) {
        count++;
        onlyOneContactAddressInfo = contactAddressInfo;
      }

      if (count > 1) {
        onlyOneContactAddressInfo = null;
        break;
      }
    }
    return onlyOneContactAddressInfo;
  }

  /**
   * Returns true when no member has a latitude, including an empty list. It stops at the first
   * member with a latitude, and only the latitude is checked.
   */
  public boolean hasNoLocationForAllMembers() {
    boolean result = true;

    for (ContactAddressInfo contactAddressInfo : contactAddressInfoList) {

      if (contactAddressInfo.getGroupMemberLocation().lat != null) {
        result = false;
        break;
      }
    }
    return result;
  }

  private void setupBothMarkerButton(final LatLngBounds latLngBounds) {
    // Shown only after markers are drawn. The button moves the camera back to the cluster bounds
    // captured at drawing time, not to later data.
    bothMarkerIconContainer.setVisibility(View.VISIBLE);

    bothMarkerIconContainer.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {

        mMap.animateMapStatus(MapStatusUpdateFactory.newLatLngBounds(latLngBounds));

      }
    });
  }

  private void setupMyLocationButton() {
    myLocationButton.setImageResource(R.drawable.my_location_disabled);

    myLocationButton.setTag(TAG_MY_LOCATION_BUTTON_DISABLED);

    myLocationButtonContainer.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // The location client is fetched on every tap, so the on and off branches each work on
        // whatever getMyLocClient returns at that moment.
        LocationManagerProxy mLocClient = KanhuAndroidUtils
                .getMyLocClient(getApplicationContext());

        if (myLocationButton.getTag().equals(TAG_MY_LOCATION_BUTTON_DISABLED)) {

          myLocationButton.setImageResource(R.drawable.my_location_enabled);

          myLocationButton.setTag(TAG_MY_LOCATION_BUTTON_ENABLED);

          mMap.setMyLocationEnabled(true);
          // Requests updates from the "lbs" provider every 2000 ms, with a minimum distance of 0,
          // so an update may come without any movement.
          mLocClient.requestLocationData("lbs",
                  2000L, 0f, myLocationListener);
          // Resets the listener's GPS flag, so a new fix is awaited after each switch-on.
          myLocationListener.setHasObtainedGpsLocation(false);

          mLocClient.setGpsEnable(true);

        } else {

          myLocationButton.setImageResource(R.drawable.my_location_disabled);
          myLocationButton.setTag(TAG_MY_LOCATION_BUTTON_DISABLED);
          mMap.setMyLocationEnabled(false);
          // Switching off removes the listener and then destroys the client, the same steps as
          // disableMyLocationListener.
          mLocClient.removeUpdates(myLocationListener);
          mLocClient.destroy();
        }
      }
    });

  } // end of setupMyLocationButton

  /**
   * Draws one marker per located member. Lone members sit at their location with the triangle and
   * oval icon. A cluster spreads its members sideways, with a line from each one back to an oval
   * at the shared point. The bounds include only the cluster points, not the shifted markers.
   */
  protected LatLngBounds displayMarkersAndGetBounds() {
    LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();


    Map<LatLng, List<ContactAddressInfo>> locationContactAddrInfoMap =
            getLocationContactAddrInfoMap();

    for (Map.Entry<LatLng, List<ContactAddressInfo>> entry : locationContactAddrInfoMap
            .entrySet()) {

      LatLng latLng = entry.getKey();

      boundsBuilder.include(latLng);


      List<ContactAddressInfo> contactAddressInfos = entry.getValue();

      if (contactAddressInfos.size() == 1) {
        ContactAddressInfo contactAddressInfo = contactAddressInfos.get(0);

        // addMarkerIntoMap can return null, which is why animateToFocusMarker skips null entries.
        markerListInMap.add(addMarkerIntoMap(latLng, contactAddressInfo, true));

      } else { // contactAddressInfos.size() > 1

        for (int x = 0; x < contactAddressInfos.size(); x++) {
          ContactAddressInfo contactAddressInfo = contactAddressInfos.get(x);

          // Offsets marker x of the cluster's size around the shared point; see getNewLatLng for
          // the spacing.
          LatLng newLatLng = getNewLatLng(latLng, x, contactAddressInfos.size());

          markerListInMap.add(addMarkerIntoMap(newLatLng, contactAddressInfo, false));

          // Thin blue line from the shifted marker to the original location
          PolylineOptions polylineOptions = new PolylineOptions()
                  .points(Arrays.asList(newLatLng, latLng)).width(1)
                  .color(getResources().getColor(R.color.holo_blue_light)).zIndex(1);
          // The line's zIndex of 1 is below the oval's 2 and the markers' 5, so markers are drawn
          // on top of the lines that lead to them.
          mMap.addOverlay(polylineOptions);
        }

        // An oval marks the original location

        MarkerOptions ovalOptions = new MarkerOptions().position(latLng).zIndex(2);

        int pixelOvalWidth = MapyouAndroidCommonUtils.convertDpToPixel(this, MapyouAndroidConstants.MAP_MARKER_LOCATOR_OVAL_WIDTH_DP);
        int pixelOvalHeight = MapyouAndroidCommonUtils.convertDpToPixel(this, MapyouAndroidConstants.MAP_MARKER_LOCATOR_OVAL_HEIGHT_DP);

        Bitmap ovalBitmap = MapyouAndroidCommonUtils.drawOval(this, pixelOvalWidth,
                pixelOvalHeight);
        BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(ovalBitmap);

        // Anchored at its centre, so the oval sits exactly on the shared location.
        ovalOptions.icon(bitmapDescriptor).perspective(false).anchor(0.5F, 0.5F);

        mMap.addOverlay(ovalOptions);

      } // end of else for more than one member
    } // end of for loop of locationContactAddrInfoMap set

    return boundsBuilder.build();
  }

  /**
   * Returns null, adding nothing, when the member's location lacks a latitude or longitude. The
   * marker title is the name (or the phone number when there is no name) plus an accuracy text,
   * and the bundle carries the fields the info window needs.
   */
  private Marker addMarkerIntoMap(LatLng latLng, ContactAddressInfo contactAddressInfo, boolean needTriangleOval) {
    Marker marker = null;

    if ((contactAddressInfo.getGroupMemberLocation().lat != null) && (contactAddressInfo
            .getGroupMemberLocation().lng != null)) {

      String contactNameLabel = getString(R.string.someone_location,
              contactAddressInfo.getContactName() == null
                      ? contactAddressInfo.getPhoneNumber()
                      : contactAddressInfo.getContactName());
      String networkTypeString;
      EnumLocationType enumLocationType = contactAddressInfo.getGroupMemberLocation().enumLocationType;

      // Any type other than NETWORK is labelled GPS, while a null type is labelled network.
      if ((enumLocationType != null) && (!enumLocationType.equals(EnumLocationType.NETWORK))) {
        networkTypeString = getString(R.string.gps);
      } else {
        networkTypeString = getString(R.string.network);
      }

      String accurateToInfoLabel;
      // Without a radius the accuracy text is empty, so the title ends with the space added when
      // it is built.
      if (contactAddressInfo.getGroupMemberLocation().radius == null) {
        accurateToInfoLabel = "";
      } else {
        accurateToInfoLabel = getString(R.string.accurate_to_meter, networkTypeString,
                contactAddressInfo.getGroupMemberLocation().radius.intValue());
      }

      int infoWindowMarginBottomDp = MapyouAndroidConstants.MAP_INFO_WINDOW_CONTACT_ICON_WITHOUT_TRIANGLE_OVAL_MARGIN_BOTTOM_DP;
      // Icons that carry the triangle and oval are taller, so the info window is lifted 9 dp more
      // to clear them.
      if (needTriangleOval) {
        infoWindowMarginBottomDp =
                infoWindowMarginBottomDp + 9;
      }


      // initParamsPassedIn reads this bundle back when the marker is tapped.
      Bundle bundle = getBundleForMarker(contactAddressInfo,
              infoWindowMarginBottomDp);

      MarkerOptions markerOptions =
              new MarkerOptions().position(latLng).title(contactNameLabel + " " + accurateToInfoLabel)
                      .extraInfo(bundle).zIndex(5);

      // The icon is drawn from the photo, name, phone, creation date and viewed flag, so it
      // changes after onMarkerClick marks a location as viewed.
      Bitmap combinedMarkerIcon = groupLocationService.getContactImageBitmap(this,
              contactAddressInfo.getPhotoIcon(), contactAddressInfo.getContactName(),
              contactAddressInfo.getPhoneNumber(),
              contactAddressInfo.getGroupMemberLocation().createdDate,
              needTriangleOval,
              contactAddressInfo.getGroupMemberLocation().isViewed
      );


      BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromBitmap(combinedMarkerIcon);

      markerOptions.icon(bitmapDescriptor).anchor(MapyouAndroidConstants.MAP_MARKER_ANCHOR[0],
              MapyouAndroidConstants.MAP_MARKER_ANCHOR[1]);

      marker = (Marker) mMap.addOverlay(markerOptions);
    }
    return marker;
  }

  /**
   * All markers are raised 0.0001 in latitude. For an even total, 4: x=0 goes 0.0002 left, x=1
   * 0.0002 right, x=2 0.0006 left, x=3 0.0006 right. For an odd total, 3: x=0 stays on the
   * original longitude, x=1 goes 0.0004 left, x=2 0.0004 right. Neighbours are 0.0004 apart in
   * both cases.
   */
  private LatLng getNewLatLng(LatLng latLng, float x, float total) {
    LatLng newLatLng;

    if (total % 2 == 0) { // even numbers

      double space = (double) 0.0002F + ((int) (x / 2)) * 0.0004F;

      if (x % 2 == 0) // put it on the left, x = 0 for the first one, x % 2 = 0
      {
        newLatLng = new LatLng(latLng.latitude + 0.0001F,
                latLng.longitude - space);
      } else { // put it on the right
        newLatLng = new LatLng(latLng.latitude + 0.0001F,
                latLng.longitude + space);
      }

    } else { // odd number
      double space = ((int) ((x + 1) / 2)) * 0.0004F;

      if (x % 2 == 0) // put it on the right, x = 0 for the first one, x % 2 = 0
      {
        newLatLng = new LatLng(latLng.latitude + 0.0001F,
                latLng.longitude + space);
      } else { // put it on the left
        newLatLng = new LatLng(latLng.latitude + 0.0001F,
                latLng.longitude - space);
      }

    }
    return newLatLng;
  }

  private Bundle getBundleForMarker(ContactAddressInfo contactAddressInfo, int infoWindowMarginBottomDp) {
    // Keys written here must match those read in initParamsPassedIn and, for the user id, in
    // animateToFocusMarker.
    Bundle bundle = new Bundle();

    bundle.putSerializable("KEY_GROUP_MEMBER_LOCATION_IN_MARKER",
            contactAddressInfo.getGroupMemberLocation());
    bundle.putString("KEY_CONTACT_NAME_IN_MARKER",
            contactAddressInfo.getContactName());
    bundle.putString("KEY_PHONE_NUMBER_IN_MARKER",
            contactAddressInfo.getPhoneNumber());
    bundle.putInt("KEY_INFO_WINDOW_MARGIN_BOTTOM_IN_MARKER",
            infoWindowMarginBottomDp);
    bundle.putLong("KEY_INFO_WINDOW_USER_ID",
            contactAddressInfo.getUserId());

    bundle.putBoolean("KEY_MARKER_IN_BUNCH", contactAddressInfo.getIsMarkerInBunch());


    return bundle;
  }

  /**
   * Groups the members whose locations lie within 100 meters of each other under one location.
   * Members without a location are left out.
   */
  private Map<LatLng, List<ContactAddressInfo>> getLocationContactAddrInfoMap() {
    // Greedy clustering. Each located member joins the first existing key within the threshold
    // distance, and otherwise starts a new key at its own point. For example, B within range of A
    // joins A, and C within range of B but not of A starts its own key, because only keys are
    // compared. Joining overwrites the member's lat and lng with the key, so its circle later
    // centres there. Because this is a HashMap, iteration order decides which key wins when two
    // are in range.
    Map<LatLng, List<ContactAddressInfo>> contactAddressInfoMap =
            new HashMap<LatLng, List<ContactAddressInfo>>();

    for (ContactAddressInfo contactAddressInfo : contactAddressInfoList) {
      boolean findDuplicate = false;
      Double latFromInfo = contactAddressInfo.getGroupMemberLocation().lat;
      Double lngFromInfo = contactAddressInfo.getGroupMemberLocation().lng;

      if ((latFromInfo != null) && (lngFromInfo != null)) {
        for (Map.Entry<LatLng, List<ContactAddressInfo>> entry : contactAddressInfoMap.entrySet()) {

          LatLng latLngInKey = entry.getKey();
          List<ContactAddressInfo> contactAddressInfos = entry.getValue();

          // if the distance between the two is less than 100m, these two marker will join into one;

          double distance = DistanceUtil
                  .getDistance(new LatLng(latFromInfo, lngFromInfo), latLngInKey);

          if ((distance >= 0) && (distance < MapyouAndroidConstants.LOCATION_GROUP_TOGETHER_DISTANCE_THRESHOLD)) {
            contactAddressInfo.getGroupMemberLocation().lat = latLngInKey.latitude;
            contactAddressInfo.getGroupMemberLocation().lng = latLngInKey.longitude;

            contactAddressInfos.add(contactAddressInfo);
            findDuplicate = true;
            break;
          }

        }

        if (!findDuplicate) {

          List<ContactAddressInfo> contactAddressInfos = new ArrayList<ContactAddressInfo>(
                  Arrays.asList(contactAddressInfo));

          LatLng latLng =
                  new LatLng((latFromInfo == null ? 0 : latFromInfo),
                          (lngFromInfo == null ? 0 : lngFromInfo));
          contactAddressInfoMap.put(latLng, contactAddressInfos);
        }
      }
    }

    // Every member of a cluster with more than one member is flagged, so tapping it zooms in to
    // the maximum zoom in displayInfoWindow.
    for (List<ContactAddressInfo> contactAddressInfoList : contactAddressInfoMap.values()) {
      if (contactAddressInfoList.size() > 1) {
        for (ContactAddressInfo contactAddressInfo : contactAddressInfoList) {
          contactAddressInfo.setIsMarkerInBunch(true);
        }
      }
    }

    return contactAddressInfoMap;
  }

  /**
   * Handles taps on the map and on markers. It keeps the fields of the last tapped marker's bundle
   * and the accuracy circle drawn for it.
   */
  protected class GroupMapOnTouchClickListener implements

          BaiduMap.OnMarkerClickListener, BaiduMap.OnMapClickListener {

    /**
     * Red outline at alpha 200 of 255 and a nearly transparent red fill at alpha 10 for the
     * accuracy circle.
     */
    final int CIRCLE_LINE_COLOR = Color.argb(200, 255, 68, 68);

    final int CIRCLE_FILL_COLOR = Color.argb(10, 255, 68, 68);

    String contactName;
    String phoneNumber;
    GroupMemberLocation groupMemberLocation;
    private int infoWindowMarginBottomDp;
    Boolean isMarkerInBunch;

    /**
     * Only the most recent circle is kept; hideWindowAndCircle removes it before another window is
     * shown.
     */
    private Circle circle;

    @Override
    public void onMapClick(LatLng latLng) {
      // 触发mMap.setOnMapClickListener事件后，信息窗口清空
      restoreToInitialState();

      // State 1 is also what onPause sends; stopping then releasing the player ends any voice
      // still playing.
      stopVoiceAnimation(1);

      removeMPlayer();

      mMap.getUiSettings().setAllGesturesEnabled(true);
    }

    @Override
    public boolean onMapPoiClick(MapPoi mapPoi) {
      // Returning false leaves POI taps unconsumed.
      return false;
    }

    public void restoreToInitialState() {
      // Puts the header back to group mode, closes the window and circle, and detaches the
      // bubble's touch listener.
      displayGroupLocationMenuButton();

      hideWindowAndUnselectMembersWithoutLocations();

      mapWrapperLayout.setInfoWindow(null);
      messagingContainer.setOnTouchListener(null);

    }

    @Override
    public boolean onMarkerClick(final Marker marker) {
      // Returns true for a marker with a title, meaning the tap was handled here. Null markers, or
      // markers without a title, fall through as unhandled.
      boolean result = false;

      hideWindowAndUnselectMembersWithoutLocations();

      if ((mMap != null) && (marker != null) && (marker.getTitle() != null)) {
        initParamsPassedIn(marker.getExtraInfo());

        try {

          // An unviewed location is first marked viewed, then the group is fetched again and every
          // marker redrawn, so the icon shows the viewed state before the window opens.
          if ((groupMemberLocation.isViewed != null) && !groupMemberLocation.isViewed) {
            new AsyncTask<Void, Void, Void>() {
              @Override
              protected Void doInBackground(Void... params) {

                groupLocationService.updateIsViewedByGroupMemberLocationId(groupMemberLocation.getId());


                contactAddressInfoList = groupLocationService
                        .getLatestContactAddressInfo(
                                getApplicationContext(), sharedPref
                                        .getLong(
                                                "SELECTED_GROUP_ID",
                                                0L));

                KanhuAndroidUtils.convertToBaiduLatLngForContactAddressInfoList(contactAddressInfoList);
                return null;
              }

              @Override
              protected void onPostExecute(Void aVoid) {


                // Runs on the main thread after the refetch; the clear also removes the old circle
                // and lines before they are redrawn.
                mMap.clear();
                displayMarkersAndGetBounds();
                displayInfoWindow(marker);

              }
            }.execute();
          } else {
            displayInfoWindow(marker);
          }
        } catch (Exception e) {
          Log.e("MAPYOU_ANDROID",
                  "Error in class KanhuMapOnMarkerClickListener, method onMarkerClick",
                  e);
        }

        result = true;
      } else {
        result = false;
      }

      return result;
    }

    protected void initParamsPassedIn(Bundle extraInfo) {
      // Fills the listener fields that displayInfoWindow and the bubble's touch listener use; they
      // stay set until the next marker tap.
      groupMemberLocation = (GroupMemberLocation) extraInfo
              .getSerializable("KEY_GROUP_MEMBER_LOCATION_IN_MARKER");
      contactName =
              extraInfo.getString("KEY_CONTACT_NAME_IN_MARKER");
      phoneNumber =
              extraInfo.getString("KEY_PHONE_NUMBER_IN_MARKER");

      infoWindowMarginBottomDp =
              extraInfo.getInt("KEY_INFO_WINDOW_MARGIN_BOTTOM_IN_MARKER");

      isMarkerInBunch = extraInfo.getBoolean("KEY_MARKER_IN_BUNCH");
    }

    protected void displayInfoWindow(Marker marker) {
      String title = marker.getTitle();

      // Switches the header to the tapped member's buttons, the opposite of
      // displayGroupLocationMenuButton.
      groupLocationService.setupIndividualLocationMenuButton(GroupLocationActivity.this,
              groupLocationHeader, phoneNumber, contactName, groupMemberLocation.groupMemberId);

      LatLng position = new LatLng(groupMemberLocation.lat, groupMemberLocation.lng);

      // A zIndex of -1 keeps the circle under the markers. A null radius draws a circle of radius
      // 0.
      circle = (Circle) mMap.addOverlay(new CircleOptions().center(position)
              .zIndex(-1).radius(groupMemberLocation.radius == null ? 0 : groupMemberLocation.radius.intValue())
              .stroke(new Stroke(1, CIRCLE_LINE_COLOR)).fillColor(CIRCLE_FILL_COLOR)
      );


      groupLocationService.setupInfoWindow(GroupLocationActivity.this, infoWindow, title,
              groupMemberLocation.address, groupMemberLocation.enumGrMemLocType, groupMemberLocation.fileName,
              groupMemberLocation.message, infoWindowMarginBottomDp);

      // The wrapper layout gets the same view and position as the InfoWindow below, so it can pass
      // touches on the bubble to messagingContainer.
      mapWrapperLayout.setInfoWindowAndMapLatLng(infoWindow, mMap, marker.getPosition());


      InfoWindow infoWindowBaiduMap = new InfoWindow(infoWindow, marker.getPosition(), 0);

      setupPopUpWindowOnTouchListener(contactName,
              phoneNumber, groupMemberLocation.groupMemberId, infoWindowBaiduMap, groupMemberLocation.enumGrMemLocType, groupMemberLocation.fileName,
              infoWindow, mMap
      );

      mMap.showInfoWindow(infoWindowBaiduMap);

      // Clustered markers zoom to the maximum level so neighbours separate. Otherwise the map
      // zooms in to at least MAP_ZOOM_LEVEL, or keeps the current zoom and only pans.
      if (isMarkerInBunch) {
        mMap.animateMapStatus(MapStatusUpdateFactory
                .newLatLngZoom(position, MapyouAndroidConstants.MAP_MAX_ZOOM_LEVEL));
      } else if (mMap.getMapStatus().zoom < MapyouAndroidConstants.MAP_ZOOM_LEVEL) {
        mMap.animateMapStatus(MapStatusUpdateFactory
                .newLatLngZoom(position, MapyouAndroidConstants.MAP_ZOOM_LEVEL));
      } else {
        mMap.animateMapStatus(MapStatusUpdateFactory
                .newLatLngZoom(position, mMap.getMapStatus().zoom));
      }
    }


    protected void setupPopUpWindowOnTouchListener(final String contactName,
                                                   final String phoneNumber,
                                                   final Long groupMemberId,
                                                   final InfoWindow infoWindowBaiduMap,
                                                   final GroupMemberLocation.EnumGrMemLocType enumGrMemLocType,
                                                   final String fileName,
                                                   final ViewGroup infoWindow,
                                                   final BaiduMap mMap
    ) {
      int backgroundResource;
      int backgroundResourceClick;

      // LOCATION entries, and entries with no type, get the green bubble; every other type gets
      // blue. Each has a darker image used while pressed.
      if ((enumGrMemLocType == null) || (enumGrMemLocType.equals(GroupMemberLocation.EnumGrMemLocType.LOCATION))) {
        backgroundResource = R.drawable.custom_info_bubble_green;
        backgroundResourceClick = R.drawable.custom_info_bubble_green_darker;
      } else {
        backgroundResource = R.drawable.custom_info_bubble_blue;
        backgroundResourceClick = R.drawable.custom_info_bubble_blue_darker;
      }

      messagingContainer.setBackgroundResource(backgroundResource);

      messagingContainer.setOnTouchListener(
              new OnInfoWindowElemTouchListener(messagingContainer,
                      backgroundResource,
                      backgroundResourceClick) {
                @Override
                protected void onClickConfirmed() {

                  // Image types open the photo screen with the file name, passed under the key
                  // "KEY_INDICATOR_IS_GROUP_MESSAGING".
                  if ((enumGrMemLocType != null) && (
                          enumGrMemLocType.equals(GroupMemberLocation.EnumGrMemLocType.IMAGE)
                          || enumGrMemLocType.equals(GroupMemberLocation.EnumGrMemLocType.GROUP_IMAGE))) {
                    Intent intent = new Intent(GroupLocationActivity.this, DisplayPhotoActivity.class);
                    intent.putExtra("KEY_INDICATOR_IS_GROUP_MESSAGING", fileName);
                    startActivity(intent);

                  } else if ((enumGrMemLocType != null) && (
                          enumGrMemLocType.equals(GroupMemberLocation.EnumGrMemLocType.VOICE)
                          || enumGrMemLocType.equals(GroupMemberLocation.EnumGrMemLocType.GROUP_VOICE))) {
                    // A tap while playing stops the voice and its animation (state 0) and drops
                    // the player reference. A tap while not playing starts a new player through
                    // baiduMapService, which returns the handler used to stop the animation.
                    if ((mPlayer != null) && (mPlayer.isPlaying())) {
                      // pause here;
                      if ((mPlayer != null) && (mPlayer.isPlaying())) {


                        baiduMapService.stopVoiceInMap(infoWindow,
                                infoWindowBaiduMap, mPlayer, mMap);

                        stopVoiceAnimation(0);

                        mPlayer = null;
                      }

                    } else { // continue
                      mPlayer = new MediaPlayer();

                      // 监听当播放完成后的事件
                      voiceAnimationInterruptedHandler = baiduMapService.playVoiceInMap(
                              GroupLocationActivity.this, infoWindow,
                              infoWindowBaiduMap, mPlayer, mMap, fileName
                      );
                    }
                  } else {
                    // All other types open this member's message history, identified by member id,
                    // name and phone number.
                    Intent intent = new Intent(GroupLocationActivity.this, MessageHistoryListActivity.class);
                    intent.putExtra(
                            "KEY_GROUP_MEMBER_ID_FOR_MESSAGE_HISTORY",
                            groupMemberId);

                    intent.putExtra(
                            "KEY_CONTACT_NAME_FOR_MESSAGE_HISTORY",
                            contactName);

                    intent.putExtra(
                            "KEY_PHONE_NUMBER_FOR_MESSAGE_HISTORY",
                            phoneNumber);

                    startActivity(intent);
                  }
                }


                @Override
                protected void refreshInfoWindow() {
                  // Hiding and re-showing the same InfoWindow makes the map show the bubble's
                  // changed background.
                  mMap.hideInfoWindow();
                  mMap.showInfoWindow(infoWindowBaiduMap);
                }
              }
      );
    }


    public void hideWindowAndUnselectMembersWithoutLocations() {
      // Also clears the selection in the strip of members without locations, so only one member
      // looks selected.
      hideWindowAndCircle();
      groupLocationService.unselectAllMembersWithoutLocations();
    }

    public void hideWindowAndCircle() {
      mMap.hideInfoWindow();

      // The reference is not cleared, so later calls call remove on the same circle again.
      if (circle != null) {
        circle.remove();
      }
    }
  }

  /**
   * Fetches the latest locations of one group into contactAddressInfoList and converts them to map
   * coordinates. It then sends message 0 to the handler, which does the drawing on the main
   * thread.
   */
  protected class GetContactAddressInfoByGroupId extends AsyncTask<Void, Void, Void> {
    Long groupId;
    Handler handler;

    GetContactAddressInfoByGroupId(Long groupId, Handler handler) {
      this.groupId = groupId;
      this.handler = handler;
    }

    @Override
    protected Void doInBackground(Void... params) {
      try {

        contactAddressInfoList = groupLocationService
                .getLatestContactAddressInfo(getApplicationContext(), groupId);

        KanhuAndroidUtils.convertToBaiduLatLngForContactAddressInfoList(contactAddressInfoList);

        // Sent only after a successful fetch; any exception skips it, and the map stays cleared.
        handler.sendEmptyMessage(0);
      } catch (Exception e) {
        Log.e("MAPYOU_ANDROID",
                "Can not connect to Server when trying to send lat and lng!",
                e);
      }

      return null;
    }
  }

  private class GroupLocationMessageArriveReceiver extends BroadcastReceiver {

    /**
     * Handles a foreground group location broadcast. It stores the pushed point, type and user,
     * then selects that group so the map is redrawn and centred there.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      Bundle bundle = intent.getExtras();

      latFromPushMessage = bundle.getDouble(
              "LAT_FROM_GROUP_LOCATION_FOR_FORGROUND");

      lngFromPushMessage = bundle.getDouble(
              "LNG_FROM_GROUP_LOCATION_FOR_FORGROUND");

      userIdFromPushMessage =
              bundle.getLong("KEY_INFO_WINDOW_USER_ID");

      enumLocationTypeFromPushMessage = (EnumLocationType) bundle
              .getSerializable("LOCATION_TYPE_FROM_GROUP_LOCATION_FOR_FORGROUND");

      Long groupId = bundle.getLong("GROUP_ID");

      int position = getPositionIdByGroupId(groupId, allLocationGroups);

      // The group list is not loaded yet or does not hold the group: nothing to select
      if (position == -1) {
        return;
      }

      // Selecting the position that is already selected does not fire onItemSelected, so the group
      // is re-chosen directly. Any other position goes through the spinner listener.
      if (spinnerGroupNames.getSelectedItemPosition() == position) {
        chooseTheGroupFromDropList(position);
      } else {
        spinnerGroupNames.setSelection(position);
      }
    }
  }

  /**
   * Message 0 is sent when the user stops playback, and 1 on a map tap or pause; the handler from
   * playVoiceInMap acts on it. It does nothing before any voice has played.
   */
  private void stopVoiceAnimation(int messageState) {
    if (voiceAnimationInterruptedHandler != null) {
      voiceAnimationInterruptedHandler.sendEmptyMessage(messageState);
    }
  }

  private void removeMPlayer() {
    if (mPlayer != null) {
      // The reference is cleared after release, so a second call does nothing.
      mPlayer.release();
      mPlayer = null;
    }
  }

  /**
   * Shows the group-wide buttons, hides the single-member ones, and asks for the options menu to
   * be rebuilt.
   */
  protected void displayGroupLocationMenuButton() {

    groupLocationHeader.findViewById(R.id.requestGroupLocationView).setVisibility(
            View.VISIBLE);
    groupLocationHeader.findViewById(R.id.groupMessageView).setVisibility(View.VISIBLE);

    groupLocationHeader.findViewById(R.id.messageHistoryMenuView).setVisibility(
            View.GONE);
    groupLocationHeader.findViewById(R.id.requestIndividualGPSLocationView).setVisibility(
            View.GONE);
    groupLocationHeader.findViewById(R.id.requestIndividualNetworkLocationView).setVisibility(
            View.GONE);

    supportInvalidateOptionsMenu();
  }

  @Override
  protected void onPause() {
    mapView.onPause();
    super.onPause();

    // Undoes onResume's registration, so no broadcast reaches a paused screen.
    LocalBroadcastManager.getInstance(this).unregisterReceiver(
            groupLocationMessageArriveReceiver);

    disableMyLocationListener();

    // Stop the animation
    stopVoiceAnimation(1);

    // Playback is released on pause, so voice never continues after the screen leaves the
    // foreground.
    removeMPlayer();
  }

  @Override
  protected void onDestroy() {
    mapView.onDestroy();
    super.onDestroy();
  }

  /**
   * Removes myLocationListener from the client and destroys it, without touching the button's
   * image or tag.
   */
  private void disableMyLocationListener() {
    LocationManagerProxy myLocClient = KanhuAndroidUtils
            .getMyLocClient(getApplicationContext());

    if (myLocClient != null) {
      myLocClient.removeUpdates(myLocationListener);

      myLocClient.destroy();
    }
  }

  /**
   * Asks the server to request new locations from the selected group's members, showing a modal
   * dialog during the call. The reply maps phone numbers to whether they are registered, and
   * unregistered members are listed afterwards.
   */
  protected class SendUpdateGroupLocationRequest extends AsyncTask<Void, Void, Void> {
    private ProgressDialog progressDialog;
    boolean hasError = false;

    /**
     * Collects "name(phone), " for each unregistered member. For example, two members give "A(1),
     * B(2), ", and after the last comma is removed "A(1), B(2) ".
     */
    StringBuffer unRegUserSb = new StringBuffer();

    @Override
    protected void onPreExecute() {
      super.onPreExecute();

      progressDialog = ProgressDialog.show(GroupLocationActivity.this,
              getApplicationContext().getString(R.string.please_wait),
              getApplicationContext().getString(R.string.updating_location_in_group),
              true);
    }

    @Override
    protected Void doInBackground(Void... params) {

      try {
        RestTemplate restTemplate = new MapyouRestTemplate(
                MapyouAndroidConstants.LONG_TIME_OUT_FOR_SERVER_READ_DATA);

        Long selectedGroupId =
                sharedPref.getLong("SELECTED_GROUP_ID", 0L);

        // When no group is stored (id 0), no request is sent, and onPostExecute shows the success
        // message.
        if (!selectedGroupId.equals(0L)) {
          LocationGroup selectedGroup = groupLocationService
                  .getGroupById(selectedGroupId);

          // The server path ends with the group's groupIdOnServer, not its local id.
          String urlWithPathParam = MapyouAndroidCommonUtils.getFullURL(GroupLocationActivity.this,
                  "/mapyou_china/webservice/group_location/update_location_group_request") + "/" + selectedGroup.groupIdOnServer;

          // get back the unReg users'phone number
          Map<String, Boolean> groupLocationResultMap = restTemplate
                  .getForObject(urlWithPathParam, Map.class);



          for (Map.Entry<String, Boolean> entry : groupLocationResultMap.entrySet()) {

            String phoneNumber = entry.getKey();
            Boolean isRegistered = entry.getValue();

            if (!isRegistered) {
              PhoneBookContact phoneBookContact = phoneBookService
                      .getPhoneBookContactByPhoneNumber(GroupLocationActivity.this, phoneNumber,
                              false, false);

              unRegUserSb.append(
                      phoneBookContact.getDisplayName() + "(" + phoneBookContact.getPhoneNumber() +
                              ")" + ", ");
            }
          }

          if (unRegUserSb.length() > 0) {
            int lastIndexOfComma = unRegUserSb.lastIndexOf(",");
            unRegUserSb.replace(lastIndexOfComma, lastIndexOfComma + 1, "");
          }
        }

      } catch (Exception e) {
        Log.e("MAPYOU_ANDROID",
                "Can not connect to Server when trying to send lat and lng!",
                e);

        // Any failure, including a parse or lookup error, is reported as the server being
        // unreachable.
        hasError = true;
      }

      return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
      super.onPostExecute(aVoid);

      // The dialog is always dismissed before one of three results is shown: an error toast, a
      // dialog naming unregistered members, or a success toast.
      progressDialog.dismiss();

      if (hasError) {
        Toast.makeText(getApplicationContext(), R.string.could_not_reach_server,
                Toast.LENGTH_LONG).show();
      } else if (unRegUserSb.length() > 0) {

        MapyouAndroidCommonUtils.getAndSetupInfoDialog(GroupLocationActivity.this, null,
                getString(R.string.group_members_are_not_registered_title),
                getString(R.string.group_members_are_not_registered, unRegUserSb)
        ).show();
      } else {
        Toast.makeText(getApplicationContext(), R.string.successfully_send_group_update_request,
                Toast.LENGTH_LONG).show();
      }
    }
  }
}
