/*
 * Reuses the map screen for the live call and adds two behaviours. A local broadcast receiver,
 * registered in onCreate and unregistered in onDestroy, closes the screen. onNewIntent swaps in
 * the newer intent, so the parent's next onResume redraws from it.
 */
package com.belvebex.kanhu.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The map of the call in progress, opened by tapping the in-call overlay with the live record. A
 * tap on the overlay while it is open brings it to the front with the newer record. It closes when
 * the call monitor announces the end of the call (local broadcast
 * "INTENT_FILTER_FINISH_MESSAGE_RECEIVER").
 */
public class BaiduMapRingingActivity extends BaiduMapActivity {

	/**
	 * Any broadcast on the registered action finishes the screen; its extras are not read.
	 */
	private BroadcastReceiver callFinishedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered after the parent's onCreate, so the layout and map view already exist when a
		// finish can arrive.
		LocalBroadcastManager.getInstance(this).registerReceiver(callFinishedReceiver,
				new IntentFilter("INTENT_FILTER_FINISH_MESSAGE_RECEIVER"));
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// onResume draws the record of this newer intent
		setIntent(intent);
	}

	@Override
	protected void onDestroy() {
		// Unregistered before the parent tears down the map view, matching the registration in
		// onCreate so the local manager no longer points at this screen.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(callFinishedReceiver);
		super.onDestroy();
	}
}
