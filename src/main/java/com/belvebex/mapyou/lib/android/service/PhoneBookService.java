/*
 * Queries device contacts through the contacts provider: one contact by phone number with optional
 * photos, the stored form of a number for dialling, and the full phone list, either de-duplicated
 * or wrapped in a CursorLoader. Rows become PhoneBookContact or Contacts objects.
 * generateCursorAsPerContactsList turns a contact list back into a cursor with the same three
 * columns as the provider query. Each query closes its cursor in a finally block.
 */
package com.belvebex.mapyou.lib.android.service;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.support.v4.content.CursorLoader;
import android.util.Log;

import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.domain.Contacts;
import com.belvebex.mapyou.lib.android.domain.PhoneBookContact;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PhoneBookService {
	private static PhoneBookService instance = null;
	
	private PhoneBookService() {
	}

	public static PhoneBookService getInstance() {
		if (instance == null) {
			instance = new PhoneBookService();
		}
		return instance;
	}
	
	/**
	 * Uses only the first matching row. Returns null when no contact matches or any step fails,
	 * including a photo load, which then discards the contact that was found.
	 */
	public PhoneBookContact getPhoneBookContactByPhoneNumber(Context appContext, String phoneNumber, boolean isFetchingThumnnailPhoto, boolean isFetchingRealSizePhoto) {
		PhoneBookContact phoneBookContact = null;
		
		// The normalized number feeds both the PhoneLookup filter path and the extra where clause.
		phoneNumber = MapyouAndroidCommonUtils.removeSpecialCharactersForPhoneNumber(phoneNumber);
		
        Uri phoneLookupUri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phoneNumber));
        String[] projection = {
        		ContactsContract.PhoneLookup.DISPLAY_NAME,
        		ContactsContract.PhoneLookup.NUMBER,
        		ContactsContract.PhoneLookup._ID//Contact ID
        		};
        ContentResolver contentResolver = appContext.getContentResolver();
        String whereClause = MapyouAndroidCommonUtils.generatePhoneNumberWhereClauseForDB(phoneNumber, ContactsContract.PhoneLookup.NUMBER);
        Cursor contactLookupCursor = contentResolver.query(phoneLookupUri, projection, whereClause, null, null);
        try{
        	if (contactLookupCursor != null && contactLookupCursor.getCount() > 0) {
        		contactLookupCursor.moveToNext();
        		phoneBookContact = getPhoneBookContactByCursor(contactLookupCursor);
        		if (isFetchingThumnnailPhoto) {
        			Bitmap thumnnailPhoto = fetchPhotoThumnnailInPhoneBook(appContext, phoneBookContact.getContactId());
                	phoneBookContact.setThumbnailPhoto(thumnnailPhoto);
        		}
        		if (isFetchingRealSizePhoto) {
        			Bitmap realSizePhoto = fetchPhotoRealSizeInPhoneBook(appContext, phoneBookContact.getContactId());
        			phoneBookContact.setRealSizePhoto(realSizePhoto);
        		}
        	}
        } catch (Exception e) {
            Log.e("MAPYOU_ANDROID", "Error in class PhoneBookService, method getPhoneBookContactByPhoneNumber: ", e);
            phoneBookContact = null;
        } finally {
        	if (contactLookupCursor != null) {
        		contactLookupCursor.close();
        	}
        }
        return phoneBookContact;
	}
	
	/**
	 * Reads name, number and contact id from the current row; the caller must already have moved
	 * the cursor onto a row.
	 */
	private PhoneBookContact getPhoneBookContactByCursor(Cursor contactLookupCursor) {
		PhoneBookContact phoneBookContact = new PhoneBookContact();
		//Full Name
		String fullName = contactLookupCursor.getString(contactLookupCursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
		phoneBookContact.setDisplayName(fullName);
		//PhoneNumber
		String phoneNumber = contactLookupCursor.getString(contactLookupCursor.getColumnIndex(ContactsContract.PhoneLookup.NUMBER));
		phoneBookContact.setPhoneNumber(phoneNumber);
		//ContactId
		Long contactId = contactLookupCursor.getLong(contactLookupCursor.getColumnIndex(ContactsContract.PhoneLookup._ID));
		phoneBookContact.setContactId(contactId);
		
		return phoneBookContact;
	}
	
	/**
	 * Reads the photo blob from the contact's Photo sub-directory and decodes it. Returns null for
	 * a null id, no row, a null blob, or a read failure.
	 */
	public Bitmap fetchPhotoThumnnailInPhoneBook(Context appContext, Long contactId) {
		Bitmap thumbnailPhoto = null;
		if (contactId != null) {
			Uri phonePhotoUri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId),
		            ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
	        ContentResolver contentResolver = appContext.getContentResolver();
		    Cursor phonePhotoCursor = contentResolver.query(phonePhotoUri, new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO }, null, null, null);
		    try {
			    if (phonePhotoCursor != null) {
				    if (phonePhotoCursor.moveToFirst()) {
				        byte[] data = phonePhotoCursor.getBlob(0);
				        if (data != null) {
				        	thumbnailPhoto = BitmapFactory.decodeByteArray(data, 0, data.length);
						}
				    }
			    }
		    } catch (Exception e) {
	            Log.e("MAPYOU_ANDROID", "Error in class PhoneBookService, method fetchPhotoThumnnailInPhoneBook: ", e);
	        } finally {
	        	if (phonePhotoCursor != null) {
	        		phonePhotoCursor.close();
				}
	        }
		}
	    return thumbnailPhoto;
	}
	
	/**
	 * Opens the contact's display photo as a file. On IOException it falls back to the thumbnail,
	 * enlarged to 200 by 200 only when it is narrower than 200 pixels, so a 96-pixel thumbnail
	 * becomes 200x200 while a 240-pixel one leaves the result null.
	 */
	public Bitmap fetchPhotoRealSizeInPhoneBook(Context appContext, Long contactId) {
		Bitmap realSizePhoto = null;
		if (contactId != null) {
			try {
		        Uri phonePhotoUri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId),
		        		ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
		        
		        ContentResolver contentResolver = appContext.getContentResolver();
		        // try-with-resources closes the descriptor once decoding ends.
		        try (AssetFileDescriptor fd = contentResolver.openAssetFileDescriptor(phonePhotoUri, "r")) {
		        	realSizePhoto = BitmapFactory.decodeStream(fd.createInputStream());
		        }
	        } catch (IOException e) {
	        	 Log.w("MAPYOU_ANDROID", "Error in class PhoneBookService, method fetchPhotoRealSizeInPhoneBook: ", e);
	        	 
	        	 //Use thumnnail as real size photo.
	        	 Bitmap thumnnailImageBitmap = fetchPhotoThumnnailInPhoneBook(appContext, contactId);
	        	 if (thumnnailImageBitmap != null && thumnnailImageBitmap.getWidth() < 200) {
	        		 realSizePhoto = MapyouAndroidCommonUtils.resizeImageForImageView(thumnnailImageBitmap, 200, 200);
				 }
	        }
		}
        return realSizePhoto;
	}
	
	/**
	 * Returns the number as stored in the phone book for the first contact that matches the
	 * lookup, or the given number unchanged when none matches.
	 */
	public String getPhoneNumberInPhoneBookByPhoneNumber(Context appContext, String phoneNumber) {
    	PhoneBookContact phoneBookContact = getPhoneBookContactByPhoneNumber(appContext, phoneNumber, false, false);
    	if (phoneBookContact != null && phoneBookContact.getPhoneNumber() != null) {
    		return phoneBookContact.getPhoneNumber();
    	}
    	return phoneNumber;
    }
	
	/**
	 * Every phone row, sorted by the primary sort key, loaded in the background by the caller's
	 * loader.
	 */
	public CursorLoader getCursorLoaderForAllContacts(Context appContext) {
		String sortOrder = ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY + " ASC";
		String[] projection = new String[] {
				ContactsContract.CommonDataKinds.Phone._ID,
				ContactsContract.CommonDataKinds.Phone.NUMBER,
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME};
    	return new CursorLoader(appContext, ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, sortOrder);
	}
	
	/**
	 * Reads phone rows sorted by the primary sort key, filtered by searchText, and drops a row
	 * whose number matches the last kept row. Null or empty text loads all rows; returns null if
	 * reading fails.
	 */
	public List<Contacts> getNonDuplicatedContacts(Context context, String searchText) {
		String sortOrder = ContactsContract.CommonDataKinds.Phone.SORT_KEY_PRIMARY + " ASC";
		String whereClause = null;
		String[] selectionArgs = null;
		if (searchText != null && !searchText.equals("")) {
			// The % wildcards let LIKE match the text anywhere in the column.
			selectionArgs = searchText == null ? null : new String[]{ "%" + searchText + "%" };
			// Digits-only text searches the number column with dashes and spaces removed in SQL,
			// so "5551234" matches "555-1234"; any other text searches the display name.
			if (searchText.matches("[0-9]+")) {
				String phoneNumberColumn = MapyouAndroidCommonUtils.getReplacedStringForSqlite(ContactsContract.CommonDataKinds.Phone.NUMBER, "-", "");
				phoneNumberColumn = MapyouAndroidCommonUtils.getReplacedStringForSqlite(phoneNumberColumn, " ", "");
				whereClause = phoneNumberColumn + " LIKE ?";
			} else {
				whereClause = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " LIKE ?";
			}
		}

		String[] projection = new String[] {
				ContactsContract.CommonDataKinds.Phone._ID,
				ContactsContract.CommonDataKinds.Phone.NUMBER,
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
				};

		Cursor contactsCursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, whereClause, selectionArgs, sortOrder);
		try {
			List<Contacts> contactList = new ArrayList<Contacts>();
			contactsCursor.moveToFirst();
			while (!contactsCursor.isAfterLast()) {
				Contacts contacts = getContactsByCursor(contactsCursor);
				// Only the last kept entry is checked, so duplicates are dropped only when they
				// sit next to each other in sort order.
				if (!isContactsExisting(contacts, contactList)) {
					contactList.add(contacts);
				}
				contactsCursor.moveToNext();
			}
			
			return contactList;
		} catch (Exception e) {
			Log.e("MAPYOU_ANDROID", "Error in class CallHistoryService, method getLastCallHistoryByPhoneNumber: ", e);
			return null;
		} finally {
			contactsCursor.close();
		}
	}
	
	/**
	 * Compares the two numbers, normalized and ignoring case; false when either number is null or
	 * the list is empty.
	 */
	private boolean isContactsExisting(Contacts contacts, List<Contacts> contactList) {
		boolean isExisting = false;
		if (contacts != null && contactList != null && contactList.size() != 0) {
			String currentPhoneNumber = contacts.getPhoneNumber();
			String latestPhoneNumber = contactList.get(contactList.size() - 1).getPhoneNumber();
			if (currentPhoneNumber != null && latestPhoneNumber != null) {
				currentPhoneNumber = MapyouAndroidCommonUtils.removeSpecialCharactersForPhoneNumber(currentPhoneNumber);
				latestPhoneNumber = MapyouAndroidCommonUtils.removeSpecialCharactersForPhoneNumber(latestPhoneNumber);
				if (currentPhoneNumber.equalsIgnoreCase(latestPhoneNumber)) {
					isExisting = true;
				}
			}
		}
		return isExisting;
	}
	
	private Contacts getContactsByCursor(Cursor contactsCursor) {
		Contacts contacts = new Contacts();
		contacts.setId(contactsCursor.getString(contactsCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone._ID)));
		contacts.setPhoneNumber(contactsCursor.getString(contactsCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER)));
		contacts.setDisplayName(contactsCursor.getString(contactsCursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)));
		return contacts;
	}
	
	/**
	 * Each contact becomes one row, in list order; the columns match the provider query, so the
	 * same adapter can read either cursor.
	 */
	public Cursor generateCursorAsPerContactsList(List<Contacts> contactList) {
		if (contactList == null) {
			return null;
		}
		
		String[] columns = new String[] {
				ContactsContract.CommonDataKinds.Phone._ID,
				ContactsContract.CommonDataKinds.Phone.NUMBER,
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME};
		MatrixCursor cursor = new MatrixCursor(columns);
		for (Contacts contacts : contactList) {
			String[] values = new String[] {
					contacts.getId(),
					contacts.getPhoneNumber(),
					contacts.getDisplayName()
					};
			cursor.addRow(values);
		}
		return cursor;
	}
	
}
