/*
 * Puts disabled header rows between the rows of another ListAdapter, keeping the sections in a
 * SparseArray keyed by their position in the combined list. setSections sorts the sections by base
 * position and gives each its combined position. Every adapter method first asks
 * isSectionHeaderPosition, then either answers for the header or maps the position back to the
 * base adapter through sectionedPositionToPosition. Change notices from the base adapter are
 * passed on, but header positions are worked out only in setSections, so it must be called again
 * whenever base positions shift.
 */
package com.belvebex.mapyou.lib.android.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.belvebex.mapyou.lib.R;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Shows a list adapter with header rows between its items. Each section names the position in the
 * base adapter its header goes above; headers are disabled rows of their own view type, built from
 * the given layout, whose list_item_header_text view (or the root itself, when it is a text view)
 * shows the section title.
 */
public class SimpleSectionedListAdapter extends BaseAdapter {

	/**
	 * A header above the base adapter's item at firstPosition.
	 */
	public static class Section {
		int firstPosition;
		/**
		 * Set only by setSections, which writes it into the caller's Section object; until then it
		 * is 0.
		 */
		int sectionedPosition;
		CharSequence title;

		public Section(int firstPosition, CharSequence title) {
			this.firstPosition = firstPosition;
			this.title = title;
		}

		public int getFirstPosition() {
			return firstPosition;
		}

		public CharSequence getTitle() {
			return title;
		}
	}

	private final LayoutInflater layoutInflater;
	private final int sectionResourceId;
	private final ListAdapter baseAdapter;
	/**
	 * Sections keyed by their position in this adapter.
	 */
	private final SparseArray<Section> sections = new SparseArray<Section>();

	public SimpleSectionedListAdapter(Context context, int sectionResourceId, ListAdapter baseAdapter) {
		this.layoutInflater = LayoutInflater.from(context);
		this.sectionResourceId = sectionResourceId;
		this.baseAdapter = baseAdapter;
		// Passes the base adapter's change and invalidation notices on to this adapter's
		// observers, so an attached list refreshes; the section positions stay as they were.
		baseAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				notifyDataSetInvalidated();
			}
		});
	}

	/**
	 * Replaces the headers. Sections may come in any order; two sections at the same position
	 * give two headers.
	 */
	public void setSections(Section[] newSections) {
		sections.clear();
		// The clone keeps the sort from reordering the caller's array, though the Section objects
		// inside it are shared. A null argument leaves no headers.
		Section[] sorted = newSections == null ? new Section[0] : newSections.clone();
		Arrays.sort(sorted, new Comparator<Section>() {
			@Override
			public int compare(Section a, Section b) {
				// Orders by firstPosition ascending; Arrays.sort on objects is stable, so sections
				// at equal positions keep the order they came in.
				return a.firstPosition < b.firstPosition ? -1 : (a.firstPosition == b.firstPosition ? 0 : 1);
			}
		});
		// offset counts the headers already placed. Sections at 0 and 3 get combined positions 0
		// and 3+1=4; two sections at 2 get 2 and 3. The keys therefore strictly increase, which
		// suits SparseArray.append.
		int offset = 0;
		for (Section section : sorted) {
			section.sectionedPosition = section.firstPosition + offset;
			sections.append(section.sectionedPosition, section);
			offset++;
		}
		notifyDataSetChanged();
	}

	/**
	 * Position in this adapter of the base adapter's item at position.
	 */
	public int positionToSectionedPosition(int position) {
		// Counts the sections whose firstPosition is at or below position; valueAt walks in key
		// order, which is also firstPosition order. With sections at 0 and 3, base item 3 gives
		// offset 2 and combined position 5 (rows: header, 0, 1, 2, header, 3).
		int offset = 0;
		for (int i = 0; i < sections.size(); i++) {
			if (sections.valueAt(i).firstPosition > position) {
				break;
			}
			offset++;
		}
		return position + offset;
	}

	/**
	 * Position in the base adapter of the item at sectionedPosition, or -1 for a header row.
	 */
	public int sectionedPositionToPosition(int sectionedPosition) {
		if (isSectionHeaderPosition(sectionedPosition)) {
			return -1;
		}
		// Subtracts one for every header above the row. With headers at 0 and 4, combined position
		// 5 gives 5-2=3. Header positions have already returned -1, so the > test never meets an
		// equal key.
		int offset = 0;
		for (int i = 0; i < sections.size(); i++) {
			if (sections.valueAt(i).sectionedPosition > sectionedPosition) {
				break;
			}
			offset--;
		}
		return sectionedPosition + offset;
	}

	public boolean isSectionHeaderPosition(int position) {
		return sections.get(position) != null;
	}

	@Override
	public int getCount() {
		// Counts headers as rows, while isEmpty looks only at the base adapter, so headers with no
		// items still report empty.
		return baseAdapter.getCount() + sections.size();
	}

	@Override
	public Object getItem(int position) {
		return isSectionHeaderPosition(position) ? sections.get(position) : baseAdapter.getItem(sectionedPositionToPosition(position));
	}

	@Override
	public long getItemId(int position) {
		// Header ids count down from Integer.MAX_VALUE by header index: the first header gets
		// MAX_VALUE, the second MAX_VALUE-1.
		return isSectionHeaderPosition(position) ? Integer.MAX_VALUE - sections.indexOfKey(position) : baseAdapter
				.getItemId(sectionedPositionToPosition(position));
	}

	@Override
	public int getItemViewType(int position) {
		// Headers take the last view type, one past the base adapter's types, so a list never
		// hands a base row's view to a header or the other way round.
		return isSectionHeaderPosition(position) ? getViewTypeCount() - 1 : baseAdapter.getItemViewType(sectionedPositionToPosition(position));
	}

	@Override
	public int getViewTypeCount() {
		return baseAdapter.getViewTypeCount() + 1;
	}

	@Override
	public boolean isEnabled(int position) {
		return isSectionHeaderPosition(position) ? false : baseAdapter.isEnabled(sectionedPositionToPosition(position));
	}

	@Override
	public boolean areAllItemsEnabled() {
		// Always false, because header rows are disabled.
		return false;
	}

	@Override
	public boolean hasStableIds() {
		return baseAdapter.hasStableIds();
	}

	@Override
	public boolean isEmpty() {
		return baseAdapter.isEmpty();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (isSectionHeaderPosition(position)) {
			// Reusing convertView is possible because only header views come back with the header
			// view type.
			View headerView = convertView;
			if (headerView == null) {
				headerView = layoutInflater.inflate(sectionResourceId, parent, false);
			}
			TextView titleView = (TextView) headerView.findViewById(R.id.list_item_header_text);
			if (titleView == null && headerView instanceof TextView) {
				titleView = (TextView) headerView;
			}
			if (titleView != null) {
				titleView.setText(sections.get(position).title);
			}
			return headerView;
		}
		return baseAdapter.getView(sectionedPositionToPosition(position), convertView, parent);
	}
}
