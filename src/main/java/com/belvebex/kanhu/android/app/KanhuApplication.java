/*
 * Sets up the app process. After the parent application's own setup, it initialises the Baidu map
 * SDK and fills the library's shared constants with this app's concrete activity, service and
 * fragment classes. It then registers an in-process broadcast receiver. All three steps run in
 * onCreate, which Android calls once per process before any activity, service or receiver of the
 * app is created, so the static class fields are set before those components start.
 */
package com.belvebex.kanhu.android.app;

import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.baidu.mapapi.SDKInitializer;
import com.belvebex.kanhu.android.activity.BaiduMapActivity;
import com.belvebex.kanhu.android.activity.BaidumapOfflineMapDownloadActivity;
import com.belvebex.kanhu.android.activity.GroupLocationActivity;
import com.belvebex.kanhu.android.activity.HomePageActivity;
import com.belvebex.kanhu.android.activity.LocationMapDetailActivity;
import com.belvebex.kanhu.android.activity.MyLocationBaiduMapActivity;
import com.belvebex.kanhu.android.activity.RegisterStep1Activity;
import com.belvebex.kanhu.android.receiver.KanhuGlobalBroadCastReceiver;
import com.belvebex.kanhu.android.systemservice.CallMonitorSystemService;
import com.belvebex.kanhu.android.systemservice.RequestGroupLocationSystemService;
import com.belvebex.kanhu.android.systemservice.RequestLocationSystemService;
import com.belvebex.kanhu.android.ui.CallHistoryListFragment;
import com.belvebex.kanhu.android.ui.ProfileDetailFragment;
import com.belvebex.mapyou.lib.android.app.MapyouApplication;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;
import com.belvebex.mapyou.lib.android.systemservice.ReceiveGroupLocationSystemService;

public class KanhuApplication extends MapyouApplication {

	@Override
	public void onCreate() {
		// The parent's setup runs first, so whatever it initialises is in place before the SDK and
		// class fields are configured here.
		super.onCreate();
		// Initialises the Baidu map SDK with the application context, ahead of any map component
		// the app's activities create.
		SDKInitializer.initialize(this);
		initSpecialActivityClass();
		registerGlobalBroadcastReceiver();
	}

	private void registerGlobalBroadcastReceiver() {
		// Through LocalBroadcastManager, the receiver only gets intents broadcast inside this
		// app's process with the action "INTENT_GLOBAL_BROADCAST_RECEIVER".
		LocalBroadcastManager.getInstance(this).registerReceiver(
				new KanhuGlobalBroadCastReceiver(), new IntentFilter("INTENT_GLOBAL_BROADCAST_RECEIVER"));
	}

	private void initSpecialActivityClass() {
		// Each assignment overwrites a static field, so the value holds for the whole process and
		// any reader of these fields gets this app's implementation, for example BaiduMapActivity
		// as the map activity.
		MapyouAndroidConstants.groupLocationActivity = GroupLocationActivity.class;
		MapyouAndroidConstants.homePageActivity = HomePageActivity.class;
		MapyouAndroidConstants.registerStep1Activity = RegisterStep1Activity.class;
		MapyouAndroidConstants.mapActivity = BaiduMapActivity.class;
		MapyouAndroidConstants.callMonitorSystemService = CallMonitorSystemService.class;
		MapyouAndroidConstants.receiveGroupLocationSystemService = ReceiveGroupLocationSystemService.class;
		MapyouAndroidConstants.requestGroupLocationSystemService = RequestGroupLocationSystemService.class;
		MapyouAndroidConstants.requestLocationSystemService = RequestLocationSystemService.class;
		MapyouAndroidConstants.callHistoryListFragment = CallHistoryListFragment.class;
		MapyouAndroidConstants.profileDetailFragment = ProfileDetailFragment.class;
		MapyouAndroidConstants.baidumapOfflineDownloadActivity = BaidumapOfflineMapDownloadActivity.class;
		MapyouAndroidConstants.myLocationMapActivity = MyLocationBaiduMapActivity.class;
		MapyouAndroidConstants.locationMapDetailActivity = LocationMapDetailActivity.class;
	}

}
