package com.belvebex.mapyou.lib.android.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.ContactsContract;

import com.belvebex.kanhu.android.Screens;
import com.belvebex.mapyou.lib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * J20: the trust list, filled from the phone book through the picker, and emptied of the records
 * selected for deletion.
 */
@RunWith(RobolectricTestRunner.class)
public class TrustListTest {

	@Test
	public void addsPickedContactsAndDeletesTheSelected() {
		PhoneBookContactsProvider phoneBook = Robolectric.setupContentProvider(PhoneBookContactsProvider.class,
				ContactsContract.AUTHORITY);
		phoneBook.addContact("Alice Wang", "138-0013-8000");
		phoneBook.addContact("Bob Li", "13900001111");
		ActivityController<TrustListActivity> controller = Robolectric.buildActivity(TrustListActivity.class).setup();
		TrustListActivity trustList = controller.get();

		// The add action opens the picker; Alice and Bob are picked and confirmed there.
		Screens.tapAction(trustList, R.id.add_record);
		Intent pickerIntent = shadowOf(trustList).getNextStartedActivity();
		ActivityController<PhoneBookListForTrustListActivity> pickerController = Robolectric.buildActivity(
				PhoneBookListForTrustListActivity.class, pickerIntent).setup();
		PhoneBookListForTrustListActivity picker = pickerController.get();
		ListRows.clickRow(picker, R.id.phone_number, "138-0013-8000");
		ListRows.clickRow(picker, R.id.phone_number, "13900001111");
		Screens.tapAction(picker, R.id.confirm_add);
		MessagingWorld.waitFor("the picker closes", picker::isFinishing);

		// Back on the trust list (a second resume): both are listed.
		controller.pause().resume();
		ListRows.waitForTexts(trustList, R.id.phone_number, "13900001111", "13800138000");

		ListRows.clickRow(trustList, R.id.phone_number, "13800138000");
		Screens.tapAction(trustList, R.id.remove_record);
		ListRows.waitForTexts(trustList, R.id.phone_number, "13900001111");
	}
}
