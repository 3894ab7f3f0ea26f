/*
 * Persists a call record on the AsyncTask thread and, for a record not yet linked, starts one
 * polling thread that pairs it with its call-log row. doInBackground and linkToCallHistory share
 * the record object and the static recordsBeingLinked set. Saves on both sides lock the record,
 * and the set keeps a second link thread from starting while one is running. The polling thread
 * reads the call log through CallHistoryService and checks which record owns a row through
 * CallRecordService. It stops once the record is linked, on an error, or one lookup after the
 * phone goes idle.
 */
package com.belvebex.mapyou.lib.android.asynctask;

import android.content.Context;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;
import com.belvebex.mapyou.lib.android.domain.CallHistory;
import com.belvebex.mapyou.lib.android.domain.entity.CallRecord;
import com.belvebex.mapyou.lib.android.service.CallHistoryService;
import com.belvebex.mapyou.lib.android.service.CallRecordService;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * Saves the record of the current call, then links it to the call-log row of that call
 * (linkedCallHistoryId), which is how the call history finds the record's positions and map.
 *
 * The save runs in doInBackground, so the record has its id before a GetStaticMapBitMapAsyncTask
 * queued after this task names its files. The call-log row is written only when the call ends, so
 * the link is made by a separate thread that looks for the row every
 * SLEEP_TIME_BEFORE_CHECKING_CURRENT_CALL_HISTORY_ID ms and does not hold up the serial executor.
 */
public class SaveCallRecordAsyncTask extends AsyncTask<Void, Void, Void> {

	/** The call-log time of a call may precede the record's creation a little (ring or dial start). */
	private static final long MAX_CALL_LOG_TIME_BEFORE_RECORD = 60 * 1000;
	/** Records whose link thread is running; a record is saved several times during one call. */
	private static final Set<CallRecord> recordsBeingLinked = Collections
			.newSetFromMap(new IdentityHashMap<CallRecord, Boolean>());

	/**
	 * The application context is kept, so the polling thread, which may outlive the caller, holds
	 * no activity.
	 */
	private Context context;
	private CallRecord callRecord;

	public SaveCallRecordAsyncTask(Context context, CallRecord callRecord) {
		this.context = context.getApplicationContext();
		this.callRecord = callRecord;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			// The polling thread saves the same record, so saves are serialized on it.
			synchronized (callRecord) {
				callRecord.save();
			}
			// Records that are already linked or have no number never start a link thread.
			if (callRecord.linkedCallHistoryId == null && callRecord.phoneNumber != null) {
				synchronized (recordsBeingLinked) {
					// The set compares by identity, so only this same object counts as already
					// being linked, whatever the entity's equals says.
					if (!recordsBeingLinked.add(callRecord)) {
						return null;
					}
				}
				new Thread() {
					@Override
					public void run() {
						try {
							linkToCallHistory();
						} finally {
							synchronized (recordsBeingLinked) {
								recordsBeingLinked.remove(callRecord);
							}
						}
					}
				}.start();
			}
		} catch (Exception e) {
			Log.e("MAPYOU_ANDROID", "Error in class SaveCallRecordAsyncTask, method doInBackground: ", e);
		}
		return null;
	}

	/**
	 * Waits for the newest call-log row of the record's number that is not older than the record
	 * (less MAX_CALL_LOG_TIME_BEFORE_RECORD) and is not linked to another record. Once the phone is
	 * idle again the log is checked one more time, then the thread gives up.
	 */
	private void linkToCallHistory() {
		CallHistoryService callHistoryService = CallHistoryService.getInstance();
		CallRecordService callRecordService = CallRecordService.getInstance();
		boolean callEnded = false;
		try {
			while (true) {
				Thread.sleep(MapyouAndroidConstants.SLEEP_TIME_BEFORE_CHECKING_CURRENT_CALL_HISTORY_ID);
				CallHistory callHistory = callHistoryService.getLastCallHistoryByPhoneNumber(context, callRecord.phoneNumber);
				// Rows older than the record's creation time less one minute belong to an earlier
				// call. With the record created at t, a row at t - 30000 ms is taken and a row at
				// t - 90000 ms is skipped.
				if (callHistory != null && callRecord.createdDate != null
						&& Long.parseLong(callHistory.getCreatedDate()) >= callRecord.createdDate.getTime()
								- MAX_CALL_LOG_TIME_BEFORE_RECORD) {
					Long callHistoryId = Long.valueOf(callHistory.getId());
					CallRecord linkedCallRecord = callRecordService.getCallRecordByLinkedHistoryId(callHistoryId);
					// A row already tied to this record counts as free; a row tied to another
					// record makes the loop keep waiting.
					if (linkedCallRecord == null || linkedCallRecord.getId().equals(callRecord.getId())) {
						synchronized (callRecord) {
							callRecord.linkedCallHistoryId = callHistoryId;
							callRecord.save();
						}
						return;
					}
				}
				// Idle is read after a failed lookup and only acted on at the next pass. The last
				// lookup therefore comes one sleep interval after the call ends, which gives the
				// log that interval to receive the row.
				if (callEnded) {
					return;
				}
				callEnded = isPhoneIdle();
			}
		} catch (InterruptedException e) {
			Log.w("MAPYOU_ANDROID", "SaveCallRecordAsyncTask: linking to the call log was interrupted");
		} catch (Exception e) {
			Log.e("MAPYOU_ANDROID", "Error in class SaveCallRecordAsyncTask, method linkToCallHistory: ", e);
		}
	}

	private boolean isPhoneIdle() {
		try {
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			return telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE;
		} catch (SecurityException e) {
			// Without READ_PHONE_STATE the call state is unknown: treat the call as over.
			return true;
		}
	}
}
