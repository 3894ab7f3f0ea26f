/*
 * Shows the call history as a list with one row per cursor row from a call log loader, and fills
 * each row in two stages. bindView first sets the time, the call-type icons and the phone number
 * straight from the cursor. It then starts two background lookups: one for the contact name and
 * photo, cached per phone number in a fragment-wide map, and one for the call record with its map
 * image and addresses. Each lookup reports through a Handler that checks it is still the row's
 * latest one before changing the row, because list rows are recycled. While the fragment is
 * attached, a content observer makes the loader reload whenever call history content changes.
 */
package com.belvebex.kanhu.android.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belvebex.kanhu.android.activity.BaiduMapActivity;
import com.belvebex.kanhu.android.activity.ProfileDetailActivity;
import com.belvebex.kanhu.android.asynctask.FetchCallRecordByCallHistoryIdAsyncTask;
import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.asynctask.FetchLocalStoreInfoByPhoneNumberAsyncTask;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;
import com.belvebex.mapyou.lib.android.domain.entity.CallRecord;
import com.belvebex.mapyou.lib.android.loader.MapyouCallLogCursorLoader;
import com.belvebex.mapyou.lib.android.service.CallHistoryService;
import com.belvebex.mapyou.lib.android.ui.CallInfoListFragment;
import com.belvebex.mapyou.lib.android.ui.viewholder.CallHistoryItemViewHolder;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CallHistoryListFragment extends CallInfoListFragment {

	/**
	 * Created on the first getCursorLoader call and reused after that.
	 */
	private MapyouCallLogCursorLoader mapyouCallLogCursorLoader;
	/**
	 * Keyed by phone number, with each value holding the contact name and photo under the
	 * adapter's two keys. Entries are added only when a lookup finishes, so several binds of one
	 * number before the first result each start their own lookup.
	 */
	private Map<String, Map<String, Object>> mapOfContactNameAndPhoto = new HashMap<String, Map<String, Object>>();
	/**
	 * One service instance shared by all fragments of this class.
	 */
	private static CallHistoryService callHistoryService = CallHistoryService
			.getInstance();
	/**
	 * Created on the first getCursorAdapter call and returned on every later call.
	 */
	private CallHistoryAdapter callHistoryAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup root = (ViewGroup) inflater.inflate(
				R.layout.fragment_list_with_empty_container, container, false);
		// There are two scenarios for the empty call history list:
		// 1. There is absolutely no call history exists in mapyou system, we
		// shall display "You don't have any call history!";
		// 2. User has call records in system table, but it's currently being
		// processed, let's display
		// "Please wait a moment while we are processing your call records in the
		// background".
		if (callHistoryService.getTotalCountOfCallHistories(getActivity(), null) == 0) {
			// attachToRoot is true, so the chosen layout is added inside the empty container
			// rather than returned on its own.
			inflater.inflate(R.layout.empty_call_history,
					(ViewGroup) root.findViewById(android.R.id.empty), true);
		} else {
			inflater.inflate(R.layout.empty_waiting_for_process,
					(ViewGroup) root.findViewById(android.R.id.empty), true);
		}
		root.setBackgroundColor(Color.WHITE);
		ListView listView = (ListView) root.findViewById(android.R.id.list);
		// Lets focusable child views inside a row, such as the clickable middle, photo and map
		// areas, take focus.
		listView.setItemsCanFocus(true);
		// The white cache hint matches the white background, and the transparent selector hides
		// the default row highlight.
		listView.setCacheColorHint(Color.WHITE);
		listView.setSelector(android.R.color.transparent);
		listView.setEmptyView(root.findViewById(android.R.id.empty));
		return root;
	}

	@Override
	public CursorAdapter getCursorAdapter() {
		if (callHistoryAdapter == null) {
			callHistoryAdapter = new CallHistoryAdapter(getActivity());
		}
		return callHistoryAdapter;
	}

	@Override
	public Loader<Cursor> getCursorLoader() {
		if (mapyouCallLogCursorLoader == null) {
			mapyouCallLogCursorLoader = new MapyouCallLogCursorLoader(
					getActivity(), null);
		}
		return mapyouCallLogCursorLoader;
	}

	/**
	 * Leaves the adapter's cursor as it is when the loader resets.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The observer is registered only when the content URI is set, and the true flag makes
		// changes under descendant URIs notify it as well.
		if (CallHistoryService.callhistoryContentUri != null) {
			activity.getContentResolver().registerContentObserver(
					CallHistoryService.callhistoryContentUri, true, mObserver);
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Uses the same condition as onAttach, so unregistering is tried under the same rule that
		// registered the observer.
		if (CallHistoryService.callhistoryContentUri != null) {
			getActivity().getContentResolver().unregisterContentObserver(
					mObserver);
		}
		// Drops the cached names and bitmaps, so rows bound after the next attach start their
		// lookups again.
		mapOfContactNameAndPhoto.clear();
	}

	/**
	 * The Observer that receives notifications when the content changes
	 */
	protected final ContentObserver mObserver = new ContentObserver(
			new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			// Skips the reload once the fragment has no activity. Otherwise it forces the loader
			// with id 0 to reload, if such a loader exists.
			if (getActivity() != null) {
				Loader<Cursor> loader = getLoaderManager()
						.getLoader(0);
				if (loader != null) {
					loader.forceLoad();
				}
			}
		}
	};

	/**
	 * Called first in every bindView. It undoes every per-row change a previous bind could have
	 * made, so a recycled row starts from the same blank state.
	 */
	public void initializeView(ViewHolder viewHolder) {
		super.initializeView(viewHolder);
		/*
		 * Remove the old listener(s) of the recycled view
		 */
		viewHolder.listItemMiddleContainer.setOnClickListener(null);
		viewHolder.thumbNailPhotoContainer.setOnClickListener(null);
		// The map icon gets a listener only when a call record has coordinates, so a stale one
		// must not survive here.
		viewHolder.mapIconImageView.setOnClickListener(null);
		// A lookup still running for the row's earlier entry no longer fills it.
		viewHolder.latestContactHandler = null;
		viewHolder.latestCallRecordHandler = null;
		viewHolder.thumbNailPhotoView
				.setImageResource(R.drawable.person_image_empty);
		// The name line stays hidden unless the number is unknown or a lookup returns a non-empty
		// name.
		viewHolder.contactNameTextView.setVisibility(View.GONE);
		viewHolder.mapIconImageView
				.setImageResource(R.drawable.location_map_grey);
		/*
		 * Show the thumbnail image as default rather than the character view
		 */
		viewHolder.characterTextContainer.setVisibility(View.GONE);
		viewHolder.thumbNailPhotoView.setVisibility(View.VISIBLE);
		/*
		 * The default margin top of middle line should be back to zero
		 */
		LinearLayout.LayoutParams middleLineLayoutParams = (LinearLayout.LayoutParams) viewHolder.middleLineContainer
				.getLayoutParams();
		// Needed because setupMiddleLineMargin gives some rows a top margin that would otherwise
		// carry over to the next entry.
		middleLineLayoutParams.setMargins(0, 0, 0, 0);
		viewHolder.middleLineContainer.setLayoutParams(middleLineLayoutParams);
	}

	/**
	 * Builds row views with a ViewHolder tag and binds each cursor row. It starts with no cursor
	 * and with automatic requery off.
	 */
	private class CallHistoryAdapter extends CursorAdapter {

		/**
		 * A top margin in dp, converted to pixels, for the middle line when a row has no phone
		 * number line or no address lines.
		 */
		public static final int MARGIN_TOP_FOR_MIDDLE_LINE = 5;
		/**
		 * Keys of the inner map stored per phone number in mapOfContactNameAndPhoto.
		 */
		private static final String CONTACT_NAME_MAP_KEY = "CONTACT_NAME_MAP_KEY";
		private static final String THUMB_NAIL_PHOTO_BITMAP_MAP_KEY = "THUMB_NAIL_PHOTO_BITMAP_MAP_KEY";

		public CallHistoryAdapter(Context context) {
			super(context, null, false);
		}

		/**
		 * Looks up every child view once and keeps them in the ViewHolder tag, so bindView reads
		 * fields instead of searching the view tree.
		 */
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			final View view = getActivity().getLayoutInflater().inflate(
					R.layout.list_item_call_history, parent, false);

			ViewHolder viewHolder = new ViewHolder();
			viewHolder.listItemMiddleContainer = view
					.findViewById(R.id.list_item_middle_container);
			viewHolder.contactNameTextView = (TextView) view
					.findViewById(R.id.contact_name);
			viewHolder.phoneNumberTextView = (TextView) view
					.findViewById(R.id.phone_number);
			viewHolder.callInfoTextView = (TextView) view
					.findViewById(R.id.call_info);
			viewHolder.thumbNailPhotoView = (ImageView) view
					.findViewById(R.id.list_call_history_thumbnail);
			viewHolder.thumbNailPhotoContainer = view
					.findViewById(R.id.block_thumbnail_container);

			viewHolder.callTypeView1 = (ImageView) view
					.findViewById(R.id.call_history_call_type_icon1);
			viewHolder.callTypeView2 = (ImageView) view
					.findViewById(R.id.call_history_call_type_icon2);
			viewHolder.callTypeView3 = (ImageView) view
					.findViewById(R.id.call_history_call_type_icon3);
			viewHolder.callCountTextView = (TextView) view
					.findViewById(R.id.call_history_call_count);
			viewHolder.theOtherSideAddressTextView = (TextView) view
					.findViewById(R.id.call_history_the_other_side_address);
			viewHolder.theOtherSideAddressLayoutContainer = view
					.findViewById(R.id.call_log_the_other_side_address_container);
			viewHolder.myAddressTextView = (TextView) view
					.findViewById(R.id.call_history_my_address);
			viewHolder.myAddressLayoutContainer = view
					.findViewById(R.id.call_log_my_address_container);
			viewHolder.mapIconImageView = (ImageView) view
					.findViewById(R.id.call_history_map_icon);
			viewHolder.middleLineContainer = (LinearLayout) view
					.findViewById(R.id.middle_line);
			viewHolder.characterTextContainer = view
					.findViewById(R.id.character_view_container);

			// The map icon is sized once per created view and keeps that size across rebinds.
			setupWidthAndHeightForSmallStaticMapImage(viewHolder.mapIconImageView);
			view.setTag(viewHolder);
			return view;
		}

		private void setupWidthAndHeightForSmallStaticMapImage(
				View mapIconImageView) {
			ViewGroup.LayoutParams mapIconLayoutParams = mapIconImageView
					.getLayoutParams();
			// Width and height come from the small static map dp constants, turned into pixels for
			// this activity's screen.
			mapIconLayoutParams.width = MapyouAndroidCommonUtils
					.convertDpToPixel(getActivity(), MapyouAndroidConstants.STATIC_MAP_SMALL_WIDTH_DP);
			mapIconLayoutParams.height = MapyouAndroidCommonUtils
					.convertDpToPixel(getActivity(), MapyouAndroidConstants.STATIC_MAP_SMALL_HEIGHT_DP);
			mapIconImageView.setLayoutParams(mapIconLayoutParams);
		}

		@Override
		public void bindView(View view, final Context context, Cursor cursor) {
			final ViewHolder viewHolder = (ViewHolder) view.getTag();

			initializeView(viewHolder);

			// Display the call information for the list view, hours and minutes
			// only
			Long callingHistoryDateMilliSec = Long.parseLong(cursor
					.getString(cursor.getColumnIndexOrThrow("created_date")));
			viewHolder.callInfoTextView.setText(MapyouAndroidCommonUtils
					.getFormatedDisplayDateByPattern(new Date(
							callingHistoryDateMilliSec), "HH:mm"));

			// Display the call type icon
			final String phoneNumber = cursor.getString(cursor
					.getColumnIndexOrThrow("phone_number"));
			final String callTypes = cursor.getString(cursor
					.getColumnIndexOrThrow("call_types"));
			// The call_types string goes unchanged to the inherited icon routine.
			displayCallTypeIcon(context, viewHolder, callTypes);

			// Unknown numbers get no click listeners and no lookups. They show the "unknown
			// number" label in the name line, plus the top margin to make up for the hidden number
			// line.
			if (MapyouAndroidCommonUtils.isPhoneNumberUnknown(phoneNumber)) {
				viewHolder.phoneNumberTextView.setVisibility(View.GONE);
				viewHolder.contactNameTextView.setVisibility(View.VISIBLE);
				viewHolder.contactNameTextView
						.setText(getString(R.string.unknown_number));
				setupMiddleLineMargin(viewHolder, 0, MapyouAndroidCommonUtils
						.convertDpToPixel(context, MARGIN_TOP_FOR_MIDDLE_LINE),
						0, 0);
			} else {
				setupItemOnClickListener(phoneNumber, viewHolder);
				viewHolder.phoneNumberTextView.setVisibility(View.VISIBLE);
				viewHolder.phoneNumberTextView.setText(phoneNumber);
				setupClickListenerForPhotoThumbNail(phoneNumber, viewHolder);
				Map<String, Object> mapOfContactNameAndPhotoValue = mapOfContactNameAndPhoto
						.get(phoneNumber);
				// On a cache miss a lookup is started. On a hit the cached name and photo are
				// applied at once, with no background work.
				if (mapOfContactNameAndPhotoValue == null) {
					// Filled by the handler and stored under the number only after the result
					// arrives.
					final Map<String, Object> cachedMapOfContactNameAndPhoto = new HashMap<String, Object>();
					// Created during bind on the list's thread, so handleMessage runs on that
					// thread and can change views.
					Handler localInfoCallForUserByPhoneNumberHandler = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							try {
								// Retrieve the Bundle object
								Bundle contactInfo = msg
										.getData();
								Bitmap photoThumbnailBitmap = (Bitmap) contactInfo
										.get("KEY_PHOTO_THUMBNAIL_BITMAP");
								String contactName = contactInfo
										.getString("KEY_THE_OTHER_USER_CONTACT_NAME");
								assignContactNameAndThumbnailPhotoToView(
										contactName, photoThumbnailBitmap);
								// Cached even when the row now shows another entry, so later binds
								// of this number reuse the result.
								mapOfContactNameAndPhoto.put(phoneNumber,
										cachedMapOfContactNameAndPhoto);
								Log.d("MAPYOU_ANDROID",
										"phoneNumber = "
												+ phoneNumber
												+ " is added into mapOfContactNameAndPhoto! The count of mapOfContactNameAndPhoto is: "
												+ mapOfContactNameAndPhoto
														.size());
							} catch (Exception e) {
								// If an exception is thrown before the put above, the result is
								// logged and not cached, and the next bind of this number looks it
								// up again.
								Log.e("MAPYOU_ANDROID",
										"Error in class CallHistoryAdapter, method localInfoCallForUserByCallHistoryIdHandler.handleMessage: ",
										e);
							}

						}

						private void assignContactNameAndThumbnailPhotoToView(
								String contactName, Bitmap photoThumbnailBitmap) {
							// Both keys are always written, with null for a missing value, so a
							// cache hit reads null and leaves the placeholder.
							if (contactName != null) {
								cachedMapOfContactNameAndPhoto.put(
										CONTACT_NAME_MAP_KEY, contactName);
							} else {
								cachedMapOfContactNameAndPhoto.put(
										CONTACT_NAME_MAP_KEY, null);
							}
							if (photoThumbnailBitmap != null) {
								cachedMapOfContactNameAndPhoto.put(
										THUMB_NAIL_PHOTO_BITMAP_MAP_KEY,
										photoThumbnailBitmap);
							} else {
								cachedMapOfContactNameAndPhoto.put(
										THUMB_NAIL_PHOTO_BITMAP_MAP_KEY, null);
							}

							if (viewHolder.latestContactHandler == this) {
								assignValueToContactNameAndPhotoThumbnailView(
										viewHolder, contactName, phoneNumber,
										photoThumbnailBitmap);
							}
						}
					};
					// Recorded before the task starts, so the handler's identity check can see it.
					viewHolder.latestContactHandler = localInfoCallForUserByPhoneNumberHandler;
					new FetchLocalStoreInfoByPhoneNumberAsyncTask(
							localInfoCallForUserByPhoneNumberHandler,
							context, phoneNumber).execute();
				} else {
					String contactName = (String) mapOfContactNameAndPhotoValue
							.get(CONTACT_NAME_MAP_KEY);
					Bitmap thumbNailPhotoBitmap = (Bitmap) mapOfContactNameAndPhotoValue
							.get(THUMB_NAIL_PHOTO_BITMAP_MAP_KEY);
					assignValueToContactNameAndPhotoThumbnailView(viewHolder,
							contactName, phoneNumber, thumbNailPhotoBitmap);
				}

				// Unlike contacts, the call record is looked up again on every bind of a known
				// number, with no cache.
				Handler callRecordForUserByCallHistoryIdHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						// The row shows another entry now.
						if (viewHolder.latestCallRecordHandler != this) {
							return;
						}
						try {
							// Retrieve the Bundle object
							CallRecord callRecord = (CallRecord) msg.getData()
									.get("HANDLER_KEY_CALL_RECORD");
							Bitmap locationMapThumbnailBitmap = (Bitmap) msg
									.getData().get(
											"KEY_STATIC_MAP_IMAGE_BITMAP");
							setupLocationImage(callRecord,
									locationMapThumbnailBitmap);
							setupAddress(callRecord);
						} catch (Exception e) {
							Log.e("MAPYOU_ANDROID",
									"Error in class CallHistoryAdapter, method localInfoCallForUserByCallHistoryIdHandler.handleMessage: ",
									e);
						}

					}

					private void setupLocationImage(final CallRecord callRecord,
							Bitmap locationMapThumbnailBitmap) {
						// Returns when neither side has both latitude and longitude, leaving the
						// grey icon with no listener. For example, if the other side has a
						// latitude but a null longitude and my side has both, the method goes on.
						if (callRecord.theOtherSideLat == null
								|| callRecord.theOtherSideLng == null) {
							if (callRecord.myLat == null
									|| callRecord.myLng == null) {
								return;
							}
						}
						viewHolder.mapIconImageView
								.setOnClickListener(new View.OnClickListener() {
									public void onClick(View v) {
										// Show the Map activity
										Intent intent = new Intent(context,
												BaiduMapActivity.class);
										intent.putExtra(
												"KEY_CALL_RECORD",
												callRecord);
										startActivity(intent);
									}

								});
						// A ready bitmap takes precedence. Otherwise a placeholder picked by which
						// sides have coordinates is shown, and it is still clickable.
						if (locationMapThumbnailBitmap != null) {
							viewHolder.mapIconImageView
									.setImageBitmap(locationMapThumbnailBitmap);
						} else {
							// Before the static map image is prepared,
							// give a general map image here, users can still
							// click on it
							if (callRecord.myLat != null
									&& callRecord.myLng != null
									&& callRecord.theOtherSideLat != null
									&& callRecord.theOtherSideLng != null) {
								viewHolder.mapIconImageView
										.setImageResource(R.drawable.location_map_both_side);
							} else if (callRecord.theOtherSideLat != null
									&& callRecord.theOtherSideLng != null) {
								viewHolder.mapIconImageView
										.setImageResource(R.drawable.location_map_the_other_side);
							} else if (callRecord.myLat != null
									&& callRecord.myLng != null) {
								viewHolder.mapIconImageView
										.setImageResource(R.drawable.location_map_my_side);
							}
						}

					}

					// Covers four cases. With no coordinates on either side it adds the
					// middle-line margin and shows no address. With only one side's coordinates it
					// shows that side's address. With both it shows both. A null or empty address
					// shows the unknown-address text.
					private void setupAddress(final CallRecord callRecord) {
						if (callRecord.myLat == null || callRecord.myLng == null) {
							if (callRecord.theOtherSideLat == null
									|| callRecord.theOtherSideLng == null) {
								// Set up proper margin top for the middle-line
								// container
								setupMiddleLineMargin(
										viewHolder,
										0,
										MapyouAndroidCommonUtils
												.convertDpToPixel(
														context,
														MARGIN_TOP_FOR_MIDDLE_LINE),
										0, 0);
								return;
							} else {
								viewHolder.theOtherSideAddressTextView
										.setText((callRecord.theOtherSideAddress != null && !callRecord.theOtherSideAddress
												.equals("")) ? callRecord.theOtherSideAddress
												: context
														.getString(R.string.unknown_address));
								viewHolder.theOtherSideAddressLayoutContainer
										.setVisibility(View.VISIBLE);
							}
						} else {
							if (callRecord.theOtherSideLat == null
									|| callRecord.theOtherSideLng == null) {
								viewHolder.myAddressTextView
										.setText((callRecord.myAddress != null && !callRecord.myAddress
												.equals("")) ? callRecord.myAddress
												: context
														.getString(R.string.unknown_address));
								viewHolder.myAddressLayoutContainer
										.setVisibility(View.VISIBLE);
							} else {
								viewHolder.theOtherSideAddressTextView
										.setText((callRecord.theOtherSideAddress != null && !callRecord.theOtherSideAddress
												.equals("")) ? callRecord.theOtherSideAddress
												: context
														.getString(R.string.unknown_address));
								viewHolder.theOtherSideAddressLayoutContainer
										.setVisibility(View.VISIBLE);
								viewHolder.myAddressTextView
										.setText((callRecord.myAddress != null && !callRecord.myAddress
												.equals("")) ? callRecord.myAddress
												: context
														.getString(R.string.unknown_address));
								viewHolder.myAddressLayoutContainer
										.setVisibility(View.VISIBLE);
							}
						}
					}

				};

				viewHolder.latestCallRecordHandler = callRecordForUserByCallHistoryIdHandler;
				// call_log_ids is a comma-separated list split into an array, so "12,15" becomes
				// {"12", "15"}.
				new FetchCallRecordByCallHistoryIdAsyncTask(context,
						callRecordForUserByCallHistoryIdHandler, cursor
								.getString(cursor
										.getColumnIndexOrThrow("call_log_ids"))
								.split(","), true).execute();
			}
		}

		/**
		 * Replaces all four margins of the middle line and reapplies the params so the layout
		 * picks up the change.
		 */
		private void setupMiddleLineMargin(ViewHolder viewHolder, int left,
				int top, int right, int bottom) {
			LinearLayout.LayoutParams middleLineLayoutParams = (LinearLayout.LayoutParams) viewHolder.middleLineContainer
					.getLayoutParams();
			middleLineLayoutParams.setMargins(left, top, right, bottom);
			viewHolder.middleLineContainer.setLayoutParams(middleLineLayoutParams);
		}

		/**
		 * Tapping the photo area opens the profile detail screen for this row's number.
		 */
		private void setupClickListenerForPhotoThumbNail(
				final String phoneNumber, final ViewHolder viewHolder) {
			viewHolder.thumbNailPhotoContainer
					.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent intent = new Intent(getActivity(),
									ProfileDetailActivity.class);
							intent.putExtra(
									"INTENT_KEY_PHONE_NUMBER_PROFILE_DETAIL",
									phoneNumber);
							startActivity(intent);
						}
					});
		}

		/**
		 * The call action on the middle area is set up entirely by the shared service.
		 */
		private void setupItemOnClickListener(final String phoneNumber,
				ViewHolder viewHolder) {
			callHistoryService.setupCallButtonListener(getActivity(),
					viewHolder.listItemMiddleContainer, phoneNumber);
		}

		private void assignValueToContactNameAndPhotoThumbnailView(
				final ViewHolder viewHolder, String contactName,
				final String phoneNumber, Bitmap thumbNailPhotoBitmap) {
			// An empty or null name leaves the name line hidden, as initializeView left it.
			if (contactName != null && !contactName.equals("")) {
				viewHolder.contactNameTextView.setVisibility(View.VISIBLE);
				viewHolder.contactNameTextView.setText(contactName);
			}
			// With no photo, the first character of the name replaces the thumbnail, unless the
			// name equals the number; for example, "Anna" shows "A". With a photo, the photo is
			// shown and the letter view stays hidden.
			if (thumbNailPhotoBitmap == null) {
				if (contactName != null && !contactName.equals("")
						&& !contactName.equals(phoneNumber)) {
					((TextView) viewHolder.characterTextContainer
							.findViewById(R.id.character_view_text))
							.setText(contactName.substring(0, 1));
					viewHolder.characterTextContainer
							.setVisibility(View.VISIBLE);
					viewHolder.thumbNailPhotoView.setVisibility(View.GONE);
				}
			} else {
				viewHolder.thumbNailPhotoView
						.setImageBitmap(thumbNailPhotoBitmap);
			}
		}

	}

	/**
	 * Holds the child views found in newView, alongside the fields it inherits.
	 */
	private class ViewHolder extends CallHistoryItemViewHolder {
		TextView contactNameTextView;
		ImageView thumbNailPhotoView;
		TextView phoneNumberTextView;
		TextView callInfoTextView;
		View characterTextContainer;
		View listItemMiddleContainer;
		View thumbNailPhotoContainer;
		LinearLayout middleLineContainer;
		/** The handlers of the row's latest bind; only they fill the row. */
		Handler latestContactHandler;
		Handler latestCallRecordHandler;
	}
}
