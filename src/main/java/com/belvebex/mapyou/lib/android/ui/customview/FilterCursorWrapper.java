/*
 * Filters a Cursor. The constructor walks the wrapped cursor once and records where each row that
 * isHidden lets through sits. From then on every move maps a visible index to a wrapped position
 * through that table, and this class keeps its own position, which getPosition and the is* methods
 * read. The table is never rebuilt, so rows the wrapped cursor gains or loses later are not
 * reflected.
 */
package com.belvebex.mapyou.lib.android.ui.customview;

import android.database.Cursor;
import android.database.CursorWrapper;

/**
 * A cursor showing only the rows of the wrapped cursor for which isHidden is false. Positions,
 * the count and every move and is* method refer to the visible rows; the column values (including
 * _id) are those of the wrapped cursor's row. The rows are checked once, in the constructor, and
 * only when filtering is on; otherwise all rows are visible.
 */
public class FilterCursorWrapper extends CursorWrapper {

	/**
	 * Position in the wrapped cursor of each visible row.
	 */
	private int[] visibleRowPositions;
	/**
	 * The number of used entries at the front of visibleRowPositions; the array is sized to the
	 * full wrapped count, so the rest of it stays unused.
	 */
	private int visibleRowCount;
	/**
	 * Visible index: -1 before the first row, visibleRowCount after the last one.
	 */
	private int position = -1;

	public FilterCursorWrapper(Cursor cursor, Boolean isFilteringEnabled) {
		super(cursor);
		int wrappedCount = cursor.getCount();
		visibleRowPositions = new int[wrappedCount];
		visibleRowCount = 0;
		// A null flag counts as off.
		boolean filtering = isFilteringEnabled != null && isFilteringEnabled.booleanValue();
		for (int i = 0; i < wrappedCount; i++) {
			// A row the wrapped cursor cannot move to is left out, even when filtering is off.
			if (cursor.moveToPosition(i) && (!filtering || !isHidden(cursor))) {
				visibleRowPositions[visibleRowCount++] = i;
			}
		}
		// Puts the wrapped cursor back before its first row, where a new cursor starts.
		cursor.moveToPosition(-1);
	}

	/**
	 * Whether the wrapped cursor's current row is left out. Called from the constructor, once per
	 * row in order, while filtering is on.
	 */
	protected boolean isHidden(Cursor cursor) {
		return false;
	}

	@Override
	public int getCount() {
		return visibleRowCount;
	}

	@Override
	public int getPosition() {
		return position;
	}

	@Override
	public boolean moveToPosition(int newPosition) {
		// Out-of-range targets park both cursors at an end. With 3 visible rows, moveToPosition(5)
		// sets position to 3 and moves the wrapped cursor past its own last row.
		if (newPosition >= visibleRowCount) {
			position = visibleRowCount;
			super.moveToPosition(getWrappedCursor().getCount());
			return false;
		}
		if (newPosition < 0) {
			position = -1;
			super.moveToPosition(-1);
			return false;
		}
		position = newPosition;
		// Returns the wrapped cursor's own answer for the mapped row.
		return super.moveToPosition(visibleRowPositions[newPosition]);
	}

	@Override
	public boolean move(int offset) {
		// Relative moves go through moveToPosition, so they are clamped at the ends in the same
		// way.
		return moveToPosition(position + offset);
	}

	@Override
	public boolean moveToFirst() {
		return moveToPosition(0);
	}

	@Override
	public boolean moveToLast() {
		return moveToPosition(visibleRowCount - 1);
	}

	@Override
	public boolean moveToNext() {
		return moveToPosition(position + 1);
	}

	@Override
	public boolean moveToPrevious() {
		return moveToPosition(position - 1);
	}

	@Override
	public boolean isFirst() {
		return visibleRowCount != 0 && position == 0;
	}

	@Override
	public boolean isLast() {
		return visibleRowCount != 0 && position == visibleRowCount - 1;
	}

	@Override
	public boolean isBeforeFirst() {
		// An empty cursor is both before-first and after-last, whatever position holds.
		return visibleRowCount == 0 || position == -1;
	}

	@Override
	public boolean isAfterLast() {
		return visibleRowCount == 0 || position == visibleRowCount;
	}
}
