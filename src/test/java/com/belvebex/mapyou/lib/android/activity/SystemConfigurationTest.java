/*
 * Drives the settings activity under Robolectric. It saves two trust-list records, changes every
 * setting through its drop-down or toggle, and reads the stored integers back from the shared
 * preferences file. A second, freshly built activity must then show the same choices. The order of
 * steps matters: visibility has to be set to the trust-list choice before the trusted-people row
 * can appear, and the second activity is built only after the first has written every preference.
 */
package com.belvebex.mapyou.lib.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.domain.EnumLocationVisibility;
import com.belvebex.mapyou.lib.android.domain.EnumNetworkTypeForMapThumbnailDownload;
import com.belvebex.mapyou.lib.android.domain.EnumShowAddressAs;
import com.belvebex.mapyou.lib.android.domain.EnumYesNo;
import com.belvebex.mapyou.lib.android.domain.entity.TrustListRecord;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The settings screen stores each choice where the app reads it and shows it again when it
 * is opened next; under "trusted people only" it sums up the trust list and opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemConfigurationTest {

	@Test
	public void choicesAreStoredAndShownAgain() {
		// The older record has no name and the newer one has a name, so the summary checked at the
		// end tests both the newest-first order and the fallback to the bare number.
		trust("13900001111", null, 1000L);
		trust("13800138000", "Alice Wang", 2000L);
		// setup() runs create, start and resume. With nothing stored yet, the screen shows the
		// phone-book choice for visibility and keeps the trusted-people row hidden.
		SystemConfigurationActivity settings = Robolectric.buildActivity(SystemConfigurationActivity.class).setup().get();
		assertEquals("People in my phone book", text(settings, R.id.location_visibility_text));
		assertEquals(View.GONE, settings.findViewById(R.id.trusted_people_text_linear_layout).getVisibility());

		// Picking the trust-list choice is what the second screen needs before it shows the
		// trusted-people row and its summary.
		choose(settings, R.id.location_visibility_text, R.id.location_visibility_selection_container, "Trusted people only");
		choose(settings, R.id.getLocationWhenSendingMessageText, R.id.getLocationWhenSendingMessageContainer, "No");
		// The toggles are flipped by a click, not set, so they are expected to start unchecked;
		// the second screen asserts that both are checked.
		settings.findViewById(R.id.callLocationSharingToggle).performClick();
		choose(settings, R.id.network_type_text, R.id.network_type_selection_container, "Wi-Fi only");
		// The network type matters only for map thumbnails, so its row goes with "text only".
		choose(settings, R.id.show_recipient_address_as_text, R.id.show_recipient_address_as_selection_container, "Text only");
		// Once the text-only choice is picked, the row is gone at once, on the same screen,
		// without a restart.
		assertEquals(View.GONE, settings.findViewById(R.id.network_type_for_map_thumbnail_layout).getVisibility());
		settings.findViewById(R.id.individualLocationToggle).performClick();

		// Each choice is stored as its enum's integer. The default -1 makes a missing key fail the
		// comparison rather than match a stored 0.
		SharedPreferences prefs = settings.getSharedPreferences("COOL_DIAN_SHARED_PREFERRENCES", Context.MODE_PRIVATE);
		assertEquals(EnumLocationVisibility.TRUST_LIST.getValueInt(), prefs.getInt("SHARED_PREFERRENCE_LOCATION_VISIBILITY", -1));
		assertEquals(EnumYesNo.NO.getValueInt(), prefs.getInt("SHARED_PREFERRENCE_GET_LOCATION_WHEN_SENDING_MESSAGE", -1));
		assertEquals(EnumShowAddressAs.TEXT_ONLY.getValueInt(), prefs.getInt("SHARED_PREFERRENCE_SHOW_ADDRESS_AS", -1));
		assertEquals(EnumNetworkTypeForMapThumbnailDownload.WIFI_ONLY.getValueInt(), prefs.getInt("SHARED_PREFERRENCE_NETWORK_TYPE", -1));

		// A new activity instance that shares nothing with the first one except the preferences
		// and the database, so every value it shows has been read back from storage.
		SystemConfigurationActivity again = Robolectric.buildActivity(SystemConfigurationActivity.class).setup().get();
		assertEquals("Trusted people only", text(again, R.id.location_visibility_text));
		assertEquals("No", text(again, R.id.getLocationWhenSendingMessageText));
		assertEquals("Text only", text(again, R.id.show_recipient_address_as_text));
		assertEquals("Wi-Fi only", text(again, R.id.network_type_text));
		assertEquals(View.GONE, again.findViewById(R.id.network_type_for_map_thumbnail_layout).getVisibility());
		assertTrue(((ToggleButton) again.findViewById(R.id.callLocationSharingToggle)).isChecked());
		assertTrue(((ToggleButton) again.findViewById(R.id.individualLocationToggle)).isChecked());

		// The trusted people, newest first, by name or else by number; a tap opens the trust list.
		assertEquals(View.VISIBLE, again.findViewById(R.id.trusted_people_text_linear_layout).getVisibility());
		// The summary is filled in later rather than during setup, so the test polls. The record
		// created at 2000 has a name and comes first; the one created at 1000 has none and is
		// shown by its number.
		MessagingWorld.waitFor("the trust list summary", () -> text(again, R.id.trusted_people_text).equals("Alice Wang, 13900001111"));
		again.findViewById(R.id.trusted_people_text).performClick();
		// Robolectric records started intents instead of launching them; the component's class
		// name shows that the tap was aimed at the trust list.
		assertEquals(TrustListActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Saves a record straight to the database; a null contact name leaves the screen to show the
	 * number.
	 */
	private static void trust(String phoneNumber, String contactName, long createdDate) {
		TrustListRecord record = new TrustListRecord();
		record.phoneNumber = phoneNumber;
		record.contactName = contactName;
		record.createdDate = new Date(createdDate);
		record.save();
	}

	/** Opens the drop-down under the current choice and taps the named one. */
	private static void choose(Activity screen, int currentChoiceId, int choicesId, String choice) {
		// Clicking the current choice is what opens its list; the visibility check fails fast if
		// the click did not open it.
		screen.findViewById(currentChoiceId).performClick();
		ViewGroup choices = (ViewGroup) screen.findViewById(choicesId);
		assertEquals(View.VISIBLE, choices.getVisibility());
		// Rows are matched by the text they show, so every child must be a TextView. The first
		// match wins, and after its click the current-choice view must show the same text.
		for (int i = 0; i < choices.getChildCount(); i++) {
			if (((TextView) choices.getChildAt(i)).getText().toString().equals(choice)) {
				choices.getChildAt(i).performClick();
				assertEquals(choice, text(screen, currentChoiceId));
				return;
			}
		}
		// Reached only when no row shows the text, so a renamed option string fails here instead
		// of passing silently.
		throw new AssertionError("no choice " + choice);
	}

	/**
	 * The cast is unchecked, so the id must name a TextView or a subclass; the toggles are read
	 * with isChecked instead.
	 */
	private static String text(Activity screen, int viewId) {
		return ((TextView) screen.findViewById(viewId)).getText().toString();
	}
}
