/*
 * Holds the app's shared values as static members: string keys for stored preferences and for data
 * passed between components, paired defaults, server web-service paths, timing and size
 * thresholds, and slots for component classes. The class has no methods and no instance state, so
 * callers read every member directly by class name. Most path constants are built by appending a
 * suffix to SERVER_WS_URL, and a few names are built from IMAGE_FILE_PREFIX or GOOGLE_API_KEY.
 * Java rejects a forward reference by simple name in a static initializer, so each base constant
 * must stay declared above the constants that use it. The Class fields at the end are the only
 * non-final members, and they hold null until some code assigns them.
 */
package com.belvebex.mapyou.lib.android.common;

import com.belvebex.mapyou.lib.android.domain.EnumLocationVisibility;
import com.belvebex.mapyou.lib.android.domain.EnumNetworkTypeForMapThumbnailDownload;
import com.belvebex.mapyou.lib.android.domain.EnumShowAddressAs;
import com.belvebex.mapyou.lib.android.domain.EnumYesNo;

/**
 * Declares no constructor, so Java supplies a public no-argument one; an instance would carry no
 * state, because every member is static.
 */
public class MapyouAndroidConstants {
	/**
	 * The value equals the constant's name, as with many keys below, so stored text shows which
	 * constant wrote it. Changing the string rather than the name would orphan anything already
	 * saved under the old text.
	 */
	public static final String COOL_DIAN_SHARED_PREFERRENCES = "COOL_DIAN_SHARED_PREFERRENCES";
	public static final String IMAGE_FILE_PREFIX = "cooldian_";
	/**
	 * Resolves to "cooldian_my_own_image.jpg". Because it is built from IMAGE_FILE_PREFIX, editing
	 * the prefix also renames this file, and a file saved under the old name would no longer be
	 * found by this name.
	 */
	public static final String MY_OWN_IMAGE_FILE_NAME = IMAGE_FILE_PREFIX
	        + "my_own_image.jpg";
	/**
	 * Its value, 1888, differs from SELECT_PICTURE's 100, so code that compares a returned int
	 * code against both can tell the two results apart.
	 */
	public static final int CAMERA_REQUEST = 1888;
	/**
	 * 60000 milliseconds is one minute.
	 */
	public static final int NEW_MARKER_THRESH_HOLD_MINI_SECOND = 60000;
	// file name pattern when creating file even when the same file is created
	// again, still file name is different because of the difference in creation
	// time
	public static final String TIME_STAMP_FILE_NAME_PATTERN = "yyyyMMdd_HHmmss";
	/**
	 * 2 * 1000 = 2000 ms. GET_LOCATION_TIMEOUT is 60 * 1000 = 60000 ms, so the timeout spans 60000
	 * / 2000 = 30 of these intervals.
	 */
	public static final long LOCATION_TIMEOUT_CHECK_INTERVAL = 2 * 1000;// 2
																		// seconds
	public static final long GET_LOCATION_TIMEOUT = 60 * 1000;

	/**
	 * The enum default on the next line is kept beside this key. If the enum is stored by name and
	 * read back with valueOf, a name no longer in the enum makes valueOf throw
	 * IllegalArgumentException.
	 */
	public static final String SHARED_PREFERRENCE_NETWORK_TYPE = "SHARED_PREFERRENCE_NETWORK_TYPE";
	public static final EnumNetworkTypeForMapThumbnailDownload DEFAULT_VALUE_NETWORK_TYPE = EnumNetworkTypeForMapThumbnailDownload.WIFI_AND_3G;

	public static final String SHARED_PREFERRENCE_SHOW_ADDRESS_AS = "SHARED_PREFERRENCE_SHOW_ADDRESS_AS";
	public static final EnumShowAddressAs DEFAULT_VALUE_SHOW_ADDRESS_AS = EnumShowAddressAs.MAP_AND_TEXT;

	public static final String SHARED_PREFERRENCE_LOCATION_VISIBILITY = "SHARED_PREFERRENCE_LOCATION_VISIBILITY";
	public static final EnumLocationVisibility DEFAULT_VALUE_LOCATION_VISIBILITY = EnumLocationVisibility.PHONE_BOOK;

	public static final String SHARED_PREFERRENCE_DEBUG_ENABLED = "SHARED_PREFERRENCE_DEBUG_ENABLED";
	/**
	 * A boxed Boolean holding false. Because it is a constant, unboxing it never meets null.
	 */
	public static final Boolean DEFAULT_DEBUG_ENABLED = false;

	/**
	 * Unlike the keys above it, this key has no default declared beside it.
	 */
	public static final String SHARED_PREFERRENCE_MY_ACCOUNT_PRIMARY_KEY = "SHARED_PREFERRENCE_MY_ACCOUNT_PRIMARY_KEY";

	public static final String SHARED_PREFERRENCE_RINGING_SCREEN_VERTICAL_VALUE_FOR_INCOMING_CALL = "SHARED_PREFERRENCE_RINGING_SCREEN_VERTICAL_VALUE_FOR_INCOMING_CALL";
	public static final String SHARED_PREFERRENCE_RINGING_SCREEN_VERTICAL_VALUE_FOR_OUTGOING_CALL = "SHARED_PREFERRENCE_RINGING_SCREEN_VERTICAL_VALUE_FOR_OUTGOING_CALL";

	/**
	 * Read as a fraction, 0.2f is 20 percent. It is the only default declared for both
	 * ringing-screen keys above, the incoming one and the outgoing one.
	 */
	public static final float DEFAULT_RINGING_SCREEN_VERSICAL_PERCENTAGE = 0.2f;

	public static final String GOOGLE_API_KEY = "YOUR_GOOGLE_API_KEY";
	/**
	 * The query already fixes maptype=roadmap and sensor=true and ends with key= followed by
	 * GOOGLE_API_KEY. Any further parameter therefore has to be appended with a leading "&".
	 */
	public static final String GOOGLE_STATIC_MAP_URL = "http://maps.googleapis.com/maps/api/staticmap?maptype=roadmap&sensor=true&key="
	        + GOOGLE_API_KEY;
	// Baidu push
	public static final String BAIDU_PUSH_SERVICE_USER_ID = "BAIDU_PUSH_SERVICE_USER_ID";
	/**
	 * This key and the neighbouring user-id and app-id keys each use their own name as their
	 * value, so the three stay distinct.
	 */
	public static final String BAIDU_PUSH_SERVICE_CHANNEL_ID = "BAIDU_PUSH_SERVICE_CHANNEL_ID";
	public static final String BAIDU_PUSH_SERVICE_APP_ID = "BAIDU_PUSH_SERVICE_APP_ID";

	/**
	 * Unlike its neighbours, the value here is a dotted name rather than the constant's own name.
	 */
	public static final String BAIDU_PUSH_MESSAGING_KEY = "com.baidu.lbsapi.API_KEY";

	// XG push
	public static final String XG_PUSH_SERVICE_TOKEN = "XG_PUSH_SERVICE_TOKEN";

	// google cloud messaging
	public static final String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
	public static final String GCM_RECEIVED_MESSAGE_TYPE = "GCM_RECEIVED_MESSAGE_TYPE";
	public static final String GCM_MESSAGE_MESSAGING = "GCM_MESSAGE_MESSAGING";

	/**
	 * GCM_MESSAGE_MESSAGING, GCM_VOICE_MESSAGING, GCM_IMAGE_MESSAGING and
	 * GCM_MESSAGE_LARGE_MESSAGING all have different values. A type string compared against them
	 * therefore matches at most one kind.
	 */
	public static final String GCM_VOICE_MESSAGING = "GCM_VOICE_MESSAGING";
	public static final String GCM_IMAGE_MESSAGING = "GCM_IMAGE_MESSAGING";
	public static final String GCM_MESSAGE_LARGE_MESSAGING = "GCM_MESSAGE_LARGE_MESSAGING";
	/**
	 * Written in lowercase, unlike most keys here, so any lookup must use this exact lowercase
	 * text.
	 */
	public static final String GCM_INTENT_FILTER_LAT_LNG_MESSAGE = "gcm_intent_filter_lat_lng_message";
	/**
	 * A camelCase value, "callRecord", unlike the uppercase extra keys around it.
	 */
	public static final String GCM_EXTRA_CALL_RECORD = "callRecord";

	// Server URL start
	public static final String SERVER_WS_URL = "/mapyou_china/webservice";
	/**
	 * A sibling path under "/mapyou_china", not under SERVER_WS_URL, so image paths are resolved
	 * outside the web-service prefix.
	 */
	public static final String SERVER_IMAGE_URL = "/mapyou_china/images";
	/**
	 * Resolves to "/mapyou_china/webservice/user/smsAuthRequest". Like every path built from
	 * SERVER_WS_URL, it has no scheme or host.
	 */
	public static final String SMS_AUTH_REQUEST_URL = SERVER_WS_URL
	        + "/user/smsAuthRequest";
	public static final String SMS_AUTH_CODE_URL = SERVER_WS_URL
	        + "/user/validateSmsAuthCode";
	/**
	 * Goes to "/bdpush/register". The next constant goes to "/xgpush/register", so each push
	 * channel has its own registration path.
	 */
	public static final String SERVER_PUSH_REGISTRATION_URL = SERVER_WS_URL
	        + "/bdpush/register";
	public static final String XG_SERVER_PUSH_REGISTRATION_URL = SERVER_WS_URL
	        + "/xgpush/register";
	public static final String REQUEST_LOCATION_INFO_URL = SERVER_WS_URL
	        + "/messaging_based_location/requestLocInfo";
	/**
	 * The message-based timeout path lies under "/messaging_based_location", and the group timeout
	 * on the next constant lies under "/group_location". The two segments must not be swapped.
	 */
	public static final String MESSAGE_BASED_LOCATION_TIME_OUT = SERVER_WS_URL
	        + "/messaging_based_location/locationTimeout";
	public static final String GROUP_LOCATION_TIME_OUT = SERVER_WS_URL
	        + "/group_location/locationTimeout";
	public static final String UPLOAD_LOCATION_INFO_FOR_GROUP_URL = SERVER_WS_URL
	        + "/group_location/uploadLocInfoForGroup";
	public static final String UPLOAD_LOCATION_INFO_URL = SERVER_WS_URL
	        + "/messaging_based_location/uploadLocInfo";
	public static final String REGISTER_USER_URL = SERVER_WS_URL
	        + "/user/registerUser";
	public static final String UPDATE_LAT_LNG_URL = SERVER_WS_URL
	        + "/call_record/updateLatLng";

	/**
	 * Together with GCM_SERVER_UNREGISTRATION_URL, this forms a pair that differs only in the last
	 * segment, "register" versus "unregister".
	 */
	public static final String GCM_SERVER_REGISTRATION_URL = SERVER_WS_URL
	        + "/gcm/register";
	public static final String REQUEST_FILE = SERVER_WS_URL
	        + "/messaging/requestFile";
	public static final String GET_LARGE_MESSAGE = SERVER_WS_URL
	        + "/messaging/getLargeMessage";

	public static final String GCM_SERVER_UNREGISTRATION_URL = SERVER_WS_URL
	        + "/gcm/unregister";
	/**
	 * Although it sits among the URL constants, this and INDIVIDUAL_LOCATION_TYPE are plain marker
	 * strings and are not built from SERVER_WS_URL.
	 */
	public static final String GROUP_LOCATION_TYPE = "GROUP_LOCATION_TYPE";
	public static final String INDIVIDUAL_LOCATION_TYPE = "INDIVIDUAL_LOCATION_TYPE";
	public static final String SENDING_MESSAGE = SERVER_WS_URL
	        + "/messaging/sendMessage";
	public static final String SENDING_VOICE = SERVER_WS_URL
	        + "/messaging/sendVoice";
	public static final String SENDING_PHOTO = SERVER_WS_URL
	        + "/messaging/sendPhoto";
	/**
	 * "lat" is also the value of GCM_BUNDLE_LAT and SENDING_MESSAGE_LAT. Putting two of these into
	 * one map or bundle would make them overwrite each other.
	 */
	public static final String UPDATE_LAT_LNG_LAT = "lat";
	public static final String UPDATE_LAT_LNG_LNG = "lng";
	public static final String UPDATE_LAT_LNG_RADIUS = "radius";
	public static final String UPDATE_LAT_LNG_ADDRESS = "address";
	public static final String UPDATE_LAT_LNG_CALL_RECORD_ID = "callRecordId";
	/**
	 * Same text as GCM_BUNDLE_PHONE_NUMBER, "phoneNumber", so the two names refer to one key
	 * wherever both are used.
	 */
	public static final String REGISTER_PHONE_NUMBER_FIELD_NAME = "phoneNumber";
	public static final String REGISTER_FULL_NAME_FIELD_NAME = "fullName";
	public static final String REGISTER_IMAGE_UPLOAD_FIELD_NAME = "uploadedImage";

	/**
	 * Same text as SENDING_MESSAGE_USER_ID, "userId". Changing one of them does not change the
	 * other.
	 */
	public static final String REGISTER_GCM_USER_ID_FIELD = "userId";
	public static final String REGISTER_GCM_REG_ID_FIELD = "regId";

	/**
	 * "_id" is a conventional primary-key column name on Android, as used by BaseColumns._ID.
	 */
	public static final String PRIMARY_ID = "_id";

	// gcm location parameter
	public static final String GCM_BUNDLE_PHONE_NUMBER = "phoneNumber";
	public static final String GCM_BUNDLE_CREATED_DATE = "createdDate";
	/**
	 * An uppercase literal, "LATLNG", unlike the self-named GCM type keys below it.
	 */
	public static final String GCM_LAT_LNG_TYPE = "LATLNG";
	public static final String GCM_REQUEST_LOCATION_TYPE = "GCM_REQUEST_LOCATION_TYPE";
	public static final String GCM_REQUEST_GROUP_LOCATION_TYPE = "GCM_REQUEST_GROUP_LOCATION_TYPE";
	public static final String GCM_RECEIVE_GROUP_LOCATION_TYPE = "GCM_RECEIVE_GROUP_LOCATION_TYPE";

	public static final String GCM_BUNDLE_LAT = "lat";
	public static final String GCM_BUNDLE_LNG = "lng";
	public static final String INCOMING_FLAG_KEY = "INCOMING_FLAG_KEY";
	public static final String KEY_PHONE_NUMBER = "KEY_PHONE_NUMBER";
	public static final String CALL_STATUS_KEY = "CALL_STATUS_KEY";
	public static final String RINGING_PHONE_NUMBER_KEY = "RINGING_PHONE_NUMBER_KEY";
	// for shared preference
	public static final String SHARED_PREFERRENCE_USER_PHONE_NUMBER = "SHARED_PREFERRENCE_USER_PHONE_NUMBER";
	/**
	 * Each KEY_*_IN_MARKER value is distinct from the others, so they can all be stored side by
	 * side for one marker without colliding.
	 */
	public static final String KEY_RADIUS_IN_MARKER = "KEY_RADIUS_IN_MARKER";
	public static final String KEY_LAT_IN_MARKER = "KEY_LAT_IN_MARKER";
	public static final String KEY_LNG_IN_MARKER = "KEY_LNG_IN_MARKER";
	public static final String KEY_ADDRESS_IN_MARKER = "KEY_ADDRESS_IN_MARKER";
	public static final String KEY_PHONE_NUMBER_IN_MARKER = "KEY_PHONE_NUMBER_IN_MARKER";
	public static final String KEY_CONTACT_NAME_IN_MARKER = "KEY_CONTACT_NAME_IN_MARKER";
	public static final String KEY_CONTACT_NAME = "KEY_CONTACT_NAME";
	public static final String KEY_IS_VIEWED_IN_MARKER = "KEY_IS_VIEWED_IN_MARKER";
	public static final String KEY_MARKER_IN_BUNCH = "KEY_MARKER_IN_BUNCH";
	public static final String KEY_MESSAGING_IN_MARKER = "KEY_MESSAGING_IN_MARKER";
	/**
	 * The longitude key is declared before the latitude key, but their order does not matter,
	 * because each is an independent literal.
	 */
	public static final String KEY_THE_OTHER_SIDE_LNG = "KEY_THE_OTHER_SIDE_LNG";
	public static final String KEY_THE_OTHER_USER_CONTACT_NAME = "KEY_THE_OTHER_USER_CONTACT_NAME";
	public static final String KEY_THE_OTHER_SIDE_LAT = "KEY_THE_OTHER_SIDE_LAT";
	public static final String KEY_THE_OTHER_SIDE_USER = "KEY_THE_OTHER_SIDE_USER";
	public static final String KEY_CALL_RECORD = "KEY_CALL_RECORD";
	public static final String KEY_GROUP_MEMBER_LOCATION = "KEY_GROUP_MEMBER_LOCATION";
	public static final String KEY_GROUP_NAME = "KEY_GROUP_NAME";
	public static final String KEY_TRUST_LIST_STRING = "KEY_TRUST_LIST_STRING";
	public static final String KEY_WS_THE_OTHER_SIDE_USER = "KEY_WS_THE_OTHER_SIDE_USER";
	public static final String KEY_WS_MY_CALL_RECORD_ID = "KEY_WS_MY_CALL_RECORD_ID";
	public static final String KEY_MAP_WS_CALL_RECORD_THE_OTHER_SIDE_USER_LOCAL_USER = "KEY_MAP_WS_CALL_RECORD_THE_OTHER_SIDE_USER_LOCAL_USER";
	public static final String KEY_GCM_REQUEST_LOCATION_LAT = "KEY_GCM_REQUEST_LOCATION_LAT";
	public static final String KEY_GCM_REQUEST_LOCATION_LNG = "KEY_GCM_REQUEST_LOCATION_LNG";
	public static final String KEY_GCM_REQUEST_LOCATION_RADIUS = "KEY_GCM_REQUEST_LOCATION_RADIUS";
	public static final String KEY_GCM_REQUEST_LOCATION_ADDRESS = "KEY_GCM_REQUEST_LOCATION_ADDRESS";
	// common
	public static final String KEY_INFO_WINDOW_USER_ID = "KEY_INFO_WINDOW_USER_ID";
	/**
	 * Keys for bitmaps kept apart from the text keys around them, so the values are looked up by
	 * these exact names.
	 */
	public static final String KEY_STATIC_MAP_IMAGE_BITMAP = "KEY_STATIC_MAP_IMAGE_BITMAP";
	public static final String KEY_GROUP_MEMBER_ID_IN_MARKER = "KEY_GROUP_MEMBER_ID_IN_MARKER";
	public static final String KEY_LOCATION_TIME_OUT_INDICATOR = "KEY_LOCATION_TIME_OUT_INDICATOR";
	public static final String KEY_GROUP_MEMBER_LIST = "KEY_GROUP_MEMBER_LIST";
	public static final String KEY_CALL_RECORD_ID = "KEY_CALL_RECORD_ID";
	public static final String KEY_PHOTO_FILE_NAME = "KEY_PHOTO_FILE_NAME";
	public static final String KEY_INDICATOR_IS_GROUP_MESSAGING = "KEY_INDICATOR_IS_GROUP_MESSAGING";
	public static final String KEY_PHONE_NUMBER_FOR_MESSAGE_HISTORY = "KEY_PHONE_NUMBER_FOR_MESSAGE_HISTORY";
	public static final String KEY_CONTACT_NAME_FOR_MESSAGE_HISTORY = "KEY_CONTACT_NAME_FOR_MESSAGE_HISTORY";
	public static final String KEY_GROUP_MEMBER_ID_FOR_MESSAGE_HISTORY = "KEY_GROUP_MEMBER_ID_FOR_MESSAGE_HISTORY";
	public static final String KEY_GROUP_MEMBER_LOCATION_IN_MARKER = "KEY_GROUP_MEMBER_LOCATION_IN_MARKER";
	public static final String KEY_GROUP_MEMBER_LOC_TYPE_IN_MARKER = "KEY_GROUP_MEMBER_LOC_TYPE_IN_MARKER";
	public static final String KEY_IS_REMOTE_USER_CHANGED = "KEY_IS_REMOTE_USER_CHANGED";
	public static final String KEY_NO_GROUP_INDICATOR = "KEY_NO_GROUP_INDICATOR";
	public static final String KEY_INFO_WINDOW_MARGIN_BOTTOM_IN_MARKER = "KEY_INFO_WINDOW_MARGIN_BOTTOM_IN_MARKER";
	public static final String KEY_PHOTO_THUMBNAIL_BITMAP = "KEY_PHOTO_THUMBNAIL_BITMAP";
	public static final String KEY_MAP_PHOTO_BITMAP = "KEY_MAP_PHOTO_BITMAP";
	/**
	 * Kept distinct from POLL_SLEEP_SECONDS_CALL_OUT and POLL_SLEEP_SECONDS_CALL_IN, which hold
	 * sleep values rather than a key.
	 */
	public static final String KEY_POLLING_TIMES = "KEY_POLLING_TIMES";
	// for intent
	public static final String INTENT_KEY_PHONE_NUMBER_PROFILE_DETAIL = "INTENT_KEY_PHONE_NUMBER_PROFILE_DETAIL";

	public static final String INTENT_KEY_PHONE_NUMBER = "INTENT_KEY_PHONE_NUMBER";
	public static final String INTENT_KEY_CONTACT_NAME = "INTENT_KEY_CONTACT_NAME";
	public static final String INTENT_KEY_GROUP_MEMBER_ID = "INTENT_KEY_GROUP_MEMBER_ID";
	public static final String INTENT_GLOBAL_BROADCAST_RECEIVER = "INTENT_GLOBAL_BROADCAST_RECEIVER";
	public static final String GLOBAL_BROADCAST_TYPE = "GLOBAL_BROADCAST_TYPE";
	public static final String INTENT_FILTER_FINISH_MESSAGE_RECEIVER = "INTENT_FILTER_FINISH_MESSAGE_RECEIVER";
	public static final String INTENT_FINISH_RECEIVE_GROUP_LOCATION = "INTENT_FINISH_RECEIVE_GROUP_LOCATION";
	public static final String INTENT_LOCATION_TIMEOUT_BROADCAST_RECEIVER = "INTENT_LOCATION_TIMEOUT_BROADCAST_RECEIVER";
	public static final String INTENT_GET_LOCATION_BROADCAST_RECEIVER = "INTENT_GET_LOCATION_BROADCAST_RECEIVER";

	// my location result
	public static final String GET_MY_LOCATION_LAT = "GET_MY_LOCATION_LAT";
	/**
	 * GET_MY_LOCATION_LAT, GET_MY_LOCATION_LNG, GET_MY_LOCATION_RADIUS, GET_MY_LOCATION_ADDRESS
	 * and GET_MY_LOCATION_ENUM_LOCATION_TYPE form one set of result keys with distinct values.
	 */
	public static final String GET_MY_LOCATION_LNG = "GET_MY_LOCATION_LNG";
	public static final String GET_MY_LOCATION_RADIUS = "GET_MY_LOCATION_RADIUS";
	public static final String GET_MY_LOCATION_ADDRESS = "GET_MY_LOCATION_ADDRESS";
	public static final String GET_MY_LOCATION_ENUM_LOCATION_TYPE = "GET_MY_LOCATION_ENUM_LOCATION_TYPE";

	/**
	 * A single int, 200, used for both thumbnail dimensions.
	 */
	public static final int SCREEN_PHOTO_THUMNNAIL_SIZE = 200;

	/**
	 * Both operands are cast to double because int division 30 / 170 would give 0. With the casts
	 * the value is about 0.176.
	 */
	public static final double STATIC_MAP_PORTION_OF_HEIGHT = (double) 30 / (double) 170;
	/**
	 * The two divisor-like ratios differ, 7 and 5. A 2800-pixel side divided by each gives 400 and
	 * 560.
	 */
	public static final int RESIZE_PHOTO_TO_SMALL_RATIO = 7;
	public static final int RESIZE_PHOTO_TO_SMALL_RATIO_FOR_DISPLAY = 5;

	/**
	 * A 60 by 60 size in dp. The pixel count depends on screen density, for example 120 pixels per
	 * side at density 2.0.
	 */
	public static final int STATIC_MAP_SMALL_WIDTH_DP = 60;
	public static final int STATIC_MAP_SMALL_HEIGHT_DP = 60;

	/**
	 * The average threshold, 8, is set above the single-reading threshold, 6, on the next line.
	 */
	public static final int MINIMUM_AVERAGE_SIGNAL_STRENGTH = 8;
	public static final int MINIMUM_SIGNAL_STRENGTH = 6;
	public static final String GO_BACK_FROM_INTERNAL_PAGE = "GO_BACK_FROM_INTERNAL_PAGE";

	public static final String FIRST_TIME_REFRESH_GROUP_LOCATION_ACTIVITY = "FIRST_TIME_REFRESH_GROUP_LOCATION_ACTIVITY";

	public static final String FROM_MY_LOCATION_ACTIVITY = "FROM_MY_LOCATION_ACTIVITY";
	public static final String FROM_MESSAGE_HISTORY_LIST_ACTIVITY = "FROM_MESSAGE_HISTORY_LIST_ACTIVITY";

	public static final String INDICATOR_FROM_MESSAGE_HISTORY_ACTIVITY = "INDICATOR_FROM_MESSAGE_HISTORY_ACTIVITY";

	public static final String INDICATOR_FROM_DISPLAY_PHOTO_ACTIVITY = "INDICATOR_FROM_DISPLAY_PHOTO_ACTIVITY";

	public static final String CALL_MAKING_EVENT_URL = SERVER_WS_URL
	        + "/user/callMakingEvent";

	public static final String GET_THE_OTHER_SIDE_CALL_RECORD = SERVER_WS_URL
	        + "/call_record/getTheOtherSideCallRecord";

	public static final String ADD_GROUP_MEMBER = SERVER_WS_URL
	        + "/group_location/addGroupMember";

	public static final String DELETE_GROUP_MEMBER = SERVER_WS_URL
	        + "/group_location/deleteGroupMember";

	/**
	 * Uses "add_new_group" with underscores, while its neighbours use camelCase segments such as
	 * "addGroupMember". Each path has to be written exactly as given.
	 */
	public static final String ADD_NEW_LOCATION_GROUP = SERVER_WS_URL
	        + "/group_location/add_new_group";

	public static final String DELETE_GROUP = SERVER_WS_URL
	        + "/group_location/deleteGroup";

	/**
	 * The group-wide request and the per-member request in the next constant differ only in the
	 * final segment.
	 */
	public static final String UPDATE_GROUP_LOCATION_REQUEST = SERVER_WS_URL
	        + "/group_location/update_location_group_request";

	public static final String UPDATE_INDIVIDUAL_LOCATION_IN_GROUP_REQUEST = SERVER_WS_URL
	        + "/group_location/update_individual_location_in_group_request";

	public static final String UPDATE_GROUP_NAME = SERVER_WS_URL
	        + "/group_location/updateGroupName";

	public static final String SELECTED_GROUP_ID = "SELECTED_GROUP_ID";

	public static final String ACCESS_GUIDE_1_GUID_2 = "ACCESS_GUIDE_1_GUID_2";
	public static final String SHARED_PREFERRENCE_FIRST_GPS_POSITIONING = "SHARED_PREFERRENCE_FIRST_GPS_POSITIONING";

	public static final String SHARED_PREFERRENCE_FIRST_LAUNCH_INDICATOR = "SHARED_PREFERRENCE_FIRST_LAUNCH_INDICATOR";

	public static final String SHARED_PREFERRENCE_FIRST_CALL_LOCATION_SHARING_INFO = "SHARED_PREFERRENCE_FIRST_CALL_LOCATION_SHARING_INFO";

	/**
	 * The border is 7 for a member icon without a location and 3 for a map marker icon on the next
	 * line.
	 */
	public static final int MEMBER_WITHOUT_LOCATION_PHOTO_ICON_BORDER_SIZE = 7;
	public static final int MAP_MARKER_PHOTO_ICON_BORDER_SIZE = 3;
	/**
	 * A 50 by 50 dp target; as dp, the pixel size scales with screen density.
	 */
	public static final int TARGET_PHOTO_HEIGHT_FOR_MARKER_IN_MAP_DP = 50;
	public static final int TARGET_PHOTO_WIDTH_FOR_MARKER_IN_MAP_DP = 50;

	/**
	 * An upper bound of 1000 call histories.
	 */
	public static final int MAX_NUMBER_OF_CALL_HISTORIES = 1000;

	/**
	 * A literal made of commas followed by dots. String.split would read each dot as a regex
	 * wildcard that matches any character, so splitting on it is not a literal match unless it is
	 * quoted.
	 */
	public static final String MOBILE_INFO_DELIMITER = ",,,,,,.....";

	/**
	 * A boxed Integer holding 50. Comparing two boxed Integers with == checks identity, not value.
	 */
	public static final Integer NUMBER_OF_MESSAGING_LOCATION_HISTORY_OFFSET = 50;

	public static final String IS_SHORTCUT_ICON_CREATED = "IS_SHORTCUT_ICON_CREATED";

	public static final String SHARED_PREFERRENCE_GUIDE_FINISHED = "SHARED_PREFERRENCE_GUIDE_FINISHED";

	// call location sharing plugin
	public static final String CALL_LOCATION_SHARING_PLUGIN_ENABLE_KEY = "CALL_LOCATION_SHARING_PLUGIN_ENABLE_KEY";
	/**
	 * Both plugin flags start false, this one and INDIVIDUAL_LOCATION_PLUGIN_INITIAL.
	 */
	public static final boolean CALL_LOCATION_SHARING_PLUGIN_INITIAL = false;

	// location sharing plugin for an individual
	public static final String INDIVIDUAL_LOCATION_PLUGIN_ENABLE_KEY = "INDIVIDUAL_LOCATION_PLUGIN_ENABLE_KEY";
	public static final boolean INDIVIDUAL_LOCATION_PLUGIN_INITIAL = false;

	public static final String INDIVIDUAL_LOCATION_TYPE_KEY = "INDIVIDUAL_LOCATION_TYPE_KEY";

	public static final int SMALL_SCREEN_WIDTH = 350;

	/**
	 * 5 * 60 * 1000 = 300000 ms, five minutes, computed as an int and widened to long.
	 */
	public static final long GROUP_INTERVAL_BETWEEN_CALL_HISTORY = 5 * 60 * 1000;// in
																					// milliseconds

	public static final String SHARED_PREFERRENCE_FIRST_INDIVIDUAL_LOCATION_INFO = "SHARED_PREFERRENCE_FIRST_INDIVIDUAL_LOCATION_INFO";
	public static final String SHARED_PREFERRENCE_FIRST_MEMBER_ICON_WITHOUT_LOCATION = "SHARED_PREFERRENCE_FIRST_MEMBER_ICON_WITHOUT_LOCATION";

	// sleep time between polls, in seconds
	public static final int[] POLL_SLEEP_SECONDS_CALL_OUT = new int[] { 12, 10,
	        10 };

	/**
	 * Call-out sleeps sum to 12 + 10 + 10 = 32 seconds and call-in sleeps to 5 + 10 + 10 = 25
	 * seconds. Both arrays have three entries.
	 */
	public static final int[] POLL_SLEEP_SECONDS_CALL_IN = new int[] { 5, 10,
	        10 };

	/**
	 * A double, 100, with no unit given in the code.
	 */
	public static final double LOCATION_GROUP_TOGETHER_DISTANCE_THRESHOLD = 100;

	public static final int ADJUST_WIDTH_FOR_STATIC_MAP = 20;

	/**
	 * A boxed Integer of 400 milliseconds.
	 */
	public static final Integer LOADING_MIN_TIME_MILILIS = 400;

	/**
	 * Ends with "?", so the first parameter follows it directly without a leading "&".
	 */
	public static final String BAIDU_STATIC_MAP_URI = "http://api.map.baidu.com/staticimage?";

	/**
	 * The default zoom of 15 sits below the cap of 19 on the next line.
	 */
	public static final int MAP_ZOOM_LEVEL = 15;
	public static final int MAP_MAX_ZOOM_LEVEL = 19;

	public static final String MOBILE_INFO = "mobileInfo";
	public static final String MY_MARKER_ID = "MY_MARKER_ID";
	/**
	 * A camelCase value, "theOtherSideMarker", unlike MY_MARKER_ID, whose value equals its own
	 * name.
	 */
	public static final String THE_OTHER_SIDE_MARKER_ID = "theOtherSideMarker";

	/**
	 * Joining a base name with PHOTO_FILE_SMALL and JPG_FILE_SUFFIX gives, for example,
	 * "photo_small.jpg". PHOTO_FILE_LARGE gives "photo_large.jpg".
	 */
	public static final String PHOTO_FILE_SMALL = "_small";
	public static final String PHOTO_FILE_LARGE = "_large";
	public static final String JPG_FILE_SUFFIX = ".jpg";
	public static final String THREEGP_SUFFIX = ".3gp";

	public static final String LAT_FROM_GROUP_LOCATION_NOTIFICATION = "LAT_FROM_GROUP_LOCATION_NOTIFICATION";
	public static final String LNG_FROM_GROUP_LOCATION_NOTIFICATION = "LNG_FROM_GROUP_LOCATION_NOTIFICATION";

	/**
	 * Foreground latitude, longitude and location-type keys are separate from the notification
	 * ones, so the two paths do not overwrite each other's values.
	 */
	public static final String LAT_FROM_GROUP_LOCATION_FOR_FORGROUND = "LAT_FROM_GROUP_LOCATION_FOR_FORGROUND";
	public static final String LNG_FROM_GROUP_LOCATION_FOR_FORGROUND = "LNG_FROM_GROUP_LOCATION_FOR_FORGROUND";
	public static final String LOCATION_TYPE_FROM_GROUP_LOCATION_NOTIFICATION = "LOCATION_TYPE_FROM_GROUP_LOCATION_NOTIFICATION";
	public static final String LOCATION_TYPE_FROM_GROUP_LOCATION_FOR_FORGROUND = "LOCATION_TYPE_FROM_GROUP_LOCATION_FOR_FORGROUND";
	public static final int FIRST_POLLING_FAIL_MESSAGE_VALUE = 111;
	public static final String MESSAGE_TYPE_FOR_MAP = "MESSAGE_TYPE_FOR_MAP";
	public static final String LOCATION_TYPE_FOR_MAP = "LOCATION_TYPE_FOR_MAP";

	public static final String GROUP_ID = "GROUP_ID";
	/**
	 * A count of 1.
	 */
	public static final int NUMBER_OF_CHECKING_LOCATION = 1;

	// key for messaging location info
	public static final String MESSAGING_LOC_INFO_ADDRESS = "MESSAGING_LOC_INFO_ADDRESS";
	/**
	 * The MESSAGING_LOC_INFO_* values all equal their own names and are therefore distinct from
	 * the UPLOAD_LOC_INFO_* set below.
	 */
	public static final String MESSAGING_LOC_INFO_LNG = "MESSAGING_LOC_INFO_LNG";
	public static final String MESSAGING_LOC_INFO_LAT = "MESSAGING_LOC_INFO_LAT";
	public static final String MESSAGING_LOC_INFO_MESSAGE = "MESSAGING_LOC_INFO_MESSAGE";
	public static final String MESSAGING_LOC_INFO_FILE_NAME = "MESSAGING_LOC_INFO_FILE_NAME";
	public static final String MESSAGING_LOC_INFO_RECEIVED_TIME = "MESSAGING_LOC_INFO_RECEIVED_TIME";
	public static final String MESSAGING_LOC_INFO_GR_MEM_LOC_TYPE = "MESSAGING_LOC_INFO_GR_MEM_LOC_TYPE";
	public static final String MESSAGING_LOC_INFO_RADIUS = "MESSAGING_LOC_INFO_RADIUS";
	public static final String MESSAGING_LOC_INFO_TYPE = "MESSAGING_LOC_INFO_TYPE";
	/**
	 * Indicator and type keys come in pairs, one pair for message-based location timeouts and one
	 * for group location timeouts.
	 */
	public static final String GCM_MESSAGE_BASED_LOCATION_TIMEOUT_INDICATOR = "GCM_MESSAGE_BASED_LOCATION_TIMEOUT_INDICATOR";
	public static final String GCM_MESSAGE_BASED_LOCATION_TIMEOUT_TYPE = "GCM_MESSAGE_BASED_LOCATION_TIMEOUT_TYPE";
	public static final String GCM_GROUP_LOCATION_TIMEOUT_INDICATOR = "GCM_GROUP_LOCATION_TIMEOUT_INDICATOR";
	public static final String GCM_GROUP_LOCATION_TIMEOUT_TYPE = "GCM_GROUP_LOCATION_TIMEOUT_TYPE";
	public static final String SHARED_PREFERRENCE_GET_LOCATION_WHEN_SENDING_MESSAGE = "SHARED_PREFERRENCE_GET_LOCATION_WHEN_SENDING_MESSAGE";

	/**
	 * These upload keys mirror the messaging ones, adding an id, a location type and a requester
	 * phone number.
	 */
	public static final String UPLOAD_LOC_INFO_ADDRESS = "UPLOAD_LOC_INFO_ADDRESS";
	public static final String UPLOAD_LOC_INFO_LNG = "UPLOAD_LOC_INFO_LNG";
	public static final String UPLOAD_LOC_INFO_LAT = "UPLOAD_LOC_INFO_LAT";
	public static final String UPLOAD_LOC_INFO_RADIUS = "UPLOAD_LOC_INFO_RADIUS";
	public static final String UPLOAD_LOC_INFO_MESSAGE_BASED_LOCATION_ID = "UPLOAD_LOC_INFO_MESSAGE_BASED_LOCATION_ID";
	public static final String UPLOAD_LOC_INFO_RECEIVED_TIME = "UPLOAD_LOC_INFO_RECEIVED_TIME";
	public static final String UPLOAD_LOC_INFO_LOCATION_TYPE = "UPLOAD_LOC_INFO_LOCATION_TYPE";
	public static final String UPLOAD_LOC_INFO_REQUESTER_PHONE_NUMBER = "UPLOAD_LOC_INFO_REQUESTER_PHONE_NUMBER";
	public static final String MESSAGING_SENDER_PHONE_NUMBER = "MESSAGING_SENDER_PHONE_NUMBER";
	/**
	 * 2 * 60 * 1000 = 120000 ms, two minutes.
	 */
	public static final int TIME_WAIT_FOR_SMS_RECEIVING = 2 * 60 * 1000;
	/**
	 * 5 * 1000 = 5000 ms between connection attempts.
	 */
	public static final long SLEEP_TIME_FOR_ANOTHER_TRY_CONNECT_INTERNET = 5 * 1000;
	public static final String REQUESTER_PHONE_NUMBER = "REQUESTER_PHONE_NUMBER";
	public static final int SELECT_PICTURE = 100;
	public static final String HANDLER_KEY_SYSTEM_CONFIG_PHOTO_BITMAP = "HANDLER_KEY_SYSTEM_CONFIG_PHOTO_BITMAP";
	public static final String GROUP_MEMBER_ID = "GROUP_MEMBER_ID";
	public static final String GROUP_MEMBER_LOCATION_ID = "GROUP_MEMBER_LOCATION_ID";
	public static final String GROUP_MEMBER_PHONE_NUMBER = "GROUP_MEMBER_PHONE_NUMBER";

	// for GPS
	public static final long GPS_RECEIVE_LOCATION_TIME_THRESHOLD = 3000;
	/**
	 * A boxed Float, 12f. It pairs with the 3000 ms threshold declared just above it.
	 */
	public static final Float GPS_RECEIVE_LOCATION_RADIUS_THRESHOLD = 12f; // in
																			// meter
	public static final int REGISTER_REG_ID_BACKOFF_MILLI_SECONDS = 2000;
	/**
	 * At most 5 attempts. The backoff declared just above starts at 2000 ms, two seconds.
	 */
	public static final int REGISTER_REG_ID_ON_SERVER_MAX_ATTEMPTS = 5;
	/**
	 * The locator triangle is 15 by 8 dp and the oval is 26 by 7 dp.
	 */
	public static final int MAP_MARKER_LOCATOR_TRIANGLE_WIDTH_DP = 15;
	public static final int MAP_MARKER_LOCATOR_TRIANGLE_HEIGHT_DP = 8;
	public static final int MAP_MARKER_LOCATOR_OVAL_WIDTH_DP = 26;
	public static final int MAP_MARKER_LOCATOR_OVAL_HEIGHT_DP = 7;
	/**
	 * Read as fractions of a marker image, the pair places a point halfway along the first axis
	 * and nine tenths along the second.
	 */
	public static final float[] MAP_MARKER_ANCHOR = new float[] { 0.5f, 0.9f };

	public static final int SLEEP_TIME_BEFORE_CHECKING_CURRENT_CALL_HISTORY_ID = 2000;
	/**
	 * Connect timeout is 50000 ms, 50 seconds. The short read is 5 seconds and the long read 50
	 * seconds.
	 */
	public static final int TIME_OUT_FOR_SERVER_CONNECTION = 50000;
	public static final int SHORT_TIME_OUT_FOR_SERVER_READ_DATA = 5000;
	public static final int LONG_TIME_OUT_FOR_SERVER_READ_DATA = 50000;

	/**
	 * A long of 2000, with no unit given in the code.
	 */
	public static final long MINIMUM_THUMBNAIL_FILE_SIZE = 2000;

	public static final int MAP_INFO_WINDOW_CONTACT_ICON_WITHOUT_TRIANGLE_OVAL_MARGIN_BOTTOM_DP = 57;
	/**
	 * The margin with the triangle and oval, 66 dp, is 9 dp larger than the margin without them,
	 * 57 dp.
	 */
	public static final int MAP_INFO_WINDOW_CONTACT_ICON_WITH_TRIANGLE_OVAL_MARGIN_BOTTOM_DP = 66;

	/**
	 * As a SimpleDateFormat pattern, "HH" is the 24-hour hour with two digits and "mm" is the
	 * minute, e.g. 09:05 or 21:40.
	 */
	public static final String TIME_FORMAT_HH_MM = "HH:mm";

	// 10 hours between two consecutive group location starts
	public static final long START_LOCATION_GROUP_ACTIVITY_INTERVAL_IN_MESSAGE_HISTORY_PAGE = 10 * 60 * 60 * 1000L;

	// 30 seconds between two consecutive location checks
	public static final long CHECK_LOCATION_INTERVAL_IN_MESSAGE_HISTORY_PAGE = 30 * 1000;

	// for notification
	public static final String HANDLER_KEY_CALL_RECORD = "HANDLER_KEY_CALL_RECORD";
	public static final String HANDLER_KEY_BITMAP_OF_STATIC_MAP_IMAGE = "HANDLER_KEY_BITMAP_OF_STATIC_MAP_IMAGE";
	public static final String STATIC_MAP_LARGE_IMAGE_FILE_NAME_PREFIX = "cooldian_static_map_large_call_record_id_";
	/**
	 * Repeats the text "cooldian_" as a literal instead of using IMAGE_FILE_PREFIX, so editing the
	 * prefix does not change the two static-map prefixes.
	 */
	public static final String STATIC_MAP_SMALL_IMAGE_FILE_NAME_PREFIX = "cooldian_static_map_small_call_record_id_";

	/**
	 * Short camelCase field names sent with messages. Editing any of them changes the name under
	 * which that value is sent.
	 */
	public static final String SENDING_MESSAGE_USER_ID = "userId";
	public static final String SENDING_MESSAGE_GROUP_ID = "groupId";
	public static final String SENDING_MESSAGE_LAT = "lat";
	public static final String SENDING_MESSAGE_LNG = "lng";
	public static final String SENDING_MESSAGE_RADIUS = "radius";
	public static final String SENDING_MESSAGE_ENUM_LOCATION_TYPE = "enumLocationType";
	public static final String SENDING_MESSAGE_ADDRESS = "address";
	/**
	 * The small and large image field names differ only in their suffix, "Small" versus "Large".
	 */
	public static final String SENDING_MESSAGE_IMAGE_FILE_NAME_SMALL = "uploadedImageSmall";
	public static final String SENDING_MESSAGE_IMAGE_FILE_NAME_LARGE = "uploadedImageLarge";
	public static final String SENDING_MESSAGE_MESSAGE_CONTENT = "message";
	public static final String SENDING_MESSAGE_VOICE = "uploadedVoice";
	public static final String SENDING_MESSAGE_GROUP_MEMBER_ID = "groupMemberId";
	/**
	 * Group paths mirror SENDING_PHOTO, SENDING_VOICE and SENDING_MESSAGE, each adding "Group" to
	 * the last segment.
	 */
	public static final String SENDING_GROUP_PHOTO = SERVER_WS_URL
	        + "/messaging/sendGroupPhoto";
	public static final String SENDING_GROUP_VOICE = SERVER_WS_URL
	        + "/messaging/sendGroupVoice";
	public static final String SENDING_GROUP_MESSAGE = SERVER_WS_URL
	        + "/messaging/sendGroupMessage";

	// for connect between group location service and group location activity
	public static final String GROUP_LOCATION_DATA_CHANGE_AND_REVIEWED = "GROUP_LOCATION_DATA_CHANGE_AND_REVIEWED";

	/**
	 * Defaults to YES. It pairs with the SHARED_PREFERRENCE_GET_LOCATION_WHEN_SENDING_MESSAGE key.
	 */
	public static final EnumYesNo DEFAULT_VALUE_GET_LOCATION_WHEN_SENDING_MESSAGE = EnumYesNo.YES;

	public static final String FILE_NAME_FOR_MAP = "FILE_NAME_FOR_MAP";

	/**
	 * These static Class fields are not final and start as null. Code that reads one before it has
	 * been assigned gets null.
	 */
	public static Class callMonitorSystemService;
	public static Class receiveGroupLocationSystemService;
	public static Class requestGroupLocationSystemService;
	public static Class requestLocationSystemService;
	public static Class homePageActivity;
	public static Class registerStep1Activity;
	public static Class groupLocationActivity;
	public static Class locationMapDetailActivity;
	public static Class myLocationMapActivity;
	public static Class profileDetailFragment;
	public static Class mapActivity;
	public static Class callHistoryListFragment;
	public static Class baidumapOfflineDownloadActivity;
	/**
	 * One tag string, "MAPYOU_ANDROID", for log output.
	 */
	public static final String LOG_MAPYOU_ANDROID_TAG = "MAPYOU_ANDROID";

}
