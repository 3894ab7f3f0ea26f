/*
 * Builds the call log cursor for a CursorLoader on its background thread: it reads the call
 * history, groups it, optionally removes the entries for one phone number, and turns the remaining
 * groups into a Cursor.
 */
package com.belvebex.mapyou.lib.android.loader;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;

import com.belvebex.mapyou.lib.android.domain.CallHistory;
import com.belvebex.mapyou.lib.android.service.CallHistoryService;

import java.util.List;

public class MapyouCallLogCursorLoader extends CursorLoader {
	
	private static final CallHistoryService callHistoryService = CallHistoryService.getInstance();
	private String phoneNumber;

	/**
	 * A null phone number means no entries are removed.
	 */
	public MapyouCallLogCursorLoader(Context context, String phoneNumber) {
		super(context);
		this.phoneNumber = phoneNumber;
	}

	@Override
	public Cursor loadInBackground() {
		// Stays null when the history is null or empty, so the loader then delivers a null cursor
		// without any grouping.
		Cursor groupCallLogCursor = null;
		List<CallHistory> callHistoryList = callHistoryService.getCallHistoryList(getContext());
		if(callHistoryList != null && callHistoryList.size() != 0){
			List<List<CallHistory>> groupOfCallHistory = callHistoryService.getGroupOfCallHistory(callHistoryList);
			if(this.phoneNumber != null){
				callHistoryService.removeCallHistoryAsPerPhoneNumber(this.phoneNumber, groupOfCallHistory);
			}
			groupCallLogCursor = callHistoryService.generateCursorAsPerGroupCallHistory(groupOfCallHistory);
		}
		return groupCallLogCursor;
	}

}
