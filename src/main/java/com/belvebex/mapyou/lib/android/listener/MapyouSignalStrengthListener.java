/*
 * Registers itself with the TelephonyManager between enableListener and disableListener. Each
 * callback turns the reading into an ASU value, stores it and pings the optional handler. Nothing
 * clears the list, so the two checks judge every reading since the instance was made, and both
 * return false before the first one.
 */
package com.belvebex.mapyou.lib.android.listener;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.telephony.CellSignalStrength;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the mobile signal strength during a call, as GSM ASU values (0..31), to decide whether
 * the server and the static map are worth asking for on mobile data. Must be created on a thread
 * with a Looper (the readings arrive there).
 */
public class MapyouSignalStrengthListener extends PhoneStateListener {

	private TelephonyManager telephonyManager;
	/**
	 * Kept in arrival order; only readings from 0 to 31 are ever added.
	 */
	private List<Integer> signalStrengths = new ArrayList<Integer>();
	private Handler signalStrengthHandler;

	public MapyouSignalStrengthListener(Context context, TelephonyManager telephonyManager) {
		super();
		this.telephonyManager = telephonyManager;
	}

	public void enableListener() {
		telephonyManager.listen(this, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
	}

	public void disableListener() {
		// LISTEN_NONE stops all callbacks; the readings collected so far are kept.
		telephonyManager.listen(this, PhoneStateListener.LISTEN_NONE);
	}

	/**
	 * Gets empty message 0 for each reading from now on; null stops the messages.
	 */
	public void setSignalStrengthHandler(Handler signalStrengthHandler) {
		this.signalStrengthHandler = signalStrengthHandler;
	}

	public boolean hasGotSignalStrength() {
		return !signalStrengths.isEmpty();
	}

	/** True when there are readings and none is below MINIMUM_SIGNAL_STRENGTH. */
	public boolean isAllSignalStrengthEnough() {
		if (signalStrengths.isEmpty()) {
			return false;
		}
		for (Integer signalStrength : signalStrengths) {
			if (signalStrength < MapyouAndroidConstants.MINIMUM_SIGNAL_STRENGTH) {
				return false;
			}
		}
		return true;
	}

	/** True when there are readings and their average reaches MINIMUM_AVERAGE_SIGNAL_STRENGTH. */
	public boolean isAverageSignalStrengthEnough() {
		if (signalStrengths.isEmpty()) {
			return false;
		}
		// An int is ample here: at no more than 31 per reading, overflow would take tens of
		// millions of readings.
		int sum = 0;
		for (Integer signalStrength : signalStrengths) {
			sum += signalStrength;
		}
		// The cast keeps the fraction: readings 10, 12 and 15 average 37 / 3 = 12.33, not 12.
		return (double) sum / signalStrengths.size() >= MapyouAndroidConstants.MINIMUM_AVERAGE_SIGNAL_STRENGTH;
	}

	@Override
	public void onSignalStrengthsChanged(SignalStrength signalStrength) {
		super.onSignalStrengthsChanged(signalStrength);
		int asu = toAsu(signalStrength);
		// 99 and other out-of-range values mean "unknown" and are not counted.
		if (asu < 0 || asu > 31) {
			return;
		}
		signalStrengths.add(asu);
		if (signalStrengthHandler != null) {
			// Message 0 carries no data; the receiver only learns that a reading arrived and must
			// query this listener for the result.
			signalStrengthHandler.sendEmptyMessage(0);
		}
	}

	/**
	 * The GSM reading where there is one; otherwise (LTE, NR, CDMA...) the first cell reading in dBm,
	 * on the GSM scale: asu = (dBm + 113) / 2.
	 */
	private int toAsu(SignalStrength signalStrength) {
		if (signalStrength == null) {
			return -1;
		}
		int asu = signalStrength.getGsmSignalStrength();
		// Below Android Q only the GSM value is tried, so an unknown reading there stays out of
		// range and is dropped by the caller.
		if ((asu < 0 || asu > 31) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			for (CellSignalStrength cellSignalStrength : signalStrength.getCellSignalStrengths()) {
				int dbm = cellSignalStrength.getDbm();
				// Integer.MAX_VALUE means the cell has no dBm value, so the next cell is tried.
				if (dbm != Integer.MAX_VALUE) {
					// Examples: -93 dBm gives (-93 + 113) / 2 = 10; -40 dBm gives 36, which is
					// capped to 31; -120 dBm gives -3, because integer division rounds toward
					// zero, which is raised to 0.
					return Math.max(0, Math.min(31, (dbm + 113) / 2));
				}
			}
		}
		// The value may still be out of range, for example 99, and the caller drops it.
		return asu;
	}
}
