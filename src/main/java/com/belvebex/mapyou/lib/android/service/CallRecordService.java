/*
 * Looks up and updates CallRecord rows through a shared BaseDao instance. Both lookups return the
 * single newest match by createdDate. The update method fills in the other side's location, and
 * once that is set, the number lookup no longer returns the record.
 */
package com.belvebex.mapyou.lib.android.service;

import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.dao.BaseDao;
import com.belvebex.mapyou.lib.android.domain.entity.CallRecord;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CallRecordService {
	private static CallRecordService instance = null;
	private static final BaseDao<CallRecord> baseDao = BaseDao.getInstance();
	
	private CallRecordService() {
	}

	public static CallRecordService getInstance() {
		if (instance == null) {
			instance = new CallRecordService();
		}
		return instance;
	}
	
	/**
	 * Finds the newest record for the normalized number whose other-side latitude and longitude
	 * are both still null, so a record that already has a location is skipped. Returns null for a
	 * null number.
	 */
	public CallRecord getCallRecordByPhoneNumberAndCreatedDate(String phoneNumber, Date createdDate) {
		CallRecord callRecord = null;
		if (phoneNumber != null) {
			String whereClause = MapyouAndroidCommonUtils.generatePhoneNumberWhereClauseForDB(
					MapyouAndroidCommonUtils.removeSpecialCharactersForPhoneNumber(phoneNumber), 
					"phoneNumber");
			
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.MINUTE, -1);    
			
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String dateStr = sdf.format(cal.getTime());
			whereClause +=  " and theOtherSideLat is null and theOtherSideLng is null";
			callRecord = baseDao.getSingleObjectFromDB(whereClause, "createdDate desc", CallRecord.class);
		}
		return callRecord;
	}
	
	public CallRecord getCallRecordByLinkedHistoryId(Long linkedHistoryId) {
		// Newest record linked to the given call-log entry id.
		String whereClause = "linkedCallHistoryId = " + linkedHistoryId;
		return baseDao.getSingleObjectFromDB(whereClause, "createdDate desc", CallRecord.class);
	}
	
	/**
	 * Overwrites all four other-side fields, null values included, and saves the record; a null
	 * record is returned as is, with nothing saved.
	 */
	public CallRecord updateTheOtherSideLatLngInCallRecord(Double theOtherSideLat, Double theOtherSideLng, String theOtherSideAddress, Float theOtherSideRadius, CallRecord callRecord) {
		if (callRecord != null) {
			callRecord.theOtherSideLat = theOtherSideLat;
			callRecord.theOtherSideLng = theOtherSideLng;
			callRecord.theOtherSideAddress = theOtherSideAddress;
			callRecord.theOtherSideRadius = theOtherSideRadius;
			callRecord.save();
		}
		return callRecord;
		
	}
}
