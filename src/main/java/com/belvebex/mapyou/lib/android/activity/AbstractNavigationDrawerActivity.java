/*
 * Wraps every subclass layout in a navigation drawer built in code. setContentView(int) puts the
 * inflated layout and a left ScrollView panel into a new DrawerLayout, hooks an
 * ActionBarDrawerToggle to it and fills the panel through displayLeftDrawer. Each tappable entry
 * is kept in drawerItemViews under its target class, where markCurrentScreen and
 * animateDrawerItemBackground find it. The drawer exists only after setContentView(int) has run,
 * so the lifecycle and menu methods check their fields for null first.
 */
package com.belvebex.mapyou.lib.android.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the top-level screens. The layout a subclass sets is wrapped in a DrawerLayout whose
 * left drawer lists the screens: the group map, the call history and the message-based locations
 * (each only while its plugin is switched on in the settings), the settings, the offline maps and
 * exit. The home button opens and closes the drawer; Back exits only when pressed twice in a row.
 */
public abstract class AbstractNavigationDrawerActivity extends AbstractBaseActivity {

	/**
	 * Two Back presses closer together than this leave the app.
	 */
	private static final long EXIT_CONFIRM_INTERVAL_MILLIS = 2000;

	/**
	 * Width of the drawer panel in dp; setContentView turns it into pixels for the screen density.
	 */
	private static final int DRAWER_WIDTH_DP = 260;

	protected DrawerLayout drawerLayout;

	/**
	 * The drawer panel (left_drawer) and the column of entries inside it.
	 */
	private ScrollView leftDrawer;
	private LinearLayout drawerItemList;

	/**
	 * Keeps the action bar drawer icon in step with the drawer and, as the drawer listener, gets
	 * every open and close event.
	 */
	private ActionBarDrawerToggle drawerToggle;

	/**
	 * The entry row of each target screen shown in the drawer.
	 */
	private Map<Class, View> drawerItemViews = new HashMap<Class, View>();

	private long lastBackPressedTime = 0;

	@Override
	public void setContentView(int layoutResID) {
		drawerLayout = new DrawerLayout(this);
		drawerLayout.setId(R.id.drawer_layout);

		// Inflated against drawerLayout without attaching and added first, since DrawerLayout
		// treats its first child as the main content and later children with a gravity as drawers.
		View content = getLayoutInflater().inflate(layoutResID, drawerLayout, false);
		drawerLayout.addView(content, new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		leftDrawer = new ScrollView(this);
		leftDrawer.setId(R.id.left_drawer);
		leftDrawer.setBackgroundColor(Color.WHITE);
		drawerItemList = new LinearLayout(this);
		drawerItemList.setOrientation(LinearLayout.VERTICAL);
		leftDrawer.addView(drawerItemList, new ScrollView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		// E.g. at a density of 2.0, 260 dp gives 520 pixels; the cast drops any fraction.
		int drawerWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, DRAWER_WIDTH_DP,
				getResources().getDisplayMetrics());
		drawerLayout.addView(leftDrawer, new DrawerLayout.LayoutParams(drawerWidth,
				ViewGroup.LayoutParams.MATCH_PARENT, GravityCompat.START));
		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

		super.setContentView(drawerLayout);

		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.ic_drawer, R.string.drawer_open,
				R.string.drawer_close);
		drawerLayout.setDrawerListener(drawerToggle);

		displayLeftDrawer();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Syncs the icon with the drawer's open or closed state once creation is done; the check
		// covers subclasses that never call setContentView(int).
		if (drawerToggle != null) {
			drawerToggle.syncState();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The plugin switches may have changed on another screen.
		if (drawerLayout != null) {
			displayLeftDrawer();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (drawerToggle != null) {
			drawerToggle.onConfigurationChanged(newConfig);
		}
	}

	/**
	 * (Re)builds the drawer entries from the plugin switches. Does nothing before the layout is
	 * set.
	 */
	protected void displayLeftDrawer() {
		if (drawerItemList == null) {
			return;
		}
		// Both are cleared so a rebuild leaves no duplicate rows and no map entries pointing at
		// removed views.
		drawerItemList.removeAllViews();
		drawerItemViews.clear();

		// A switch that was never saved counts as off, so its entry stays hidden.
		boolean isCallLocationSharingPluginEnabled = sharedPref.getBoolean("CALL_LOCATION_SHARING_PLUGIN_ENABLE_KEY", false);
		boolean isIndividualLocationPluginEnabled = sharedPref.getBoolean("INDIVIDUAL_LOCATION_PLUGIN_ENABLE_KEY", false);

		addDrawerHeader(R.string.main_menu);
		addDrawerItem(R.string.group_locations, R.drawable.group_location, MapyouAndroidConstants.groupLocationActivity);
		addDrawerItem(R.string.setting, R.drawable.action_bar_settings, SystemConfigurationActivity.class);
		addDrawerItem(R.string.baidumap_offline_download, R.drawable.download_white,
				MapyouAndroidConstants.baidumapOfflineDownloadActivity);

		// The plugin header appears only when at least one plugin entry follows it.
		if (isCallLocationSharingPluginEnabled || isIndividualLocationPluginEnabled) {
			addDrawerHeader(R.string.plugin);
			if (isCallLocationSharingPluginEnabled) {
				addDrawerItem(R.string.call_history, R.drawable.call_in_icon, MapyouAndroidConstants.homePageActivity);
			}
			if (isIndividualLocationPluginEnabled) {
				addDrawerItem(R.string.message_based_location, R.drawable.network_location,
						MessageBasedLocationListActivity.class);
			}
		}

		// The exit row has no target class and stays out of drawerItemViews, so it is never marked
		// or highlighted.
		View exitItem = inflateDrawerRow();
		showAsItem(exitItem, R.string.exit, R.drawable.close);
		exitItem.findViewById(R.id.itemContainer).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				drawerLayout.closeDrawer(leftDrawer);
				exitApplication();
			}
		});
		drawerItemList.addView(exitItem);

		// Runs last, after every entry of this build is in the map.
		markCurrentScreen();
	}

	/**
	 * Briefly lights up the entry that opens the given screen, e.g. one a plugin switch has just
	 * added. An entry that is not in the drawer is ignored.
	 */
	protected void animateDrawerItemBackground(Class targetActivity) {
		if (targetActivity == null) {
			return;
		}
		// When two entries target the same class, the map holds only the row added later, so only
		// that row lights up.
		final View itemContainer = drawerItemViews.get(targetActivity);
		if (itemContainer == null) {
			return;
		}
		// Kept so the row gets its own background back, e.g. the checked one of the current
		// screen.
		final Drawable originalBackground = itemContainer.getBackground();
		final TransitionDrawable highlight = new TransitionDrawable(new Drawable[] {
				new ColorDrawable(Color.TRANSPARENT), getResources().getDrawable(R.drawable.item_checked) });
		itemContainer.setBackgroundDrawable(highlight);
		// Timeline: fade in from 0 to 500 ms, hold, fade back from 1000 to 1500 ms, and at 1600
		// ms, after the fade has ended, the old background returns.
		highlight.startTransition(500);
		itemContainer.postDelayed(new Runnable() {
			@Override
			public void run() {
				highlight.reverseTransition(500);
			}
		}, 1000);
		itemContainer.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Restores only if this highlight is still in place; if a second call installed a
				// newer highlight meanwhile, that one is left to its own restore.
				if (itemContainer.getBackground() == highlight) {
					itemContainer.setBackgroundDrawable(originalBackground);
				}
			}
		}, 1600);
	}

	/**
	 * The home button opens the drawer, or closes it when it is open.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && drawerLayout != null) {
			if (drawerLayout.isDrawerOpen(leftDrawer)) {
				drawerLayout.closeDrawer(leftDrawer);
			} else {
				drawerLayout.openDrawer(leftDrawer);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Back first closes an open drawer. Otherwise the first press only warns, and a second press
	 * within two seconds leaves the app.
	 */
	@Override
	public void onBackPressed() {
		// isDrawerVisible is also true while the drawer is only partly open, so a half-slid drawer
		// is closed too; this press does not count toward exiting.
		if (drawerLayout != null && drawerLayout.isDrawerVisible(leftDrawer)) {
			drawerLayout.closeDrawer(leftDrawer);
			return;
		}
		long now = System.currentTimeMillis();
		// lastBackPressedTime starts at 0, so the first press always warns. E.g. presses at 10000
		// and 11500 ms are 1500 apart and exit; a second press at 12500 ms instead warns again and
		// restarts the window.
		if (now - lastBackPressedTime < EXIT_CONFIRM_INTERVAL_MILLIS) {
			exitApplication();
		} else {
			lastBackPressedTime = now;
			Toast.makeText(this, R.string.click_again_to_exit, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Closes this screen and every screen below it in the task.
	 */
	protected void exitApplication() {
		finishAffinity();
	}

	private void addDrawerHeader(int titleId) {
		View row = inflateDrawerRow();
		// Each row layout holds both a header part and an entry part; a header shows only the
		// first.
		row.findViewById(R.id.headerLayout).setVisibility(View.VISIBLE);
		row.findViewById(R.id.itemLayout).setVisibility(View.GONE);
		((TextView) row.findViewById(R.id.drawerTitle)).setText(titleId);
		drawerItemList.addView(row);
	}

	/**
	 * Adds an entry opening targetActivity. An entry whose screen is not plugged in (a null slot)
	 * is left out.
	 */
	private void addDrawerItem(int titleId, int iconId, final Class targetActivity) {
		if (targetActivity == null) {
			return;
		}
		View row = inflateDrawerRow();
		showAsItem(row, titleId, iconId);
		View itemContainer = row.findViewById(R.id.itemContainer);
		itemContainer.setTag(targetActivity);
		itemContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				drawerLayout.closeDrawer(leftDrawer);
				openDrawerTarget(targetActivity);
			}
		});
		drawerItemViews.put(targetActivity, itemContainer);
		drawerItemList.addView(row);
	}

	private View inflateDrawerRow() {
		// Inflated against the list without attaching so the XML root gets LinearLayout params;
		// the caller adds the row itself.
		return getLayoutInflater().inflate(R.layout.custom_drawer_item, drawerItemList, false);
	}

	private void showAsItem(View row, int titleId, int iconId) {
		row.findViewById(R.id.headerLayout).setVisibility(View.GONE);
		row.findViewById(R.id.itemLayout).setVisibility(View.VISIBLE);
		((ImageView) row.findViewById(R.id.drawer_icon)).setImageResource(iconId);
		((TextView) row.findViewById(R.id.drawer_itemName)).setText(titleId);
	}

	/**
	 * The entry of the screen on show keeps the checked background.
	 */
	private void markCurrentScreen() {
		// Looked up by the runtime class, so only the entry whose slot holds exactly this subclass
		// is marked.
		View currentItem = drawerItemViews.get(getClass());
		if (currentItem != null) {
			currentItem.setBackgroundResource(R.drawable.item_checked);
		}
	}

	/**
	 * Opens a top-level screen. An instance already in the task is brought back instead of a new
	 * one. Only the group map stays underneath; any other top-level screen is replaced.
	 */
	private void openDrawerTarget(Class targetActivity) {
		// Tapping the entry of the current screen only closes the drawer.
		if (targetActivity.equals(getClass())) {
			return;
		}
		Intent intent = new Intent(this, targetActivity);
		// With an instance of the target already in the task, CLEAR_TOP closes the screens above
		// it and SINGLE_TOP hands it the intent through onNewIntent instead of recreating it.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		// E.g. opening the settings from the group map keeps the map below, while opening the
		// offline maps from the settings finishes the settings screen.
		if (!getClass().equals(MapyouAndroidConstants.groupLocationActivity)) {
			finish();
		}
	}
}
