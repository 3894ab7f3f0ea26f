/*
 * Hosts the call history list fragment and reloads it on return from a page that may have changed
 * the call records. onCreate adds the fragment only on a first start, because after a re-creation
 * the fragment manager restores the earlier one. onResume checks a shared-preference flag; when it
 * is set, it clears the flag and forces the fragment's loader with id 0 to load again.
 */
package com.belvebex.kanhu.android.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;

import com.belvebex.kanhu.android.R;
import com.belvebex.kanhu.android.ui.CallHistoryListFragment;
import com.belvebex.mapyou.lib.android.activity.AbstractNavigationDrawerActivity;

/**
 * Home of the call-location-sharing plugin (drawer entry "call history"): the call log grouped by
 * number, with the positions and map thumbnails of the matching call records.
 */
public class HomePageActivity extends AbstractNavigationDrawerActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.call_history);
		setContentView(R.layout.home_page);
		if (getSupportFragmentManager().findFragmentById(R.id.home_page_fragment_container) == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.home_page_fragment_container, new CallHistoryListFragment()).commit();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Set by the profile page and by a call placed from the list. The call records (positions,
		// map thumbnails) may have changed meanwhile, which the list's call-log observer does not
		// see, so the list is loaded again.
		if (sharedPref.getBoolean("GO_BACK_FROM_INTERNAL_PAGE", false)) {
			// Cleared before the reload so that one return causes one reload; commit writes the
			// change synchronously.
			editor.putBoolean("GO_BACK_FROM_INTERNAL_PAGE", false);
			editor.commit();
			Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.home_page_fragment_container);
			// The fragment may be missing or not yet attached right after a re-creation, and then
			// nothing is reloaded.
			if (fragment != null && fragment.isAdded()) {
				Loader<?> loader = fragment.getLoaderManager().getLoader(0);
				// If no loader with id 0 exists yet, nothing is forced.
				if (loader != null) {
					loader.forceLoad();
				}
			}
		}
	}
}
