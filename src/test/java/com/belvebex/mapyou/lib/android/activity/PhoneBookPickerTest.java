/*
 * Drives the trust-list contact picker against PhoneBookContactsProvider. setUp registers the
 * provider under the contacts authority, adds four rows, two of them the same number written
 * differently, and builds the picker. Loading and lookups finish asynchronously, so the helpers
 * poll. settle() sleeps, idles the main looper and forces a measure and layout so the ListView
 * creates and binds its rows. waitForNumbers and waitForClickableRow repeat settle() until the
 * list reaches the wanted state, or fail.
 */
package com.belvebex.mapyou.lib.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belvebex.kanhu.android.Screens;
import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.app.MapyouApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * The multi-select contact picker (AbstractPhoneBookListActivity with PhoneBookListFragment), shown
 * for the trust list: it lists the phone book, filters it by the search text and collects the
 * picked numbers.
 */
@RunWith(RobolectricTestRunner.class)
// The window has the size the tests lay screens out at, so a layout does not resize a list and rebind its rows.
@Config(application = MapyouApplication.class, qualifiers = "w480dp-h1600dp")
public class PhoneBookPickerTest {

	/**
	 * Three notations, with hyphens, with spaces and plain digits; the list shows each number as
	 * it was written.
	 */
	private static final String ALICE = "138-0013-8000";
	private static final String BOB = "139 0000 1111";
	private static final String CAROL = "13700001234";

	private PhoneBookContactsProvider provider;
	private ActivityController<PhoneBookListForTrustListActivity> controller;
	private PhoneBookListForTrustListActivity activity;
	private ListView listView;

	@Before
	public void setUp() {
		// Registered under ContactsContract.AUTHORITY, so the picker's contacts queries are
		// answered by this provider.
		provider = Robolectric.setupContentProvider(PhoneBookContactsProvider.class,
				ContactsContract.AUTHORITY);
		provider.addContact("Alice Wang", ALICE);
		// The same number again, written differently: the picker shows it once.
		provider.addContact("Alice Wang", "13800138000");
		provider.addContact("Bob Li", BOB);
		provider.addContact("Carol Zhao", CAROL);

		controller = Robolectric.buildActivity(PhoneBookListForTrustListActivity.class).setup();
		activity = controller.get();
		listView = (ListView) activity.findViewById(android.R.id.list);
	}

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
	}

	@Test
	public void listsThePhoneBookWithoutRepeatedNumbers() {
		// Exactly three rows in this order, so the plain-digit Alice row must not appear.
		waitForNumbers(ALICE, BOB, CAROL);
		assertEquals(activity.getString(R.string.select_trusted_contacts), activity.getTitle().toString());
	}

	@Test
	public void filtersByNameOrDigitsAndClearsTheFilter() {
		waitForNumbers(ALICE, BOB, CAROL);
		EditText searchText = (EditText) activity.findViewById(R.id.search_text);
		View removeSearchText = activity.findViewById(R.id.remove_search_text);
		// The clear button stays hidden while the search text is empty.
		assertEquals(View.GONE, removeSearchText.getVisibility());

		searchText.setText("Bob");
		waitForNumbers(BOB);
		assertEquals(View.VISIBLE, removeSearchText.getVisibility());

		// Digits match the number with its spaces and hyphens left out.
		searchText.setText("0013");
		// With separators removed, only Alice's 13800138000 contains 0013; Bob's 13900001111 and
		// Carol's 13700001234 do not.
		waitForNumbers(ALICE);

		// One tap empties the text and hides the button, and the full list comes back.
		removeSearchText.performClick();
		assertEquals("", searchText.getText().toString());
		assertEquals(View.GONE, removeSearchText.getVisibility());
		waitForNumbers(ALICE, BOB, CAROL);
	}

	@Test
	public void collectsThePickedNumbersAndBackClearsThem() {
		waitForNumbers(ALICE, BOB, CAROL);
		// A row counts as ready only once its container has a click listener, that is, once
		// binding has finished.
		View aliceRow = waitForClickableRow(ALICE);
		View carolRow = waitForClickableRow(CAROL);

		assertNull(Screens.shownAction(activity, R.id.confirm_add));
		aliceRow.performClick();
		carolRow.performClick();
		// Picked numbers are kept in tap order, as written in the phone book.
		assertEquals(Arrays.asList(ALICE, CAROL), activity.getSelectedPhoneNumbersInPhoneBook());
		assertNotNull(Screens.shownAction(activity, R.id.confirm_add));
		// The action bar title is selected_record formatted with the current count, here 2.
		assertEquals(activity.getString(R.string.selected_record, 2), activity.getSupportActionBar().getTitle().toString());

		// A second tap drops the number again.
		aliceRow.performClick();
		assertEquals(Arrays.asList(CAROL), activity.getSelectedPhoneNumbersInPhoneBook());
		assertEquals(activity.getString(R.string.selected_record, 1), activity.getSupportActionBar().getTitle().toString());

		// Picks survive a new search: the picked row is shown marked again.
		EditText searchText = (EditText) activity.findViewById(R.id.search_text);
		searchText.setText("Carol");
		waitForNumbers(CAROL);
		assertEquals(Arrays.asList(CAROL), activity.getSelectedPhoneNumbersInPhoneBook());

		// Back first clears the selection and keeps the picker open.
		long now = SystemClock.uptimeMillis();
		// True means the activity consumed the back key, which is why it does not finish.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(now, now, KeyEvent.ACTION_DOWN,
				KeyEvent.KEYCODE_BACK, 0)));
		assertTrue(activity.getSelectedPhoneNumbersInPhoneBook().isEmpty());
		assertFalse(activity.isFinishing());
		assertNull(Screens.shownAction(activity, R.id.confirm_add));
		assertEquals(activity.getString(R.string.select_trusted_contacts), activity.getSupportActionBar().getTitle()
				.toString());
	}

	/**
	 * Scrolling binds the top row (Alice) once more and then recycles it for Bob before either
	 * lookup ends; Bob's ends first. The row shows Bob, and a tap picks Bob's number.
	 */
	@Test
	public void aRowRecycledBeforeItsLookupEndsShowsAndPicksItsNewNumber() {
		ListRows.waitForTexts(activity, R.id.contact_name, "Alice Wang", "Bob Li", "Carol Zhao");
		// The rebinds below leave their lookups in this list, so the test decides when they end
		// and in what order.
		List<Runnable> lookups = ListRows.holdTasks();
		View row = ListRows.rebind(activity, 0, 0, 1);
		// Newest first means Bob's lookup ends before Alice's, so a late Alice result must not
		// overwrite the row.
		ListRows.runNewestFirst(lookups);

		assertEquals("Bob Li", ((TextView) row.findViewById(R.id.contact_name)).getText().toString());
		row.findViewById(R.id.list_item_middle_container).performClick();
		assertEquals(Arrays.asList(BOB), activity.getSelectedPhoneNumbersInPhoneBook());
	}

	/** A tap on a row recycled for Bob, made before Bob's lookup ends, picks no other number. */
	@Test
	public void aTapBeforeTheRecycledRowsLookupEndsPicksNothing() {
		ListRows.waitForTexts(activity, R.id.contact_name, "Alice Wang", "Bob Li", "Carol Zhao");
		List<Runnable> lookups = ListRows.holdTasks();
		View row = ListRows.rebind(activity, 0, 1);
		// At this point the row still shows Alice's data, but a tap must not pick her number.
		row.findViewById(R.id.list_item_middle_container).performClick();
		assertTrue(activity.getSelectedPhoneNumbersInPhoneBook().isEmpty());

		ListRows.runNewestFirst(lookups);
		// Once the lookups have run, the same container picks Bob.
		row.findViewById(R.id.list_item_middle_container).performClick();
		assertEquals(Arrays.asList(BOB), activity.getSelectedPhoneNumbersInPhoneBook());
	}

	/**
	 * Lets the loaders and lookup tasks run until the list shows exactly these numbers, in order.
	 */
	private void waitForNumbers(String... numbers) {
		List<String> expected = Arrays.asList(numbers);
		List<String> shown = null;
		// At most 250 rounds of at least 20 ms each, so roughly five seconds before giving up.
		for (int i = 0; i < 250; i++) {
			settle();
			shown = shownNumbers();
			if (shown.equals(expected)) {
				return;
			}
		}
		// On timeout this fails with the expected list and the last list read.
		assertEquals(expected, shown);
	}

	private View waitForClickableRow(String number) {
		for (int i = 0; i < 250; i++) {
			settle();
			View container = rowContainer(number);
			if (container != null && container.hasOnClickListeners()) {
				return container;
			}
		}
		throw new AssertionError("row of " + number + " never became clickable");
	}

	private List<String> shownNumbers() {
		List<String> numbers = new ArrayList<String>();
		for (int i = 0; i < listView.getChildCount(); i++) {
			// Counts only rows that exist as ListView children; the 1600-high layout is there so
			// that all three fit.
			TextView numberView = (TextView) listView.getChildAt(i).findViewById(R.id.phone_number);
			numbers.add(numberView.getText().toString());
		}
		return numbers;
	}

	private View rowContainer(String number) {
		for (int i = 0; i < listView.getChildCount(); i++) {
			View row = listView.getChildAt(i);
			TextView numberView = (TextView) row.findViewById(R.id.phone_number);
			if (number.equals(numberView.getText().toString())) {
				return row.findViewById(R.id.list_item_middle_container);
			}
		}
		return null;
	}

	private void settle() {
		try {
			// Gives the loader and lookup threads time to run before the looper is idled.
			Thread.sleep(20);
		} catch (InterruptedException e) {
			// Restores the interrupt flag instead of swallowing it.
			Thread.currentThread().interrupt();
		}
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		// The same size as the window qualifiers; without an explicit layout the ListView creates
		// no child rows to read.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 1600);
	}
}
