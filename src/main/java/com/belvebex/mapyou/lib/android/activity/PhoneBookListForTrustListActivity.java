package com.belvebex.mapyou.lib.android.activity;

import android.os.Handler;
import android.os.Message;

import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.asynctask.InsertTrustedListRecordsAsyncTask;

/**
 * Contact picker that adds the chosen phone-book entries to the trusted list: confirming hands the
 * selected numbers to InsertTrustedListRecordsAsyncTask, and the screen closes on any message to
 * the handler.
 */
public class PhoneBookListForTrustListActivity extends AbstractPhoneBookListActivity {

	@Override
	protected int getPageTitleId() {
		return R.string.select_trusted_contacts;
	}

	@Override
	protected void confirmAddOperation() {
		Handler recordsInsertedHandler = new Handler() {

			public void handleMessage(Message msg) {
				finish();
			}
		};
		new InsertTrustedListRecordsAsyncTask(this, recordsInsertedHandler, getSelectedPhoneNumbersInPhoneBook()).execute();
	}
}
