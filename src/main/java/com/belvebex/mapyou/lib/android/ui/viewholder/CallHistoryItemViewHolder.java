/*
 * Keeps references to a call row's views, so an adapter can refill a reused row without searching
 * its view tree again. The fields are public and set by whoever inflates the row.
 */
package com.belvebex.mapyou.lib.android.ui.viewholder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The views of a call row that CallInfoListFragment fills: up to three call-type icons, the call
 * count, both sides' addresses and the map icon. Row adapters extend it with their own views.
 */
public class CallHistoryItemViewHolder {

	public ImageView callTypeView1;
	public ImageView callTypeView2;
	public ImageView callTypeView3;
	public TextView callCountTextView;

	public TextView theOtherSideAddressTextView;
	public View theOtherSideAddressLayoutContainer;
	public TextView myAddressTextView;
	public View myAddressLayoutContainer;

	public ImageView mapIconImageView;
}
