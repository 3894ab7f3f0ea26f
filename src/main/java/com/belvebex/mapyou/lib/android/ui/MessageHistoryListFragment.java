/*
 * Shows one conversation, either a group's or a single member's, as a list of chat bubbles built
 * from a paged cursor of stored messages, locations, images and voice clips. The superclass drives
 * loading through getCursorLoader and onLoadFinished; onLoadFinished wraps the cursor with a
 * filter that flags repeated group rows as hidden, builds minute-based section headers and then
 * moves or restores the scroll position. MessagingListAdapter puts each row on the sent (right) or
 * received (left) side and fetches photos, phone numbers and contact details on background tasks,
 * checking each holder's latestBindKey so a recycled row ignores late results. Reaching the top of
 * the list while idle loads the next page, a long click remembers where to return, and a failed
 * send can be retried from the row's error icon. onPause stops voice playback and empties both
 * caches.
 */
package com.belvebex.mapyou.lib.android.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.Loader;
import android.support.v4.util.LruCache;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.activity.DisplayPhotoActivity;
import com.belvebex.mapyou.lib.android.activity.GroupMemberProfileActivity;
import com.belvebex.mapyou.lib.android.activity.MessageHistoryListActivity;
import com.belvebex.mapyou.lib.android.asynctask.FetchLocalStoreInfoByPhoneNumberAsyncTask;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;
import com.belvebex.mapyou.lib.android.domain.EnumLocationType;
import com.belvebex.mapyou.lib.android.domain.MessageCreatedDatePair;
import com.belvebex.mapyou.lib.android.domain.entity.CallRecord;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMember;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMemberLocation;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMemberLocation.EnumGrMemLocType;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMemberLocation.EnumSendStatus;
import com.belvebex.mapyou.lib.android.domain.entity.User;
import com.belvebex.mapyou.lib.android.service.GroupLocationService;
import com.belvebex.mapyou.lib.android.service.UserService;
import com.belvebex.mapyou.lib.android.ui.customview.FilterCursorWrapper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Gets mAdapter, restartLoader and the loader callbacks from CallInfoListFragment; this class
 * supplies the cursor adapter, the loader for the current page and the section header layout.
 */
public class MessageHistoryListFragment extends CallInfoListFragment {

   LayoutInflater         inflater;
   ViewGroup              root;
   ListView               listView;
   View                   loadingGif;
   MessagingListAdapter   messagingListAdapter;
   MessageHistoryListActivity messageHistoryListActivity;
   /**
    * Last loader built by getCursorLoader; it is replaced on every call, so after a page change it
    * is the loader for the newer page.
    */
   Loader<Cursor>         messageLocationHistoryLoader;

   Date                   today;
   /**
    * First visible position and visible row count as last reported by onScroll.
    */
   int                    currentFirstVisibleItem;
   int                    currentVisibleItemCount;
   /**
    * Scroll state last reported to the listener; isScrollCompleted compares it with
    * SCROLL_STATE_IDLE.
    */
   int                    currentScrollState;

   private GroupLocationService groupLocationService = GroupLocationService.getInstance();
   /**
    * Contact name and thumbnail per phone number, filled once a lookup reply is applied.
    * LruCache's default sizing counts entries, so at most 20 numbers are kept and the least
    * recently used one is dropped first.
    */
   private LruCache<String, Map<String, Object>> mapOfContactNameAndPhoto = new LruCache<String, Map<String, Object>>(20);
   
   /**
    * Decoded small image per message row id, at most 100 entries; a miss in bindView starts a
    * background decode from the stored file.
    */
   private LruCache<Long, Bitmap> messagePhotoBitMapMap = new LruCache<Long, Bitmap>(100);
   
   /**
    * Phone number per row id, filled by the background lookup in bindView while the UI thread reads it.
    */
   private Map<Long, String> phoneNumberMap = Collections.synchronizedMap(new HashMap<Long, String>());
   
   /**
    * Player for the voice clip started by a row tap; null when nothing was started, and released
    * on the next tap or in onPause.
    */
   private MediaPlayer    mPlayer;
   private SharedPreferences sharedPref;
   /**
    * True from the start of a page load until the task's onPostExecute, so further idle-at-top
    * events start no second load meanwhile.
    */
   boolean isLoading = false;
   /**
    * Page number passed to the loader; starts at 1 and grows by one for each load triggered at the
    * top of the list.
    */
   private int currentLoadPage = 1;
   /**
    * Set when a page load is triggered by scrolling, so onLoadFinished keeps the reader's place
    * instead of jumping to the last row; onLoadFinished clears it after use.
    */
   Boolean isScrolling = false;
   /**
    * Adapter count after the previous onLoadFinished, used to work out where the old rows sit once
    * a larger page arrives.
    */
   private int latestMessagingCount = 0;
   /**
    * Position to restore on the next reload that was not triggered by scrolling; set by a long
    * click, then used once and reset to null by onLoadFinished. Null means go to the end of the
    * list.
    */
   private Integer specifiedPositionInListView = null;
   
   /**
    * Handler returned by the service when a clip starts playing; stopVoiceAnimation posts empty
    * messages to it.
    */
   private Handler voiceAnimationInteruptedHandler;
   
   private UserService userService = UserService.getInstance();
   
   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Private preferences that hold the selected group id, which getCursorLoader reads in group
      // mode.
      sharedPref = getMessageHistoryListActivity().getSharedPreferences("COOL_DIAN_SHARED_PREFERRENCES", Context.MODE_PRIVATE);
   }

   @Override
   public CursorAdapter getCursorAdapter() {
      // Created on first request and reused, so every caller, onLoadFinished included, swaps
      // cursors into the same adapter.
      if (messagingListAdapter == null) {
         messagingListAdapter = new MessagingListAdapter(getMessageHistoryListActivity());
      }
      return messagingListAdapter;
   }

   @Override
   public Loader<Cursor> getCursorLoader() {
      // Group mode loads by the group id stored in preferences, 0 when none is stored; otherwise
      // by the member id the activity holds. Both pass currentLoadPage, so each restart after the
      // counter grows requests the new page.
      if (getMessageHistoryListActivity().getIsGroupMessaging()) {
         messageLocationHistoryLoader = groupLocationService.getCursorLoaderForAllMessagingAndLocationsByGroupId(getMessageHistoryListActivity(),
                  sharedPref.getLong("SELECTED_GROUP_ID", 0), currentLoadPage);
      } else {
         messageLocationHistoryLoader = groupLocationService.getCursorLoaderForAllMessagingAndLocationsByGroupMemberId(getMessageHistoryListActivity(),
                  getMessageHistoryListActivity().getGroupMemberId(), currentLoadPage);
      }
      return messageLocationHistoryLoader;
   } 
   
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      this.inflater = inflater;

      root = (ViewGroup) inflater.inflate(R.layout.fragment_list_with_empty_container_for_message_history_list, container, false);
      // The empty-state layout is inflated straight into the android.R.id.empty container, which
      // setEmptyView then shows whenever the adapter has no rows.
      inflater.inflate(R.layout.empty_messaging_list, (ViewGroup) root.findViewById(android.R.id.empty), true);
      root.setBackgroundColor(Color.WHITE);
      listView = (ListView) root.findViewById(android.R.id.list);
      loadingGif = root.findViewById(R.id.loadingGif);
      // Lets child views inside rows take focus, since rows carry their own click targets such as
      // avatars, bubbles and status icons.
      listView.setItemsCanFocus(true);
      listView.setCacheColorHint(Color.WHITE);
      listView.setSelector(android.R.color.transparent);
      listView.setEmptyView(root.findViewById(android.R.id.empty));
      // Any touch on the list hides the activity's extra message type panel; returning false
      // leaves the event to the list, so scrolling and row clicks still work.
      listView.setOnTouchListener(new OnTouchListener() {

         @Override
         public boolean onTouch(View v, MotionEvent event) {
            getMessageHistoryListActivity().getAdditionalMessageTypeContainer().setVisibility(View.GONE);
            return false;
         }
      });

      setupOnScrollListener();
      return root;
   }

   @Override
   public void onResume() {
      super.onResume();
      // Refreshed on every resume; onLoadFinished takes its own current date when it formats
      // section titles.
      today = new Date();
   }

   @Override
   public void onActivityCreated(Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);
      

      // The edit text belongs to the activity, so its listener is attached once the activity has
      // been created.
      setupMessageEditTextOnclickListener();
   }
   
   protected void setupMessageEditTextOnclickListener() {
      getMessageHistoryListActivity().getMessageEditText().setOnTouchListener(new OnTouchListener() {
         
         @Override
         public boolean onTouch(View v, MotionEvent event) {
            // On finger down, the jump to the last row is posted to run 100 ms later on the list.
            // Returning false lets the edit text handle the touch as usual, including taking
            // focus.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
               listView.postDelayed(new Runnable()
               {
                @Override
                public void run()
                {
                  listView.setSelection(listView.getCount());
                  listView.smoothScrollToPosition(listView.getCount());
                }
               }, 100);
            }
            return false;
         }
      });
   }

   public void setupOnScrollListener() {
      listView.setOnScrollListener(new OnScrollListener() {

         @Override
         public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            currentFirstVisibleItem = firstVisibleItem;
            currentVisibleItemCount = visibleItemCount;
         }

         @Override
         public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Only a change to idle can start a load; the check runs on every scroll state change,
            // not on every onScroll call.
            currentScrollState = scrollState;
            isScrollCompleted();
         }

         // Loads the next page once scrolling stops at the top of the list.
         private void isScrollCompleted() {
            // The list counts as at the top when it has no child views or its first child's top
            // edge is at 0. isLoading is set before the task starts, so another idle event during
            // the load does nothing.
            if (MessageHistoryListFragment.this.currentScrollState == SCROLL_STATE_IDLE && (listView.getChildCount() == 0 || listView.getChildAt(0).getTop() == 0) && !isLoading) {
               isLoading = true;

               new LoadMoreListView().execute();
            }
         }
      });
   }

   @Override
   public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
      // Returns early when no activity has been cached yet or the cursor is null, leaving the
      // adapter's current cursor in place.
      if (this.getMessageHistoryListActivity() == null || cursor == null)
         return;

      // A new wrapper is built for each load, so its set of seen pairs starts empty every time;
      // the constructor also gets whether the screen is in group mode.
      FilterCursorWrapper filterCursorWrapper = new FilterCursorWrapper(cursor, messageHistoryListActivity.getIsGroupMessaging()) {
         HashSet<MessageCreatedDatePair> groupMessageCreatedDatePairHashSet;

         // Only GROUP_MESSAGE, GROUP_IMAGE and GROUP_VOICE rows are checked; any other type, and a
         // null type, is never flagged. The key joins message and file name text with the created
         // date and direction, so group rows equal on all of these count as one. String
         // concatenation turns a null part into the text null, so message hi with no file name
         // gives hinull.
         @Override
         protected boolean isHidden(Cursor cursor) {
            boolean hidden = false;
            Date createdDate = new Date(cursor.getLong(cursor.getColumnIndexOrThrow("created_date")));
            Integer isSentOutInt = cursor.getInt(cursor.getColumnIndexOrThrow("isSentOut"));
            boolean isSentOut = isSentOutInt == 0 ? false : true;
            String messageAndFileName = cursor.getString(cursor.getColumnIndexOrThrow("message"))
                     + cursor.getString(cursor.getColumnIndexOrThrow("fileName"));
            String enumGrMemLocTypeString = cursor.getString(cursor.getColumnIndexOrThrow("enumGrMemLocType"));
            EnumGrMemLocType enumGrMemLocType = enumGrMemLocTypeString == null ? null : EnumGrMemLocType.valueOf(enumGrMemLocTypeString);

            if (enumGrMemLocType != null && (enumGrMemLocType.equals(EnumGrMemLocType.GROUP_MESSAGE)
                     || enumGrMemLocType.equals(EnumGrMemLocType.GROUP_IMAGE)
                     || enumGrMemLocType.equals(EnumGrMemLocType.GROUP_VOICE))) {
               MessageCreatedDatePair messageCreatedDatePair = new MessageCreatedDatePair(messageAndFileName, createdDate,
                        isSentOut);

               if (groupMessageCreatedDatePairHashSet == null) {
                  groupMessageCreatedDatePairHashSet = new HashSet<MessageCreatedDatePair>();
               }

               // The first row carrying a pair is kept and every later equal row is flagged, so
               // which copy shows depends on the cursor's row order.
               if (groupMessageCreatedDatePairHashSet.contains(messageCreatedDatePair)) {
                  hidden = true;
               } else {
                  groupMessageCreatedDatePairHashSet.add(messageCreatedDatePair);
               }
            }
            return hidden;
         }
      };

      // Walks the filtered wrapper, so header positions are the wrapper's positions rather than
      // raw cursor positions.
      List<SimpleSectionedListAdapter.Section> sections = new ArrayList<SimpleSectionedListAdapter.Section>();
      filterCursorWrapper.moveToFirst();
      // -1 stands before any stored time. Each later row is compared with the row just before it,
      // not with the first row of its section.
      long previousBlockStart = -1;
      Long sendTime;
      Date today = new Date();
      while (!filterCursorWrapper.isAfterLast()) {
         // created_date is read as text and parsed; a non-numeric value throws
         // NumberFormatException and ends the whole callback.
         sendTime = Long.parseLong(filterCursorWrapper.getString(filterCursorWrapper.getColumnIndexOrThrow("created_date")));
         // A header is added at any row that isSameMinute does not place in the same minute as the
         // previous row. Its title is the date text from getFormatDateTime relative to now, a
         // space, then HH:mm, so a row sent at 14:05 ends with 14:05. Because each row is compared
         // with its neighbour, a run of close messages shares one header.
         if (!MapyouAndroidCommonUtils.isSameMinute(previousBlockStart,sendTime)) {
            sections.add(new SimpleSectionedListAdapter.Section(filterCursorWrapper.getPosition(), MapyouAndroidCommonUtils.getFormatDateTime(getMessageHistoryListActivity(),
                        sendTime, today) + " " + MapyouAndroidCommonUtils.getFormatedDisplayDateByPattern(new Date(sendTime), "HH:mm")));
         }
         previousBlockStart = sendTime;
         filterCursorWrapper.moveToNext();
      }

      // The wrapper, not the raw cursor, goes to the adapter, so the adapter works from the same
      // rows the sections were computed from.
      this.getCursorAdapter().swapCursor(filterCursorWrapper);
      mAdapter.setSections(sections.toArray(new SimpleSectionedListAdapter.Section[0]));
      if (isScrolling) {
         // After a scroll-triggered page, the target position is new count + 1 − old count, placed
         // 30 dp below the top. Example: 20 items before and 35 now give position 16, near where
         // the former first item lands if the 15 new items came in above it. An unchanged count
         // means nothing was added, so the list goes to the very top.
         if (latestMessagingCount != mAdapter.getCount()) {
            listView.setSelectionFromTop(mAdapter.getCount() + 1 - latestMessagingCount,
                   MapyouAndroidCommonUtils.convertDpToPixel(this.getMessageHistoryListActivity(), 30));
         } else {
            listView.setSelectionFromTop(0, 0);
         }
         isScrolling = false;
      } else {
         // A normal reload goes to the end of the list unless a long click stored a position;
         // setSelection jumps there and smoothScrollToPosition then settles the scroll.
         if (specifiedPositionInListView == null) {
            specifiedPositionInListView = listView.getCount();
         }
         
         listView.setSelection(specifiedPositionInListView);
         listView.smoothScrollToPosition(specifiedPositionInListView);
         
         specifiedPositionInListView = null;
      }
      // Kept for the position arithmetic of the next scroll-triggered load.
      latestMessagingCount = mAdapter.getCount();
      
   }

   /**
    * Cursor adapter created with no cursor and autoRequery off; onLoadFinished supplies each
    * cursor through swapCursor. Every row view holds both the received and the sent layout, and
    * each bind shows one of them.
    */
   private class MessagingListAdapter extends CursorAdapter {
      /**
       * Keys of the per-number maps stored in mapOfContactNameAndPhoto.
       */
      private static final String CONTACT_NAME_MAP_KEY = "CONTACT_NAME_MAP_KEY";
      private static final String THUMB_NAIL_PHOTO_BITMAP_MAP_KEY = "THUMB_NAIL_PHOTO_BITMAP_MAP_KEY";

      public MessagingListAdapter(Context context) {
         super(context, null, false);
      }

      @Override
      public View newView(Context context, Cursor cursor, ViewGroup parent) {
         // Every view lookup is done once here and kept in a ViewHolder set as the view's tag, so
         // bindView only reads fields; initializeView and bindView decide which parts are visible.
         View view = getMessageHistoryListActivity().getLayoutInflater().inflate(R.layout.list_item_message_history, parent, false);
         ViewHolder holder = new ViewHolder();
         holder.containerLeft = view.findViewById(R.id.list_item_message_history_container_left);
         holder.thumbNailPhotoViewLeft = (ImageView) view.findViewById(R.id.list_message_history_thumbnail_left);
         holder.characterTextContainerLeft = view.findViewById(R.id.character_view_container_left);
         holder.characterText = (TextView) view.findViewById(R.id.character_view_text);
         holder.messagingLeft = (TextView) view.findViewById(R.id.messaging_left);
         holder.locationTypeMessageHistoryLeft = (ImageView) view.findViewById(R.id.location_type_message_history_left);
         holder.messageFrameLeft = (LinearLayout) view.findViewById(R.id.message_frame_left);
         holder.characterViewGroupIconLeft = view.findViewById(R.id.character_view_group_icon_left);
         // The left group icon is indented past the thumbnail and its spacing by a left margin of
         // getMarginGroupText pixels.
         LinearLayout.LayoutParams paramsCharacterViewGroupIconLeft = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
         paramsCharacterViewGroupIconLeft.setMargins(getMarginGroupText(), 0, 0, 0);
         holder.characterViewGroupIconLeft.setLayoutParams(paramsCharacterViewGroupIconLeft);
         
         holder.containerRight = view.findViewById(R.id.list_item_message_history_container_right);
         holder.thumbNailPhotoViewRight = (ImageView) view.findViewById(R.id.list_message_history_thumbnail_right);
         holder.thumbNailPhotoContainerRight = view.findViewById(R.id.block_thumbnail_container_right);
         holder.characterTextContainerRight = view.findViewById(R.id.character_view_container_right);
         holder.messagingRight = (TextView) view.findViewById(R.id.messaging_right);
         holder.locationTypeMessageHistoryRight = (ImageView) view.findViewById(R.id.location_type_message_history_right);
         holder.messageFrameRight = (LinearLayout) view.findViewById(R.id.message_frame_right);
         holder.loadingGif = view.findViewById(R.id.loadingGif);
         holder.errorImage = (ImageView) view.findViewById(R.id.errorImage);
         holder.characterViewGroupIconRight = view.findViewById(R.id.character_view_group_icon_right);
         LinearLayout.LayoutParams paramsCharacterViewGroupIconRight = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
         // The same indent is applied as a right margin on the sent side.
         paramsCharacterViewGroupIconRight.setMargins(0, 0, getMarginGroupText(), 0);
         holder.characterViewGroupIconRight.setLayoutParams(paramsCharacterViewGroupIconRight);
         holder.messageToForGroupMessageContainer = view.findViewById(R.id.messageToForGroupMessageContainer);
         holder.thumbnailForGroupMessage = (ImageView) view.findViewById(R.id.thumbnailForGroupMessage);
         holder.characterViewContainerForGroupMessage = view.findViewById(R.id.characterViewContainerForGroupMessage);
         holder.characterViewTextForGroupMessage = (TextView) view.findViewById(R.id.characterViewTextForGroupMessage);
         holder.thumbNailPhotoContainerLeft = view.findViewById(R.id.block_thumbnail_container_left);
         holder.smallContactIconContainer = view.findViewById(R.id.smallContactIconContainer);
         holder.imageLeftContainer = view.findViewById(R.id.image_left_container);
         holder.imageRightContainer = view.findViewById(R.id.image_right_container);
         holder.voiceLeftContainer = view.findViewById(R.id.voice_left_container);
         holder.voiceRightContainer = view.findViewById(R.id.voice_right_container);
         holder.voiceLeft = (ImageView) view.findViewById(R.id.voice_left);
         holder.voiceRight = (ImageView) view.findViewById(R.id.voice_right);
         holder.voiceDurationLeft = (TextView) view.findViewById(R.id.voice_duration_left);
         holder.voiceDurationRight = (TextView) view.findViewById(R.id.voice_duration_right);
         
         // Image bubbles take a fifth of the screen size: the first entry over 5 becomes the width
         // and the second the height, so 1080 and 1920 give 216×384 px. Both sides share this one
         // LayoutParams object.
         int[] wh = MapyouAndroidCommonUtils.getPhoneScreenSize(MessageHistoryListFragment.this.getMessageHistoryListActivity());
         int deltaWidth = wh[0] / 5;
         int deltaHeight = wh[1] / 5;
         LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(deltaWidth, deltaHeight);
         holder.imageLeft = (ImageView) view.findViewById(R.id.image_left);
         holder.imageLeft.setLayoutParams(layoutParams);
         holder.imageRight = (ImageView) view.findViewById(R.id.image_right);
         holder.imageRight.setLayoutParams(layoutParams);
         view.setTag(holder);
         return view;
      }
      
      /**
       * Returns pixels: getDimension converts the two dimension resources to px, the casts drop
       * fractions, and 16 is added as raw pixels, e.g. 48 + 8 + 16 = 72 px.
       */
      protected int getMarginGroupText() {
         int thumbNailWidth = (int) getResources().getDimension(R.dimen.message_history_list_item_thumbnail_width_height);
         int marginLeftOfMessageContainer = (int) getResources().getDimension(R.dimen.message_history_list_item_margin_between_thumbnail_and_message_container);
         int extra = 16;
         return thumbNailWidth + marginLeftOfMessageContainer + extra;
      }

      /**
       * Binds a row in three steps: reset it, fill the side for the row's direction, then attach
       * contact details, which may need a background phone-number lookup first. Each asynchronous
       * step checks that latestBindKey still equals this row's id, because ListView recycles row
       * views while tasks run.
       */
      @Override
      public void bindView(View view, final Context context, Cursor cursor) {
         final ViewHolder viewHolder = (ViewHolder) view.getTag();
         final Long id = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
         final Date createdDate = new Date(cursor.getLong(cursor.getColumnIndexOrThrow("created_date")));
         final String address = cursor.getString(cursor.getColumnIndexOrThrow("address"));
         final Double lat = cursor.getDouble(cursor.getColumnIndexOrThrow("lat"));
         final Double lng = cursor.getDouble(cursor.getColumnIndexOrThrow("lng"));
         final Float radius = cursor.getFloat(cursor.getColumnIndexOrThrow("radius"));
         Integer isSentOutInt = cursor.getInt(cursor.getColumnIndexOrThrow("isSentOut"));
         final boolean isSentOut = isSentOutInt == 0 ? false : true;
         final Long groupMemberId = cursor.getLong(cursor.getColumnIndexOrThrow("groupMemberId"));
         final String enumLocationTypeString = cursor.getString(cursor.getColumnIndexOrThrow("enumLocationType"));
         // Null enum text maps to null; any other text must name a constant, or valueOf throws
         // IllegalArgumentException.
         final EnumLocationType enumLocationType = enumLocationTypeString == null ? null : EnumLocationType.valueOf(enumLocationTypeString);
         final String enumGrMemLocTypeString = cursor.getString(cursor.getColumnIndexOrThrow("enumGrMemLocType"));
         final EnumGrMemLocType enumGrMemLocType = enumGrMemLocTypeString == null ? null : EnumGrMemLocType.valueOf(enumGrMemLocTypeString);
         String enumSendStatusString = cursor.getString(cursor.getColumnIndexOrThrow("enumSendStatus"));
         EnumSendStatus enumSendStatus = enumSendStatusString == null ? null : EnumSendStatus.valueOf(enumSendStatusString);
         final String message = cursor.getString(cursor.getColumnIndexOrThrow("message"));
         final String fileName = cursor.getString(cursor.getColumnIndexOrThrow("fileName"));
         
         // The reset runs before latestBindKey is set and before anything is shown, because the
         // recycled view may still show another message's side, icons and listeners.
         initializeView(viewHolder);
         // Set before any task starts, so every task launched below compares against this id.
         viewHolder.latestBindKey = id;

         if (isSentOut) {
            viewHolder.containerRight.setVisibility(View.VISIBLE);
            // The location icon shows only when both coordinates are nonzero; 0.0 in either one
            // means no location.
            if (!lat.equals(0.0) && !lng.equals(0.0)) {
               viewHolder.locationTypeMessageHistoryRight.setVisibility(View.VISIBLE);
            } else {
               viewHolder.locationTypeMessageHistoryRight.setVisibility(View.GONE);
            }
            
            // Send status icons exist only on the sent side, so received rows never call this.
            setupSendStatus(enumSendStatus, viewHolder, id);
            
            // A row without a message type is treated as a location share and shown as the
            // sent-location label followed by the address text.
            if (enumGrMemLocType == null) {
               viewHolder.messagingRight.setVisibility(View.VISIBLE);
               viewHolder.messagingRight.setText(getString(R.string.location_sent_out) + "\n" + MapyouAndroidCommonUtils.getAddressText(getActivity(), address));
            } else {
               switch (enumGrMemLocType) {
                  case GROUP_MESSAGE :
                  case MESSAGE :
                     viewHolder.messagingRight.setVisibility(View.VISIBLE);
                     viewHolder.messagingRight.setText(message);
                     break;
                  case LOCATION :
                     viewHolder.messagingRight.setVisibility(View.VISIBLE);
                     viewHolder.messagingRight.setText(getString(R.string.location_sent_out) + "\n" + MapyouAndroidCommonUtils.getAddressText(getActivity(), address));
                     break;
                  case GROUP_IMAGE :
                  case IMAGE :
                     viewHolder.imageRightContainer.setVisibility(View.VISIBLE);
                     // A cache hit shows the bitmap at once. A miss decodes fileName_small.jpg in
                     // the background and caches it, and onPostExecute shows it only if the row is
                     // still bound to this id.
                     if (messagePhotoBitMapMap.get(id) != null) {
                        viewHolder.imageRight.setImageBitmap(messagePhotoBitMapMap.get(id));
                     } else {
                        new AsyncTask<Void, Void, Void>() {
                           
                           Bitmap photoBitpmap;
                           
                           @Override
                           protected Void doInBackground(Void... arg0) {
                              File fileByFileName = MapyouAndroidCommonUtils.getFileByFileName(context, fileName + "_small.jpg");
                              photoBitpmap = MapyouAndroidCommonUtils.getBitmapFromImageFile(fileByFileName);
                              // A failed decode leaves no cache entry for this id, so later binds
                              // try again; onPostExecute still passes the null bitmap to the view.
                              if (id != null && photoBitpmap != null) {
                                 messagePhotoBitMapMap.put(id, photoBitpmap);
                              }
                              return null;
                           }
                           
                           @Override
                           protected void onPostExecute(Void result) {
                              super.onPostExecute(result);
                              if (viewHolder != null && viewHolder.imageRight != null && id.equals(viewHolder.latestBindKey)) {
                                 viewHolder.imageRight.setImageBitmap(photoBitpmap);
                              }
                           }
                        }.execute();
                     }
                     break;
                  case GROUP_VOICE :
                  case VOICE :
                     viewHolder.voiceRightContainer.setVisibility(View.VISIBLE);
                     // The duration is read on the UI thread at every bind by opening the clip
                     // file.
                     viewHolder.voiceDurationRight.setText(getVoiceDurationText(fileName));
                     break;
                  default :
                     break;
               }
            }
         } else {
            // Mirrors the sent branch on the left side, with the received-location label and
            // without send status.
            viewHolder.containerLeft.setVisibility(View.VISIBLE);
            if (!lat.equals(0.0) && !lng.equals(0.0)) {
               viewHolder.locationTypeMessageHistoryLeft.setVisibility(View.VISIBLE);
            } else {
               viewHolder.locationTypeMessageHistoryLeft.setVisibility(View.GONE);
            }


            if (enumGrMemLocType == null) {
               viewHolder.messagingLeft.setVisibility(View.VISIBLE);
               viewHolder.messagingLeft.setText(getString(R.string.location_received) + "\n" + MapyouAndroidCommonUtils.getAddressText(getActivity(), address));
            } else {
               switch (enumGrMemLocType) {
                  case GROUP_MESSAGE :
                  case MESSAGE :
                     viewHolder.messagingLeft.setVisibility(View.VISIBLE);
                     viewHolder.messagingLeft.setText(message);
                     break;
                  case LOCATION :
                     viewHolder.messagingLeft.setVisibility(View.VISIBLE);
                     viewHolder.messagingLeft.setText(getString(R.string.location_received) + "\n" + MapyouAndroidCommonUtils.getAddressText(getActivity(), address));
                     break;
                  case GROUP_IMAGE :
                  case IMAGE :
                     viewHolder.imageLeftContainer.setVisibility(View.VISIBLE);
                     // Same cache-then-decode path as the sent side, writing into imageLeft.
                     if (messagePhotoBitMapMap.get(id) != null) {
                        viewHolder.imageLeft.setImageBitmap(messagePhotoBitMapMap.get(id));
                     } else {
                        new AsyncTask<Void, Void, Void>() {
                           
                           Bitmap photoBitpmap;
                           
                           @Override
                           protected Void doInBackground(Void... arg0) {
                              File fileByFileName = MapyouAndroidCommonUtils.getFileByFileName(context, fileName + "_small.jpg");
                              photoBitpmap = MapyouAndroidCommonUtils.getBitmapFromImageFile(fileByFileName);
                              if (id != null && photoBitpmap != null) {
                                 messagePhotoBitMapMap.put(id, photoBitpmap);
                              }
                              return null;
                           }
                           
                           @Override
                           protected void onPostExecute(Void result) {
                              super.onPostExecute(result);
                              if (viewHolder != null && viewHolder.imageLeft != null && id.equals(viewHolder.latestBindKey)) {
                                 viewHolder.imageLeft.setImageBitmap(photoBitpmap);
                              }
                           }
                        }.execute();
                     }
                     
                     break;
                  case GROUP_VOICE :
                  case VOICE :
                     viewHolder.voiceLeftContainer.setVisibility(View.VISIBLE);
                     viewHolder.voiceDurationLeft.setText(getVoiceDurationText(fileName));
                     break;
                  default :
                     break;
               }
            }
         }
         // Runs after a side is chosen; for the three group types it makes both group icons
         // visible, one of them inside the hidden container.
         setupGroupIcon(viewHolder, enumGrMemLocType);
         // The phone number behind the row's group member is looked up once per row id off the UI
         // thread. Afterward the name, icon and click handlers are set up only if the fragment is
         // still attached and the row still shows this message.
         if (phoneNumberMap.get(id) != null) {
            // A number already in phoneNumberMap skips the task and sets up the contact details at
            // once.
            setupMessageAndContactIcon(context, viewHolder, phoneNumberMap.get(id), message, lat, lng, radius, address, createdDate,
                     enumLocationType, enumGrMemLocType, fileName, groupMemberId, isSentOut, id);
         } else {
            new AsyncTask<Void, Void, Void>() {
               
               String phoneNumber;

               @Override
               protected Void doInBackground(Void... arg0) {
                  // Runs off the UI thread against the stored member and user. The number is
                  // cached even if the row has been rebound meanwhile, so the next bind of this id
                  // skips the lookup.
                  GroupMember groupMember = groupLocationService.getGroupMemberById(groupMemberId);
                  User user = userService.getUserById(groupMember.userId);
                  phoneNumber = user.phoneNumber;
                  phoneNumberMap.put(id, phoneNumber);
                  
                  return null;
               }
               
               @Override
               protected void onPostExecute(Void result) {
                  if (MessageHistoryListFragment.this.getActivity() != null && id.equals(viewHolder.latestBindKey)) {
                     setupMessageAndContactIcon(context, viewHolder, phoneNumber, message, lat, lng, radius, address, createdDate,
                              enumLocationType, enumGrMemLocType, fileName, groupMemberId, isSentOut, id);
                  }
               }
            }.execute();
         }
      }

      /**
       * Opens fileName.3gp from the external files path only to read its length, then releases the
       * player. Milliseconds are divided by 1000 with integer division and followed by two
       * apostrophes, so 4700 ms shows 4''. Any exception, including the one from a null player
       * when MediaPlayer.create can't open the file, is logged and yields an empty string.
       */
      protected String getVoiceDurationText(final String fileName) {
         String durationText = "";
         
         try {
            MediaPlayer durationPlayer = MediaPlayer.create(MessageHistoryListFragment.this.getActivity(), Uri.parse(MapyouAndroidCommonUtils.getExternalFilePath(MessageHistoryListFragment.this.getActivity(), fileName + ".3gp")));
            int duration = durationPlayer.getDuration();
            durationPlayer.release();
            durationText = duration / 1000 + "''";
         } catch (Exception e) {
            Log.e("MAPYOU_ANDROID", "Can not get voice duration text!", e);
         }
         
         return durationText;
      }

      /**
       * Wires the bubble first, then the contact name and avatar. These come from
       * mapOfContactNameAndPhoto by phone number when present; otherwise a
       * FetchLocalStoreInfoByPhoneNumberAsyncTask looks them up and replies through a Handler,
       * which fills the row and the cache. groupMemberLocationId is the row id that the reply is
       * checked against.
       */
      private void setupMessageAndContactIcon(Context context, final ViewHolder viewHolder, final String phoneNumber, String message, Double lat, Double lng,
               Float radius, String address, Date createdDate, EnumLocationType enumLocationType, final EnumGrMemLocType enumGrMemLocType, String fileName, final Long groupMemberId,
               final boolean isSentOut, Long groupMemberLocationId) {
         setupMessageContainer(viewHolder, phoneNumber, message, lat, lng, radius, address, createdDate, enumLocationType, enumGrMemLocType, fileName, groupMemberLocationId);

         Map<String, Object> mapOfContactNameAndPhotoValue = mapOfContactNameAndPhoto.get(phoneNumber);
         if (mapOfContactNameAndPhotoValue == null) {
            // Built per lookup and stored under the phone number only when the reply is applied; a
            // reply dropped for a rebound row leaves no cache entry, so the number is looked up
            // again at a later bind.
            final Map<String, Object> cachedMapOfContactNameAndPhoto = new HashMap<String, Object>();
            // new Handler() binds to the looper of the thread that creates it, the UI thread in
            // bindView, so handleMessage may touch views.
            final Handler localInfoCallForUserByPhoneNumberHandler = new Handler() {
               @Override
               public void handleMessage(Message msg) {
                  // Any failure while applying the reply is logged and the row keeps what it
                  // already shows.
                  try {
                     // A row rebound to another message since this lookup began keeps its new content.
                     if (!groupMemberLocationId.equals(viewHolder.latestBindKey)) {
                        return;
                     }
                     // The reply bundle holds the thumbnail under KEY_PHOTO_THUMBNAIL_BITMAP and
                     // the name under KEY_THE_OTHER_USER_CONTACT_NAME; a missing key reads as
                     // null.
                     Bundle bundleOfCallRecordAndTheOtherSideUser = msg.getData();
                     Bitmap photoThumbnailBitmap = (Bitmap) bundleOfCallRecordAndTheOtherSideUser.get("KEY_PHOTO_THUMBNAIL_BITMAP");
                     String contactName = bundleOfCallRecordAndTheOtherSideUser.getString("KEY_THE_OTHER_USER_CONTACT_NAME");
                     assignContactNameAndThumbnailPhotoToView(contactName, photoThumbnailBitmap);
                     displayMessageToForGroupMessage(enumGrMemLocType, viewHolder, photoThumbnailBitmap, contactName, isSentOut, phoneNumber);
                     setupContactIconClickListener(viewHolder, groupMemberId, phoneNumber, contactName);
                     if (phoneNumber != null && cachedMapOfContactNameAndPhoto != null) {
                        mapOfContactNameAndPhoto.put(phoneNumber, cachedMapOfContactNameAndPhoto);
                     }
                     Log.d("MAPYOU_ANDROID", "phoneNumber = " + phoneNumber + " is added into mapOfContactNameAndPhoto! The count of mapOfContactNameAndPhoto is: " + mapOfContactNameAndPhoto.size());

                  } catch (Exception e) {
                     Log.e("MAPYOU_ANDROID", "Error in class CallHistoryAdapter, method localInfoCallForUserByCallHistoryIdHandler.handleMessage: ", e);
                  }
               }

               // Writes both keys, null when a value is missing, then shows the photo or the
               // name's initial on the left avatar.
               private void assignContactNameAndThumbnailPhotoToView(String contactName, Bitmap photoThumbnailBitmap) {
                  if (contactName != null) {
                     cachedMapOfContactNameAndPhoto.put(CONTACT_NAME_MAP_KEY, contactName);
                  } else {
                     cachedMapOfContactNameAndPhoto.put(CONTACT_NAME_MAP_KEY, null);
                  }

                  if (photoThumbnailBitmap != null) {
                     cachedMapOfContactNameAndPhoto.put(THUMB_NAIL_PHOTO_BITMAP_MAP_KEY, photoThumbnailBitmap);
                  } else {
                     cachedMapOfContactNameAndPhoto.put(THUMB_NAIL_PHOTO_BITMAP_MAP_KEY, null);
                  }

                  assignValueToPhotoThumbnailView(viewHolder, contactName, photoThumbnailBitmap, phoneNumber);
               }
            };

            new FetchLocalStoreInfoByPhoneNumberAsyncTask(localInfoCallForUserByPhoneNumberHandler, context, phoneNumber).execute();
         } else {
            // Cache hit: the same three view steps the handler runs, with no lookup.
            String contactName = (String) mapOfContactNameAndPhotoValue.get(CONTACT_NAME_MAP_KEY);
            Bitmap thumbNailPhotoBitmap = (Bitmap) mapOfContactNameAndPhotoValue.get(THUMB_NAIL_PHOTO_BITMAP_MAP_KEY);
            assignValueToPhotoThumbnailView(viewHolder, contactName, thumbNailPhotoBitmap, phoneNumber);
            displayMessageToForGroupMessage(enumGrMemLocType, viewHolder, thumbNailPhotoBitmap, contactName, isSentOut, phoneNumber);
            setupContactIconClickListener(viewHolder, groupMemberId, phoneNumber, contactName);
         }
      }
      
      /**
       * Applies only in group mode to a sent row of a non-group type: it shows the recipient's
       * photo, or the name's first letter when there is no photo and the name is neither empty nor
       * the phone number; otherwise the default picture from initializeView stays. The spinner,
       * error icon and right group icon are hidden here.
       */
      protected void displayMessageToForGroupMessage(EnumGrMemLocType enumGrMemLocType, ViewHolder viewHolder,
               Bitmap photoThumbnailBitmap, String contactName, boolean isSentOut, String phoneNumber) {
         if (getMessageHistoryListActivity().getIsGroupMessaging() && enumGrMemLocType != null && !enumGrMemLocType.equals(EnumGrMemLocType.GROUP_MESSAGE)
               && !enumGrMemLocType.equals(EnumGrMemLocType.GROUP_IMAGE) && !enumGrMemLocType.equals(EnumGrMemLocType.GROUP_VOICE) && isSentOut) {
            viewHolder.messageToForGroupMessageContainer.setVisibility(View.VISIBLE);
            viewHolder.loadingGif.setVisibility(View.GONE);
            viewHolder.errorImage.setVisibility(View.GONE);
            viewHolder.characterViewGroupIconRight.setVisibility(View.GONE);
            if (photoThumbnailBitmap == null) {
               if (contactName != null && !contactName.equals("") && !contactName.equals(phoneNumber)) {
                  viewHolder.characterViewTextForGroupMessage.setText(contactName.substring(0, 1));
                  viewHolder.characterViewContainerForGroupMessage.setVisibility(View.VISIBLE);
                  viewHolder.thumbnailForGroupMessage.setVisibility(View.GONE);
               }
            } else {
               viewHolder.thumbnailForGroupMessage.setImageBitmap(photoThumbnailBitmap);
               viewHolder.characterViewContainerForGroupMessage.setVisibility(View.GONE);
               viewHolder.thumbnailForGroupMessage.setVisibility(View.VISIBLE);
            }
         }
      }

      /**
       * The left avatar and the small contact icon share one listener that opens the member's
       * profile with id, phone number and name; initializeView removes both listeners on the next
       * bind.
       */
      private void setupContactIconClickListener(final ViewHolder viewHolder, final Long groupMemberId, final String phoneNumber, final String contactName) {
         OnClickListener onClickListener = new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
               Intent intent = new Intent(getMessageHistoryListActivity(),
                  GroupMemberProfileActivity.class);
               intent.putExtra("INTENT_KEY_GROUP_MEMBER_ID", groupMemberId);
               intent.putExtra("INTENT_KEY_PHONE_NUMBER", phoneNumber);
               intent.putExtra("INTENT_KEY_CONTACT_NAME", contactName);

               MessageHistoryListFragment.this.startActivity(intent);
            }
         };
         viewHolder.thumbNailPhotoContainerLeft.setOnClickListener(onClickListener);
         viewHolder.smallContactIconContainer.setOnClickListener(onClickListener);
      }

      /**
       * Only turns icons on; for every other type initializeView has already hidden them, the left
       * one GONE and the right one INVISIBLE.
       */
      private void setupGroupIcon(ViewHolder viewHolder, final EnumGrMemLocType enumGrMemLocType) {
         if (enumGrMemLocType != null && (enumGrMemLocType.equals(EnumGrMemLocType.GROUP_MESSAGE)
               || enumGrMemLocType.equals(EnumGrMemLocType.GROUP_IMAGE) || enumGrMemLocType.equals(EnumGrMemLocType.GROUP_VOICE))) {
            viewHolder.characterViewGroupIconLeft.setVisibility(View.VISIBLE);
            viewHolder.characterViewGroupIconRight.setVisibility(View.VISIBLE);
         }
      }

      /**
       * IN_PROGRESS shows the spinner and ERROR the clickable error icon. Any other status, and
       * null, keep the reset state, where the spinner is INVISIBLE and still takes space while the
       * error icon is GONE.
       */
      private void setupSendStatus(EnumSendStatus enumSendStatus, ViewHolder viewHolder, Long id) {
         if (enumSendStatus != null) {
            switch (enumSendStatus) {
               case IN_PROGRESS: 
                  viewHolder.loadingGif.setVisibility(View.VISIBLE);
                  viewHolder.errorImage.setVisibility(View.GONE);
                  break;
               case ERROR:
                  viewHolder.errorImage.setVisibility(View.VISIBLE);
                  viewHolder.loadingGif.setVisibility(View.GONE);
                  setupSendFailClickListener(viewHolder ,id);
                  break;
               default:
                  break;
            }
         }
      }

      /**
       * Tapping the error icon resends on a background AsyncTask; the click handler itself changes
       * no views.
       */
      private void setupSendFailClickListener(final ViewHolder viewHolder, final Long id) {
         viewHolder.errorImage.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
               new AsyncTask<Void, Void, Void>() {

                  @Override
                  protected Void doInBackground(Void... arg0) {
                     saveGroupMemberLocationAndSendMessageWithLocation(id);
                     return null;
                  }
                  
               }.execute();
            }
         });
      }
      
      /**
       * Reloads the stored row by id and resends it according to its type; a location or any other
       * type is left alone. Runs on the background task started from the error icon.
       */
      public void saveGroupMemberLocationAndSendMessageWithLocation(Long id) {
          GroupMemberLocation groupMemberLocation = groupLocationService.getGroupMemberLocationById(id);
         switch (groupMemberLocation.enumGrMemLocType) {
            case MESSAGE:
            case GROUP_MESSAGE:
               saveAndSendMessage(groupMemberLocation);
               break;
            case IMAGE:
            case GROUP_IMAGE:
               saveAndSendPhoto(groupMemberLocation);
               break;
            case VOICE:
            case GROUP_VOICE:
               saveAndSendVoice(groupMemberLocation);
               break;
            default:
               break;
         }
      }

      /**
       * Gathers every stored row with the same message text and created date, marks them
       * IN_PROGRESS, uploads once, then marks them SUCCEED or, on any exception, ERROR, so rows
       * sharing one message change status together. All three updates pass the same currentDate,
       * and the upload is told whether the row is a GROUP_MESSAGE.
       */
      protected void saveAndSendMessage(GroupMemberLocation groupMemberLocation) {
         List<GroupMemberLocation> groupMemberLocationList = groupLocationService.getGroupMessageListByMessageAndCreatedDate(groupMemberLocation.message, groupMemberLocation.createdDate);
         Date currentDate = new Date(); 
         groupLocationService.updateSendStatus(EnumSendStatus.IN_PROGRESS, groupMemberLocationList, currentDate);
         try {
            groupLocationService.uploadMessagingToServer(
                     MessageHistoryListFragment.this.getMessageHistoryListActivity(), groupMemberLocation.lat, groupMemberLocation.lng,
                     groupMemberLocation.address, groupMemberLocation.radius, groupMemberLocation.enumLocationType,
                     groupMemberLocation.message, groupMemberLocation.enumGrMemLocType.equals(EnumGrMemLocType.GROUP_MESSAGE),
                     groupMemberLocation.groupMemberId);
            groupLocationService.updateSendStatus(EnumSendStatus.SUCCEED, groupMemberLocationList, currentDate);
         } catch (Exception e) {
            groupLocationService.updateSendStatus(EnumSendStatus.ERROR, groupMemberLocationList, currentDate);
            Log.e("MAPYOU_ANDROID", "Error in saveAndSendMessage", e);
         }
      }

      /**
       * Same flow as saveAndSendMessage, but rows are matched by file name and created date and
       * the image file is uploaded, flagged as group for GROUP_IMAGE.
       */
      protected void saveAndSendPhoto(GroupMemberLocation groupMemberLocation) {
         List<GroupMemberLocation> groupMemberLocationList = groupLocationService.getGroupMessageListByFileNameAndCreatedDate(groupMemberLocation.fileName, groupMemberLocation.createdDate);
         Date currentDate = new Date();
         groupLocationService.updateSendStatus(EnumSendStatus.IN_PROGRESS, groupMemberLocationList, currentDate);
         try {
            groupLocationService.uploadImageMessageToServer(
                     MessageHistoryListFragment.this.getMessageHistoryListActivity(), groupMemberLocation.lat, groupMemberLocation.lng,
                     groupMemberLocation.address, groupMemberLocation.radius, groupMemberLocation.enumLocationType,
                     groupMemberLocation.fileName, groupMemberLocation.enumGrMemLocType.equals(EnumGrMemLocType.GROUP_IMAGE),
                     groupMemberLocation.groupMemberId);
            groupLocationService.updateSendStatus(EnumSendStatus.SUCCEED, groupMemberLocationList, currentDate);
         } catch (Exception e) {
            groupLocationService.updateSendStatus(EnumSendStatus.ERROR, groupMemberLocationList, currentDate);
            Log.e("MAPYOU_ANDROID", "Error in saveAndSendPhoto", e);
         }
      }

      /**
       * Same flow for voice; the stored name has no extension, so .3gp is appended for the upload,
       * as in the playback and duration paths.
       */
      protected void saveAndSendVoice(GroupMemberLocation groupMemberLocation) {
         List<GroupMemberLocation> groupMemberLocationList = groupLocationService.getGroupMessageListByFileNameAndCreatedDate(groupMemberLocation.fileName, groupMemberLocation.createdDate);
         Date currentDate = new Date();
         groupLocationService.updateSendStatus(EnumSendStatus.IN_PROGRESS, groupMemberLocationList, currentDate);
         try {
            groupLocationService.uploadVoiceMessageToServer(
                     MessageHistoryListFragment.this.getMessageHistoryListActivity(), groupMemberLocation.lat, groupMemberLocation.lng,
                     groupMemberLocation.address, groupMemberLocation.radius, groupMemberLocation.enumLocationType,
                     groupMemberLocation.fileName + ".3gp",
                     groupMemberLocation.enumGrMemLocType.equals(EnumGrMemLocType.GROUP_VOICE),
                     groupMemberLocation.groupMemberId);
            groupLocationService.updateSendStatus(EnumSendStatus.SUCCEED, groupMemberLocationList, currentDate);
         } catch (Exception e) {
            groupLocationService.updateSendStatus(EnumSendStatus.ERROR, groupMemberLocationList, currentDate);
            Log.e("MAPYOU_ANDROID", "Error in saveAndSendPhoto", e);
         }
      }

      /**
       * Sets the bubble background and margins, the location icon's target and image when the row
       * has coordinates, and tap and long-press actions. Both sides get listeners, though only one
       * side is visible.
       */
      private void setupMessageContainer(final ViewHolder viewHolder, final String phoneNumber, final String message, final Double lat, final Double lng,
               final Float radius, final String address, final Date createdDate, final EnumLocationType enumLocationType,
               final EnumGrMemLocType enumGrMemLocType, final String fileName, final Long groupMemberLocationId) {
         setupBackgroundForMessageContainer(viewHolder, enumGrMemLocType);

         if (!lat.equals(0.0) && !lng.equals(0.0)) {
            // One CallRecord and one Intent serve both location icons. Each click fills its own
            // side's fields just before starting the map activity: the received icon fills the
            // other-side fields, the sent icon the own fields.
            final CallRecord callRecord = new CallRecord();
            callRecord.phoneNumber = phoneNumber;
            callRecord.createdDate = createdDate;
            final Intent intent = new Intent(MessageHistoryListFragment.this.getMessageHistoryListActivity(), MapyouAndroidConstants.locationMapDetailActivity);
            intent.putExtra("KEY_CALL_RECORD", callRecord);
            intent.putExtra("LOCATION_TYPE_FOR_MAP", enumLocationType == null ? null : enumLocationType.name());
            intent.putExtra("FILE_NAME_FOR_MAP", fileName);
            intent.putExtra("MESSAGE_TYPE_FOR_MAP", enumGrMemLocType);

            viewHolder.locationTypeMessageHistoryLeft.setOnClickListener(new OnClickListener() {
               @Override
               public void onClick(View v) {
                  callRecord.theOtherSideAddress = address;
                  callRecord.theOtherSideLat = lat;
                  callRecord.theOtherSideLng = lng;
                  callRecord.theOtherSideRadius = radius;
                  startActivity(intent);
               }
            });

            viewHolder.locationTypeMessageHistoryRight.setOnClickListener(new OnClickListener() {
               @Override
               public void onClick(View v) {
                  callRecord.myAddress = address;
                  callRecord.myLat = lat;
                  callRecord.myLng = lng;
                  callRecord.myRadius = radius;
                  startActivity(intent);
               }
            });

            // A null location type also gets the network icon; any type other than NETWORK gets
            // the satellite icon.
            if (enumLocationType == null || enumLocationType.equals(EnumLocationType.NETWORK)) {
               viewHolder.locationTypeMessageHistoryLeft.setImageResource(R.drawable.network_icon);
               viewHolder.locationTypeMessageHistoryRight.setImageResource(R.drawable.network_icon);
            } else {
               viewHolder.locationTypeMessageHistoryLeft.setImageResource(R.drawable.satellite_icon);
               viewHolder.locationTypeMessageHistoryRight.setImageResource(R.drawable.satellite_icon);
            }

         }
         // A tap opens the photo or toggles voice playback through redirectToTargetActivity; each
         // side passes its own voice icon, so the animation plays on the visible bubble.
         viewHolder.messageFrameLeft.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
               redirectToTargetActivity(enumGrMemLocType, fileName, viewHolder.voiceLeft);
            }
         });
         viewHolder.messageFrameRight.setOnClickListener(new OnClickListener() {
            
            @Override
            public void onClick(View arg0) {
               redirectToTargetActivity(enumGrMemLocType, fileName, viewHolder.voiceRight);
            }
         });
         // A long press shows the activity's options for this row and remembers the first visible
         // position, so the next reload not triggered by scrolling returns there instead of the
         // end. Returning true consumes the press, so no tap fires after it.
         viewHolder.messageFrameLeft.setOnLongClickListener(new OnLongClickListener() {
            
            @Override
            public boolean onLongClick(View arg0) {
               messageHistoryListActivity.displayLongClickOptions(groupMemberLocationId, message);
               specifiedPositionInListView = listView.getFirstVisiblePosition();
               return true;
            }
         });
         viewHolder.messageFrameRight.setOnLongClickListener(new OnLongClickListener() {
            
            @Override
            public boolean onLongClick(View arg0) {
               messageHistoryListActivity.displayLongClickOptions(groupMemberLocationId, message);
               specifiedPositionInListView = listView.getFirstVisiblePosition();
               return true;
            }
         });
         
      }

      /**
       * Images open DisplayPhotoActivity with the file name in the extras. For voice, a tap while
       * the player is playing releases it, resets the tapped icon to voice_3_grey and sends 0 to
       * the animation handler; otherwise a new MediaPlayer goes to the service with fileName.3gp
       * and four frame images, and the returned handler is kept. Any other type does nothing.
       */
      protected void redirectToTargetActivity(EnumGrMemLocType enumGrMemLocType, String fileName, ImageView voiceImage) {
         if (enumGrMemLocType.equals(EnumGrMemLocType.IMAGE) || enumGrMemLocType.equals(EnumGrMemLocType.GROUP_IMAGE)) {
            Intent intent = new Intent(MessageHistoryListFragment.this.getActivity(), DisplayPhotoActivity.class);
            intent.putExtra("INDICATOR_FROM_MESSAGE_HISTORY_ACTIVITY", true);
            intent.putExtra("KEY_INDICATOR_IS_GROUP_MESSAGING", fileName);
            startActivity(intent);
         } else if (enumGrMemLocType.equals(EnumGrMemLocType.VOICE) || enumGrMemLocType.equals(EnumGrMemLocType.GROUP_VOICE)) {
            if (mPlayer != null && mPlayer.isPlaying()) {
               if (mPlayer != null && mPlayer.isPlaying()) {
                  mPlayer.release();
                  voiceImage.setImageResource(R.drawable.voice_3_grey);
                  stopVoiceAnimation(0);
                  mPlayer = null;
               }

            } else {
               mPlayer = new MediaPlayer();
               voiceAnimationInteruptedHandler = groupLocationService.playVoiceInMessageHistoryActivity(voiceImage, mPlayer, MapyouAndroidCommonUtils.getExternalFilePath(MessageHistoryListFragment.this.getActivity(), fileName + ".3gp"),
               R.drawable.voice_0_grey, R.drawable.voice_1_grey, R.drawable.voice_2_grey, R.drawable.voice_3_grey);
            }
         }
      }

      /**
       * Location rows, and rows with no type, get location backgrounds with a 7 dp gap on the
       * outer edge; all other rows get chat backgrounds and no margins. New params are set at
       * every bind because recycled rows switch between the two kinds.
       */
      private void setupBackgroundForMessageContainer(ViewHolder viewHolder, final EnumGrMemLocType enumGrMemLocType) {
         final int marginDp = 7;
         final int marginPx = MapyouAndroidCommonUtils.convertDpToPixel(getMessageHistoryListActivity(), marginDp);
         FrameLayout.LayoutParams paramsLeft = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                  FrameLayout.LayoutParams.MATCH_PARENT);
         FrameLayout.LayoutParams paramsRight = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                  FrameLayout.LayoutParams.MATCH_PARENT);
         if (enumGrMemLocType == null || enumGrMemLocType.equals(EnumGrMemLocType.LOCATION)) {
            viewHolder.messageFrameRight.setBackgroundResource(R.drawable.grey_location_background);
            paramsRight.setMargins(0, 0, marginPx, 0);
            viewHolder.messageFrameRight.setLayoutParams(paramsRight);
            viewHolder.messageFrameLeft.setBackgroundResource(R.drawable.green_location_background);
            paramsLeft.setMargins(marginPx, 0, 0, 0);
            viewHolder.messageFrameLeft.setLayoutParams(paramsLeft);
         } else {
            viewHolder.messageFrameRight.setBackgroundResource(R.drawable.right_messaging_background);
            paramsRight.setMargins(0, 0, 0, 0);
            viewHolder.messageFrameRight.setLayoutParams(paramsRight);
            viewHolder.messageFrameLeft.setBackgroundResource(R.drawable.left_messaging_background);
            paramsLeft.setMargins(0, 0, 0, 0);
            viewHolder.messageFrameLeft.setLayoutParams(paramsLeft);
         }
      }

      /**
       * Left avatar only: a bitmap replaces the default picture. Without one, a real contact name
       * shows its first character, so a name beginning with K shows K, while an empty name or one
       * equal to the phone number keeps the default picture.
       */
      private void assignValueToPhotoThumbnailView(ViewHolder viewHolder, String contactName, Bitmap thumbNailPhotoBitmap, String phoneNumber) {
         if (thumbNailPhotoBitmap == null) {
            if (contactName != null && !contactName.equals("") && !contactName.equals(phoneNumber)) {
               viewHolder.characterText.setText(contactName.substring(0, 1));
               viewHolder.characterTextContainerLeft.setVisibility(View.VISIBLE);
               viewHolder.thumbNailPhotoViewLeft.setVisibility(View.GONE);
            }
         } else {
            viewHolder.thumbNailPhotoViewLeft.setImageBitmap(thumbNailPhotoBitmap);
         }
      }

      /**
       * Returns everything a bind can change to its default, since a recycled view may carry
       * another row's state: both sides hidden, default avatars, status and group icons off,
       * avatar listeners removed and every message kind hidden. The spinner and right group icon
       * become INVISIBLE rather than GONE, so they keep their space.
       */
      public void initializeView(ViewHolder holder) {
         holder.containerLeft.setVisibility(View.GONE);
         holder.thumbNailPhotoViewLeft.setImageResource(R.drawable.person_image_empty);
         holder.characterTextContainerLeft.setVisibility(View.GONE);
         holder.thumbNailPhotoViewLeft.setVisibility(View.VISIBLE);
         holder.characterViewGroupIconLeft.setVisibility(View.GONE);
         
         holder.containerRight.setVisibility(View.GONE);
         holder.thumbNailPhotoContainerRight.setOnClickListener(null);
         holder.thumbNailPhotoViewRight.setImageResource(R.drawable.person_image_myself);
         holder.characterTextContainerRight.setVisibility(View.GONE);
         holder.thumbNailPhotoViewRight.setVisibility(View.VISIBLE);
         holder.loadingGif.setVisibility(View.INVISIBLE);
         holder.errorImage.setVisibility(View.GONE);
         holder.characterViewGroupIconRight.setVisibility(View.INVISIBLE);
         holder.messageToForGroupMessageContainer.setVisibility(View.GONE);
         holder.characterViewContainerForGroupMessage.setVisibility(View.GONE);
         holder.thumbnailForGroupMessage.setImageResource(R.drawable.person_image_empty);
         holder.thumbnailForGroupMessage.setVisibility(View.VISIBLE);
         holder.thumbNailPhotoContainerLeft.setOnClickListener(null);
         holder.smallContactIconContainer.setOnClickListener(null);
         holder.messagingLeft.setVisibility(View.GONE);
         holder.messagingRight.setVisibility(View.GONE);
         holder.imageLeftContainer.setVisibility(View.GONE);
         holder.imageRightContainer.setVisibility(View.GONE);
         holder.voiceLeftContainer.setVisibility(View.GONE);
         holder.voiceRightContainer.setVisibility(View.GONE);
      }

      /**
       * Subviews looked up once in newView and read back through the view's tag in bindView.
       */
      private class ViewHolder {
         // For the message from other chat.
         View containerLeft;
         ImageView thumbNailPhotoViewLeft;
         View characterTextContainerLeft;
         TextView characterText;
         TextView messagingLeft;
         ImageView locationTypeMessageHistoryLeft;
         LinearLayout messageFrameLeft;
         View characterViewGroupIconLeft;
         // For the message from myself.
         View containerRight;
         ImageView thumbNailPhotoViewRight;
         View thumbNailPhotoContainerRight;
         View characterTextContainerRight;
         TextView messagingRight;
         ImageView locationTypeMessageHistoryRight;
         LinearLayout messageFrameRight;
         View loadingGif;
         ImageView errorImage;
         View characterViewGroupIconRight;
         // View for group messaging
         View messageToForGroupMessageContainer;
         ImageView thumbnailForGroupMessage;
         View characterViewContainerForGroupMessage;
         TextView characterViewTextForGroupMessage;
         // View for the icon next to the message.
         View thumbNailPhotoContainerLeft;
         View smallContactIconContainer;
         // View for the image message.
         View imageLeftContainer;
         View imageRightContainer;
         ImageView imageRight;
         ImageView imageLeft;
         // View for the voice message.
         View voiceLeftContainer;
         View voiceRightContainer;
         ImageView voiceLeft;
         ImageView voiceRight;
         TextView voiceDurationLeft;
         TextView voiceDurationRight;
         // The key of the row's latest bind; a lookup from an earlier bind leaves the row alone.
         Long latestBindKey;
      }
   }
   
   /**
    * Posts the code as an empty message to the handler from the last playback start; nothing
    * happens if no clip was ever started. A stop tap sends 0 and onPause sends 1.
    */
   private void stopVoiceAnimation(int messageType) {
      if (voiceAnimationInteruptedHandler != null) {
         voiceAnimationInteruptedHandler.sendEmptyMessage(messageType);
      }
   }

   /**
    * Layout resource given to the superclass for section headers.
    */
   @Override
   protected int getSectionListHeaderLayoutResource() {
      return R.layout.message_section_list_header;
   }

   /**
    * Runs a page load triggered at the top of the list: shows the list-level loading image, has
    * the UI thread raise the page and restart the loader, and hides the image after a minimum
    * display time.
    */
   private class LoadMoreListView extends AsyncTask<Void, Void, Void> {

      long startLoadTime;
      long endLoadTime;

      @Override
      protected void onPreExecute() {
         loadingGif.setVisibility(View.VISIBLE);
         startLoadTime = System.currentTimeMillis();

      }

      @Override
      protected Void doInBackground(Void... unused) {
         // doInBackground only posts the page change to the UI thread and returns at once, so
         // onPostExecute clears isLoading without waiting for onLoadFinished.
         getMessageHistoryListActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
               currentLoadPage++;
               // isScrolling is set before the restart, so onLoadFinished for the new page keeps
               // the reading position.
               isScrolling = true;
               restartLoader();
            }
         });
         return null;
      }

      @Override
      protected void onPostExecute(Void unused) {
         isLoading = false;
         endLoadTime = System.currentTimeMillis();

         // Hides the loading image no sooner than LOADING_MIN_TIME_MILILIS after it appeared: with
         // a minimum of 1000 ms and 300 ms elapsed the delay is 700 ms. If the task took longer,
         // the negative remainder is clamped to 0.
         long interval = MapyouAndroidConstants.LOADING_MIN_TIME_MILILIS.intValue() - (endLoadTime - startLoadTime);

         Handler handler = new Handler();
         Runnable hideLoadingGifRunnable = new Runnable() {

            @Override
            public void run() {
               if (loadingGif != null) {
                  loadingGif.setVisibility(View.GONE);
               }
            }
         };

         if (interval <= 0) {
            interval = 0;
         }

         handler.postDelayed(hideLoadingGifRunnable, interval);
      }
   }
   
   /**
    * Casts the host activity once and keeps it. Before attachment getActivity returns null, so
    * nothing is kept and null is returned; a host of another type throws ClassCastException.
    */
   protected MessageHistoryListActivity getMessageHistoryListActivity() {
      if (messageHistoryListActivity == null) {
         messageHistoryListActivity = (MessageHistoryListActivity) this.getActivity();
      }
      return messageHistoryListActivity;
   }
   
   @Override
   public void onPause() {
      // Leaving the screen stops the voice animation with code 1, releases the player and empties
      // both caches, so bitmaps and contact details are read again at the next binds.
      super.onPause();
      stopVoiceAnimation(1);
      removeMPlayer();
      mapOfContactNameAndPhoto.evictAll();
      messagePhotoBitMapMap.evictAll();
   }

   /**
    * Releases and forgets the player, so the next voice tap builds a new one.
    */
   private void removeMPlayer() {
      if (mPlayer != null) {
         mPlayer.release();
         mPlayer = null;
      }
   }

}
