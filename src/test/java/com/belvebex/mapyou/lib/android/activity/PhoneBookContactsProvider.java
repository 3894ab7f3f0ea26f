/*
 * Stands in for the contacts provider in tests. Rows are kept in an in-memory SQLite table, and
 * query() chooses a table or view from the URI's path segments. A number lookup matches numbers
 * with hyphens and spaces stripped on both sides. addContact goes through insert, so every row
 * also gets a sort_key.
 */
package com.belvebex.mapyou.lib.android.activity;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import java.util.List;

/**
 * The phone book for tests, registered under the contacts authority in Robolectric: an in-memory
 * SQLite table of phone rows (_id, data1 = number, display_name, sort_key) answering the two
 * queries the app makes, the phone rows (data/phones) and the lookup of one number
 * (phone_lookup/NUMBER, columns display_name, number, _id). Selections run as SQL, as on a device.
 */
public class PhoneBookContactsProvider extends ContentProvider {

	private SQLiteDatabase database;

	@Override
	public boolean onCreate() {
		// A null path gives an in-memory database, so every provider instance starts empty.
		database = SQLiteDatabase.create(null);
		database.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY AUTOINCREMENT, data1 TEXT, display_name TEXT, sort_key TEXT)");
		// The view exposes data1 under the column name number, which the lookup's WHERE clause and
		// projections use.
		database.execSQL("CREATE VIEW phone_lookup AS SELECT _id, display_name, data1 AS number FROM phones");
		return true;
	}

	/**
	 * Adds a phone row: values with data1 (number) and display_name.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Copies the values, so the caller's ContentValues gets no sort_key added.
		ContentValues row = new ContentValues(values);
		// sort_key is always a copy of the display name, so ordering by sort_key orders rows by
		// name.
		row.put("sort_key", values.getAsString(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
		long id = database.insert("phones", null, row);
		// SQLiteDatabase.insert returns -1 on failure, which would then appear as the last path
		// segment.
		return Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, String.valueOf(id));
	}

	/** Adds a contact's phone row, as the phone book app would. */
	public void addContact(String name, String number) {
		ContentValues values = new ContentValues();
		values.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
		values.put(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, name);
		insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, values);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<String> segments = uri.getPathSegments();
		if (segments.size() == 2 && "data".equals(segments.get(0)) && "phones".equals(segments.get(1))) {
			return database.query("phones", projection, selection, selectionArgs, null, null, sortOrder);
		}
		if (segments.size() == 2 && "phone_lookup".equals(segments.get(0))) {
			// Both sides are normalized: "138-0013-8000" and "13800138000" both become
			// 13800138000, so one lookup matches both rows.
			String where = "replace(replace(number, '-', ''), ' ', '') = ?";
			String[] args = new String[] { segments.get(1).replace("-", "").replace(" ", "") };
			if (selection != null) {
				where = "(" + where + ") AND (" + selection + ")";
			}
			// Only the number is passed as an argument; the caller's selectionArgs are not used on
			// this path.
			return database.query("phone_lookup", projection, where, args, null, null, sortOrder);
		}
		// Any other URI gets no cursor.
		return null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// The URI is ignored; delete and update act on the phones table, filtered only by the
		// selection.
		return database.delete("phones", selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return database.update("phones", values, selection, selectionArgs);
	}
}
