/*
 * Exercises the trust-list activity against a test phone-book provider registered under the
 * contacts authority. One test walks the add flow through the picker activity and then deletes a
 * selected record. The other two hold back each row's asynchronous contact lookup, to check that a
 * row reused for another record shows and marks the record it was last bound to. aliceAndBobListed
 * sets the alice field that those tests compare against, so it must run before their assertions.
 */
package com.belvebex.mapyou.lib.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.TextView;

import com.belvebex.kanhu.android.Screens;
import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.domain.entity.TrustListRecord;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The trust list, filled from the phone book through the picker, and emptied of the records
 * selected for deletion.
 */
@RunWith(RobolectricTestRunner.class)
// The window has the size the tests lay screens out at, so a layout does not resize a list and rebind its rows.
@Config(qualifiers = "w480dp-h1600dp")
public class TrustListTest {

	@Test
	public void addsPickedContactsAndDeletesTheSelected() {
		// Registering the provider under the contacts authority sends the app's phone-book queries
		// to the contacts added here.
		PhoneBookContactsProvider phoneBook = Robolectric.setupContentProvider(PhoneBookContactsProvider.class,
				ContactsContract.AUTHORITY);
		// Saved with hyphens, yet the trust list later shows it as 13800138000, so the number
		// added through the picker is stored as digits only.
		phoneBook.addContact("Alice Wang", "138-0013-8000");
		phoneBook.addContact("Bob Li", "13900001111");
		ActivityController<TrustListActivity> controller = Robolectric.buildActivity(TrustListActivity.class).setup();
		TrustListActivity trustList = controller.get();

		// The add action opens the picker; Alice and Bob are picked and confirmed there.
		Screens.tapAction(trustList, R.id.add_record);
		// The intent the add action started is taken from the shadow and used to build the picker,
		// so whatever extras the trust list put on it reach the picker.
		Intent pickerIntent = shadowOf(trustList).getNextStartedActivity();
		ActivityController<PhoneBookListForTrustListActivity> pickerController = Robolectric.buildActivity(
				PhoneBookListForTrustListActivity.class, pickerIntent).setup();
		PhoneBookListForTrustListActivity picker = pickerController.get();
		ListRows.clickRow(picker, R.id.phone_number, "138-0013-8000");
		ListRows.clickRow(picker, R.id.phone_number, "13900001111");
		Screens.tapAction(picker, R.id.confirm_add);
		// The picker does not finish within the tap itself, hence the wait before returning to the
		// trust list.
		MessagingWorld.waitFor("the picker closes", picker::isFinishing);

		// Back on the trust list (a second resume): both are listed.
		controller.pause().resume();
		// The rows are bound only after the resume reloads the list, so their texts are waited for
		// rather than read at once.
		ListRows.waitForTexts(trustList, R.id.phone_number, "13900001111", "13800138000");

		// Clicking a row selects its record for deletion, and the remove action deletes only what
		// was selected, so the other number stays.
		ListRows.clickRow(trustList, R.id.phone_number, "13800138000");
		Screens.tapAction(trustList, R.id.remove_record);
		ListRows.waitForTexts(trustList, R.id.phone_number, "13900001111");
	}

	/**
	 * Scrolling binds the top row (Bob) once more and then recycles it for Alice before either
	 * lookup ends; Alice's ends first. The row shows Alice, and a tap marks Alice's record.
	 */
	@Test
	public void aRowRecycledBeforeItsLookupEndsShowsAndMarksItsNewRecord() {
		// The records are created by this call, and it also sets the alice field used below.
		TrustListActivity trustList = aliceAndBobListed();
		// Lookups that rows post while being bound are collected here instead of running, so the
		// test decides when and in what order they end.
		List<Runnable> lookups = ListRows.holdTasks();
		// Positions 0, 0, 1 bind the top row to Bob, to Bob again, and then to Alice, all on one
		// reused view.
		View row = ListRows.rebind(trustList, 0, 0, 1);
		// Running the newest lookup first ends Alice's before Bob's older ones, which must then
		// leave the row as it is.
		ListRows.runNewestFirst(lookups);

		assertEquals("Alice Wang", ((TextView) row.findViewById(R.id.contact_name)).getText().toString());
		row.findViewById(R.id.list_item_middle_container).performClick();
		// Ids are compared, so the mark must follow the record the row is bound to now, not the
		// view's first binding.
		assertEquals(Arrays.asList(alice.getId()), trustList.getTrustListRecordIdsForDelete());
	}

	/** A tap on a row recycled for Alice, made before Alice's lookup ends, marks no other record. */
	@Test
	public void aTapBeforeTheRecycledRowsLookupEndsMarksNothing() {
		TrustListActivity trustList = aliceAndBobListed();
		List<Runnable> lookups = ListRows.holdTasks();
		// Positions 0 then 1 bind the row to Bob and then to Alice; with the lookups held, Alice's
		// contact is not yet known to the row.
		View row = ListRows.rebind(trustList, 0, 1);
		row.findViewById(R.id.list_item_middle_container).performClick();
		// A tap that lands before the lookup ends is ignored, rather than marking Bob's record
		// from the earlier binding.
		assertTrue(trustList.getTrustListRecordIdsForDelete().isEmpty());

		// Once Alice's lookup has ended, the same row marks Alice's record.
		ListRows.runNewestFirst(lookups);
		row.findViewById(R.id.list_item_middle_container).performClick();
		assertEquals(Arrays.asList(alice.getId()), trustList.getTrustListRecordIdsForDelete());
	}

	/**
	 * Set by aliceAndBobListed. JUnit makes a new test instance for each test, so the value never
	 * carries over between tests.
	 */
	private TrustListRecord alice;

	/** Alice's and Bob's records, Bob's the newer and so on top, listed with their names. */
	private TrustListActivity aliceAndBobListed() {
		// The same provider registration as in the add test, with both numbers stored as digits
		// only.
		PhoneBookContactsProvider phoneBook = Robolectric.setupContentProvider(PhoneBookContactsProvider.class,
				ContactsContract.AUTHORITY);
		phoneBook.addContact("Alice Wang", "13800138000");
		phoneBook.addContact("Bob Li", "13900001111");
		// Created at 1000, before Bob's 2000, so Bob's record sits at position 0 and Alice's at
		// position 1.
		alice = record("13800138000", 1000);
		record("13900001111", 2000);
		TrustListActivity trustList = Robolectric.buildActivity(TrustListActivity.class).setup().get();
		// Waits until the names from the phone book have replaced the bare numbers, so the first
		// lookups have ended before a test holds new ones.
		ListRows.waitForTexts(trustList, R.id.contact_name, "Alice Wang", "Bob Li");
		return trustList;
	}

	/**
	 * Saves a record with a number and a created time but no contact name, so the name has to come
	 * from the phone-book lookup.
	 */
	private static TrustListRecord record(String phoneNumber, long createdAt) {
		TrustListRecord record = new TrustListRecord();
		record.phoneNumber = phoneNumber;
		record.createdDate = new Date(createdAt);
		record.save();
		return record;
	}
}
