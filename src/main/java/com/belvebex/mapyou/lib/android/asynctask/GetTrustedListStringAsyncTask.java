/*
 * Reads all trust-list records through TrustListService on a background thread and folds them into
 * one display text. It then hands that text to the caller's handler on the UI thread. A failure
 * while reading is only logged, so it still ends in a message carrying whatever text was built, or
 * the prompt.
 */
package com.belvebex.mapyou.lib.android.asynctask;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.domain.entity.TrustListRecord;
import com.belvebex.mapyou.lib.android.service.TrustListService;

import java.util.List;

/**
 * Builds the trust-list summary shown in the settings screen: the trusted contacts' names (the
 * number when a record has no name), newest first, separated by ", ". An empty list gives the
 * "select trusted people" prompt. The text goes to the handler under "KEY_TRUST_LIST_STRING".
 */
public class GetTrustedListStringAsyncTask extends AsyncTask<Void, Void, String> {

	private Handler handler;
	private Context context;
	/**
	 * The shared service instance, fetched once when the task is created.
	 */
	private TrustListService trustListService = TrustListService.getInstance();

	public GetTrustedListStringAsyncTask(Handler handler, Context context) {
		this.handler = handler;
		this.context = context;
	}

	@Override
	protected String doInBackground(Void... params) {
		StringBuilder trustListString = new StringBuilder();
		try {
			List<TrustListRecord> trustListRecords = trustListService.getAllTrustListRecord();
			if (trustListRecords != null) {
				for (TrustListRecord trustListRecord : trustListRecords) {
					// The separator goes before every entry but the first: a named record A
					// followed by an unnamed one with number N gives "A, N".
					if (trustListString.length() > 0) {
						trustListString.append(", ");
					}
					trustListString.append(trustListRecord.contactName != null && !trustListRecord.contactName.equals("")
							? trustListRecord.contactName : trustListRecord.phoneNumber);
				}
			}
		} catch (Exception e) {
			Log.e("MAPYOU_ANDROID", "Error in class GetTrustedListStringAsyncTask, method doInBackground: ", e);
		}
		return trustListString.length() > 0 ? trustListString.toString() : context.getString(R.string.select_trusted_people);
	}

	@Override
	protected void onPostExecute(String trustListString) {
		// The message carries only the Bundle; its what field stays 0 as obtained.
		Message msg = handler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putString("KEY_TRUST_LIST_STRING", trustListString);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}
}
