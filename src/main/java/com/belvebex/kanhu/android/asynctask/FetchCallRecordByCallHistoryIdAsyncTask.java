/*
 * Looks up the call record tied to one of several call-history ids on a background thread, loads a
 * static map thumbnail for it, and hands both to a Handler. doInBackground picks a record and
 * stores the bitmap in a field. onPostExecute then runs on the UI thread and packs the record and
 * that bitmap into one Message. The bitmap field is shared between the two methods, which
 * AsyncTask runs in that order.
 */
package com.belvebex.kanhu.android.asynctask;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.belvebex.kanhu.android.service.BaiduMapService;
import com.belvebex.mapyou.lib.android.domain.entity.CallRecord;
import com.belvebex.mapyou.lib.android.service.CallRecordService;

public class FetchCallRecordByCallHistoryIdAsyncTask extends
		AsyncTask<Void, Void, CallRecord> {

	private CallRecordService callRecordService;
	private Context context;
	private Handler handler;
	private String[] callHistoryIds;
	/**
	 * Chooses between the small and large static map image path of the chosen record.
	 */
	private boolean wantSmallThumbnail;
	private Bitmap locationMapThumbnailBitmap;
	private static BaiduMapService baiduMapService = BaiduMapService.getInstance();

	public FetchCallRecordByCallHistoryIdAsyncTask(Context context,
			Handler handler, String[] callHistoryIds, boolean wantSmallThumbnail) {
		this.callRecordService = CallRecordService.getInstance();
		this.context = context;
		this.handler = handler;
		this.callHistoryIds = callHistoryIds;
		this.wantSmallThumbnail = wantSmallThumbnail;
	}

	@Override
	protected CallRecord doInBackground(Void... params) {
		try {
			// Reset so that a run which finds no usable record posts a null bitmap.
			locationMapThumbnailBitmap = null;
			CallRecord latestCallRecordWithOnlyMyAddress = null;
			// Ids are tried in array order. The first record with the other side's address wins at
			// once. Otherwise the first record that has only my address is kept as a fallback.
			// Example: for ids {"5","7"}, where 5 has only myAddress and 7 has
			// theOtherSideAddress, record 7 is returned.
			for (String callHistoryId : callHistoryIds) {
				// Long.parseLong throws NumberFormatException on a non-numeric id, which lands in
				// the catch below and ends the whole lookup with null.
				CallRecord callRecord = callRecordService
						.getCallRecordByLinkedHistoryId(Long
								.parseLong(callHistoryId));
				if (callRecord != null) {
					if (callRecord.theOtherSideAddress != null) {
						locationMapThumbnailBitmap = baiduMapService.getStaticMapThumbnail(context, 
								wantSmallThumbnail ? callRecord.staticMapImagePathSmall
								: callRecord.staticMapImagePathLarge);
						return callRecord;
					} else if (callRecord.theOtherSideAddress == null && callRecord.myAddress != null && latestCallRecordWithOnlyMyAddress == null) {
						latestCallRecordWithOnlyMyAddress = callRecord;
					}
				}
			}
			if (latestCallRecordWithOnlyMyAddress != null){
				locationMapThumbnailBitmap = baiduMapService.getStaticMapThumbnail(context, 
						wantSmallThumbnail ? latestCallRecordWithOnlyMyAddress.staticMapImagePathSmall
						: latestCallRecordWithOnlyMyAddress.staticMapImagePathLarge);
				return latestCallRecordWithOnlyMyAddress;
			}
		} catch (Exception e) {
			Log.e("MAPYOU_ANDROID",
					"Error in class FetchLocalStoreInfoByPhoneNumberAsyncTask, method doInBackground: ",
					e);
		}
		// Reached when no id matched a record with either address, or when an exception was
		// caught.
		return null;
	}

	@Override
	protected void onPostExecute(CallRecord callRecord) {
		Message msg = handler.obtainMessage();
		Bundle b = new Bundle();
		// A null result is replaced by an empty CallRecord, so the receiver always gets a record
		// object and must check its fields rather than test for null.
		b.putSerializable(
				"HANDLER_KEY_CALL_RECORD",
				callRecord == null ? new CallRecord() : callRecord);
		b.putParcelable("KEY_STATIC_MAP_IMAGE_BITMAP", locationMapThumbnailBitmap);
		msg.setData(b);
		handler.sendMessage(msg);
	}

}
