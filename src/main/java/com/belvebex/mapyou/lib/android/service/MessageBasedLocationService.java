/*
 * Lazily created singleton whose only method builds a CursorLoader over the ActiveAndroid content
 * provider for the MessageBasedLocation table.
 */
package com.belvebex.mapyou.lib.android.service;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.activeandroid.content.ContentProvider;
import com.belvebex.mapyou.lib.android.domain.entity.MessageBasedLocation;

/**
 * Singleton service over the stored one-off location requests (MessageBasedLocation rows).
 */
public class MessageBasedLocationService {

	private static MessageBasedLocationService instance = null;

	private MessageBasedLocationService() {
	}

	public static MessageBasedLocationService getInstance() {
		if (instance == null) {
			instance = new MessageBasedLocationService();
		}
		return instance;
	}

	/**
	 * Every request, newest first, answered or not; the location columns stay null until the answer
	 * arrives. Id is aliased to "_id" for the cursor adapter and createdDate (epoch ms) to
	 * "created_date", the names MessageBasedLocationListFragment reads.
	 */
	public Loader<Cursor> getCursorLoaderForAllMessageBasedLocationListRecord(Context context) {
		String sortOrder = "createdDate desc";
		// These entries are raw SQL column expressions, and "Id" is ActiveAndroid's primary key
		// column. Renaming a column in MessageBasedLocation needs the same change here.
		String[] projection = { "Id as _id", "createdDate as created_date", "requesteePhoneNumber", "address", "lat",
				"lng", "radius", "enumLocationType" };
		// Going through the provider URI lets the loader reload whenever the provider notifies
		// that URI of a change.
		return new CursorLoader(context,
				ContentProvider.createUri(MessageBasedLocation.class, null),
				projection,
				null,
				null,
				sortOrder);
	}
}
