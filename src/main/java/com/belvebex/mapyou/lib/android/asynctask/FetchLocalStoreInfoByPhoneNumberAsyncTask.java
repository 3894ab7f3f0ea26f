package com.belvebex.mapyou.lib.android.asynctask;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.domain.PhoneBookContact;
import com.belvebex.mapyou.lib.android.domain.entity.User;
import com.belvebex.mapyou.lib.android.service.PhoneBookService;
import com.belvebex.mapyou.lib.android.service.UserService;

/**
 * Gathers what the UI needs to show another person by phone number: the local User record, a
 * display name and a small photo. doInBackground gets the user from UserService and the matching
 * phone book contact. The two helper methods then fill the name and photo fields, which
 * onPostExecute packs into one message for the handler.
 */
public class FetchLocalStoreInfoByPhoneNumberAsyncTask extends AsyncTask<Void, Void, Void> {

	private UserService userService = UserService.getInstance();
	private PhoneBookService phoneBookService = PhoneBookService.getInstance();
	
	private Context context;
	private String phoneNumber;
	private Handler handler;
	
	private Bitmap thumbNailPhotoBitmap = null;
	private String contactName = null;
	
	private User theOtherSideUser = null;
	
	public FetchLocalStoreInfoByPhoneNumberAsyncTask(Handler handler, Context context, String phoneNumber) {
		this.context = context;
		this.phoneNumber = phoneNumber;
		this.handler = handler;
	}

	@Override
	protected Void doInBackground(Void... params) {
		
		try {
			
			// If this throws, the remaining steps are skipped; the fields stay null and the
			// message still goes out, with the phone number as the name.
			theOtherSideUser = userService.getOrCreateUserByPhoneNumber(phoneNumber);
			PhoneBookContact phoneBookContact = phoneBookService.getPhoneBookContactByPhoneNumber(context, phoneNumber, true, false);
			findAndAssignPhotoThumbnail(theOtherSideUser, phoneBookContact);
			findAndAssignContactName(theOtherSideUser, phoneBookContact);
			
		} catch (Exception e) {
            Log.e("MAPYOU_ANDROID", "Error in class FetchLocalStoreInfoByPhoneNumberAsyncTask, method doInBackground: ", e);
        }
		return null; 
	}
	
	/**
	 * Name order: the user's fullName when non-empty, else the contact's display name, else
	 * contactName stays null.
	 */
	private void findAndAssignContactName(User theOtherSideUser,
			PhoneBookContact phoneBookContact) {
		if(theOtherSideUser != null) {
			String fullName = theOtherSideUser.fullName;
			if(fullName != null && !"".equals(fullName)) {
				contactName = fullName;
			} else {
				if(phoneBookContact != null && phoneBookContact.getDisplayName() != null) {
					contactName = phoneBookContact.getDisplayName();
				}
			}
		} else if(phoneBookContact != null && phoneBookContact.getDisplayName() != null) {
			contactName = phoneBookContact.getDisplayName();
		}
	}

	private void findAndAssignPhotoThumbnail(User theOtherSideUser,
			PhoneBookContact phoneBookContact) {
		// When the user has a photo path, only that local file is tried, decoded for a 70 dp size;
		// the contact thumbnail is used only when there is no user or no path.
		if(theOtherSideUser != null) {
			
			String photoPath = theOtherSideUser.photoPath;
			if(photoPath != null) {
				Bitmap theOtherSideUserPhotoFromLocal = MapyouAndroidCommonUtils.getPhotoBitmap(context, 
						theOtherSideUser.photoPath,
						MapyouAndroidCommonUtils.convertDpToPixel(context, 70), 
						null);
				if(theOtherSideUserPhotoFromLocal != null) {
					thumbNailPhotoBitmap = theOtherSideUserPhotoFromLocal;
				}
			}
			else if(phoneBookContact != null && phoneBookContact.getThumbnailPhoto() != null) {
				thumbNailPhotoBitmap = phoneBookContact.getThumbnailPhoto();
			}
		}
		else if(phoneBookContact != null && phoneBookContact.getThumbnailPhoto() != null) {
			thumbNailPhotoBitmap = phoneBookContact.getThumbnailPhoto();
		}
	}

	@Override
	protected void onPostExecute(Void param) {
		
		Message msg = handler.obtainMessage();
        Bundle bundle = new Bundle();
        // Falls back to the phone number, so the receiver always gets a non-null name.
        bundle.putString("KEY_THE_OTHER_USER_CONTACT_NAME", contactName == null ? phoneNumber : contactName);
        bundle.putParcelable("KEY_PHOTO_THUMBNAIL_BITMAP", thumbNailPhotoBitmap);
        // The user may be null here, for example when the lookup threw.
        bundle.putSerializable("KEY_THE_OTHER_SIDE_USER", theOtherSideUser);
        msg.setData(bundle);
        handler.sendMessage(msg);
    }

}
