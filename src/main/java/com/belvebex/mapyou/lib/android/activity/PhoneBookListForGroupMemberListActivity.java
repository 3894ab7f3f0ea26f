/*
 * Phone-book picker for adding members to a group. On confirm it inserts the selected phone
 * numbers under the group id taken from the intent extras, and when the insert reports back it
 * opens the group location screen and closes itself.
 */
package com.belvebex.mapyou.lib.android.activity;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.asynctask.InsertGroupMemberListRecordsAsyncTask;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;

public class PhoneBookListForGroupMemberListActivity extends AbstractPhoneBookListActivity {
	
	@Override
    protected int getPageTitleId() {
		return R.string.select_group_member;
	}
	
	@Override
	protected void confirmAddOperation() {
		// This handler runs on the main thread; any message from the task opens the group location
		// screen and finishes the picker, so back does not return to it.
		Handler handler = new Handler(){
			@Override
            public void handleMessage(Message msg) {
				super.handleMessage(msg);
				Intent intent = new Intent(PhoneBookListForGroupMemberListActivity.this, MapyouAndroidConstants.groupLocationActivity);
				startActivity(intent);
				finish();
			}
		};
		// GROUP_ID is read with getLong, which gives 0 if the extra is missing.
		new InsertGroupMemberListRecordsAsyncTask(this, getIntent().getExtras().getLong("GROUP_ID"), getSelectedPhoneNumbersInPhoneBook(), handler).execute();
	}
	
	@Override
    protected void onDestroy() {
    	super.onDestroy();
    	unbindDrawables(findViewById(R.id.phone_book_selection_layout));
    }
}
