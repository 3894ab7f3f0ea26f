/*
 * Keeps a table of trusted phone numbers, using a shared BaseDao for queries and the record's own
 * save and delete for writes. Numbers are normalized with removeSpecialCharactersForPhoneNumber
 * before each lookup, so differently formatted copies of one number match the same row. Both add
 * methods look a number up first and save only when no row matches. Reads return either a list
 * sorted newest first or a CursorLoader over the same table. getInstance creates one instance on
 * first use and returns it afterwards.
 */
package com.belvebex.mapyou.lib.android.service;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.activeandroid.content.ContentProvider;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.dao.BaseDao;
import com.belvebex.mapyou.lib.android.domain.entity.TrustListRecord;

import java.util.Date;
import java.util.List;

public class TrustListService {
	
	private static TrustListService instance = null;
	private static final BaseDao<TrustListRecord> baseDao = BaseDao.getInstance();
	
	private TrustListService() {
		
	}
	
	/**
	 * Created on the first call; later calls return the same object.
	 */
	public static TrustListService getInstance() {
		if(instance == null) {
			instance = new TrustListService();
		}
		return instance;
	}
	
	public void addPhoneNumberInTrustList(String phoneNumber) {
		if(phoneNumber != null) {
	    	String newPhoneNumberWithoutSpaceAndHyphen = MapyouAndroidCommonUtils.removeSpecialCharactersForPhoneNumber(phoneNumber);
	    	TrustListRecord trustListRecord = getTrustListRecordByPhoneNumber(newPhoneNumberWithoutSpaceAndHyphen);
			if(trustListRecord == null) {
				TrustListRecord newTrustListRecord = new TrustListRecord();
				newTrustListRecord.phoneNumber = newPhoneNumberWithoutSpaceAndHyphen;
				newTrustListRecord.createdDate = new Date();
				newTrustListRecord.save();
			}
		}
	}
	
	/**
	 * The number is normalized here as well, so callers may pass it raw or already normalized.
	 */
	public TrustListRecord getTrustListRecordByPhoneNumber(String phoneNumber) {
		String whereClause = MapyouAndroidCommonUtils. 
				generatePhoneNumberWhereClauseForDB(MapyouAndroidCommonUtils.removeSpecialCharactersForPhoneNumber(phoneNumber),
						"phoneNumber");
		return baseDao.getSingleObjectFromDB(whereClause, null, TrustListRecord.class);
	}
	
	public List<TrustListRecord> getAllTrustListRecord() {
		String sortOrder = "createdDate desc";
		return baseDao.getMultipleObjectsFromDB(null, sortOrder, TrustListRecord.class);
	}
	
	public int getTotalCountOfTrustListRecords() {
		List<TrustListRecord> trustListRecordList = baseDao.getMultipleObjectsFromDB(null, null, TrustListRecord.class);
		// A null list from the DAO counts as zero records.
		return trustListRecordList == null ? 0 : trustListRecordList.size();
	}
	
	public Loader<Cursor> getCursorLoaderForAllTrustListRecord(Context context) {
		String sortOrder = "createdDate desc";
		// The Id column is aliased to _id because Android's CursorAdapter requires a column with
		// that name.
		String[] projection = { "Id as _id", "phoneNumber", "createdDate" };
		return new CursorLoader(context, 
				ContentProvider.createUri(TrustListRecord.class, null),
				projection, 
				null, 
				null, 
				sortOrder);
	}
	
	public void deleteRecord(Long id) {
		TrustListRecord trustListRecord = baseDao.getSingleObjectById(id, TrustListRecord.class);
		trustListRecord.delete();
	}
	
	public void addTrustListWithoutDuplication(List<TrustListRecord> trustListRecords) {
		for(TrustListRecord trustListRecord : trustListRecords) {
			// Records are saved as given; only the lookup normalizes the number. Each lookup runs
			// after the saves made earlier in this loop.
			if(getTrustListRecordByPhoneNumber(trustListRecord.phoneNumber) == null) {
				trustListRecord.save();
			}
		}
	}
}
