/*
 * Sets up what every screen shares before its own onCreate code runs: the preferences and an
 * editor on them, the action bar's up button and background, and the colour of the title text. The
 * title view is looked for in onCreate and again in onPostCreate. setContentView and onCreateView
 * change how layouts with fragment tags are inflated, onPreparePanel keeps an all-hidden options
 * menu in the bar, and unbindDrawables is a helper subclasses call to free a view tree.
 */
package com.belvebex.mapyou.lib.android.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.belvebex.mapyou.lib.R;

import java.util.List;

/**
 * Base of the app's screens: the shared preferences, the action bar's look and its up button.
 * sharedPref and editor are ready as soon as super.onCreate returns.
 */
public abstract class AbstractBaseActivity extends SherlockFragmentActivity {

	protected SharedPreferences sharedPref;

	/**
	 * One editor for the screen's lifetime; values put on it are written only when a caller
	 * commits or applies.
	 */
	protected SharedPreferences.Editor editor;

	/**
	 * The text view showing the action bar title. It stays null when the action bar in use does
	 * not expose one, so every use must check for null.
	 */
	protected TextView abTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sharedPref = getSharedPreferences("COOL_DIAN_SHARED_PREFERRENCES", Context.MODE_PRIVATE);
		// Created once here and reused; subclasses such as HomePageActivity put values on it and
		// commit.
		editor = sharedPref.edit();

		ActionBar actionBar = getSupportActionBar();
		// With a theme that has no action bar this is null, and then no up button or background is
		// set.
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			// A colour resource is loaded as a drawable, giving a plain colour background.
			actionBar.setBackgroundDrawable(getResources().getDrawable(R.color.banner_header));
		}
		abTitle = findActionBarTitleView();
		if (abTitle != null) {
			abTitle.setTextColor(getResources().getColor(R.color.accent_23));
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Some action bars create their title view only once a title is set.
		if (abTitle == null) {
			abTitle = findActionBarTitleView();
			if (abTitle != null) {
				abTitle.setTextColor(getResources().getColor(R.color.accent_23));
			}
		}
	}

	/**
	 * A screen may set its layout again (TrustListActivity does so on every resume to rebuild its
	 * list). The fragments the previous layout declared are dropped first, so that the new layout
	 * declares fresh ones instead of clashing with the old ones' ids or tags.
	 */
	@Override
	public void setContentView(int layoutResID) {
		// Runs before inflation, so the old fragments are gone by the time the new layout's
		// fragment tags are read.
		removeFragmentsDeclaredInLayout();
		super.setContentView(layoutResID);
	}

	private void removeFragmentsDeclaredInLayout() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		List<Fragment> fragments = fragmentManager.getFragments();
		// A null list means no fragment was ever added, so there is nothing to remove.
		if (fragments == null) {
			return;
		}
		// Begun only on the first match, so a layout that declares no fragments commits nothing.
		FragmentTransaction transaction = null;
		for (Fragment fragment : fragments) {
			if (fragment != null && fragment.isInLayout()) {
				if (transaction == null) {
					transaction = fragmentManager.beginTransaction();
				}
				transaction.remove(fragment);
			}
		}
		if (transaction != null) {
			// commitAllowingStateLoss lets this run even after the state was saved;
			// executePendingTransactions applies the removal now, before the new layout is
			// inflated.
			transaction.commitAllowingStateLoss();
			fragmentManager.executePendingTransactions();
		}
	}

	/**
	 * Layouts declare support-library fragments with fragment tags. The platform would hand those
	 * tags to its own fragment manager, so they are routed to the support one here.
	 */
	@Override
	public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
		if ("fragment".equals(name)) {
			// The three-argument onCreateView of the support fragment activity handles fragment
			// tags with the support fragment manager.
			return onCreateView(name, context, attrs);
		}
		return super.onCreateView(parent, name, context, attrs);
	}

	/**
	 * ActionBarSherlock reports a menu whose items are all hidden as not to be shown, and the
	 * platform then takes it out of the action bar, so an item made visible later never shows.
	 * Such a menu stays in the bar here: its items show and go as they are made visible or hidden.
	 */
	@Override
	public boolean onPreparePanel(int featureId, View view, Menu menu) {
		// Example: a menu of two hidden items gets false from the parent but true here because its
		// size is 2; an empty menu still gives false.
		return super.onPreparePanel(featureId, view, menu) || (featureId == Window.FEATURE_OPTIONS_PANEL && menu.size() > 0);
	}

	/**
	 * The up button goes back, as the back key does. Other items are left to the caller's chain.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// finish returns to whatever screen lies below in the task, rather than to a declared
			// parent.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Drops the backgrounds, images and adapters of a view tree so its bitmaps can be freed.
	 * Accepts null.
	 */
	protected void unbindDrawables(View view) {
		if (view == null) {
			return;
		}
		// Clearing the callback detaches the drawable from the view, so it no longer refers back
		// to it.
		Drawable background = view.getBackground();
		if (background != null) {
			background.setCallback(null);
		}
		if (view instanceof ImageView) {
			Drawable image = ((ImageView) view).getDrawable();
			if (image != null) {
				image.setCallback(null);
			}
			((ImageView) view).setImageDrawable(null);
		}
		if (view instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) view;
			// Children are unbound before the group is emptied, since after removeAllViews they
			// can no longer be reached.
			for (int i = 0; i < viewGroup.getChildCount(); i++) {
				unbindDrawables(viewGroup.getChildAt(i));
			}
			// Adapter views do not support removeAllViews.
			if (!(view instanceof AdapterView)) {
				// Other groups may refuse removeAllViews as well; that is logged and the method
				// returns normally.
				try {
					viewGroup.removeAllViews();
				} catch (UnsupportedOperationException e) {
					Log.w("MAPYOU_ANDROID", "Error in class AbstractBaseActivity, method unbindDrawables: ", e);
				}
			}
		}
	}

	/**
	 * Native action bars keep the title in the framework's action_bar_title view, the compat
	 * action bar in abs__action_bar_title; a toolbar-based bar holds it as its first text view.
	 */
	private TextView findActionBarTitleView() {
		View titleView = null;
		try {
			// getIdentifier returns 0 when the platform has no such id, and the lookup by that id
			// is then skipped.
			int nativeTitleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
			if (nativeTitleId != 0) {
				titleView = findViewById(nativeTitleId);
			}
			if (titleView == null) {
				// The compat bar's own id, tried when the native title is absent or not in this
				// window.
				titleView = findViewById(R.id.abs__action_bar_title);
			}
			if (titleView == null) {
				int actionBarId = Resources.getSystem().getIdentifier("action_bar", "id", "android");
				View actionBarView = actionBarId == 0 ? null : findViewById(actionBarId);
				if (actionBarView instanceof ViewGroup) {
					ViewGroup actionBarGroup = (ViewGroup) actionBarView;
					// Stops at the first TextView child; children ImageView, TextView, TextView
					// yield the second child.
					for (int i = 0; i < actionBarGroup.getChildCount() && titleView == null; i++) {
						if (actionBarGroup.getChildAt(i) instanceof TextView) {
							titleView = actionBarGroup.getChildAt(i);
						}
					}
				}
			}
		} catch (Exception e) {
			// Any failure during the search is logged and treated as not found.
			Log.w("MAPYOU_ANDROID", "Error in class AbstractBaseActivity, method findActionBarTitleView: ", e);
		}
		// A view found by id that is not a TextView also gives null.
		return titleView instanceof TextView ? (TextView) titleView : null;
	}
}
