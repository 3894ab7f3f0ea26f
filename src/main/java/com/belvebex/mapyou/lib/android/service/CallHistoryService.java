/*
 * Reads the device call log through the content resolver, turns its rows into CallHistory objects,
 * and shapes them for display. All queries use one projection and one row-mapping helper, and each
 * one closes its cursor in a finally block. getCallHistoryList returns rows newest first.
 * getGroupOfCallHistory folds consecutive calls from the same number into groups,
 * removeCallHistoryAsPerPhoneNumber can narrow those groups to one number, and
 * generateCursorAsPerGroupCallHistory flattens them into a MatrixCursor with one row per group.
 * The class also wires a call button that dials through PhoneBookService, and fills a name view
 * and a photo view from a User.
 */
package com.belvebex.mapyou.lib.android.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.CallLog;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;
import com.belvebex.mapyou.lib.android.domain.CallHistory;
import com.belvebex.mapyou.lib.android.domain.entity.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class CallHistoryService {
	private static CallHistoryService instance = null;
	/**
	 * Resolved once when the class loads; the call button listener uses it to choose the number to
	 * dial.
	 */
	private static PhoneBookService phoneBookService = PhoneBookService.getInstance();
	
	public final static Uri callhistoryContentUri = Uri.parse("content://call_log/calls");
	/**
	 * getCallHistoryByCursor looks up these columns by name, so removing one makes
	 * getColumnIndexOrThrow fail for every query here.
	 */
	final String[] projection = new String[] {
            CallLog.Calls._ID,
            CallLog.Calls.NUMBER,
            CallLog.Calls.DURATION,
            CallLog.Calls.TYPE,
            CallLog.Calls.DATE
	};
	
	private CallHistoryService() {
	}

	public static CallHistoryService getInstance() {
		if (instance == null) {
			instance = new CallHistoryService();
		}
		return instance;
	}
	
	/**
	 * Returns the newest call-log entry, limited to phoneNumber when one is given; a null number
	 * applies no filter, so the newest entry of any number comes back. Returns null when nothing
	 * matches or reading fails.
	 */
	public CallHistory getLastCallHistoryByPhoneNumber(Context appContext, String phoneNumber) {
		CallHistory callHistory = null;
		String whereClause = null;
		if (phoneNumber != null) {
			// The number is normalized with the shared helper before the where clause is built
			// from it.
			phoneNumber = MapyouAndroidCommonUtils.removeSpecialCharactersForPhoneNumber(phoneNumber);
			whereClause = MapyouAndroidCommonUtils.generatePhoneNumberWhereClauseForDB(phoneNumber, CallLog.Calls.NUMBER);
		}
		// The limit is appended to the sort order, so the provider returns at most one row, the
		// latest by DATE.
		String sortOrder = CallLog.Calls.DATE + " desc limit 1";
		Cursor callHistoryCursor = appContext.getContentResolver().query(callhistoryContentUri, projection, whereClause, null, sortOrder);

		try {
			if (callHistoryCursor != null && callHistoryCursor.getCount() > 0) {
				// The cursor starts before the first row, so moveToNext lands on row 0.
				callHistoryCursor.moveToNext();
				callHistory = getCallHistoryByCursor(callHistoryCursor);
			}
		} catch (Exception e) {
			Log.e("MAPYOU_ANDROID", "Error in class CallHistoryService, method getLastCallHistoryByPhoneNumber: ", e);
		} finally {
			if (callHistoryCursor != null) {
				callHistoryCursor.close();
			}
		}
		return callHistory;
	}
	
	public CallHistory getLastCallHistory(Context appContext) {
		return this.getLastCallHistoryByPhoneNumber(appContext, null);
	}
	
	public CallHistory getCallHistoryById(Context appContext, Long id) {
		CallHistory callHistory = null;
		if (id != null) {
			// The id is a Long, so concatenating it puts a plain numeric literal into the
			// selection.
			String whereClause = CallLog.Calls._ID + "=" + id;
			Cursor callHistoryCursor = appContext.getContentResolver().query(callhistoryContentUri, projection, whereClause, null, null);

			try {
				if (callHistoryCursor != null && callHistoryCursor.getCount() > 0) {
					callHistoryCursor.moveToNext();
					callHistory = getCallHistoryByCursor(callHistoryCursor);
				}
			} catch (Exception e) {
				Log.e("MAPYOU_ANDROID", "Error in class CallHistoryService, method getLastCallHistoryByPhoneNumber: ", e);
			} finally {
				if (callHistoryCursor != null) {
					callHistoryCursor.close();
				}
			}
		}
		return callHistory;
	}
	
	/**
	 * Reads up to MAX_NUMBER_OF_CALL_HISTORIES entries, newest first, which is the order
	 * getGroupOfCallHistory expects. Returns an empty list for an empty log and null when reading
	 * a row fails.
	 */
	public List<CallHistory> getCallHistoryList(Context appContext) {
		String sortOrder = CallLog.Calls.DATE + " desc limit " + MapyouAndroidConstants.MAX_NUMBER_OF_CALL_HISTORIES;
		String whereClause = null;
		Cursor callHistoryCursor = appContext.getContentResolver().query(callhistoryContentUri, projection, whereClause, null, sortOrder);

		try {
			List<CallHistory> callHistoryList = new ArrayList<CallHistory>();
			// On an empty cursor, isAfterLast is true at once, so the loop body never runs.
			callHistoryCursor.moveToFirst();
			while (!callHistoryCursor.isAfterLast()) {
				callHistoryList.add(getCallHistoryByCursor(callHistoryCursor));
				callHistoryCursor.moveToNext();
			}
			return callHistoryList;
		} catch (Exception e) {
			Log.e("MAPYOU_ANDROID", "Error in class CallHistoryService, method getLastCallHistoryByPhoneNumber: ", e);
			return null;
		} finally {
			callHistoryCursor.close();
		}
	}
	
	/**
	 * Copies one row into a CallHistory with every value as a string; DATE stays the milliseconds
	 * text that getGroupOfCallHistory parses with Long.parseLong.
	 */
	private CallHistory getCallHistoryByCursor(Cursor callHistoryCursor) {
		CallHistory callHistory = new CallHistory();
		callHistory.setId(callHistoryCursor.getString(callHistoryCursor.getColumnIndexOrThrow(CallLog.Calls._ID)));
		callHistory.setPhoneNumber(callHistoryCursor.getString(callHistoryCursor.getColumnIndexOrThrow(CallLog.Calls.NUMBER)));
		callHistory.setDuration(callHistoryCursor.getString(callHistoryCursor.getColumnIndexOrThrow(CallLog.Calls.DURATION)));
		callHistory.setType(callHistoryCursor.getString(callHistoryCursor.getColumnIndex(CallLog.Calls.TYPE)));
		callHistory.setCreatedDate(callHistoryCursor.getString(callHistoryCursor.getColumnIndexOrThrow(CallLog.Calls.DATE)));
		return callHistory;
	}
	
	/**
	 * Does nothing when phoneNumber is null, so the button keeps any listener it already had. On
	 * click it stores a flag in shared preferences, then starts ACTION_CALL with the phone-book
	 * form of the number, or with the given number when no contact matches.
	 */
	public void setupCallButtonListener(final Context context, final View callButton, final String phoneNumber) {
		if (phoneNumber != null) {
			callButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SharedPreferences settings = context.getSharedPreferences("COOL_DIAN_SHARED_PREFERRENCES", Context.MODE_PRIVATE);
					SharedPreferences.Editor prefEditor = settings.edit();
					prefEditor.putBoolean("GO_BACK_FROM_INTERNAL_PAGE", true);
					// commit writes synchronously, so the flag is stored before the call activity
					// starts.
					prefEditor.commit();
					
					String finalCorrectPhoneNumber = phoneBookService.getPhoneNumberInPhoneBookByPhoneNumber(context, phoneNumber);
					Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + finalCorrectPhoneNumber));
					context.startActivity(intent);	
				}
			});
		}
	}
	
	/**
	 * Leaves a view unchanged when the user, the value or the decoded bitmap is null or empty, so
	 * the view's existing text or image stays.
	 */
	public void setupFullNameAndPhotoView(Context context, User theOtherSideLocalUser, TextView fullNameTextView, ImageView photoImageView) {
		if (theOtherSideLocalUser != null) {
			String fullName = theOtherSideLocalUser.fullName;
			if (fullName != null && !"".equals(fullName)) {
				fullNameTextView.setText(fullName);
			}
		}
		
		String theOtherSidePhotoPath = theOtherSideLocalUser != null ? theOtherSideLocalUser.photoPath : null;
		if (theOtherSidePhotoPath != null && !"".equals(theOtherSidePhotoPath)) {
			Bitmap theOtherSideUserPhotoFromLocal = MapyouAndroidCommonUtils.getPhotoBitmap(context, theOtherSidePhotoPath, null, null);
			if (theOtherSideUserPhotoFromLocal != null) {
				photoImageView.setImageBitmap(theOtherSideUserPhotoFromLocal);
			}
		}
	}
	
	/**
	 * Counts matching call-log rows using the same number filter as
	 * getLastCallHistoryByPhoneNumber; a null number counts all rows. Returns 0 when getCount
	 * throws.
	 */
	public int getTotalCountOfCallHistories(Context context, String phoneNumber) {
		String whereClause = null;
		if (phoneNumber == null) {
			whereClause = null;
		} else {
			phoneNumber = MapyouAndroidCommonUtils.removeSpecialCharactersForPhoneNumber(phoneNumber);
			whereClause = MapyouAndroidCommonUtils.generatePhoneNumberWhereClauseForDB(phoneNumber, CallLog.Calls.NUMBER);
		}
		
		Cursor callHistoryCursor = context.getContentResolver().query(callhistoryContentUri, projection, whereClause, null, null);
		try {
			return callHistoryCursor.getCount();
		} catch (Exception e) {
			Log.e("MAPYOU_ANDROID", "Error in class CallHistoryService, method getLastCallHistoryByPhoneNumber: ", e);
		} finally {
			callHistoryCursor.close();
		}
		return 0;
	}
	
	/**
	 * Expects the newest-first order from getCallHistoryList. Null input gives null,
	 * and empty input gives an empty list.
	 */
	public List<List<CallHistory>> getGroupOfCallHistory(List<CallHistory> callHistoryList) {
		if (callHistoryList == null) {
			return null;
		}
		
		List<List<CallHistory>> groupOfCallHistoryList = new ArrayList<List<CallHistory>>();
		List<CallHistory> callHistoryListEliment = new ArrayList<CallHistory>();
		// Holds the previously kept entry; each new entry is compared with it rather than with the
		// group's first entry, so a chain of calls, each within the interval of the one before it,
		// stays in one group.
		CallHistory startingCallHistory = null;
		for (CallHistory callHistory : callHistoryList) {
			if (startingCallHistory == null) {
				startingCallHistory = callHistory;
				callHistoryListEliment.add(callHistory);
			} else {
				String startingCreateDateStr = startingCallHistory.getCreatedDate();
				String currentCreatedDateStr = callHistory.getCreatedDate();
				String currentPhoneNumber = callHistory.getPhoneNumber();
				String startingPhoneNumber = startingCallHistory.getPhoneNumber();
				// An entry with a null date or a null number joins no group and does not become
				// the new comparison point.
				if (currentCreatedDateStr != null && currentPhoneNumber != null) {
					// The list is newest first, so the current entry is the older one; it joins
					// the group when its time is after the previous time minus
					// GROUP_INTERVAL_BETWEEN_CALL_HISTORY. With an interval of 60000, a previous
					// time of 1000000 and a current time of 950000 give 940000, which is before
					// 950000, so the entry joins; a current time of 930000 would start a new
					// group.
					if (currentPhoneNumber.equals(startingPhoneNumber) && new Date(Long.parseLong(startingCreateDateStr) - MapyouAndroidConstants.GROUP_INTERVAL_BETWEEN_CALL_HISTORY).before(new Date(Long.parseLong(currentCreatedDateStr)))) {
						callHistoryListEliment.add(callHistory);
					} else {
						// The finished group is stored, and a fresh list starts with the current
						// entry.
						groupOfCallHistoryList.add(callHistoryListEliment);
						callHistoryListEliment = new ArrayList<CallHistory>();
						callHistoryListEliment.add(callHistory);
					}
					startingCallHistory = callHistory;
				}
			}
		}
		// Adds the last open group; for empty input startingCallHistory stays null, so no empty
		// group is added.
		if (startingCallHistory != null) {
			groupOfCallHistoryList.add(callHistoryListEliment);
		}
		return groupOfCallHistoryList;
	}
	
	/**
	 * Builds one row per group. created_date, phone_number and _ID come from the group's first
	 * (newest) entry, while call_log_ids and call_types join every entry's id and type with
	 * commas: ids 12 and 9 with types 1 and 3 give "12,9" and "1,3". Each group must be non-empty,
	 * because the trim below takes length minus one.
	 */
	public Cursor generateCursorAsPerGroupCallHistory(List<List<CallHistory>> groupOfCallHistory) {
		if (groupOfCallHistory == null) {
			return null;
		}
		
		String[] columns = new String[] {"call_log_ids", "created_date", "phone_number", "call_types", CallLog.Calls._ID};
		MatrixCursor cursor = new MatrixCursor(columns);
		for (List<CallHistory> theSameCreatedDateAndPhoneNumberList : groupOfCallHistory) {
			String[] values = new String[5];
			StringBuilder callLogIds = new StringBuilder();
			StringBuilder callTypes = new StringBuilder();
			for (int i = 0; i < theSameCreatedDateAndPhoneNumberList.size(); i++) {
				if (i == 0) {
					values[1] = theSameCreatedDateAndPhoneNumberList.get(i).getCreatedDate();
					values[2] = theSameCreatedDateAndPhoneNumberList.get(i).getPhoneNumber();
					values[4] = theSameCreatedDateAndPhoneNumberList.get(i).getId();
				}
				callLogIds.append(theSameCreatedDateAndPhoneNumberList.get(i).getId() + ",");
				callTypes.append(theSameCreatedDateAndPhoneNumberList.get(i).getType() + ",");
			}
			// Drops the comma appended after the last value.
			values[0] = callLogIds.substring(0, callLogIds.length() - 1);
			values[3] = callTypes.substring(0, callTypes.length() - 1);
			cursor.addRow(values);
		}
		return cursor;
	}
	
	/**
	 * Keeps, in place, only the groups whose first entry has exactly this number, compared as
	 * strings with no normalization. Null groups, and groups whose first entry or its number is
	 * null, are removed as well.
	 */
	public void removeCallHistoryAsPerPhoneNumber(String phoneNumber, List<List<CallHistory>> groupOfCallHistory) {
		if (groupOfCallHistory == null || phoneNumber == null) {
			return;
		}
		
		// Removing through the iterator lets the list shrink during the walk without a
		// ConcurrentModificationException.
		Iterator<List<CallHistory>> iterator = groupOfCallHistory.iterator();
		while(iterator.hasNext()) {
			List<CallHistory> listOfCallHistory = iterator.next();
			if (listOfCallHistory != null && listOfCallHistory.get(0) != null && listOfCallHistory.get(0).getPhoneNumber() != null) {
				if (!listOfCallHistory.get(0).getPhoneNumber().equals(phoneNumber)) {
					iterator.remove();
				}
			} else {
				iterator.remove();
			}
		}
	}
}
