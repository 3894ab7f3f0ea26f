/*
 * Builds a static map bitmap for one call record on a background thread via BaiduMapService, then
 * posts it to a Handler on the UI thread under the key "HANDLER_KEY_BITMAP_OF_STATIC_MAP_IMAGE".
 */
package com.belvebex.kanhu.android.asynctask;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.belvebex.kanhu.android.service.BaiduMapService;
import com.belvebex.mapyou.lib.android.domain.entity.CallRecord;

public class GetStaticMapBitMapAsyncTask extends AsyncTask<Void, Void, Bitmap> {

	private Context context;
	private Handler handler;
	private CallRecord localCallRecord;
	private static BaiduMapService baiduMapService = BaiduMapService.getInstance();
	
	public GetStaticMapBitMapAsyncTask(Context context, Handler handler,
			CallRecord localCallRecord) {
		this.context = context;
		this.handler = handler;
		this.localCallRecord = localCallRecord;
	}

	@Override
	protected Bitmap doInBackground(Void... params) {		
		return baiduMapService.generateStaticMapImageBitmap(context, localCallRecord);
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		Message msg = handler.obtainMessage();
		Bundle b = new Bundle();
		// The result is put in unchanged, so a null bitmap from the service reaches the handler as
		// a null entry.
		b.putParcelable("HANDLER_KEY_BITMAP_OF_STATIC_MAP_IMAGE", result);
		msg.setData(b);
		handler.sendMessage(msg);
	}

}
