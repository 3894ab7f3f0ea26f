/*
 * Turns phone numbers into trust list records for those numbers that match a phone book contact,
 * then stores them through TrustListService, which is asked to avoid duplicates. All the work runs
 * in doInBackground. onPostExecute then sends empty message 0 to the handler, whether or not
 * anything was stored and whether or not an exception was logged.
 */
package com.belvebex.mapyou.lib.android.asynctask;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.domain.PhoneBookContact;
import com.belvebex.mapyou.lib.android.domain.entity.TrustListRecord;
import com.belvebex.mapyou.lib.android.service.PhoneBookService;
import com.belvebex.mapyou.lib.android.service.TrustListService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class InsertTrustedListRecordsAsyncTask extends AsyncTask<Void, Void, Void> {

    Context context;
    Handler handler;
    List<String> phoneNumbersForInsertion;

    TrustListService trustListService = TrustListService.getInstance();
    PhoneBookService phoneBookService = PhoneBookService.getInstance();

    public InsertTrustedListRecordsAsyncTask(Context context, Handler handler, List<String> phoneNumbersForInsertion) {
        this.context = context;
        this.handler = handler;
        this.phoneNumbersForInsertion = phoneNumbersForInsertion;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            List<TrustListRecord> trustListRecords = new ArrayList<TrustListRecord>();
            TrustListRecord trustListRecord;
            PhoneBookContact phoneBookContact;
            // Numbers with no matching contact are skipped; an empty input list leads to an empty
            // batch being passed on.
            for(String phoneNumber : phoneNumbersForInsertion) {
                phoneBookContact = phoneBookService.getPhoneBookContactByPhoneNumber(context, phoneNumber, false, false);
                if(phoneBookContact != null) {
                    trustListRecord = new TrustListRecord();
                    // The stored number comes from the matched contact and is normalized, not
                    // copied from the input string.
                    trustListRecord.phoneNumber = MapyouAndroidCommonUtils.removeSpecialCharactersForPhoneNumber(phoneBookContact.getPhoneNumber());
                    trustListRecord.contactName = phoneBookContact.getDisplayName();
                    trustListRecord.createdDate = new Date();
                    trustListRecords.add(trustListRecord);
                }
            }
            // The whole batch is stored in one call after the loop, so an exception during the
            // loop stores none of the records.
            trustListService.addTrustListWithoutDuplication(trustListRecords);
        } catch(Exception e) {
            // Errors are only logged; the handler is still notified.
            Log.e("MAPYOU_ANDROID", "Error in class InsertTrustedListRecordsAsyncTask, method doInBackground: ", e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // The message is the same on success and failure, so the handler cannot tell them apart.
        handler.sendEmptyMessage(0);
    }
}
