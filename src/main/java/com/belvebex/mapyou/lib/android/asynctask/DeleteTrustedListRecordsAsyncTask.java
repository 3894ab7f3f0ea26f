/*
 * Runs the deletes off the UI thread, one id at a time, through TrustListService. It reports back
 * on the UI thread through the handler once the whole list has been tried.
 */
package com.belvebex.mapyou.lib.android.asynctask;

import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.belvebex.mapyou.lib.android.service.TrustListService;

import java.util.ArrayList;
import java.util.List;

/**
 * Deletes the given trust-list records, then sends empty message 0 to the handler.
 */
public class DeleteTrustedListRecordsAsyncTask extends AsyncTask<Void, Void, Void> {

	private Handler handler;
	private List<Long> recordIdsToDelete;
	/**
	 * The shared service instance, fetched once when the task is created.
	 */
	private TrustListService trustListService = TrustListService.getInstance();

	public DeleteTrustedListRecordsAsyncTask(Handler handler, List<Long> recordIdsToDelete) {
		this.handler = handler;
		// A copy, because the caller clears its list when the handler runs.
		this.recordIdsToDelete = new ArrayList<Long>(recordIdsToDelete);
	}

	@Override
	protected Void doInBackground(Void... params) {
		for (Long id : recordIdsToDelete) {
			try {
				trustListService.deleteRecord(id);
			} catch (Exception e) {
				// A record already gone is skipped; the others are still deleted.
				Log.e("MAPYOU_ANDROID", "Error in class DeleteTrustedListRecordsAsyncTask, method doInBackground: ", e);
			}
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// Sent after every id was tried, even when some deletes failed, so the handler only learns
		// that the batch has finished.
		handler.sendEmptyMessage(0);
	}
}
