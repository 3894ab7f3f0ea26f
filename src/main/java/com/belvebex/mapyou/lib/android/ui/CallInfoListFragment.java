/*
 * Extends BaseListFragment by replacing createListAdapter with a sectioned wrapper around the
 * subclass's cursor adapter. It also offers row helpers for the subclass's binding: initializeView
 * clears a recycled row, then displayCallTypeIcon fills in its icons and count. Any view in the
 * holder may be null, so every access is checked and rows that lack some views still work.
 */
package com.belvebex.mapyou.lib.android.ui;

import android.content.Context;
import android.provider.CallLog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.ui.viewholder.CallHistoryItemViewHolder;

/**
 * List fragment of call-like rows. The list shows the cursor adapter through a
 * SimpleSectionedListAdapter (mAdapter), so subclasses can put section headers between rows, and
 * the rows share the call-type icons and address lines kept in CallHistoryItemViewHolder.
 */
public abstract class CallInfoListFragment extends BaseListFragment {

	/**
	 * At most this many call-type icons are shown per row; the count tells how many calls there
	 * were.
	 */
	private static final int MAX_CALL_TYPE_ICONS = 3;

	/**
	 * Set in createListAdapter, so it is null until onActivityCreated has run.
	 */
	protected SimpleSectionedListAdapter mAdapter;

	@Override
	protected ListAdapter createListAdapter() {
		// getActivity is available here because createListAdapter is called from
		// onActivityCreated.
		mAdapter = new SimpleSectionedListAdapter(getActivity(), getSectionListHeaderLayoutResource(), getCursorAdapter());
		return mAdapter;
	}

	/**
	 * Layout of the section header rows.
	 */
	protected int getSectionListHeaderLayoutResource() {
		return R.layout.simple_section_list_header;
	}

	/**
	 * Puts a recycled row back to its empty state: no call-type icons, no count, no addresses.
	 */
	public void initializeView(CallHistoryItemViewHolder viewHolder) {
		setVisibility(viewHolder.callTypeView1, View.GONE);
		setVisibility(viewHolder.callTypeView2, View.GONE);
		setVisibility(viewHolder.callTypeView3, View.GONE);
		setVisibility(viewHolder.callCountTextView, View.GONE);
		// The text is cleared as well as hidden, so a reused row shown again never displays the
		// previous row's address.
		if (viewHolder.theOtherSideAddressTextView != null) {
			viewHolder.theOtherSideAddressTextView.setText(null);
		}
		setVisibility(viewHolder.theOtherSideAddressLayoutContainer, View.GONE);
		if (viewHolder.myAddressTextView != null) {
			viewHolder.myAddressTextView.setText(null);
		}
		setVisibility(viewHolder.myAddressLayoutContainer, View.GONE);
	}

	/**
	 * Shows one icon per call of the row, newest first, for up to three calls, and the number of
	 * calls in brackets when there is more than one. callTypes holds the calls' CallLog types
	 * joined by commas, e.g. "1,3".
	 */
	public void displayCallTypeIcon(Context context, CallHistoryItemViewHolder viewHolder, String callTypes) {
		ImageView[] callTypeViews = new ImageView[] { viewHolder.callTypeView1, viewHolder.callTypeView2,
				viewHolder.callTypeView3 };
		// Null or blank means no calls, so all icons and the count are hidden. For example, " 2 ,
		// 1" splits on commas into two entries, which are trimmed below.
		String[] types = (callTypes == null || callTypes.trim().equals("")) ? new String[0] : callTypes.split(",");

		// Example: "2,1,3,1" shows the icons of the first three types and the count "(4)"; the
		// fourth call gets no icon.
		for (int i = 0; i < MAX_CALL_TYPE_ICONS; i++) {
			ImageView callTypeView = callTypeViews[i];
			// A holder without this icon view skips it, and the loop still covers all three slots.
			if (callTypeView == null) {
				continue;
			}
			if (i < types.length) {
				callTypeView.setImageResource(getCallTypeIcon(types[i].trim()));
				callTypeView.setVisibility(View.VISIBLE);
			} else {
				callTypeView.setVisibility(View.GONE);
			}
		}

		if (viewHolder.callCountTextView != null) {
			// A single call shows no count.
			if (types.length > 1) {
				viewHolder.callCountTextView.setText("(" + types.length + ")");
				viewHolder.callCountTextView.setVisibility(View.VISIBLE);
			} else {
				viewHolder.callCountTextView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Outgoing calls get the outgoing icon, answered ones the incoming icon; missed, rejected and
	 * blocked calls the missed icon.
	 */
	private int getCallTypeIcon(String callType) {
		int type;
		try {
			type = Integer.parseInt(callType);
		} catch (NumberFormatException e) {
			// A non-numeric entry, such as "x" or the empty piece in "1,,2", falls back to the
			// incoming icon.
			return R.drawable.call_in_icon;
		}
		switch (type) {
		case CallLog.Calls.OUTGOING_TYPE:
			return R.drawable.call_out_icon;
		case CallLog.Calls.MISSED_TYPE:
		case CallLog.Calls.REJECTED_TYPE:
		case CallLog.Calls.BLOCKED_TYPE:
			return R.drawable.call_missed_icon;
		// Incoming calls and any other type, such as voicemail, use the incoming icon.
		default:
			return R.drawable.call_in_icon;
		}
	}

	private void setVisibility(View view, int visibility) {
		if (view != null) {
			view.setVisibility(visibility);
		}
	}
}
