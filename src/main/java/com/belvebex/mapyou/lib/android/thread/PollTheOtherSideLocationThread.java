/*
 * init must be called before start because run reads the fields it sets. run walks the sleep
 * schedule chosen by the call direction and polls once after each sleep. The first try that finds
 * a position stores it through CallRecordService and reports it to the handler. The handler's
 * thread also turns off the signal listener, and once the thread is interrupted, no further
 * messages are sent.
 */
package com.belvebex.mapyou.lib.android.thread;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;
import com.belvebex.mapyou.lib.android.domain.EnumInOut;
import com.belvebex.mapyou.lib.android.domain.entity.CallRecord;
import com.belvebex.mapyou.lib.android.http.MapyouRestTemplate;
import com.belvebex.mapyou.lib.android.listener.MapyouSignalStrengthListener;
import com.belvebex.mapyou.lib.android.service.CallRecordService;

import java.util.Map;

/**
 * During a call, asks the server for the other side's position on the paired call record:
 * GET .../call_record/getTheOtherSideCallRecord/{myCallRecordId}, answered with a JSON object
 * {lat, lng, address, radius} whose lat/lng stay null (or an empty body) until the other side has
 * uploaded its position. It sleeps POLL_SLEEP_SECONDS_CALL_IN or _CALL_OUT before each try.
 *
 * On the first position it fills the shared record (theOtherSide lat/lng/address/radius, saved) and
 * sends the handler a Bundle with KEY_THE_OTHER_SIDE_LAT, KEY_THE_OTHER_SIDE_LNG and
 * KEY_POLLING_TIMES (1-based), then stops. A first try without a position sends what ==
 * FIRST_POLLING_FAIL_MESSAGE_VALUE. When every try fails the signal listener is switched off. An
 * interrupt (the call ended) ends the thread at once. One instance runs once.
 */
public class PollTheOtherSideLocationThread extends Thread {

	private Context context;
	private Handler handler;
	private Long myRemoteCallRecordId;
	private CallRecord localCallRecord;
	private MapyouSignalStrengthListener mapyouSignalStrengthListener;

	public void init(Context context, Handler handler, Long myRemoteCallRecordId, CallRecord localCallRecord,
			MapyouSignalStrengthListener mapyouSignalStrengthListener) {
		this.context = context;
		this.handler = handler;
		this.myRemoteCallRecordId = myRemoteCallRecordId;
		this.localCallRecord = localCallRecord;
		this.mapyouSignalStrengthListener = mapyouSignalStrengthListener;
	}

	@Override
	public void run() {
		// The array sets both the gap before each try and the number of tries; for example, {2, 3,
		// 5} would try after 2, 5 and 10 seconds.
		int[] sleepSeconds = EnumInOut.IN.equals(localCallRecord.inOrOut) ? MapyouAndroidConstants.POLL_SLEEP_SECONDS_CALL_IN
				: MapyouAndroidConstants.POLL_SLEEP_SECONDS_CALL_OUT;
		try {
			for (int i = 0; i < sleepSeconds.length; i++) {
				// sleep throws InterruptedException when the call ends, which jumps to the catch
				// and skips every further try and message.
				Thread.sleep(sleepSeconds[i] * 1000L);
				if (pollTheOtherSideLocation()) {
					// The position may already be saved, but the handler is not told after an
					// interrupt.
					if (!isInterrupted()) {
						// i + 1 counts the tries: a hit on the third try sends 3.
						sendLatLngMessage(i + 1);
					}
					return;
				}
				// Only the first miss is reported; later misses stay silent.
				if (i == 0 && !isInterrupted()) {
					handler.sendEmptyMessage(MapyouAndroidConstants.FIRST_POLLING_FAIL_MESSAGE_VALUE);
				}
			}
			if (!isInterrupted() && mapyouSignalStrengthListener != null) {
				// Posted so that disableListener runs on the handler's thread instead of this one.
				handler.post(new Runnable() {
					@Override
					public void run() {
						mapyouSignalStrengthListener.disableListener();
					}
				});
			}
		} catch (InterruptedException e) {
			Log.d("MAPYOU_ANDROID", "PollTheOtherSideLocationThread is interrupted: the call has ended");
		}
	}

	/**
	 * True when the server had the other side's position; it is then stored on the shared record.
	 * A failed request counts as "no position yet".
	 */
	private boolean pollTheOtherSideLocation() {
		try {
			String url = MapyouAndroidCommonUtils.getFullURL(context,
					"/mapyou_china/webservice/call_record/getTheOtherSideCallRecord") + "/" + myRemoteCallRecordId;
			// Each try builds a new template with the short read timeout. The raw Map gets numbers
			// from Gson as Double, which is why the values are cast to Number below.
			Map<String, Object> theOtherSideCallRecord = new MapyouRestTemplate(MapyouAndroidConstants.SHORT_TIME_OUT_FOR_SERVER_READ_DATA).getForObject(url, Map.class);
			// Both coordinates are required; radius and address may be missing and are passed on
			// as null.
			if (theOtherSideCallRecord == null || theOtherSideCallRecord.get("lat") == null
					|| theOtherSideCallRecord.get("lng") == null) {
				return false;
			}
			Number radius = (Number) theOtherSideCallRecord.get("radius");
			// Locks the shared record so the update does not interleave with other code that
			// synchronizes on the same record.
			synchronized (localCallRecord) {
				CallRecordService.getInstance().updateTheOtherSideLatLngInCallRecord(
						((Number) theOtherSideCallRecord.get("lat")).doubleValue(),
						((Number) theOtherSideCallRecord.get("lng")).doubleValue(),
						(String) theOtherSideCallRecord.get("address"),
						radius == null ? null : radius.floatValue(),
						localCallRecord);
			}
			return true;
		} catch (Exception e) {
			Log.e("MAPYOU_ANDROID", "Error in class PollTheOtherSideLocationThread, method pollTheOtherSideLocation: ", e);
			return false;
		}
	}

	private void sendLatLngMessage(int pollingTimes) {
		Message msg = handler.obtainMessage();
		Bundle bundle = new Bundle();
		// Read back from the record that the update just filled.
		bundle.putDouble("KEY_THE_OTHER_SIDE_LAT", localCallRecord.theOtherSideLat);
		bundle.putDouble("KEY_THE_OTHER_SIDE_LNG", localCallRecord.theOtherSideLng);
		bundle.putInt("KEY_POLLING_TIMES", pollingTimes);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}
}
