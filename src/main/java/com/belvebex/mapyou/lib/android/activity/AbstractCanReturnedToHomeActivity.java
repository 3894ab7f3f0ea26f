/*
 * Sends the user back to the home page from an internal page: onOptionsItemSelected catches the up
 * button (android.R.id.home) and calls returnToHomePage, and every other item goes on to the base
 * class.
 */
package com.belvebex.mapyou.lib.android.activity;

import android.content.Intent;

import com.actionbarsherlock.view.MenuItem;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;

/**
 * Base of the pages opened from inside the home page. The up button returns to the home page and
 * leaves GO_BACK_FROM_INTERNAL_PAGE set, as the back key does on these pages.
 */
public abstract class AbstractCanReturnedToHomeActivity extends AbstractBaseActivity {

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			returnToHomePage();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Brings the home page instance below this page back (CLEAR_TOP) and closes this page. Without
	 * a home page slot the page just closes.
	 */
	protected void returnToHomePage() {
		// Stored with commit before finish, so the flag is saved even when no home page slot is
		// set and the page only closes.
		editor.putBoolean("GO_BACK_FROM_INTERNAL_PAGE", true);
		editor.commit();
		if (MapyouAndroidConstants.homePageActivity != null) {
			Intent intent = new Intent(this, MapyouAndroidConstants.homePageActivity);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
		}
		finish();
	}
}
