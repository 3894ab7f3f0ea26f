/*
 * Builds a six-row MatrixCursor of messages in which two group messages each appear twice, and
 * wraps it in a FilterCursorWrapper that hides the later copies. The tests check that the count
 * and every cursor move see only the four shown rows. They then put the filtered cursor under a
 * SimpleSectionedListAdapter with two headers. That checks how sectioned positions, item ids and
 * views map onto the filtered rows.
 */
package com.belvebex.mapyou.lib.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.support.v4.widget.SimpleCursorAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.app.MapyouApplication;
import com.belvebex.mapyou.lib.android.ui.customview.FilterCursorWrapper;

import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * FilterCursorWrapper hiding repeated group messages, as the message history does, and the
 * sectioned adapter putting headers over the rows that remain.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MapyouApplication.class)
public class SectionedCursorTest {

	private Context context;
	private MatrixCursor messages;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// _id comes first and message second, so the getLong(0) and getString(1) calls below read
		// the id and the text.
		messages = new MatrixCursor(new String[] { "_id", "message", "enumGrMemLocType" });
		messages.addRow(new Object[] { 10, "hello", "GROUP_MESSAGE" });
		messages.addRow(new Object[] { 11, "hello", "GROUP_MESSAGE" }); // copy for a second member
		// Same text as row 10, but its type does not start with GROUP_, so this row stays shown;
		// the visible ids are 10, 12, 13 and 15.
		messages.addRow(new Object[] { 12, "hello", "MESSAGE" });
		messages.addRow(new Object[] { 13, "see you", "GROUP_MESSAGE" });
		messages.addRow(new Object[] { 14, "see you", "GROUP_MESSAGE" }); // copy
		messages.addRow(new Object[] { 15, "bye", "MESSAGE" });
	}

	/**
	 * Hides later copies of a group message; the set is made on first use, as in the message
	 * history, because the check already runs while the wrapper is being built.
	 */
	private FilterCursorWrapper groupCopiesHidden(Cursor cursor, Boolean isGroupMessaging) {
		return new FilterCursorWrapper(cursor, isGroupMessaging) {
			HashSet<String> seenGroupMessages;

			@Override
			protected boolean isHidden(Cursor c) {
				// Types not starting with GROUP_ are never hidden and never enter the set.
				if (!c.getString(c.getColumnIndexOrThrow("enumGrMemLocType")).startsWith("GROUP_")) {
					return false;
				}
				if (seenGroupMessages == null) {
					seenGroupMessages = new HashSet<String>();
				}
				// HashSet.add returns false for a text already seen, so the first copy is shown
				// and later ones are hidden, e.g. row 11 after row 10.
				return !seenGroupMessages.add(c.getString(c.getColumnIndexOrThrow("message")));
			}
		};
	}

	@Test
	public void hiddenRowsAreSkippedByEveryMove() {
		FilterCursorWrapper cursor = groupCopiesHidden(messages, true);

		// Six rows minus the copies 11 and 14.
		assertEquals(4, cursor.getCount());
		assertTrue(cursor.isBeforeFirst());
		// Positions count shown rows only: -1 before the first, and 4 (the count) after the last.
		assertEquals(-1, cursor.getPosition());

		long[] ids = new long[4];
		int i = 0;
		while (cursor.moveToNext()) {
			assertEquals(i, cursor.getPosition());
			ids[i++] = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
		}
		assertEquals(10, ids[0]);
		assertEquals(12, ids[1]);
		assertEquals(13, ids[2]);
		assertEquals(15, ids[3]);
		assertTrue(cursor.isAfterLast());
		assertEquals(4, cursor.getPosition());

		assertTrue(cursor.moveToLast());
		assertTrue(cursor.isLast());
		assertEquals(15, cursor.getLong(0));
		assertTrue(cursor.moveToPrevious());
		assertEquals(13, cursor.getLong(0));
		// From shown position 2 (id 13), two steps back land on position 0 (id 10), passing over
		// the hidden row 11.
		assertTrue(cursor.move(-2));
		assertTrue(cursor.isFirst());
		assertEquals(10, cursor.getLong(0));
		assertTrue(cursor.moveToPosition(2));
		assertEquals("see you", cursor.getString(1));
		// Position 4 equals the count, so the move fails and leaves the cursor after the last row.
		assertFalse(cursor.moveToPosition(4));
		assertTrue(cursor.isAfterLast());
		// A move far past the start fails and leaves the cursor before the first row rather than
		// on it.
		assertFalse(cursor.move(-10));
		assertTrue(cursor.isBeforeFirst());
	}

	@Test
	public void withoutFilteringEveryRowStays() {
		// With isGroupMessaging false or null, all six rows are counted, copies included.
		assertEquals(6, groupCopiesHidden(messages, false).getCount());
		assertEquals(6, groupCopiesHidden(messages, null).getCount());
	}

	@Test
	public void sectionHeadersAreInsertedAtFilteredPositions() {
		FilterCursorWrapper cursor = groupCopiesHidden(messages, true);
		SimpleCursorAdapter rows = new SimpleCursorAdapter(context, android.R.layout.simple_list_item_1, null,
				new String[] { "message" }, new int[] { android.R.id.text1 }, 0);
		// The sectioned adapter wraps the row adapter; the filtered cursor reaches it through
		// swapCursor below.
		SimpleSectionedListAdapter adapter = new SimpleSectionedListAdapter(context, R.layout.simple_section_list_header, rows);

		rows.swapCursor(cursor);
		// Headers above the 1st and the 3rd shown row (given out of order).
		adapter.setSections(new SimpleSectionedListAdapter.Section[] { new SimpleSectionedListAdapter.Section(2, "later"),
				new SimpleSectionedListAdapter.Section(0, "earlier") });

		// [earlier] 10 12 [later] 13 15
		assertEquals(6, adapter.getCount());
		// Layout: header at 0, rows 0 and 1 at 1 and 2, header at 3 (two rows plus one earlier
		// header), rows 2 and 3 at 4 and 5.
		assertTrue(adapter.isSectionHeaderPosition(0));
		assertTrue(adapter.isSectionHeaderPosition(3));
		assertFalse(adapter.isEnabled(0));
		assertTrue(adapter.isEnabled(1));
		assertEquals(10, adapter.getItemId(1));
		assertEquals(12, adapter.getItemId(2));
		assertEquals(13, adapter.getItemId(4));
		assertEquals(15, adapter.getItemId(5));
		// A header position maps to no cursor row, giving -1.
		assertEquals(-1, adapter.sectionedPositionToPosition(3));
		assertEquals(2, adapter.sectionedPositionToPosition(4));
		assertEquals(4, adapter.positionToSectionedPosition(2));
		// Headers use the last view type, one past the row adapter's types.
		assertEquals(adapter.getViewTypeCount() - 1, adapter.getItemViewType(3));

		FrameLayout parent = new FrameLayout(context);
		// A header view is inflated from simple_section_list_header, with the section title in
		// list_item_header_text.
		TextView header = (TextView) adapter.getView(3, null, parent).findViewById(R.id.list_item_header_text);
		assertEquals("later", header.getText().toString());
		TextView row = (TextView) adapter.getView(5, null, parent).findViewById(android.R.id.text1);
		assertEquals("bye", row.getText().toString());

		// Dropping the sections leaves the rows alone.
		adapter.setSections(new SimpleSectionedListAdapter.Section[0]);
		// With no sections, positions are the filtered rows again, so position 1 is id 12.
		assertEquals(4, adapter.getCount());
		assertEquals(12, adapter.getItemId(1));
	}
}
