/*
 * Keeps a list of picked phone numbers and drives the action bar from it. Subclasses supply the
 * page title and the confirm step, and setupItemBackgroundAndActionBarAppearance is the entry
 * point for each tap on a row. An empty list means the normal look: page title, banner colour,
 * hidden confirm action. A non-empty one means a green bar, a count in the title and the confirm
 * action. Every path that empties the list ends in changeAppearanceToViewPage.
 */
package com.belvebex.mapyou.lib.android.activity;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.ui.PhoneBookListFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Multi-select contact picker. The search field filters the contact list; tapping rows adds their
 * numbers to the selection, and the confirm action hands the selection to confirmAddOperation.
 * While numbers are selected, Back and the up button clear the selection instead of leaving.
 */
public abstract class AbstractPhoneBookListActivity extends AbstractBaseActivity {

	/**
	 * The picked numbers in picking order. The same list object is handed out by
	 * getSelectedPhoneNumbersInPhoneBook.
	 */
	private List<String> selectedPhoneNumbersInPhoneBook = new ArrayList<String>();

	/**
	 * Null until the options menu is built, so the appearance methods check it before use.
	 */
	private MenuItem confirmAddMenuItem;

	private ListView listView;

	private EditText searchText;

	private View removeTextImage;

	private PhoneBookListFragment fragment;

	/**
	 * Title resource of the page, shown while nothing is selected.
	 */
	protected abstract int getPageTitleId();

	/**
	 * Runs when the user confirms the selection.
	 */
	protected abstract void confirmAddOperation();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.phone_book_selection);
		setTitle(getPageTitleId());
		listView = (ListView) findViewById(android.R.id.list);
		searchText = (EditText) findViewById(R.id.search_text);
		removeTextImage = findViewById(R.id.remove_search_text);
		fragment = (PhoneBookListFragment) getSupportFragmentManager().findFragmentById(R.id.contactListFragmentId);

		searchText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Every edit reloads the contact list with the new filter; the clear icon shows
				// only while there is text.
				String searchString = searchText.getText().toString();
				fragment.setSearchString(searchString);
				fragment.restartLoader();
				if (searchString.equals("")) {
					removeTextImage.setVisibility(View.GONE);
				} else {
					removeTextImage.setVisibility(View.VISIBLE);
				}
			}
		});

		removeTextImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A null text empties the field, which fires afterTextChanged with an empty
				// string, so the list reloads unfiltered and the clear icon hides.
				searchText.setText(null);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.phone_book_selection_menu, menu);
		confirmAddMenuItem = menu.findItem(R.id.confirm_add);
		// The menu can be rebuilt while numbers are picked, so the confirm action's state comes
		// from the list rather than from a fixed default.
		if (confirmAddMenuItem != null) {
			boolean hasSelection = !selectedPhoneNumbersInPhoneBook.isEmpty();
			confirmAddMenuItem.setVisible(hasSelection);
			confirmAddMenuItem.setEnabled(hasSelection);
			confirmAddMenuItem.setIcon(R.drawable.navigation_accept);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		if (menuItem.getItemId() == R.id.confirm_add) {
			// An empty selection still consumes the tap, but nothing is confirmed.
			if (!selectedPhoneNumbersInPhoneBook.isEmpty()) {
				confirmAddOperation();
			}
			return true;
		}
		// With nothing picked, the up button falls through to the base class.
		if (menuItem.getItemId() == android.R.id.home && !selectedPhoneNumbersInPhoneBook.isEmpty()) {
			restoreScreenToViewPage();
			return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is consumed only while numbers are picked; otherwise the key goes to the base class
		// as usual.
		if (keyCode == KeyEvent.KEYCODE_BACK && !selectedPhoneNumbersInPhoneBook.isEmpty()) {
			restoreScreenToViewPage();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public List<String> getSelectedPhoneNumbersInPhoneBook() {
		// The live list: a caller that changes it changes the selection without the action bar
		// following.
		return selectedPhoneNumbersInPhoneBook;
	}

	/**
	 * Switches to the picking look on the first pick: the row is marked and the confirm action
	 * appears.
	 */
	public void changeAppearanceToAddPage(View view) {
		// Adds nothing to the selection; it only changes the look.
		view.setBackgroundResource(R.drawable.item_checked);
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.holo_green_light));
		if (confirmAddMenuItem != null) {
			confirmAddMenuItem.setVisible(true);
			confirmAddMenuItem.setEnabled(true);
			confirmAddMenuItem.setIcon(R.drawable.navigation_accept);
		}
		if (abTitle != null) {
			abTitle.setTextColor(getResources().getColor(android.R.color.white));
		}
	}

	/**
	 * Picks or unpicks one number. The title counts the picked numbers; unpicking the last one
	 * returns to the normal look.
	 */
	public void setupItemBackgroundAndActionBarAppearance(View view, String phoneNumber) {
		// A number is in the list at most once, since it is added only when absent; a second tap
		// on it removes it.
		if (selectedPhoneNumbersInPhoneBook.contains(phoneNumber)) {
			selectedPhoneNumbersInPhoneBook.remove(phoneNumber);
			view.setBackgroundResource(android.R.color.transparent);
		} else {
			selectedPhoneNumbersInPhoneBook.add(phoneNumber);
			view.setBackgroundResource(R.drawable.item_checked);
		}

		if (selectedPhoneNumbersInPhoneBook.isEmpty()) {
			changeAppearanceToViewPage();
		} else {
			// E.g. three picked numbers put 3 into the selected_record format string.
			getSupportActionBar().setTitle(getString(R.string.selected_record, selectedPhoneNumbersInPhoneBook.size()));
		}
	}

	/**
	 * Clears the selection and the marks on the rows in view.
	 */
	private void restoreScreenToViewPage() {
		selectedPhoneNumbersInPhoneBook.clear();
		if (listView != null) {
			// getTouchables covers only views now attached to the list, so only rows on screen
			// lose their mark here.
			for (View v : listView.getTouchables()) {
				v.setBackgroundResource(android.R.color.transparent);
			}
		}
		changeAppearanceToViewPage();
	}

	private void changeAppearanceToViewPage() {
		// Undoes changeAppearanceToAddPage: page title and banner colour back, confirm action
		// hidden, title text in the normal colour.
		getSupportActionBar().setTitle(getString(getPageTitleId()));
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.banner_header));
		if (confirmAddMenuItem != null) {
			confirmAddMenuItem.setVisible(false);
		}
		if (abTitle != null) {
			abTitle.setTextColor(getResources().getColor(R.color.accent_23));
		}
	}
}
