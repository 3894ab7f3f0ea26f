/*
 * Connects a ListFragment to the support LoaderManager. onActivityCreated sets the list adapter
 * and starts loader 0 with this fragment as the callbacks, and onCreateLoader asks the subclass
 * for the loader. The finish and reset callbacks swap the cursor into the subclass's adapter.
 */
package com.belvebex.mapyou.lib.android.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.widget.ListAdapter;

/**
 * List fragment fed by one cursor loader. It shows the adapter of getCursorAdapter (or a wrapper
 * of it, see createListAdapter) and swaps each loaded cursor into that adapter. The loader always
 * has id 0.
 */
public abstract class BaseListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	public static final int LOADER_ID = 0;

	/**
	 * The adapter the loaded cursors are swapped into.
	 */
	public abstract CursorAdapter getCursorAdapter();

	/**
	 * A loader for the list's cursor. Called again on every restartLoader.
	 */
	public abstract Loader<Cursor> getCursorLoader();

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setListAdapter(createListAdapter());
		// initLoader reuses a loader that survived a configuration change, so getCursorLoader is
		// called only when no loader exists.
		getLoaderManager().initLoader(LOADER_ID, null, this);
	}

	/**
	 * The adapter the list view shows; by default the cursor adapter itself.
	 */
	protected ListAdapter createListAdapter() {
		return getCursorAdapter();
	}

	/**
	 * Drops the current loader and loads again with a new one from getCursorLoader.
	 */
	public void restartLoader() {
		getLoaderManager().restartLoader(LOADER_ID, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The id and args are ignored because this fragment runs only one loader.
		return getCursorLoader();
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// swapCursor leaves the old cursor open for the loader to close, unlike changeCursor.
		getCursorAdapter().swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference before the loader closes the old cursor.
		getCursorAdapter().swapCursor(null);
	}
}
