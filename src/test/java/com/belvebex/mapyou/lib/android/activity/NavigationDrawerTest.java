/*
 * Builds the settings screen under Robolectric and reads its left drawer by walking the view tree
 * from the left_drawer view. setUp saves the two static activity-class slots of
 * MapyouAndroidConstants, fills them by reflective lookup and switches both plugin preferences
 * off. tearDown puts the saved slots back. drawerEntries and collectEntries gather the names of
 * the visible entries, and entryContainer and findEntry find the clickable container of an entry
 * so a test can click it. The tests where the result depends on whether those classes exist on the
 * classpath accept either case.
 */
package com.belvebex.mapyou.lib.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.app.MapyouApplication;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The left drawer of the top-level screens, seen on the settings screen: its entries follow the
 * plugin switches, and an entry opens its screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MapyouApplication.class)
public class NavigationDrawerTest {

	/**
	 * Looked up by name in setUp; when a class is absent from the test classpath, its slot is left
	 * null rather than failing the test.
	 */
	private static final String GROUP_MAP = "com.belvebex.kanhu.android.activity.GroupLocationActivity";
	private static final String HOME_PAGE = "com.belvebex.kanhu.android.activity.HomePageActivity";

	/**
	 * The slots are static, so they are shared by every test in the JVM; these fields keep their
	 * earlier values for tearDown to restore.
	 */
	private Class savedGroupLocationActivity;
	private Class savedHomePageActivity;

	@Before
	public void setUp() {
		savedGroupLocationActivity = MapyouAndroidConstants.groupLocationActivity;
		savedHomePageActivity = MapyouAndroidConstants.homePageActivity;
		// The app part fills these slots at start; here they name its screens when they are built.
		MapyouAndroidConstants.groupLocationActivity = classOrNull(GROUP_MAP);
		MapyouAndroidConstants.homePageActivity = classOrNull(HOME_PAGE);

		// commit() writes synchronously, so both plugins are off before any activity is built; a
		// test that needs a plugin on writes again before building its screen.
		RuntimeEnvironment.getApplication().getSharedPreferences("COOL_DIAN_SHARED_PREFERRENCES", Context.MODE_PRIVATE)
				.edit().putBoolean("CALL_LOCATION_SHARING_PLUGIN_ENABLE_KEY", false)
				.putBoolean("INDIVIDUAL_LOCATION_PLUGIN_ENABLE_KEY", false).commit();
	}

	@After
	public void tearDown() {
		MapyouAndroidConstants.groupLocationActivity = savedGroupLocationActivity;
		MapyouAndroidConstants.homePageActivity = savedHomePageActivity;
	}

	@Test
	public void pluginEntriesAreHiddenWhilePluginsAreOff() {
		// setup() drives the activity to resumed and visible, so the drawer is inflated and
		// filled.
		SystemConfigurationActivity activity = Robolectric.buildActivity(SystemConfigurationActivity.class).setup().get();

		List<String> entries = drawerEntries(activity);
		assertTrue(entries.contains(activity.getString(R.string.setting)));
		assertTrue(entries.contains(activity.getString(R.string.exit)));
		assertFalse(entries.contains(activity.getString(R.string.message_based_location)));
		assertFalse(entries.contains(activity.getString(R.string.call_history)));
		// The group-locations entry must be present exactly when its class was found, so this
		// holds on either classpath.
		assertEquals(MapyouAndroidConstants.groupLocationActivity != null,
				entries.contains(activity.getString(R.string.group_locations)));
		assertNotNull(activity.findViewById(R.id.drawer_layout));
	}

	@Test
	public void individualLocationSwitchAddsItsEntryWhichOpensTheMessageBasedLocations() {
		SystemConfigurationActivity activity = Robolectric.buildActivity(SystemConfigurationActivity.class).setup().get();

		ToggleButton toggle = (ToggleButton) activity.findViewById(R.id.individualLocationToggle);
		toggle.performClick();
		// Runs the work the click posted to the main looper, so the drawer reflects the new switch
		// state before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(entryNames(activity).contains(activity.getString(R.string.message_based_location)));

		entryContainer(activity, R.string.message_based_location).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(MessageBasedLocationListActivity.class.getName(), started.getComponent().getClassName());
		// Masking with the flag is nonzero whenever CLEAR_TOP is set, whatever other flags the
		// intent carries.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		// Top-level screens replace each other.
		assertTrue(activity.isFinishing());

		// Switching the plugin off removes the entry again.
		toggle.performClick();
		assertFalse(entryNames(activity).contains(activity.getString(R.string.message_based_location)));
	}

	@Test
	public void callLocationSharingPluginShowsTheCallHistoryEntry() {
		// Overrides setUp's false before the activity exists, so the screen sees the plugin on
		// from its first build.
		RuntimeEnvironment.getApplication().getSharedPreferences("COOL_DIAN_SHARED_PREFERRENCES", Context.MODE_PRIVATE)
				.edit().putBoolean("CALL_LOCATION_SHARING_PLUGIN_ENABLE_KEY", true).commit();
		SystemConfigurationActivity activity = Robolectric.buildActivity(SystemConfigurationActivity.class).setup().get();

		// Null means the HOME_PAGE class was not found in setUp.
		if (MapyouAndroidConstants.homePageActivity == null) {
			// Without the app part's home page there is nothing to open.
			assertFalse(entryNames(activity).contains(activity.getString(R.string.call_history)));
			return;
		}
		assertTrue(entryNames(activity).contains(activity.getString(R.string.call_history)));
		entryContainer(activity, R.string.call_history).performClick();
		assertEquals(HOME_PAGE, shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theSettingsEntryOnTheSettingsScreenStaysThere() {
		SystemConfigurationActivity activity = Robolectric.buildActivity(SystemConfigurationActivity.class).setup().get();

		entryContainer(activity, R.string.setting).performClick();
		// Null means the click started no activity at all.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void backExitsOnlyWhenPressedTwice() {
		SystemConfigurationActivity activity = Robolectric.buildActivity(SystemConfigurationActivity.class).setup().get();

		// The first press only shows the click-again toast; the second press, asserted below,
		// finishes the screen.
		activity.onBackPressed();
		assertFalse(activity.isFinishing());
		assertEquals(activity.getString(R.string.click_again_to_exit), ShadowToast.getTextOfLatestToast());

		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void exitEntryClosesTheApp() {
		SystemConfigurationActivity activity = Robolectric.buildActivity(SystemConfigurationActivity.class).setup().get();

		// Exit finishes the screen without opening another one.
		entryContainer(activity, R.string.exit).performClick();
		assertTrue(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	/**
	 * Class.forName also initializes the class it finds; a missing class returns null instead of
	 * throwing.
	 */
	private static Class classOrNull(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	private List<String> entryNames(SystemConfigurationActivity activity) {
		return drawerEntries(activity);
	}

	/**
	 * Names of the entries (not the section titles) in the left drawer, top to bottom.
	 */
	private List<String> drawerEntries(SystemConfigurationActivity activity) {
		List<String> names = new ArrayList<String>();
		// Fails the test at once if the screen has no drawer, instead of failing later with a null
		// pointer.
		View drawer = activity.findViewById(R.id.left_drawer);
		assertNotNull(drawer);
		collectEntries(drawer, names);
		return names;
	}

	private void collectEntries(View view, List<String> names) {
		// Skips a hidden entry's whole subtree, so its name is not collected even though its name
		// view still has text. The walk is depth-first in child order, which gives the entries
		// from top to bottom.
		if (view.getId() == R.id.itemLayout && view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view.getId() == R.id.drawer_itemName) {
			names.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectEntries(group.getChildAt(i), names);
			}
		}
	}

	/**
	 * The clickable container of the entry with this name.
	 */
	private View entryContainer(SystemConfigurationActivity activity, int nameId) {
		// Resolved through the activity, so the name matches the text the drawer shows.
		String name = activity.getString(nameId);
		View drawer = activity.findViewById(R.id.left_drawer);
		View found = findEntry(drawer, name);
		assertNotNull("no drawer entry " + name, found);
		return found;
	}

	private View findEntry(View view, String name) {
		// findViewById also checks the container itself. Visibility is not checked here, so even a
		// hidden entry can be found.
		if (view.getId() == R.id.itemContainer) {
			TextView nameView = (TextView) view.findViewById(R.id.drawer_itemName);
			if (nameView != null && name.equals(nameView.getText().toString())) {
				return view;
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				// Returns the first match in depth-first order; later entries with the same name
				// are never reached.
				View found = findEntry(group.getChildAt(i), name);
				if (found != null) {
					return found;
				}
			}
		}
		// entryContainer turns this null into a failed assertion that names the missing entry.
		return null;
	}
}
