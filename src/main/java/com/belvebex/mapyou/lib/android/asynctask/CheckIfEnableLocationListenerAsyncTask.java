package com.belvebex.mapyou.lib.android.asynctask;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.domain.EnumLocationVisibility;
import com.belvebex.mapyou.lib.android.domain.PhoneBookContact;
import com.belvebex.mapyou.lib.android.domain.entity.TrustListRecord;
import com.belvebex.mapyou.lib.android.service.PhoneBookService;
import com.belvebex.mapyou.lib.android.service.TrustListService;

/**
 * Decides in the background whether the other side's phone number may receive this phone's
 * location under the chosen visibility setting. PHONE_BOOK needs the number in the phone book,
 * TRUST_LIST needs a trust list record for it, and EVERYONE always passes. On the UI thread a pass
 * signals the handler, and a fail releases the wake lock.
 */
public class CheckIfEnableLocationListenerAsyncTask extends AsyncTask<Void, Void, Boolean> {

	private Context context;
	private PowerManager.WakeLock wl;
	private Handler handler;
	
	private PhoneBookService phoneBookService = PhoneBookService.getInstance();
	private TrustListService trustListService = TrustListService.getInstance();
	
	private String theOtherSidePhoneNumber;
	private EnumLocationVisibility enumLocationVisibility;
	
	public CheckIfEnableLocationListenerAsyncTask(Context context, Handler handler, String theOtherSidePhoneNumber, EnumLocationVisibility enumLocationVisibility, PowerManager.WakeLock wl) {
		this.context = context;
		this.handler = handler;
		this.theOtherSidePhoneNumber = theOtherSidePhoneNumber;
		this.enumLocationVisibility = enumLocationVisibility;
		this.wl = wl;
    }
    
    @Override
    protected Boolean doInBackground(Void... params) {
        try {
        	
        	// Any other value, a null setting (equals on null throws into the catch) or an empty
        	// lookup falls through to false.
        	if(enumLocationVisibility.equals(EnumLocationVisibility.PHONE_BOOK)) {
        		PhoneBookContact phoneBookContact = phoneBookService.getPhoneBookContactByPhoneNumber(context, theOtherSidePhoneNumber, true, false);
        		if(phoneBookContact != null)
        			return true;
        	} else if(enumLocationVisibility.equals(EnumLocationVisibility.TRUST_LIST)) {
        		TrustListRecord trustListRecord = trustListService.getTrustListRecordByPhoneNumber(theOtherSidePhoneNumber);
        		if(trustListRecord != null)
        			return true;
        	} else if(enumLocationVisibility.equals(EnumLocationVisibility.EVERYONE)) {
        		return true;
        	}
        	
        } catch (Exception e) {
            // Errors are logged and the check counts as failed, so the wake lock is still
            // released.
            Log.e("MAPYOU_ANDROID", "Error in class CheckPhoneBookContactByPhoneNumberAsyncTask, method doInBackground: ", e);
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean returnResult) {
    	// doInBackground never returns null, so unboxing here cannot fail.
    	if(returnResult) {
        	// On success the wake lock is not released here; only an empty message with code 0 is
        	// sent.
        	handler.sendEmptyMessage(0);
        }else {
        	MapyouAndroidCommonUtils.releaseWakeLock(context, wl);
        }
    }

}
