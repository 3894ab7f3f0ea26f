/*
 * Shows a draggable overlay over the call screen while a call is active, fills it with the other
 * party's address and map, and tears it all down when the call goes idle. onStartCommand reads a
 * PhoneCallStatus from the intent. RINGING builds the window parameters and inflates the overlay,
 * then asks the server about the other number once the signal is judged good enough. The server
 * reply starts location polling and a check of my own location; their handlers fill the shared
 * CallRecord and pass it to BaiduMapService, whose callback adds the overlay to the WindowManager.
 * IDLE removes the overlay, stops the listeners and the thread, and stops the service.
 */
package com.belvebex.kanhu.android.systemservice;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.amap.api.location.LocationManagerProxy;
import com.belvebex.kanhu.android.activity.BaiduMapRingingActivity;
import com.belvebex.kanhu.android.asynctask.SetMyLatLngInLocalAndRemoteDBAsyncTask;
import com.belvebex.kanhu.android.common.KanhuAndroidUtils;
import com.belvebex.kanhu.android.listener.KanhuLocationListener;
import com.belvebex.kanhu.android.service.BaiduMapService;
import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.asynctask.CheckIfEnableLocationListenerAsyncTask;
import com.belvebex.mapyou.lib.android.asynctask.WebServiceCallForUserAsyncTask;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;
import com.belvebex.mapyou.lib.android.domain.EnumInOut;
import com.belvebex.mapyou.lib.android.domain.EnumLocationVisibility;
import com.belvebex.mapyou.lib.android.domain.EnumShowAddressAs;
import com.belvebex.mapyou.lib.android.domain.PhoneCallStatus;
import com.belvebex.mapyou.lib.android.domain.entity.CallRecord;
import com.belvebex.mapyou.lib.android.listener.MapyouSignalStrengthListener;
import com.belvebex.mapyou.lib.android.thread.PollTheOtherSideLocationThread;
import com.belvebex.mapyou.lib.android.ws.domain.WsUser;

import java.util.Date;
import java.util.Map;

public class CallMonitorSystemService extends Service {
	/**
	 * Shared singleton that draws the address and map thumbnail into the overlay and calls back
	 * when the overlay may be shown.
	 */
	private static final BaiduMapService baiduMapService = BaiduMapService.getInstance();

	private LayoutInflater inflater;
	/**
	 * These static fields are shared by the touch listener and the handlers; ringingView is set
	 * back to null in cleanEnvironment.
	 */
	public static WindowManager wm;
	public static View ringingView;
	public static WindowManager.LayoutParams paramsForRingingView;
	public static Context context;

	/**
	 * Created up front so stopPollTheOtherSideLocationThread has a thread to check before any call
	 * matched; each matched call replaces it.
	 */
	private PollTheOtherSideLocationThread pollTheOtherSideLocationThread = new PollTheOtherSideLocationThread();
	/**
	 * Set when the call goes IDLE, so a server reply that arrives later is ignored by
	 * webserviceCallForUserHandler.
	 */
	private boolean endCallIndicator = false;
	private MapyouSignalStrengthListener mapyouSignalStrengthListener;

	/**
	 * Lets getDisplayRingingViewHandler hand out its add-view handler only once per call;
	 * cleanEnvironment clears it.
	 */
	boolean alreadyCallDisplayRingViewHandler = false;
	private LocationManagerProxy mLocationClient;
	private KanhuLocationListener kanhuLocationListener;
	public static CallRecord localCallRecord;

	private WsUser theOtherSideWsUser;

	/**
	 * Offset between the finger and the overlay's y at ACTION_DOWN, so the overlay follows the
	 * finger without jumping; finger at 300 with y 200 gives 100, and moving to 350 sets y to 250.
	 */
	int yDelta;

	@Override
	public void onCreate() {
		super.onCreate();
		context = CallMonitorSystemService.this.getApplication();
		// Preferences must be open before onStartCommand, since the window position and the touch
		// listener read and write them.
		sharedPref = getSharedPreferences("COOL_DIAN_SHARED_PREFERRENCES", Context.MODE_PRIVATE);
		editor = sharedPref.edit();
		
		
		// Started at creation so the signal strength may already be known when a call rings.
		mapyouSignalStrengthListener = new MapyouSignalStrengthListener(context,
				(TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
		mapyouSignalStrengthListener.enableListener();

		mLocationClient = KanhuAndroidUtils.getTheOtherLocClient(this.getApplicationContext());
	}

	@Override
	public void onLowMemory() {
		// Releases listeners, overlay and thread as at call end, but leaves the service running.
		cleanEnvironment();
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent does nothing and falls through to the default start mode.
		if (intent != null) {
			PhoneCallStatus phoneCallStatus;
			try {
				// A missing extra yields null, and the switch on null throws NullPointerException,
				// which the catch below logs.
				phoneCallStatus = (PhoneCallStatus) intent.getSerializableExtra("CALL_STATUS_KEY");
				switch (phoneCallStatus) {
				case RINGING:
					// Must be set before initializeEnvironment, because setRingingViewPosition
					// chooses the saved position by call direction.
					incomingFlag = intent.getBooleanExtra("INCOMING_FLAG_KEY", false);
					initializeEnvironment();
					String phoneNumber = intent.getStringExtra("RINGING_PHONE_NUMBER_KEY");
					displayRingingScreen(phoneNumber);
					break;
				case IDLE:
					// Set before cleanup so a server reply still in flight is dropped.
					endCallIndicator = true;
					cleanEnvironment();
					// Sent synchronously, so registered receivers run before the service stops
					// itself.
					sendFinishBroadcastMessage();
					super.stopSelf();
					ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
					am.killBackgroundProcesses(getPackageName());
					break;
				default:
					break;
				}

			} catch (Exception e) {
				Log.e("MAPYOU_ANDROID", "Error in CallMonitorSystemService on method onStartCommand!", e);
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void sendFinishBroadcastMessage(){
		// The action string must match the filter of the receiver registered with
		// LocalBroadcastManager.
		Intent bIntent = new Intent("INTENT_FILTER_FINISH_MESSAGE_RECEIVER");
		LocalBroadcastManager.getInstance(context).sendBroadcastSync(bIntent);
	}

	private void initializeEnvironment() {
		inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		paramsForRingingView = new WindowManager.LayoutParams();
		// TYPE_PHONE lets the overlay float above other apps. The flags keep key focus and outside
		// touches going to the window behind and keep the screen on.
		paramsForRingingView.type = WindowManager.LayoutParams.TYPE_PHONE;
		paramsForRingingView.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
				| WindowManager.LayoutParams.FLAG_TOUCHABLE_WHEN_WAKING
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
		// With TOP gravity, y counts down from the top edge, so a saved y restores the same place.
		paramsForRingingView.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
		
		setRingingViewPosition();
		paramsForRingingView.width = WindowManager.LayoutParams.MATCH_PARENT;
		paramsForRingingView.height = WindowManager.LayoutParams.WRAP_CONTENT;
		paramsForRingingView.format = PixelFormat.TRANSLUCENT;
	}
	
	private void setRingingViewPosition(){
		// A stored value of -1 means no position was saved for that direction.
		int verticalValueForIncomingCall = sharedPref.getInt(
				"SHARED_PREFERRENCE_RINGING_SCREEN_VERTICAL_VALUE_FOR_INCOMING_CALL",
				-1);
		int verticalValueForOutgoingCall = sharedPref.getInt(
				"SHARED_PREFERRENCE_RINGING_SCREEN_VERTICAL_VALUE_FOR_OUTGOING_CALL",
				-1);
		
		// The default margin is always set. A saved y is applied on top: an incoming call with 240
		// saved gets y 240, while an outgoing call with nothing saved keeps y 0.
		paramsForRingingView.verticalMargin = MapyouAndroidConstants.DEFAULT_RINGING_SCREEN_VERSICAL_PERCENTAGE;
		if(incomingFlag && verticalValueForIncomingCall != -1){
			paramsForRingingView.y = verticalValueForIncomingCall;
		}else if(!incomingFlag && verticalValueForOutgoingCall != -1){
			paramsForRingingView.y = verticalValueForOutgoingCall;
		}
	}

	private void cleanEnvironment() {
		if (mapyouSignalStrengthListener != null) {
			mapyouSignalStrengthListener.disableListener();
		}
		// removeViewFromWM swallows the error when the view was never added or is null.
		removeViewFromWM(ringingView);
		stopPollTheOtherSideLocationThread();
		// A null flag is read as an outgoing call by createCallRecord.
		incomingFlag = null;
		alreadyCallDisplayRingViewHandler = false;
		ringingView = null;

		if (mLocationClient != null) {
			if (kanhuLocationListener != null)
				mLocationClient.removeUpdates(kanhuLocationListener);

			mLocationClient.destroy();
		}
	}

	private void stopPollTheOtherSideLocationThread() {
		if (pollTheOtherSideLocationThread != null) {
			if (pollTheOtherSideLocationThread.isAlive()) {
				// Only interrupts; whether the thread then stops depends on
				// PollTheOtherSideLocationThread.
				pollTheOtherSideLocationThread.interrupt();
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// Started only, never bound.
		return null;
	}

	private void displayRingingScreen(final String theOtherSidePhoneNumber) {
		// An unknown number gets no overlay and no server lookup.
		if (!MapyouAndroidCommonUtils.isPhoneNumberUnknown(theOtherSidePhoneNumber)) {
			// Inflated without a parent, so its size and place come only from paramsForRingingView
			// when it is added.
			ringingView = inflater.inflate(R.layout.ringing_screen, null);
			// A tap opens BaiduMapRingingActivity with the call record. A drag moves the overlay
			// and saves its y for the current call direction.
			ringingView.setOnTouchListener(new View.OnTouchListener() {
				private boolean isOnClick;
				private float mDownX, mDownY;
				// Raw pixels a finger may move on either axis before the gesture counts as a drag.
				private final float SCROLL_THRESHOLD = 5;

				@Override
				public boolean onTouch(View view, MotionEvent event) {
					int y = (int) event.getRawY();
					final int action = event.getAction();
					switch (action & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
						mDownX = event.getRawX();
						mDownY = event.getRawY();
						isOnClick = true;
						yDelta = y - paramsForRingingView.y;
						break;
					case MotionEvent.ACTION_UP:
						try {
							// Still true only if no ACTION_MOVE went past the threshold.
							if (isOnClick) {
								Intent intent = new Intent(context, BaiduMapRingingActivity.class);
								// NEW_TASK is required to start an activity from a non-activity
								// context.
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
								intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
								intent.putExtra("KEY_CALL_RECORD", localCallRecord);
								context.startActivity(intent);
							} else {
								// The position is saved per direction and read back by
								// setRingingViewPosition on the next call.
								if(incomingFlag){
									editor.putInt(
											"SHARED_PREFERRENCE_RINGING_SCREEN_VERTICAL_VALUE_FOR_INCOMING_CALL",
											 paramsForRingingView.y
											);
								}else{
									editor.putInt(
											"SHARED_PREFERRENCE_RINGING_SCREEN_VERTICAL_VALUE_FOR_OUTGOING_CALL",
											 paramsForRingingView.y
											);
								}
								// commit writes to disk synchronously before returning.
								editor.commit();
							}
						} catch (Exception e) {
							Log.e("MAPYOU_ANDROID",
									"Error in Class CAllMonitorSystemService, method displayRingingScreen, ringingView.setOnTouchListener onTouch, MotionEvent.ACTION_UP",
									e);

						}
						break;
					case MotionEvent.ACTION_MOVE:
						try {
							paramsForRingingView.y = y - yDelta;
							wm.updateViewLayout(ringingView, paramsForRingingView);

							// Once cleared, isOnClick stays false until the next ACTION_DOWN.
							if (isOnClick) {
								if (Math.abs(mDownX - event.getRawX()) > SCROLL_THRESHOLD
										|| Math.abs(mDownY - event.getRawY()) > SCROLL_THRESHOLD) {
									isOnClick = false;
								}
							}
						} catch (Exception e) {
							Log.e("MAPYOU_ANDROID",
									"Error in Class CAllMonitorSystemService, method displayRingingScreen, ringingView.setOnTouchListener onTouch, MotionEvent.ACTION_MOVE",
									e);
						}
						break;
					}

					// Returns false so the view's own touch handling also runs.
					return false;
				}
			});

			// The record exists before the lookup so later handlers can fill in coordinates.
			localCallRecord = createCallRecord(theOtherSidePhoneNumber, incomingFlag);

			// On mobile data with no strength reading yet, the check waits for the listener to
			// call the handler; otherwise it runs now.
			if (!MapyouAndroidCommonUtils.isWifiConnected(context)
					&& !mapyouSignalStrengthListener.hasGotSignalStrength()) {
				Handler getSignalStrengthHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						// signal strength is known now, check it before fetching the user
						checkSignalStrengthForFetchingUserFromServer();
					}
				};
				mapyouSignalStrengthListener.setSignalStrengthHandler(getSignalStrengthHandler);
			} else {
				checkSignalStrengthForFetchingUserFromServer();
			}

		}
	}

	private void checkSignalStrengthForFetchingUserFromServer() {
		// Clearing the handler stops later strength updates from starting a second lookup.
		mapyouSignalStrengthListener.setSignalStrengthHandler(null);
		// Goes on with WiFi, or with a data connection and enough signal; otherwise it shows the
		// reason and stops listening.
		if (MapyouAndroidCommonUtils.isWifiConnected(context)
				|| (MapyouAndroidCommonUtils.isOnline(context) && mapyouSignalStrengthListener
						.isAllSignalStrengthEnough())) {

			fetchUserInfoFromServer(localCallRecord.phoneNumber);
		} else {
			if (!MapyouAndroidCommonUtils.isOnline(context)) {
				Toast.makeText(context, context.getString(R.string.no_data_connection), Toast.LENGTH_LONG).show();
			} else if (!mapyouSignalStrengthListener.isAllSignalStrengthEnough()) {
				Toast.makeText(context, context.getString(R.string.signal_is_too_week_and_disable_mapyou),
						Toast.LENGTH_LONG).show();
			}
			mapyouSignalStrengthListener.disableListener();
		}
	}

	private CallRecord createCallRecord(String phoneNumber, Boolean incomingFlag) {
		CallRecord callRecord = new CallRecord();
		callRecord.createdDate = new Date();
		callRecord.phoneNumber = phoneNumber;
		// A null flag counts as outgoing.
		callRecord.inOrOut = incomingFlag != null && incomingFlag ? EnumInOut.IN : EnumInOut.OUT;

		return callRecord;
	}

	private Boolean incomingFlag;
	/**
	 * Receives the result of WebServiceCallForUserAsyncTask. The map in the message data carries
	 * the other side's user and my remote call record id.
	 */
	final Handler webserviceCallForUserHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				if (!endCallIndicator) {
					Map<String, Object> wsCallRecordTheOtherSideUserLocalUserHashMap = (Map<String, Object>) msg
							.getData().get("KEY_MAP_WS_CALL_RECORD_THE_OTHER_SIDE_USER_LOCAL_USER");
					theOtherSideWsUser = (WsUser) wsCallRecordTheOtherSideUserLocalUserHashMap
							.get("KEY_WS_THE_OTHER_SIDE_USER");
					Long myRemoteCallRecordId = (Long) wsCallRecordTheOtherSideUserLocalUserHashMap
							.get("KEY_WS_MY_CALL_RECORD_ID");

					// for debug
					if (sharedPref.getBoolean("SHARED_PREFERRENCE_DEBUG_ENABLED",
							MapyouAndroidConstants.DEFAULT_DEBUG_ENABLED)) {
						Toast.makeText(context, "Connect to kanhu server, myRemoteCallRecordId: " + myRemoteCallRecordId, Toast.LENGTH_SHORT).show();
					}

					// Only users that are neither auto-created nor company get polling, and only
					// when the show-address preference is not NONE.
					if (!theOtherSideWsUser.getIsAutoCreate() && !theOtherSideWsUser.getIsCompany()) {
						// for a matched user, poll the other side's location
						// unless showing the address is turned off
						if (sharedPref.getInt(
								"SHARED_PREFERRENCE_SHOW_ADDRESS_AS",
								MapyouAndroidConstants.DEFAULT_VALUE_SHOW_ADDRESS_AS
										.getValueInt()) != EnumShowAddressAs.NONE.getValueInt()) {
							setupPollTheOtherSideLocationThread(myRemoteCallRecordId);
						}

					} else {
						// no polling needed, stop listening to signals
						mapyouSignalStrengthListener.disableListener();
					}
					
					// The location check runs for every reply that arrives before the call ends.
					locationCheck(myRemoteCallRecordId, theOtherSideWsUser.getPhoneNumber());
				}
			} catch (Exception e) {
				Log.e("MAPYOU_ANDROID", "Error in Class CallMonitorSystemService, in handler webserviceCallForUserHandler: ", e);
			}

		}
	};
	
	private SharedPreferences sharedPref;
	private SharedPreferences.Editor editor;
	private void fetchUserInfoFromServer(String phoneNumber) {
		try {
			// 0 is passed through when no account key is stored.
			Long myAccountPrimaryKey = sharedPref.getLong(
					"SHARED_PREFERRENCE_MY_ACCOUNT_PRIMARY_KEY",
					0);
			new WebServiceCallForUserAsyncTask(context, webserviceCallForUserHandler, phoneNumber, incomingFlag,
					myAccountPrimaryKey).execute();
		} catch (Exception e) {
			Log.e("MAPYOU_ANDROID",
					"Error occured in Class CallMonitorSystemService, method fetchUserInfoFromServer: ", e);
		}
	}

	private void setupPollTheOtherSideLocationThread(Long myRemoteCallRecordId) {
		// A thread starts only once, so each matched call gets a new one.
		pollTheOtherSideLocationThread = new PollTheOtherSideLocationThread();
		// The thread reports through pollingLatLngHandler and works on the shared record and
		// signal listener.
		pollTheOtherSideLocationThread.init(context, pollingLatLngHandler, myRemoteCallRecordId, localCallRecord,
				mapyouSignalStrengthListener);
		pollTheOtherSideLocationThread.start();
	}

	final Handler pollingLatLngHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				// The first-poll-failed message only redraws once my own position is known. Any other
				// message carries the other side's coordinates.
				if (msg.what == MapyouAndroidConstants.FIRST_POLLING_FAIL_MESSAGE_VALUE) {
					// Nothing is drawn until my own location has been written into the record.
					if (localCallRecord.myLat != null && localCallRecord.myLng != null) {
						baiduMapService.displayAddressAndMapThumbnail(context, getDisplayRingingViewHandler(), localCallRecord, ringingView,mapyouSignalStrengthListener);
					}
				} else {
					// Bundle getters give 0 for missing keys, so an absent coordinate becomes 0.0
					// rather than null.
					Double theOtherSideLat = msg.getData().getDouble("KEY_THE_OTHER_SIDE_LAT");
					Double theOtherSideLng = msg.getData().getDouble("KEY_THE_OTHER_SIDE_LNG");
					Integer pollingTimes = msg.getData().getInt("KEY_POLLING_TIMES");

					if (sharedPref.getBoolean("SHARED_PREFERRENCE_DEBUG_ENABLED",
							MapyouAndroidConstants.DEFAULT_DEBUG_ENABLED)) {
						Toast.makeText(context, "Polling time " + pollingTimes, Toast.LENGTH_LONG).show();
					}

					localCallRecord.theOtherSideLat = theOtherSideLat;
					localCallRecord.theOtherSideLng = theOtherSideLng;

					// Only the first display request gets a non-null handler, so the overlay is
					// added once; later calls just redraw it.
					baiduMapService.displayAddressAndMapThumbnail(context, getDisplayRingingViewHandler(), localCallRecord, ringingView,mapyouSignalStrengthListener);
					// After the first coordinates arrive, signal listening stops.
					mapyouSignalStrengthListener.disableListener();
				}
			} catch (Exception e) {
				Log.e("MAPYOU_ANDROID",
						"Error in DisplayStaticMapSystemService on method onStartCommand internal method: ", e);
			}
		}
	};
	
	/**
	 * Reads the visibility preference and lets CheckIfEnableLocationListenerAsyncTask decide; its
	 * callback starts the location listener, whose result handler draws the map.
	 */
	private void locationCheck(final Long myRemoteCallRecordId, String theOtherSidePhoneNumber) {
		EnumLocationVisibility enumLocationVisibility = EnumLocationVisibility.getEnumByInteger(sharedPref.getInt(
				"SHARED_PREFERRENCE_LOCATION_VISIBILITY",
				MapyouAndroidConstants.DEFAULT_VALUE_LOCATION_VISIBILITY.getValueInt()));

		Handler handlerLocationCheck = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Handler handlerDisplayStaticMap = new Handler() {

					@Override
					public void handleMessage(Message msg) {
						// For an auto-created user the map is drawn from my location and may add
						// the overlay. Otherwise it is redrawn only once the other side's
						// coordinates exist, with no add-view handler.
						if (theOtherSideWsUser != null && theOtherSideWsUser.getIsAutoCreate()) {
							baiduMapService.displayAddressAndMapThumbnail(context, getDisplayRingingViewHandler(), localCallRecord, ringingView, mapyouSignalStrengthListener);
						} else {
							if (localCallRecord.theOtherSideLat != null && localCallRecord.theOtherSideLng != null) {
								baiduMapService.displayAddressAndMapThumbnail(context, null, localCallRecord, ringingView, mapyouSignalStrengthListener);
							}
						}
					}
				};
				setupLocationListener(handlerDisplayStaticMap, myRemoteCallRecordId);
			}
		};

		new CheckIfEnableLocationListenerAsyncTask(context, handlerLocationCheck, theOtherSidePhoneNumber,
				enumLocationVisibility, null).execute();
	}

	private void setupLocationListener(Handler handler, Long myRemoteCallRecordId) {
		// When the manifest meta-data is "yes", fixed coordinates are written through the async
		// task instead of asking for a real location.
		if (MapyouAndroidCommonUtils.getMetaValue(context, "mock_location").equals("yes")) {
			if (MapyouAndroidCommonUtils.isWifiConnected(context)
					|| MapyouAndroidCommonUtils.isOnline(context)) {
				new SetMyLatLngInLocalAndRemoteDBAsyncTask(context, 
						localCallRecord, 
						myRemoteCallRecordId,
						handler, 
						39.987112, 116.318526, "1 Example Road, Sample City" , 60.3944f).execute();
			}
		} else {
			kanhuLocationListener = new KanhuLocationListener(context, handler, localCallRecord, myRemoteCallRecordId,
					mLocationClient);
			// Asks the "lbs" provider for an update every 2000 ms with a 0 distance threshold,
			// then turns GPS off for the client.
			mLocationClient.requestLocationData("lbs", 2000L, 0,
					kanhuLocationListener);
			mLocationClient.setGpsEnable(false);
			
			if (sharedPref.getBoolean("SHARED_PREFERRENCE_DEBUG_ENABLED",
					MapyouAndroidConstants.DEFAULT_DEBUG_ENABLED)) {
				Toast.makeText(context, "Begin to request location." + myRemoteCallRecordId, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Errors are ignored, so calling this for a view that was never added does nothing.
	 */
	private void removeViewFromWM(View view) {
		if (wm != null) {
			try {
				wm.removeView(view);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Returns a handler only on the first call per call session, otherwise null; cleanEnvironment
	 * resets the flag.
	 */
	private Handler getDisplayRingingViewHandler() {
		if (alreadyCallDisplayRingViewHandler) {
			return null;
		}

		alreadyCallDisplayRingViewHandler = true;

		Handler displayRingingViewHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Checked because the call may have ended and cleared the view before the map
				// finished.
				if (wm != null && ringingView != null) {
					wm.addView(ringingView, paramsForRingingView);
					ringingView.requestFocus();
				}
			}
		};
		return displayRingingViewHandler;
	}

}
