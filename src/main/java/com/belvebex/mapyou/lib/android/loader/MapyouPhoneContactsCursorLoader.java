/*
 * Hands both steps to the shared PhoneBookService: getNonDuplicatedContacts reads and filters the
 * phone book, and generateCursorAsPerContactsList turns the list into the cursor. As a
 * CursorLoader's loadInBackground, the work runs off the main thread.
 */
package com.belvebex.mapyou.lib.android.loader;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;

import com.belvebex.mapyou.lib.android.domain.Contacts;
import com.belvebex.mapyou.lib.android.service.PhoneBookService;

import java.util.List;

/**
 * Loads the phone book's numbers, one row per number (_id, data1 = number, display_name), filtered
 * by the search string: digits match the number, other text the name, null or empty matches all.
 */
public class MapyouPhoneContactsCursorLoader extends CursorLoader {

	/**
	 * One service serves all loaders; it is fetched when the class is first loaded.
	 */
	private static final PhoneBookService phoneBookService = PhoneBookService.getInstance();
	/**
	 * Fixed for the life of the loader, so a new search needs a new loader, for example through
	 * restartLoader.
	 */
	private String searchString;

	public MapyouPhoneContactsCursorLoader(Context context, String searchString) {
		super(context);
		this.searchString = searchString;
	}

	@Override
	public Cursor loadInBackground() {
		List<Contacts> contactList = phoneBookService.getNonDuplicatedContacts(getContext(), searchString);
		return phoneBookService.generateCursorAsPerContactsList(contactList);
	}
}
