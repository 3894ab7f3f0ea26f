/*
 * Lets the user pick one contact from a filterable phone-book list and ask the server for that
 * contact's location by message. The search box passes its text to the list fragment and restarts
 * the fragment's loader. setupItemBackgroundAndActionBarAppearance toggles a single selection and
 * switches the action bar between a neutral look and a green look that shows the confirm item.
 * Confirming runs an AsyncTask that posts the account id, the cleaned phone number and the
 * location type as a form. On success it also records a MessageBasedLocation, then shows a dialog
 * whose OK button closes the screen. While a contact is selected, the back key clears the
 * selection instead of leaving.
 */
package com.belvebex.mapyou.lib.android.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;
import com.belvebex.mapyou.lib.android.domain.EnumLocationType;
import com.belvebex.mapyou.lib.android.domain.entity.MessageBasedLocation;
import com.belvebex.mapyou.lib.android.http.MapyouRestTemplate;
import com.belvebex.mapyou.lib.android.ui.PhoneBookListForMessageBasedLocationListFragment;
import com.belvebex.mapyou.lib.android.ws.domain.WsMessageBasedLocationResponse;

import java.util.Date;

import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class PhoneBookListForMessageBasedLocationListActivity extends AbstractBaseActivity {

	/**
	 * Kept as a field so the inner task and its dialogs can reach the activity without an
	 * outer-class qualifier.
	 */
	final Context context = this;

	/**
	 * Null means no contact is selected; the back-key handling and the toggle logic both test it.
	 */
	String selectedPhoneNumber;

	String selectedContactName;

	/**
	 * Assigned in onCreateOptionsMenu; both appearance methods dereference it, so they must not
	 * run before the menu exists.
	 */
	MenuItem confirmGetLocationMenuItem;

	/**
	 * The single highlighted row, kept so that picking another row can clear its highlight.
	 */
	View selectedItemView;
	ListView listView;

	EnumLocationType enumLocationType;

	private EditText searchText;
	private View removeTextImage;

	private PhoneBookListForMessageBasedLocationListFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The extra is required: missing extras or a missing key fail here, and a name outside the
		// enum makes valueOf throw IllegalArgumentException.
		enumLocationType = EnumLocationType.valueOf(getIntent().getExtras().getString(
				"INDIVIDUAL_LOCATION_TYPE_KEY"));

		setContentView(R.layout.phone_book_selection_for_message_based_location_list);
		listView = (ListView) findViewById(android.R.id.list);
		setTitle(R.string.select_contact_for_location);

		searchText = (EditText) findViewById(R.id.search_text);
		removeTextImage = findViewById(R.id.remove_search_text);

		// Looked up after setContentView, because the fragment is declared in the inflated layout.
		fragment = (PhoneBookListForMessageBasedLocationListFragment) getSupportFragmentManager()
				.findFragmentById(R.id.contactListFragmentIdForMessageBasedLocation);

		searchText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Every edit hands the whole current text to the fragment and restarts its loader,
				// so the list is re-queried on each keystroke.
				String searchString = searchText.getText().toString();
				fragment.setSearchString(searchString);
				fragment.restartLoader();
				if (searchString == null || searchString.equals("")) {
					removeTextImage.setVisibility(View.GONE);
				} else {
					removeTextImage.setVisibility(View.VISIBLE);
				}
			}
		});

		removeTextImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Clearing the text fires afterTextChanged, which re-filters with an empty string
				// and hides this icon again.
				searchText.setText(null);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.phone_book_selection_for_message_based_location_list_menu, menu);
		confirmGetLocationMenuItem = menu.findItem(R.id.confirm_get_location);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// Only the confirm item starts a request; every other item goes straight to the base
		// handling.
		if (menuItem.equals(confirmGetLocationMenuItem)) {
			new UploadLocInfoToServerAsyncTask().execute();
		}
		return super.onOptionsItemSelected(menuItem);
	}

	/**
	 * onPreExecute shows an indeterminate progress dialog. doInBackground sends the request and
	 * fills messageToUser, and onPostExecute replaces the progress dialog with the result.
	 */
	private class UploadLocInfoToServerAsyncTask extends AsyncTask<Void, Void, Void> {

		private ProgressDialog progressDialog;
		String messageToUser;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(context,
					context.getString(R.string.please_wait),
					context.getString(R.string.send_request_for_location), true);
		}

		@Override
		protected Void doInBackground(Void... params) {
			// requestLocationFromServer catches its own request errors; anything thrown before the
			// request starts is only logged here, and messageToUser stays unset.
			try {
				requestLocationFromServer();
			} catch (Exception e) {
				Log.e("MAPYOU_ANDROID",
						"Can not connect to Server when trying to send lat and lng!", e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			// The dialog cannot be cancelled, so OK is the only way out, and it finishes the
			// activity whatever the outcome.
			builder.setMessage(messageToUser)
					.setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							finish();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		}

		private void requestLocationFromServer() {
			// Created up front but filled and saved only in the SUCCEED case.
			MessageBasedLocation messageBasedLocation = new MessageBasedLocation();

			MultiValueMap<String, String> locationRequestContent = new LinkedMultiValueMap<String, String>();
			// When no account id is stored, the fallback 0L is sent as the string "0".
			locationRequestContent.add("userId", Long.valueOf(sharedPref.getLong(
					"SHARED_PREFERRENCE_MY_ACCOUNT_PRIMARY_KEY", 0L)).toString());
			// The server gets the number with special characters removed, while the local record
			// and the messages keep selectedPhoneNumber as it was selected.
			locationRequestContent.add("requesteePhoneNumber",
					MapyouAndroidCommonUtils
							.removeSpecialCharactersForPhoneNumber(selectedPhoneNumber));
			locationRequestContent.add("locationTypeString",
					enumLocationType == null ? null : enumLocationType.name());

			MapyouRestTemplate rt = new MapyouRestTemplate(MapyouAndroidConstants.LONG_TIME_OUT_FOR_SERVER_READ_DATA);
			try {
				// POSTs the form URL-encoded to a path that getFullURL resolves against the
				// context, and reads the body as WsMessageBasedLocationResponse.
				ResponseEntity<WsMessageBasedLocationResponse> wsResponse = rt.exchange(MapyouAndroidCommonUtils
						.getFullURL(context, "/mapyou_china/webservice/messaging_based_location/requestLocInfo"),
						HttpMethod.POST, rt.getHttpEntity(locationRequestContent,
								MediaType.APPLICATION_FORM_URLENCODED),
						WsMessageBasedLocationResponse.class);

				WsMessageBasedLocationResponse wsMessageBasedLocationResponse = wsResponse
						.getBody();

				// A null body or a null status throws here, and the catch below turns that into
				// the network_error message.
				switch (wsMessageBasedLocationResponse.getMessageBasedLocationResponseStatusEnum()) {
				case SUCCEED:
					saveMessageBasedLocation(messageBasedLocation,
							wsMessageBasedLocationResponse);
					messageToUser = context
							.getString(R.string.request_location_message_succeed);
					break;
				case USER_NOT_REGISTERED:
					// The message is formatted with the contact's name and number, so the user
					// sees who is not registered.
					messageToUser = context.getString(
							R.string.user_not_registered_for_message_based_location,
							selectedContactName, selectedPhoneNumber);
					break;
				case SERVER_ERROR:
					messageToUser = context.getString(R.string.network_error);
					break;
				}
			} catch (Exception e) {
				Log.e("MAPYOU_ANDROID",
						"Can not connect to Server when trying to get location!", e);
				// Any failure of the exchange, including connection errors, gives the user the
				// same network_error message.
				messageToUser = context.getString(R.string.network_error);
			}
		}

		private void saveMessageBasedLocation(MessageBasedLocation messageBasedLocation,
				WsMessageBasedLocationResponse wsMessageBasedLocationResponse) {
			// Stores the number as selected, the local creation time, and the id the server
			// returned, then persists the record through save() on the background thread.
			messageBasedLocation.requesteePhoneNumber = selectedPhoneNumber;
			messageBasedLocation.createdDate = new Date();
			messageBasedLocation.messageBasedLocationIdOnServer = wsMessageBasedLocationResponse
					.getMessageBasedLocationIdOnServer();
			messageBasedLocation.save();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Hands the root layout to the base-class unbindDrawables after the base teardown.
		unbindDrawables(findViewById(R.id.phone_book_selection_layout));
	}

	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		// Back is consumed only while a contact is selected; otherwise the default back behaviour
		// applies.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			if (checkIfInGetLocationMode())
				return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private boolean checkIfInGetLocationMode() {
		boolean isBackButtonHandled = false;
		if (selectedPhoneNumber != null) {
			restoreScreenToViewPage();
			isBackButtonHandled = true;
		}
		return isBackButtonHandled;
	}

	private void restoreScreenToViewPage() {
		selectedPhoneNumber = null;
		// Resets the background of every touchable view in the list, not only the selected row,
		// then restores the neutral action bar.
		for (View v : listView.getTouchables()) {
			v.setBackgroundResource(android.R.color.transparent);
		}
		changeAppearanceToViewPage();
	}

	/**
	 * Tapping the selected number again deselects it, and tapping another number moves the
	 * selection. For example, select A and then tap B: A's row goes transparent, B is checked, and
	 * the title names B. Tapping B once more clears all three fields and hides confirm.
	 * phoneNumber must be non-null, since equals is called on it.
	 */
	public void setupItemBackgroundAndActionBarAppearance(View v, String phoneNumber,
			String contactName) {

		if (phoneNumber.equals(selectedPhoneNumber)) {
			selectedPhoneNumber = null;
			selectedItemView = null;
			selectedContactName = null;

			v.setBackgroundResource(android.R.color.transparent);

			changeAppearanceToViewPage();
		} else {
			if (selectedItemView != null) {
				selectedItemView.setBackgroundResource(android.R.color.transparent);
			}

			selectedPhoneNumber = phoneNumber;
			selectedContactName = contactName;
			selectedItemView = v;

			v.setBackgroundResource(R.drawable.item_checked);
			changeAppearanceToGetLocationPage(v);
		}
	}

	private void changeAppearanceToViewPage() {
		getSupportActionBar().setTitle(getString(R.string.select_contact_for_location));
		confirmGetLocationMenuItem.setVisible(false);
		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.color.banner_header));

		// abTitle comes from the base class and may be null, so its colour is set only when it
		// exists.
		if (abTitle != null)
			abTitle.setTextColor(getResources().getColor(R.color.accent_23));
	}

	private void changeAppearanceToGetLocationPage(View v) {
		v.setBackgroundResource(R.drawable.item_checked);

		// The title is formatted with selectedContactName, so the caller must assign it first, as
		// the toggle does before this call.
		getSupportActionBar().setTitle(
				getString(R.string.get_location_from_someone, selectedContactName));

		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.color.holo_green_light));

		confirmGetLocationMenuItem.setVisible(true);
		confirmGetLocationMenuItem.setEnabled(true);
		confirmGetLocationMenuItem.setIcon(R.drawable.navigation_accept);

		if (abTitle != null)
			abTitle.setTextColor(getResources().getColor(android.R.color.white));
	}

	/**
	 * Returns the current selection, or null when nothing is selected.
	 */
	public String getSelectedPhoneNumber() {
		return selectedPhoneNumber;
	}
}
