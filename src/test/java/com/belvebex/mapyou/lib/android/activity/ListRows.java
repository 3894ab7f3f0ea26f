/*
 * Static helpers for screens whose ListView has the id android.R.id.list. Every read first settles
 * the screen by idling the main looper and laying the window out at 480×1600, so the visible rows
 * exist. The wait helpers poll through MessagingWorld.waitFor. holdTasks, rebind and
 * runNewestFirst let a test hold the rows' AsyncTasks, recycle one row through other positions,
 * and then finish the lookups newest first.
 */
package com.belvebex.mapyou.lib.android.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belvebex.mapyou.lib.R;

import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Reads and taps the rows of a screen's list (android.R.id.list) while its loaders and lookup
 * tasks run: each wait lets the background threads and the main looper run and lays the screen out.
 */
final class ListRows {

	private ListRows() {
	}

	/** The texts of the views with this id in the rows shown, top to bottom. */
	static List<String> texts(Activity screen, int viewId) {
		settle(screen);
		List<String> texts = new ArrayList<String>();
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		for (int i = 0; i < list.getChildCount(); i++) {
			// Reads only rows currently laid out as children, not the whole adapter; a row without
			// a TextView of this id would throw.
			texts.add(((TextView) list.getChildAt(i).findViewById(viewId)).getText().toString());
		}
		return texts;
	}

	/** Waits until the rows show exactly these texts, in any order, in the views with this id. */
	static void waitForTexts(Activity screen, int viewId, String... expected) {
		// Both sides are sorted, so row order does not matter, though duplicate texts still have
		// to match in number.
		List<String> wanted = sorted(Arrays.asList(expected));
		MessagingWorld.waitFor("rows " + wanted, () -> sorted(texts(screen, viewId)).equals(wanted));
	}

	private static List<String> sorted(List<String> texts) {
		List<String> sorted = new ArrayList<String>(texts);
		Collections.sort(sorted);
		return sorted;
	}

	/** Taps the row whose view with this id shows the text, once its row has become clickable. */
	static void clickRow(Activity screen, int viewId, String text) {
		View[] row = new View[1];
		MessagingWorld.waitFor("a clickable row " + text, () -> {
			// The index from texts matches getChildAt below, because both read the shown children
			// in the same order.
			int index = texts(screen, viewId).indexOf(text);
			ListView list = (ListView) screen.findViewById(android.R.id.list);
			row[0] = index < 0 ? null : list.getChildAt(index).findViewById(R.id.list_item_middle_container);
			// The wait goes on until the row's container has a click listener, so the tap is never
			// made on an unbound row.
			return row[0] != null && row[0].hasOnClickListeners();
		});
		row[0].performClick();
	}

	/** From now on AsyncTasks (the rows' lookups) wait in the returned list, in start order. */
	static List<Runnable> holdTasks() {
		List<Runnable> held = new ArrayList<Runnable>();
		// Robolectric's paused AsyncTask executor becomes an append to this list, so no task runs
		// until the test runs the held runnables.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		return held;
	}

	/** Binds the shown row at this index to the entry at each position in turn, as scrolling recycles it. */
	static View rebind(Activity screen, int rowIndex, int... positions) {
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		View row = list.getChildAt(rowIndex);
		for (int position : positions) {
			// Passing the same row as convertView each time rebinds it as the adapter would on
			// scroll; the row ends up showing the last position.
			list.getAdapter().getView(position, row, list);
		}
		return row;
	}

	/** Runs the held tasks newest first, each with what it posts to the main looper. */
	static void runNewestFirst(List<Runnable> held) {
		while (!held.isEmpty()) {
			// Takes from the end, so the task started last runs first. The idle after each one
			// lets its result run before the next task starts.
			held.remove(held.size() - 1).run();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static void settle(Activity screen) {
		shadowOf(Looper.getMainLooper()).idle();
		View root = screen.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 1600);
	}
}
