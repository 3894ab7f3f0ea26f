/*
 * Turns system call broadcasts into start commands for the call monitor service. Nothing happens
 * while the plugin preference is off or while no monitor class is set in the shared constants.
 * Each accepted event becomes one startService intent carrying a status, an incoming flag and the
 * other side's number, so the service must tell the events apart by these extras alone.
 */
package com.belvebex.kanhu.android.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;
import com.belvebex.mapyou.lib.android.domain.PhoneCallStatus;

/**
 * Manifest receiver for android.intent.action.PHONE_STATE and NEW_OUTGOING_CALL. While the
 * call-location-sharing plugin is on it starts the call monitor (slot callMonitorSystemService):
 * RINGING with the other number for an incoming call that rings or an outgoing call being placed,
 * IDLE when the call is over. Going off hook changes nothing for the monitor.
 */
public class PhoneCallStateReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Read on every broadcast, so switching the plugin off takes effect with the next call
		// event.
		boolean pluginEnabled = context.getSharedPreferences("COOL_DIAN_SHARED_PREFERRENCES", Context.MODE_PRIVATE)
				.getBoolean("CALL_LOCATION_SHARING_PLUGIN_ENABLE_KEY", MapyouAndroidConstants.CALL_LOCATION_SHARING_PLUGIN_INITIAL);
		// The monitor class is a static slot; while it is null there is nothing to start, and
		// every event is dropped.
		if (!pluginEnabled || MapyouAndroidConstants.callMonitorSystemService == null) {
			return;
		}

		if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
			// An outgoing call is reported as RINGING with incomingFlag false and the dialled
			// number taken from the broadcast.
			startCallMonitor(context, PhoneCallStatus.RINGING, false, intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER));
		} else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
			String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
			String incomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
			// Newer systems send each state twice, the second time with the number (for apps that may
			// read the call log); the ringing state is taken only with the number, so the monitor
			// starts once.
			if (TelephonyManager.EXTRA_STATE_RINGING.equals(state) && incomingNumber != null) {
				startCallMonitor(context, PhoneCallStatus.RINGING, true, incomingNumber);
			} else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
				// IDLE carries no number and a false incoming flag; the same event ends incoming
				// and outgoing calls alike.
				startCallMonitor(context, PhoneCallStatus.IDLE, false, null);
			}
		}
	}

	private void startCallMonitor(Context context, PhoneCallStatus phoneCallStatus, boolean incomingFlag, String phoneNumber) {
		Intent serviceIntent = new Intent(context, MapyouAndroidConstants.callMonitorSystemService);
		serviceIntent.putExtra("CALL_STATUS_KEY", phoneCallStatus);
		serviceIntent.putExtra("INCOMING_FLAG_KEY", incomingFlag);
		// Null for IDLE, so the extra is present but holds no number.
		serviceIntent.putExtra("RINGING_PHONE_NUMBER_KEY", phoneNumber);
		context.startService(serviceIntent);
	}
}
