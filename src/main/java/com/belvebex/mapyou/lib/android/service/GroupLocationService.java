/*
 * Serves the group-location screens: it reads and writes location groups, their members and each
 * member's location, message, image and voice records in the local database, builds member marker
 * bitmaps and map popups, and sends messages and location requests to the server through Spring
 * RestTemplate. Callers reach it through a lazily created singleton, and database work goes
 * through typed BaseDao handles plus the entities' own save and delete. Server calls and bitmap
 * building run in AsyncTasks that return to the UI thread to update views, dialogs or toasts. A
 * shared preferences file holds the selected group id, the account key and one-time hint flags
 * that several methods read, and two public fields carry the currently bordered member icon
 * between setupWrapperBorderForMemberWithoutLocations and unselectAllMembersWithoutLocations.
 */
package com.belvebex.mapyou.lib.android.service;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.activeandroid.content.ContentProvider;
import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.activity.MessageHistoryListActivity;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;
import com.belvebex.mapyou.lib.android.dao.BaseDao;
import com.belvebex.mapyou.lib.android.db.DatabaseHelper;
import com.belvebex.mapyou.lib.android.domain.ContactAddressInfo;
import com.belvebex.mapyou.lib.android.domain.EnumAlign;
import com.belvebex.mapyou.lib.android.domain.EnumLocationType;
import com.belvebex.mapyou.lib.android.domain.PhoneBookContact;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMember;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMemberLocation;
import com.belvebex.mapyou.lib.android.domain.entity.LocationGroup;
import com.belvebex.mapyou.lib.android.domain.entity.User;
import com.belvebex.mapyou.lib.android.http.MapyouRestTemplate;
import com.belvebex.mapyou.lib.android.loader.MapyouGroupMemberCursorLoader;
import com.belvebex.mapyou.lib.android.ws.domain.WsLocationGroupResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

public class GroupLocationService {
	
	/**
	 * Holds the object handed out by getInstance; it is created on the first call and reused after
	 * that.
	 */
	private static GroupLocationService instance;
	/**
	 * DAO handles typed per entity; the queries below hand them raw SQL where-clauses and order-by
	 * text with ids concatenated straight into the string.
	 */
	private static final BaseDao<LocationGroup> daoGroup = BaseDao.getInstance();
	private static final BaseDao<GroupMember> daoGroupMember = BaseDao.getInstance();
	private static final BaseDao<GroupMemberLocation> daoGroupMemberLocation = BaseDao.getInstance();
	private static final BaseDao<User> daoUser = BaseDao.getInstance();
	
	private PhoneBookService phoneBookService = PhoneBookService.getInstance();
	private UserService userService = UserService.getInstance();
	
	private GroupLocationService(){}
	
	/**
	 * Lazily creates the instance on the first call, and every later call returns that same
	 * object, so the selection fields further down are shared by all callers.
	 */
	public static GroupLocationService getInstance() {
		if(instance == null) {
			instance = new GroupLocationService();
		}
		return instance;
	}
	
	/**
	 * Builds one ContactAddressInfo per member of the group by pairing the member's user, the
	 * display name and thumbnail found in the phone book, and the newest received located row.
	 * Returns null when the DAO gives back no member list at all.
	 */
	public List<ContactAddressInfo> getLatestContactAddressInfo(Context context, Long groupId) {
		List<ContactAddressInfo> contactAddressInfoList=null;
		List<GroupMember> groupMemberList=daoGroupMember.getMultipleObjectsFromDB("groupId = " + groupId, null, GroupMember.class);
		if(groupMemberList!=null) {
			contactAddressInfoList=new ArrayList<ContactAddressInfo>();
			for(GroupMember groupMember : groupMemberList) {
				User user=daoUser.getSingleObjectById(groupMember.userId, User.class);
				// isSentOut = 0 leaves out rows written by saveGroupMemberLocation, which sets
				// isSentOut to true, and rows without both coordinates are skipped. With newest
				// createdDate first, the single row returned is the member's latest received
				// position.
				GroupMemberLocation latestGroupMemberLocation = daoGroupMemberLocation.getSingleObjectFromDB(
						"groupMemberId = " + groupMember.getId() + " and lat is not null and lng is not null and isSentOut = 0", "createdDate desc", GroupMemberLocation.class);
				ContactAddressInfo contactAddressInfo=new ContactAddressInfo();
				contactAddressInfo.setPhoneNumber(user.phoneNumber);
				// This id goes into the info's current location object, which
				// setGroupMemberLocation further down replaces with the queried row.
				contactAddressInfo.getGroupMemberLocation().groupMemberId=groupMember.getId();
				PhoneBookContact phoneBookContact = phoneBookService.getPhoneBookContactByPhoneNumber(context, user.phoneNumber, true, false);
				// With no phone book match, the phone number doubles as the name.
				// getMarkerIconByContactName spots this case by comparing the two and draws the
				// empty-person image.
				if(phoneBookContact==null) {
					contactAddressInfo.setContactName(user.phoneNumber);
				} else {
					contactAddressInfo.setContactName(phoneBookContact.getDisplayName());
					contactAddressInfo.setPhotoIcon(phoneBookContact.getThumbnailPhoto());
				}
				contactAddressInfo.setUserId(user.getId());
				contactAddressInfo.setGroupMemberId(groupMember.getId());
				contactAddressInfo.setGroupMemberLocation(latestGroupMemberLocation);
				contactAddressInfoList.add(contactAddressInfo);
			}
		}
		return contactAddressInfoList;
	}
	
	public LocationGroup getGroupById(Long groupId) {
		return daoGroup.getSingleObjectById(groupId, LocationGroup.class);
	}
	
	public GroupMember getGroupMemberByUserIdAndGroupId(Long userId, Long groupId) {
		return daoGroupMember.getSingleObjectFromDB("userId = " + userId + " and groupId = " + groupId, null, GroupMember.class);
	}
	
	public List<LocationGroup> getAllLocationGroups() {
		return daoGroup.getMultipleObjectsFromDB(null, null, LocationGroup.class);
	}
	
	/**
	 * Makes the local copy of a group described by the server. Returns null when the response is
	 * null or a group with that server id already exists locally, so passing the same response
	 * twice inserts it once. Returns an empty list when the member map is null or empty.
	 */
	public List<GroupMember> insertNewGroupByResponseReturnedFromServer(WsLocationGroupResponse wsLocationGroupResponse) {
		List<GroupMember> groupMemberList=null;
		if(wsLocationGroupResponse!=null) {
			LocationGroup locationGroupFromLocal=getGroupByServerId(wsLocationGroupResponse.getGroupIdOnServer());
			if(locationGroupFromLocal==null) {
				LocationGroup locationGroup=new LocationGroup();
				locationGroup.groupIdOnServer=wsLocationGroupResponse.getGroupIdOnServer();
				locationGroup.groupName=wsLocationGroupResponse.getGroupName();
				locationGroup.createdDate=wsLocationGroupResponse.getCreatedDate();
				// The group is saved before its members so that locationGroup.getId() has a value
				// to store in each member's groupId.
				locationGroup.save();
				groupMemberList=new ArrayList<GroupMember>();
				Map<Long, String> groupMemberMap=wsLocationGroupResponse.getGroupMemberMap();
				if(groupMemberMap==null || groupMemberMap.size()==0) {
					
				} else {
					Iterator<Map.Entry<Long, String>> it=groupMemberMap.entrySet().iterator();
					while(it.hasNext()) {
						Map.Entry<Long, String> entry=it.next();
						GroupMember groupMember=new GroupMember();
						groupMember.groupMemberIdOnServer=entry.getKey();
						// Map keys are server member ids and values are phone numbers. Each number
						// is resolved to a local user, which is created if missing.
						groupMember.userId=userService.getOrCreateUserByPhoneNumber(entry.getValue()).getId();
						groupMember.groupId=locationGroup.getId();
						// Every member gets the group's creation date from the response, not the
						// local time.
						groupMember.createdDate=wsLocationGroupResponse.getCreatedDate();
						groupMember.save();
						groupMemberList.add(groupMember);
					}
				}
			}
		}
		return groupMemberList;
	}
	
	/**
	 * A null server id produces the text groupIdOnServer=null, which in SQL matches no row.
	 */
	public LocationGroup getGroupByServerId(Long groupIdOnServer) {
		return daoGroup.getSingleObjectFromDB("groupIdOnServer="+groupIdOnServer, null, LocationGroup.class);
	}
	
	public GroupMember getGroupMemberByIdOnServer(Long groupMemberIdOnServer) {
		return daoGroupMember.getSingleObjectFromDB("groupMemberIdOnServer="+groupMemberIdOnServer, null, GroupMember.class);
	}
	
	/**
	 * Members come newest first (highest Id); deleteGroupById and getLocationGroupMemberByUser
	 * walk this list.
	 */
	public List<GroupMember> getGroupMemberListByGroupId(Long groupId) {
		return daoGroupMember.getMultipleObjectsFromDB("groupId="+groupId, "Id desc", GroupMember.class);
	}
	
	public List<GroupMemberLocation> getGroupMemberLocationListByGroupMemberId(Long groupMemberId) {
		return daoGroupMemberLocation.getMultipleObjectsFromDB("groupMemberId="+groupMemberId, "Id desc", GroupMemberLocation.class);
	}
	
	public GroupMemberLocation getGroupMemberLocationById(Long id) {
		return daoGroupMemberLocation.getSingleObjectById(id, GroupMemberLocation.class);
	}
	
	/**
	 * Deletes from the bottom up: each member's location rows, then the member, then the group, so
	 * no member or location row is left pointing at a removed group. Does nothing when no group
	 * has that id.
	 */
	public void deleteGroupById(Long groupId) {
		LocationGroup locationGroup=daoGroup.getSingleObjectById(groupId, LocationGroup.class);
		if(locationGroup!=null) {
			List<GroupMember> groupMemberList=getGroupMemberListByGroupId(groupId);
			if(groupMemberList!=null) {
				for(GroupMember groupMember : groupMemberList) {
					deleteGroupMember(groupMember);
				}
			}
			locationGroup.delete();
		}
	}

	/**
	 * Removes every location, message and media row of the member before the member row itself.
	 * Image and voice files on disk are not touched here; removeAndClearGroupMemberLocation is the
	 * method that removes files.
	 */
	public void deleteGroupMember(GroupMember groupMember) {
		List<GroupMemberLocation> groupMemberLocationList = getGroupMemberLocationListByGroupMemberId(groupMember.getId());
		if(groupMemberLocationList!=null) {
			for(GroupMemberLocation groupMemberLocation : groupMemberLocationList) {
				groupMemberLocation.delete();
			}
		}
		groupMember.delete();
	}
	
	/**
	 * Each id is loaded and handed to deleteGroupMember; a null list is ignored.
	 */
	public void deleteGroupMemberAsPerIdList(List<Long> groupMemberIdListForDelete) {
		if(groupMemberIdListForDelete!=null) {
			for(Long groupMemberId : groupMemberIdListForDelete) {
				GroupMember groupMember=daoGroupMember.getSingleObjectById(groupMemberId, GroupMember.class);
				deleteGroupMember(groupMember);
			}
		}
	}
	
	/**
	 * CursorAdapter needs a column named _id, hence the alias on Id. Groups come oldest first.
	 */
	public Loader<Cursor> getCursorLoaderForAllGroupListRecord(Context context) {
		String sortOrder="createdDate asc";
		String[] projection={"Id as _id", "groupName", "createdDate"};
		return new CursorLoader(context, ContentProvider.createUri(LocationGroup.class, null), projection, null, null, sortOrder);
	}
	
	public Loader<Cursor> getCursorLoaderForGroupMemberListRecordByGroupId(Context context, Long groupId) {
		return new MapyouGroupMemberCursorLoader(context, groupId);
	}

	/**
	 * Inserts or updates one member per phone number in the given group and returns them, or null
	 * when the map or groupId is null. Server ids arrive as Double and longValue drops any
	 * fraction, so 42.0 and 42.9 both become 42.
	 */
	public ArrayList<GroupMember> insertGroupMembersByPhoneNumberList(
			Map<String, Double> mapPhoneNumberGroupMemberServerId, Long groupId) {
		ArrayList<GroupMember> groupMemberList;
		if(mapPhoneNumberGroupMemberServerId!=null && groupId!=null) {
			// One timestamp for the whole batch, so every member written by this call shares the
			// same createdDate.
			Date currentDate=new Date();
			groupMemberList=new ArrayList<GroupMember>();
			for(Map.Entry<String, Double> entry : mapPhoneNumberGroupMemberServerId.entrySet()) {
				String phoneNumber=entry.getKey();
				Long groupMemberServerId=entry.getValue().longValue();
				User user=userService.getOrCreateUserByPhoneNumber(phoneNumber);
				// Reuses an existing row for this group and user, so a repeated call updates its
				// server id and date instead of adding a duplicate member.
				GroupMember groupMember=getGroupMemberByGroupIdAndUserId(groupId, user.getId());
				if(groupMember==null) {
					groupMember=new GroupMember();
				}
				groupMember.groupId=groupId;
				groupMember.userId=user.getId();
				groupMember.groupMemberIdOnServer=groupMemberServerId;
				groupMember.createdDate=currentDate;
				groupMember.save();
				groupMemberList.add(groupMember);
			}
		} else {
			groupMemberList=null;
		}
		return groupMemberList;
	}

	/**
	 * Same query as getGroupMemberByUserIdAndGroupId with the arguments in the other order.
	 */
	protected GroupMember getGroupMemberByGroupIdAndUserId(Long groupId, Long userId) {
		return daoGroupMember.getSingleObjectFromDB("groupId = " + groupId + " and userId = " + userId, null, GroupMember.class);
	}

	public GroupMember getGroupMemberById(Long id) {
		return daoGroupMember.getSingleObjectById(id, GroupMember.class);
	}

	/**
	 * Switches the header from group mode to one member: it shows the message history button and
	 * the two individual location buttons and hides the group request and group message views. The
	 * listeners capture the arguments, so each call replaces them with listeners bound to the new
	 * member.
	 */
	public void setupIndividualLocationMenuButton(final SherlockFragmentActivity activity, View groupLocationHeader, final String phoneNumber, final String contactName, final Long groupMemberId) {
		final View messageHistoryMenuButton=groupLocationHeader.findViewById(R.id.messageHistoryMenuView);
		final View individualGPSLocationMenuButton=groupLocationHeader.findViewById(R.id.requestIndividualGPSLocationView);
		final View individualNetworkLocationMenuButton=groupLocationHeader.findViewById(R.id.requestIndividualNetworkLocationView);
		
		messageHistoryMenuButton.setVisibility(View.VISIBLE);
		individualGPSLocationMenuButton.setVisibility(View.VISIBLE);
		individualNetworkLocationMenuButton.setVisibility(View.VISIBLE);
		
		final View requestGroupLocationView = groupLocationHeader.findViewById(R.id.requestGroupLocationView);
		requestGroupLocationView.setVisibility(View.GONE);
		
		final View groupMessageView = groupLocationHeader.findViewById(R.id.groupMessageView);
		groupMessageView.setVisibility(View.GONE);
		
		// Asks the activity to rebuild its options menu after the header has changed.
		activity.supportInvalidateOptionsMenu();
		
		messageHistoryMenuButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(activity, MessageHistoryListActivity.class);
				// The member id, name and number travel to the history screen as string-keyed
				// extras.
				intent.putExtra("KEY_GROUP_MEMBER_ID_FOR_MESSAGE_HISTORY", groupMemberId);
				intent.putExtra("KEY_CONTACT_NAME_FOR_MESSAGE_HISTORY", contactName);
				intent.putExtra("KEY_PHONE_NUMBER_FOR_MESSAGE_HISTORY", phoneNumber);
				activity.startActivity(intent);
			}
		});
		
		individualGPSLocationMenuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GroupLocationService.this.clickGPSLocationMenu(activity, phoneNumber, contactName);
			}
		});

		individualNetworkLocationMenuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GroupLocationService.this.clickNetworkLocationMenu(activity, phoneNumber, contactName);
			}
		});
	}
	
	/**
	 * Network requests go out at once; only the GPS path below has a first-use hint.
	 */
	public void clickNetworkLocationMenu(Context context, String phoneNumber, String contactName) {
		new SendUpdateIndividualLocationRequest(context, phoneNumber, EnumLocationType.NETWORK, contactName).execute();
	}

	/**
	 * On the first GPS request the hint dialog is shown, and the request is sent only from its
	 * positive button, which also clears the flag. After that, every call sends straight away.
	 */
	public void clickGPSLocationMenu(final Context context, final String phoneNumber, final String contactName) {
		final SharedPreferences sharedPref=context.getSharedPreferences("COOL_DIAN_SHARED_PREFERRENCES", Context.MODE_PRIVATE);
		if(sharedPref.getBoolean("SHARED_PREFERRENCE_FIRST_GPS_POSITIONING", true)) {
			final AlertDialog alertDialog=MapyouAndroidCommonUtils.getAndSetupInfoDialog(context, null, R.string.info_gps_positioning_title, R.string.info_gps_positioning_content);
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.got_it), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					alertDialog.dismiss();
					SharedPreferences.Editor sharedPrefEditor=sharedPref.edit();
					sharedPrefEditor.putBoolean("SHARED_PREFERRENCE_FIRST_GPS_POSITIONING", false);
					// commit writes synchronously, so the flag is stored before the request task
					// starts.
					sharedPrefEditor.commit();
					new SendUpdateIndividualLocationRequest(context, phoneNumber, EnumLocationType.GPS, contactName).execute();
				}
			});
			alertDialog.show();
		} else {
			new SendUpdateIndividualLocationRequest(context, phoneNumber, EnumLocationType.GPS, contactName).execute();
		}
	}

	/**
	 * Asks the server to get one member's location in the selected group. isUserRegistered has
	 * three states: true or false as returned by the server, or null after any exception, and
	 * onPostExecute picks a dialog or a toast from it. It is an inner class so it can use the
	 * enclosing service's userService and lookups.
	 */
	protected class SendUpdateIndividualLocationRequest extends AsyncTask<Void, Void, Void> {
		private ProgressDialog progressDialog;
		private String resultMessage;
		private Boolean isUserRegistered=false;
		private Context context;
		private String phoneNumber;
		private EnumLocationType enumLocationType;
		private String contactName;
		
		public SendUpdateIndividualLocationRequest(Context context, String phoneNumber, EnumLocationType enumLocationType, String contactName) {
			this.context=context;
			this.phoneNumber=phoneNumber;
			this.enumLocationType=enumLocationType;
			this.contactName=contactName;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Indeterminate progress dialog naming the contact and location type. onPostExecute
			// dismisses it whatever the outcome.
			progressDialog = ProgressDialog.show(context, context.getString(R.string.please_wait),
					context.getString(R.string.fetching_individual_location_in_group, contactName, enumLocationType.getString(context)), true);
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			try {
				SharedPreferences sharedPref = context.getSharedPreferences("COOL_DIAN_SHARED_PREFERRENCES", Context.MODE_PRIVATE);
				RestTemplate restTemplate=new MapyouRestTemplate(MapyouAndroidConstants.LONG_TIME_OUT_FOR_SERVER_READ_DATA);
				// The member is looked up in the group stored under SELECTED_GROUP_ID; with
				// nothing stored, the default 0 is used as the group id.
				final Long selectedGroupId = sharedPref.getLong("SELECTED_GROUP_ID", 0L);
				User user = userService.getOrCreateUserByPhoneNumber(phoneNumber);
				GroupMember groupMember = getGroupMemberByUserIdAndGroupId(user.getId(), selectedGroupId);
				// A missing member is thrown as an exception so the catch below treats it the same
				// as a network failure, with the could-not-reach-server message.
				if(groupMember==null) {
					throw new RuntimeException("Can not find group member by groupId = " + selectedGroupId + "; phoneNumber = " + phoneNumber);
				} else {
					// The path ends with the member's server id and the type name, for example
					// .../update_individual_location_in_group_request/42/GPS; a null type becomes
					// the text null. The Boolean body becomes isUserRegistered.
					isUserRegistered=restTemplate.getForObject(MapyouAndroidCommonUtils.getFullURL(context, "/mapyou_china/webservice/group_location/update_individual_location_in_group_request") + "/" + 
							groupMember.groupMemberIdOnServer + "/" + (enumLocationType==null ? null : enumLocationType.name()),
							Boolean.class);
					resultMessage=context.getString(R.string.successfully_send_group_update_request);
				}
			} catch(Exception e) {
				// Every failure lands here, including the missing-member case; setting null marks
				// the run as an error for onPostExecute.
				Log.e("MAPYOU_ANDROID", "Can not connect to Server when trying to fetch individual location in group!", e);
				isUserRegistered=null;
				resultMessage=context.getString(R.string.could_not_reach_server);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);
			progressDialog.dismiss();
			// Only an explicit false shows the not-registered dialog. Both true and null show
			// resultMessage as a toast, and resultMessage holds either the success text or the
			// could-not-reach-server text.
			if(isUserRegistered!=null && (!isUserRegistered)) {
				MapyouAndroidCommonUtils.getAndSetupInfoDialog(context,
						null, context.getString(R.string.info_user_not_register_title), context.getString(R.string.info_show_user_not_register_content, contactName, phoneNumber)).show();
			} else {
				Toast.makeText(context, resultMessage, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * The member icon that currently shows the selection border, and its bitmap from before the
	 * border was added. Both are set together in setupWrapperBorderForMemberWithoutLocations and
	 * cleared together in unselectAllMembersWithoutLocations.
	 */
	public ImageView selectedMemberWithoutLocationImageView=null;
	public Bitmap selectedMemberWithoutLocationBeforeSelectBitmap=null;
	
	/**
	 * Fills the strip with icons for members without a location: the container is emptied first,
	 * bitmaps are built in the background, and views are added on the UI thread. For a null or
	 * empty list nothing more runs, so the strip stays empty and the scroll view keeps its current
	 * visibility.
	 */
	public void setupNonLocationMemberList(final SherlockFragmentActivity activity, final View groupLocationHeader,
			final List<ContactAddressInfo> contactAddressInfoList, final LinearLayout groupMemberLinearLayout, final View groupMemberScrollView, final Handler onClickNonLocationMemberHandler) {
		groupMemberLinearLayout.removeAllViews();
		if(contactAddressInfoList!=null && contactAddressInfoList.size()!=0) {
			new AsyncTask<Void, Void, Void>() {
				// Both maps are keyed by the index in contactAddressInfoList, so each bitmap can
				// be matched with its member in onPostExecute.
				Map<Integer, Bitmap> bitmapMap=new HashMap<Integer, Bitmap>();
				Map<Integer, ContactAddressInfo> contactAddressInfoMap=new HashMap<Integer, ContactAddressInfo>();
				@Override
				protected Void doInBackground(Void... params) {
					for(int i=0;i<contactAddressInfoList.size();i++) {
						final ContactAddressInfo contactAddressInfo=contactAddressInfoList.get(i);
						// A member counts as having no location when the lat of its location
						// object is null.
						if(contactAddressInfo.getGroupMemberLocation().lat==null) {
							// needTriangleOval false and isViewed null give the white border and,
							// when a date is set, the time label, but no triangle, oval or red
							// point.
							bitmapMap.put(i, getContactImageBitmap(activity, contactAddressInfo.getPhotoIcon(), contactAddressInfo.getContactName(), contactAddressInfo.getPhoneNumber(), 
									contactAddressInfo.getGroupMemberLocation().createdDate, false, null));
							contactAddressInfoMap.put(i, contactAddressInfo);
						}
					}
					return null;
				}
				
				@Override
				protected void onPostExecute(Void result) {
					// HashMap iteration does not follow index order, so icons can appear in a
					// different order from the member list.
					for(Map.Entry<Integer, Bitmap> entry : bitmapMap.entrySet()) {
						final ContactAddressInfo contactAddressInfo=contactAddressInfoMap.get(entry.getKey());
						// If this member's icon is already in the container, break ends the whole
						// loop, so entries after it in this pass are not added either.
						if(isChildAlreadyExistInGroupMemberLinearLayout(groupMemberLinearLayout, contactAddressInfo.getUserId())) {
							break;
						}
						// The scroll view is made visible only when an icon is actually about to
						// be added.
						groupMemberScrollView.setVisibility(View.VISIBLE);
						final LinearLayout linearLayout=new LinearLayout(activity);
						LinearLayout.LayoutParams lineLayoutParams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						lineLayoutParams.setMargins(0, 0, MapyouAndroidCommonUtils.convertDpToPixel(activity, 3), 0);
						linearLayout.setLayoutParams(lineLayoutParams);
						// The userId tag is what isChildAlreadyExistInGroupMemberLinearLayout
						// compares against.
						linearLayout.setTag(contactAddressInfo.getUserId());
						ImageView imageView=new ImageView(activity);
						imageView.setImageBitmap(entry.getValue());
						linearLayout.addView(imageView);
						groupMemberLinearLayout.addView(linearLayout);
						// A click does four things in order: it switches the header to this
						// member, shows the first-use hint or a toast with the name, moves the
						// selection border onto this icon, and sends message 0 to the caller's
						// handler.
						imageView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								String phoneNumber=contactAddressInfo.getPhoneNumber();
								String contactName=contactAddressInfo.getContactName();
								setupIndividualLocationMenuButton(activity, groupLocationHeader, phoneNumber, contactName, contactAddressInfo.getGroupMemberId());
								displayDialogForMembersWithoutLocations(activity, contactName);
								setupWrapperBorderForMemberWithoutLocations(activity, (ImageView) v);
								onClickNonLocationMemberHandler.sendEmptyMessage(0);
							}
						});
					}
				}
			}.execute();
		}
	}

	/**
	 * Looks for a child whose tag equals userId. Long.equals is true only for another Long with
	 * the same value, so children tagged with other types never match. Returns false for a null
	 * container or id.
	 */
	private boolean isChildAlreadyExistInGroupMemberLinearLayout(LinearLayout groupMemberLinearLayout, Long userId) {
		boolean found=false;
		if(groupMemberLinearLayout!=null && userId!=null) {
			int childcount=groupMemberLinearLayout.getChildCount();
			for (int i=0; i < childcount; i++) {
				View v=groupMemberLinearLayout.getChildAt(i);
				if(v.getTag().equals(userId)) {
					return true;
				}
			}
		}
		return found;
	}
	
	/**
	 * Moves the selection border. The previous icon gets its saved plain bitmap back, then this
	 * icon's current bitmap is saved and replaced with a bordered copy. Clicking the same icon
	 * twice restores its plain bitmap first, so the new border is drawn on the plain bitmap and
	 * not on top of the old border.
	 */
	protected void setupWrapperBorderForMemberWithoutLocations(SherlockFragmentActivity activity, ImageView imageView) {
		if(selectedMemberWithoutLocationImageView!=null && selectedMemberWithoutLocationBeforeSelectBitmap!=null) {
			selectedMemberWithoutLocationImageView.setImageBitmap(selectedMemberWithoutLocationBeforeSelectBitmap);
		}
		selectedMemberWithoutLocationImageView=imageView;
		// The view must hold a BitmapDrawable, as set by setImageBitmap in
		// setupNonLocationMemberList; any other drawable fails this cast.
		Bitmap bm=((BitmapDrawable) imageView.getDrawable()).getBitmap();
		Bitmap photoIconWithBorder=MapyouAndroidCommonUtils.addBorder(bm, MapyouAndroidConstants.MEMBER_WITHOUT_LOCATION_PHOTO_ICON_BORDER_SIZE, activity.getResources().getColor(R.color.holo_blue_light));
		selectedMemberWithoutLocationBeforeSelectBitmap=bm;
		imageView.setImageBitmap(photoIconWithBorder);
	}

	/** Puts the highlighted member-without-location icon back to its plain bitmap and forgets the selection. */
	public void unselectAllMembersWithoutLocations() {
		if(selectedMemberWithoutLocationImageView!=null && selectedMemberWithoutLocationBeforeSelectBitmap!=null) {
			selectedMemberWithoutLocationImageView.setImageBitmap(selectedMemberWithoutLocationBeforeSelectBitmap);
		}
		selectedMemberWithoutLocationImageView=null;
		selectedMemberWithoutLocationBeforeSelectBitmap=null;
	}

	/**
	 * Same one-time pattern as clickGPSLocationMenu: the first call shows the hint and defers the
	 * name toast to the positive button, which clears the flag. Later calls only show the toast.
	 */
	protected void displayDialogForMembersWithoutLocations(final Context context, final String contactName) {
		final SharedPreferences sharedPref=context.getSharedPreferences("COOL_DIAN_SHARED_PREFERRENCES", Context.MODE_PRIVATE);
		if(sharedPref.getBoolean("SHARED_PREFERRENCE_FIRST_MEMBER_ICON_WITHOUT_LOCATION", true)) {
			final AlertDialog alertDialog=MapyouAndroidCommonUtils.getAndSetupInfoDialog(context, null, R.string.info_member_without_location_title, R.string.info_member_without_location_content);
			alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.got_it), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					alertDialog.dismiss();
					SharedPreferences.Editor sharedPrefEditor=sharedPref.edit();
					sharedPrefEditor.putBoolean("SHARED_PREFERRENCE_FIRST_MEMBER_ICON_WITHOUT_LOCATION", false);
					sharedPrefEditor.commit();
					Toast.makeText(context, contactName, Toast.LENGTH_SHORT).show();
				}
			});
			alertDialog.show();
		} else {
			Toast.makeText(context, contactName, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Uses the contact photo when there is one, otherwise a generated icon. It is scaled to the
	 * marker size given by the dp constants, then decorated by getCombinedMarkerIconBitmap.
	 */
	public Bitmap getContactImageBitmap(Context context, Bitmap photoIcon, String contactName, String phoneNumber, Date locationCreatedDate, boolean needTriangleOval, Boolean isViewed) {
		Bitmap bitmap=(photoIcon==null) ? getMarkerIconByContactName(context, contactName, phoneNumber) : photoIcon;
		int targetPhotoWidthForMarkerInMapPX=MapyouAndroidCommonUtils.convertDpToPixel(context, MapyouAndroidConstants.TARGET_PHOTO_WIDTH_FOR_MARKER_IN_MAP_DP);
		int targetPhotoHeightForMarkerInMapPX=MapyouAndroidCommonUtils.convertDpToPixel(context, MapyouAndroidConstants.TARGET_PHOTO_HEIGHT_FOR_MARKER_IN_MAP_DP);
		return getCombinedMarkerIconBitmap(context, locationCreatedDate, MapyouAndroidCommonUtils.resizeImageForImageView(bitmap, targetPhotoWidthForMarkerInMapPX, targetPhotoHeightForMarkerInMapPX), needTriangleOval, isViewed);
	}
	
	/**
	 * Returns the placeholder image when the name is null, blank or equal to the phone number,
	 * which is the value getLatestContactAddressInfo stores when the phone book has no match.
	 * Otherwise it inflates the round layout with the name's first character (for example A for
	 * Anna) and renders it to a bitmap.
	 */
	private Bitmap getMarkerIconByContactName(Context context, String contactName, String phoneNumber) {
		Bitmap bitmap;
		if(contactName==null || contactName.trim().equals("") || contactName.equals(phoneNumber)) {
			bitmap=BitmapFactory.decodeResource(context.getResources(), R.drawable.person_image_empty);
		} else {
			View firstCharacterView=LayoutInflater.from(context).inflate(R.layout.round_first_character_image, null);
			TextView textView=(TextView) firstCharacterView.findViewById(R.id.character_view_text);
			textView.setText(contactName.substring(0, 1));
			bitmap=MapyouAndroidCommonUtils.getBitmapFromView(firstCharacterView);
		}
		return bitmap;
	}
	
	/**
	 * Layers decorations on the icon. The white border is always added, and when createdDate is
	 * null the bordered icon is returned as it is. Otherwise it adds the optional triangle and
	 * oval, then either the new badge or an ago label joined on the left, then the red point for
	 * unviewed rows. currentDate is read once, so the age test and the label text use the same
	 * instant.
	 */
	private Bitmap getCombinedMarkerIconBitmap(Context context, Date createdDate, Bitmap markerIconBitmap, boolean needTriangleOval, Boolean isViewed) {
		Date currentDate=new Date();
		Bitmap photoIconWithBorder=MapyouAndroidCommonUtils.addBorder(markerIconBitmap, MapyouAndroidConstants.MAP_MARKER_PHOTO_ICON_BORDER_SIZE, Color.WHITE);
		if(createdDate!=null) {
			int pixelTriangleWidth=MapyouAndroidCommonUtils.convertDpToPixel(context, MapyouAndroidConstants.MAP_MARKER_LOCATOR_TRIANGLE_WIDTH_DP);
			int pixelTriangleHeight=MapyouAndroidCommonUtils.convertDpToPixel(context, MapyouAndroidConstants.MAP_MARKER_LOCATOR_TRIANGLE_HEIGHT_DP);
			int pixelOvalWidth=MapyouAndroidCommonUtils.convertDpToPixel(context, MapyouAndroidConstants.MAP_MARKER_LOCATOR_OVAL_WIDTH_DP);
			int pixelOvalHeight=MapyouAndroidCommonUtils.convertDpToPixel(context, MapyouAndroidConstants.MAP_MARKER_LOCATOR_OVAL_HEIGHT_DP);
			if(needTriangleOval) {
				Bitmap triangleOvalBitmap=MapyouAndroidCommonUtils.drawTriangleAndOval(context, pixelTriangleWidth, pixelTriangleHeight, pixelOvalWidth, pixelOvalHeight);
				photoIconWithBorder=MapyouAndroidCommonUtils.combineImages(photoIconWithBorder, triangleOvalBitmap, EnumAlign.CENTER);
			}
			
			Bitmap timeLableBitmap;
			// locations younger than one minute get the "new" label instead of a time text
			if(currentDate.before(new Date(createdDate.getTime() + MapyouAndroidConstants.NEW_MARKER_THRESH_HOLD_MINI_SECOND))) {
				timeLableBitmap=BitmapFactory.decodeResource(context.getResources(), R.drawable.new_icon);
				photoIconWithBorder=MapyouAndroidCommonUtils.combineImages(timeLableBitmap, photoIconWithBorder, EnumAlign.LEFT);
			} else {
				// The label is the rough elapsed time from createdDate to now followed by the ago
				// string, drawn at 9 dp with the accent colours.
				String timeAgo=MapyouAndroidCommonUtils.getRoughTimeTextByTime(context, MapyouAndroidCommonUtils.getTimeDifferenceByDates(createdDate, currentDate)) +  context.getString(R.string.ago);
				int textColor=context.getResources().getColor(R.color.accent_10);
				int backgroundColor=context.getResources().getColor(R.color.accent_20);
				int textSize=MapyouAndroidCommonUtils.convertDpToPixel(context, 9);
				timeLableBitmap=MapyouAndroidCommonUtils.drawText(timeAgo, textSize, textColor, backgroundColor);
				photoIconWithBorder=MapyouAndroidCommonUtils.combineImages(timeLableBitmap, photoIconWithBorder, EnumAlign.LEFT);
			}
			
			// Only an explicit false adds the red point; null (as passed from the member strip)
			// and true leave it off. The red point is placed using both the label bitmap and the
			// combined icon.
			if(isViewed!=null && (!isViewed)) {
				int targetRedpointWidthPX = MapyouAndroidCommonUtils.convertDpToPixel(context, 13);
				int targetRedpointHeightPX = MapyouAndroidCommonUtils.convertDpToPixel(context, 13);
				Bitmap redpoint=MapyouAndroidCommonUtils.resizeImageForImageView(
						BitmapFactory.decodeResource(context.getResources(), R.drawable.redpoint), targetRedpointWidthPX, targetRedpointHeightPX);
				photoIconWithBorder=MapyouAndroidCommonUtils.combineImagesWithRedpoit(redpoint, timeLableBitmap, photoIconWithBorder);
			}
		}
		return photoIconWithBorder;
	}
	
	/**
	 * Fills the map popup according to the record type: voice shows a fixed 60 dp speaker image,
	 * image shows the small photo file sized from the screen, message shows the text in the
	 * address view, and location shows the title and formatted address. enumGrMemLocType must not
	 * be null, because a switch on a null enum throws NullPointerException.
	 */
	public View setupInfoWindow(Context context, ViewGroup infoWindow,  String title, String address, GroupMemberLocation.EnumGrMemLocType enumGrMemLocType, 
			String fileName, String messaging, int marginBottomDp) {
		TextView titleView=((TextView) infoWindow.findViewById(R.id.map_popup_title));
		TextView addressView=((TextView) infoWindow.findViewById(R.id.map_popup_address));
		ImageView imageView=((ImageView) infoWindow.findViewById(R.id.map_popup_image));
		switch(enumGrMemLocType) {
		// The empty cases fall through, so VOICE shares the GROUP_VOICE branch; IMAGE and
		// GROUP_MESSAGE pair up the same way.
		case VOICE:
			
		case GROUP_VOICE:
			titleView.setVisibility(View.GONE);
			addressView.setVisibility(View.GONE);
			imageView.setVisibility(View.VISIBLE);
			imageView.setImageResource(R.drawable.voice_3_grey);
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			imageView.setLayoutParams(new LinearLayout.LayoutParams(
					MapyouAndroidCommonUtils.convertDpToPixel(context, 60), 
					MapyouAndroidCommonUtils.convertDpToPixel(context, 60)));
			break;
		case IMAGE:
			
		case GROUP_IMAGE:
			int[] phoneScreenSize=MapyouAndroidCommonUtils.getPhoneScreenSize(context);
			// Screen width and height are each divided by the same ratio, so the photo box keeps
			// the screen's aspect ratio.
			int smallPhotoWidth = phoneScreenSize[0]/MapyouAndroidConstants.RESIZE_PHOTO_TO_SMALL_RATIO_FOR_DISPLAY;
			int smallPhotoHeight = phoneScreenSize[1]/MapyouAndroidConstants.RESIZE_PHOTO_TO_SMALL_RATIO_FOR_DISPLAY;
			imageView.setLayoutParams(new LinearLayout.LayoutParams(smallPhotoWidth, smallPhotoHeight));
			titleView.setVisibility(View.GONE);
			addressView.setVisibility(View.GONE);
			imageView.setVisibility(View.VISIBLE);
			// Loads the small variant, named fileName plus _small.jpg, the same suffix the upload
			// and delete methods use.
			Bitmap imageBitmap=MapyouAndroidCommonUtils.getBitmapFromImageFile(MapyouAndroidCommonUtils.getFileByFileName(context,
					fileName + "_small.jpg"));
			imageView.setImageBitmap(imageBitmap);
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			break;
		case GROUP_MESSAGE:
			
		case MESSAGE:
			titleView.setVisibility(View.GONE);
			addressView.setVisibility(View.VISIBLE);
			imageView.setVisibility(View.GONE);
			addressView.setText(messaging);
			break;
		case LOCATION:
			titleView.setVisibility(View.VISIBLE);
			addressView.setVisibility(View.VISIBLE);
			imageView.setVisibility(View.GONE);
			titleView.setText(title);
			addressView.setText(MapyouAndroidCommonUtils.getAddressText(context, address));
			break;
		default:
			break;
		}
		LinearLayout layout=(LinearLayout) infoWindow.findViewById(R.id.map_popup_container);
		int leftRightPaddingPixel=MapyouAndroidCommonUtils.convertDpToPixel(context, 10);
		int topPaddingPixel=MapyouAndroidCommonUtils.convertDpToPixel(context, 5);
		int bottomPaddingPixel=MapyouAndroidCommonUtils.convertDpToPixel(context, 10);
		// Bottom padding never drops below 20 px: if 10 dp converts to 15 px, 20 is used, while
		// denser screens keep their larger converted value.
		bottomPaddingPixel = (bottomPaddingPixel<20) ? 20 : bottomPaddingPixel;
		layout.setPadding(leftRightPaddingPixel, topPaddingPixel, leftRightPaddingPixel, bottomPaddingPixel);
		View wholeContainer = infoWindow.findViewById(R.id.map_popup_whole_container);
		// marginBottomDp becomes the outer container's bottom padding after conversion to pixels.
		wholeContainer.setPadding(0, 0, 0, 
				MapyouAndroidCommonUtils.convertDpToPixel(context, marginBottomDp));
		return infoWindow;
	}

	/**
	 * Builds a cursor loader over one member's history: single and group messages, images and
	 * voice, plus LOCATION rows only when they have both coordinates.
	 */
	public Loader<Cursor> getCursorLoaderForAllMessagingAndLocationsByGroupMemberId(Context context, Long groupMemberId, int pageNumber) {
		String selection="groupMemberId = " + groupMemberId + " AND (" + 
				"enumGrMemLocType = 'MESSAGE' " + 
				"OR enumGrMemLocType = 'GROUP_MESSAGE' " + 
				"OR enumGrMemLocType = 'IMAGE' " + 
				"OR enumGrMemLocType = 'GROUP_IMAGE' " + 
				"OR enumGrMemLocType = 'VOICE' " +
				"OR enumGrMemLocType = 'GROUP_VOICE' " +
				"OR (enumGrMemLocType = 'LOCATION' AND lat IS NOT NULL AND lng IS NOT NULL) " +
				"  )";
		// The window size n is the offset constant times pageNumber, so each page asks for a
		// larger window that still contains the earlier pages. With n = 40 and 50 matching rows,
		// the clause reads LIMIT 50 - 40, 40, which skips the 10 oldest rows. With 30 rows the
		// offset is -10, which SQLite treats as zero, so all 30 are returned.
		Integer requestNumberOfMessaging=MapyouAndroidConstants.NUMBER_OF_MESSAGING_LOCATION_HISTORY_OFFSET*pageNumber;
		// takes the newest requestNumberOfMessaging rows while keeping ascending order
		String sortOrder="createdDate ASC LIMIT (SELECT COUNT(*) FROM GroupMemberLocation WHERE "+ selection +") - " + requestNumberOfMessaging + ", " + requestNumberOfMessaging;
		String[] projection={
				"Id as _id",
				"groupMemberId",
				"isSentOut",
				"message",
				"lat", 
				"lng", 
				"radius", 
				"address", 
				"enumLocationType",
				"createdDate as created_date",
				"enumGrMemLocType",
				"enumSendStatus",
				"fileName"
				};
		return new CursorLoader(context, ContentProvider.createUri(GroupMemberLocation.class, null), projection, selection, null, sortOrder);
	}
	
	/**
	 * Group version of the loader above, filtering over every member of the group. Returns null
	 * when the group has no members, so callers must handle a null loader.
	 */
	public Loader<Cursor> getCursorLoaderForAllMessagingAndLocationsByGroupId(Context context, Long groupId, int pageNumber) {
		Loader<Cursor> loader=null;
		List<GroupMember> groupMemberList=getGroupMemberListByGroupId(groupId);
		if(groupMemberList==null || groupMemberList.size()==0) {
			
		} else {
			StringBuilder groupMemberIdsSb=new StringBuilder("(");
			for(GroupMember groupMember : groupMemberList) {
				groupMemberIdsSb.append(groupMember.getId() + ",");
			}
			// Drops the trailing comma: for member ids 8, 5 and 3 the builder goes from (8,5,3, to
			// (8,5,3 and then to (8,5,3).
			groupMemberIdsSb.replace(groupMemberIdsSb.length()-1, groupMemberIdsSb.length(), "");
			groupMemberIdsSb.append(")");
			String selection="groupMemberId in " + groupMemberIdsSb +" AND (" + 
					"enumGrMemLocType = 'MESSAGE' " + 
					"OR enumGrMemLocType = 'GROUP_MESSAGE' " + 
					"OR enumGrMemLocType = 'IMAGE' " + 
					"OR enumGrMemLocType = 'GROUP_IMAGE' " + 
					"OR enumGrMemLocType = 'VOICE' " +
					"OR enumGrMemLocType = 'GROUP_VOICE' " +
					"OR (enumGrMemLocType = 'LOCATION' AND lat IS NOT NULL AND lng IS NOT NULL))";
			Integer requestNumberOfMessaging=MapyouAndroidConstants.NUMBER_OF_MESSAGING_LOCATION_HISTORY_OFFSET*pageNumber;
			// The count subquery repeats the whole selection, so the window offset is computed
			// over this group's matching rows only.
			String sortOrder="createdDate ASC LIMIT (SELECT COUNT(*) FROM GroupMemberLocation WHERE "+ selection +") - " + requestNumberOfMessaging + ", " + requestNumberOfMessaging;
			String[] projection={
					"Id as _id",
					"groupMemberId",
					"isSentOut",
					"message",
					"lat", 
					"lng", 
					"radius", 
					"address", 
					"enumLocationType",
					"createdDate as created_date",
					"enumGrMemLocType",
					"enumSendStatus",
					"fileName"
					};
			loader=new CursorLoader(context, ContentProvider.createUri(GroupMemberLocation.class, null), projection, selection, null, sortOrder);
		}
		return loader;
	}
	
	/**
	 * Counts rows of the messaging table that match the caller's where-clause, which is appended
	 * as it stands. It must be non-empty SQL, since the statement already ends in where.
	 */
	public int getNumOfMessaging(Context context, String selection) {
		DatabaseHelper dbHelper = DatabaseHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		Cursor countCursor= db.rawQuery("select count(*) from messaging where " + selection, null);
		// count(*) always yields exactly one row, so moveToFirst lands on it and column 0 holds
		// the count.
		countCursor.moveToFirst();
		int count= countCursor.getInt(0);
		countCursor.close();
		return count;
	}
	
	/**
	 * Merges two sources for one user: messaging rows with a non-null isSentOut, typed message,
	 * and located rows of any group member record belonging to the user, typed location with
	 * isSentOut 0 and an empty message. UNION removes rows that are identical in every column.
	 */
	public Cursor generateMessageAndLocationHistoryCursorByPageNumberAndUserId(Context context, Long userId, int pageNumber) {
		Integer requestNumber=MapyouAndroidConstants.NUMBER_OF_MESSAGING_LOCATION_HISTORY_OFFSET*pageNumber;
		String allMessageLocationHistorySql = " select "
				+ "createdDate as created_date, "
				+ "address, "
				+ "lat, "
				+ "lng, "
				+ "radius, "
				+ "isSentOut, "
				+ "enumLocationType, "
				+ "message, "
				+ "'message' as type "
			+ "from messaging "
			+ "where isSentOut IS NOT NULL "
				+ "AND userId = " + userId + " "
			+ "union "
			+ "select "
				+ "gml.createdDate as created_date, "
				+ "address, "
				+ "lat, "
				+ "lng, "
				+ "radius, "
				+ "0 as isSentOut, "
				+ "enumLocationType, "
				+ "'' as message, "
				+ "'location' as type "
			+ "from groupmemberlocation gml "
			+ "inner join groupmember gm "
				+ "on gm.Id = gml.groupMemberId "
			+ "where lat is not null "
				+ "and lng is not null "
				+ "and gm.userId = " + userId;
		// Orders the merged rows newest first, skips count - n rows and returns up to n more, with
		// both placeholders bound to n. With 50 rows and n = 40 it skips 10 and returns rows 11 to
		// 50 of the newest-first list. The caller owns the returned cursor and must close it.
		String sql = "select * from " + 
				"(" + allMessageLocationHistorySql + ")" +
				" order by created_date desc LIMIT (select count(*) from " +
				"(" + allMessageLocationHistorySql + "))" +
				" - ?, ?;";
		DatabaseHelper dbHelper=DatabaseHelper.getInstance(context);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		return db.rawQuery(sql, new String[] {requestNumber.toString(), requestNumber.toString()});
	}
	
	/**
	 * Stores an outgoing record with isSentOut true, status IN_PROGRESS and the caller's date. A
	 * null or zero lat, lng or radius is stored as null, so lat 0.0 and lng 0.0 are saved with no
	 * position and stay out of the queries that require both coordinates. messageOrFileName goes
	 * into fileName for image and voice types, into message for message types, and is dropped for
	 * LOCATION.
	 */
	public GroupMemberLocation saveGroupMemberLocation(Long groupMemberId, Double lat, Double lng, Float radius, String address, EnumLocationType enumLocationType, String messageOrFileName, 
			GroupMemberLocation.EnumGrMemLocType enumGrMemLocType, Date currentDate) {
		GroupMemberLocation groupMemberLocation=new GroupMemberLocation();
		groupMemberLocation.groupMemberId=groupMemberId;
		groupMemberLocation.lat=(lat==null || lat==0) ? null : lat;
		groupMemberLocation.lng=(lng==null || lng==0) ? null : lng;
		groupMemberLocation.radius=(radius==null || radius==0) ? null : radius;
		groupMemberLocation.address=address;
		groupMemberLocation.enumLocationType=enumLocationType;
		groupMemberLocation.isSentOut=true;
		groupMemberLocation.enumGrMemLocType=enumGrMemLocType;
		groupMemberLocation.createdDate=currentDate;
		groupMemberLocation.enumSendStatus=GroupMemberLocation.EnumSendStatus.IN_PROGRESS;
		switch(enumGrMemLocType) {
		case IMAGE:
			
		case VOICE:
			
		case GROUP_IMAGE:
			
		case GROUP_VOICE:
			groupMemberLocation.fileName=messageOrFileName;
			break;
		case GROUP_MESSAGE:
		case MESSAGE:
			groupMemberLocation.message=messageOrFileName;
			break;
		default:
			break;
		}
		groupMemberLocation.save();
		return groupMemberLocation;
	}
	
	/**
	 * Latest received located row chosen by highest Id, whereas getLatestContactAddressInfo orders
	 * by createdDate.
	 */
	public GroupMemberLocation getLastGroupMemberLocationWithLatLngByGroupMember(Long groupMemberId) {
		return daoGroupMemberLocation.getSingleObjectFromDB("groupMemberId=" + groupMemberId + 
				" AND lat IS NOT NULL AND lng IS NOT NULL AND isSentOut = 0", "Id DESC", GroupMemberLocation.class);
	}

	/**
	 * Scans groups in DAO order and each group's members newest first, and the labelled break
	 * leaves both loops at the first member with this user's id. Returns null for a null user or
	 * when nothing matches.
	 */
	public GroupMember getLocationGroupMemberByUser(User user) {
		GroupMember member=null;
		if(user==null) {
			
		} else {
			List<LocationGroup> allLocationGroups=getAllLocationGroups();
			if(allLocationGroups!=null) {
				searching: for(LocationGroup locationGroup : allLocationGroups) {
					List<GroupMember> groupMemberList=getGroupMemberListByGroupId(locationGroup.getId());
					if(groupMemberList!=null) {
						for(GroupMember groupMember : groupMemberList) {
							Long userIdInGroupMember=groupMember.userId;
							if(user.getId().equals(userIdInGroupMember)) {
								member=groupMember;
								break searching;
							}
						}
					}
				}
			}
		}
		return member;
	}
	
	/**
	 * Marks one row as viewed and saves it; an unknown id is ignored.
	 */
	public void updateIsViewedByGroupMemberLocationId(Long groupMemberLocationId) {
		GroupMemberLocation groupMemberLocation=getGroupMemberLocationById(groupMemberLocationId);
		if(groupMemberLocation!=null) {
			groupMemberLocation.isViewed=true;
			groupMemberLocation.save();
		}
	}
	
	/**
	 * Finds rows with the same message text and the exact createdDate in milliseconds;
	 * removeAndClearGroupMemberLocation treats these as copies of one group message.
	 * sqlEscapeString wraps the text in single quotes and doubles inner quotes, so it's becomes
	 * 'it''s', and String.valueOf turns a null message into the text null. createdDate must not be
	 * null.
	 */
	public List<GroupMemberLocation> getGroupMessageListByMessageAndCreatedDate(String message, Date createdDate) {
		return daoGroupMemberLocation.getMultipleObjectsFromDB("message=" + DatabaseUtils.sqlEscapeString(String.valueOf(message)) + " AND createdDate = " + createdDate.getTime(), "Id asc",
				GroupMemberLocation.class);
	}
	
	public List<GroupMemberLocation> getGroupMessageListByFileNameAndCreatedDate(String fileName, Date createdDate) {
		return daoGroupMemberLocation.getMultipleObjectsFromDB("fileName=" + DatabaseUtils.sqlEscapeString(String.valueOf(fileName)) + " AND createdDate = " + createdDate.getTime(), "Id asc",
				GroupMemberLocation.class);
	}

	/**
	 * Sends an image message as a multipart form with the account key, position fields as text
	 * (empty for null) and the large and small jpg files. Group sends target the server id of the
	 * group stored under SELECTED_GROUP_ID, and single sends target the member's server id. The
	 * exchange blocks, so it has to run off the UI thread.
	 */
	public void uploadImageMessageToServer(Context context, Double lat, Double lng, String address, Float radius, EnumLocationType enumLocationType,
			String fileName, Boolean isGroupMessaging, Long groupMemberId) {
		SharedPreferences sharedPref = context.getSharedPreferences("COOL_DIAN_SHARED_PREFERRENCES", Context.MODE_PRIVATE);
		HttpHeaders requestHeader=new HttpHeaders();
		requestHeader.setContentType(MediaType.MULTIPART_FORM_DATA);
		MultiValueMap urlVariables=new LinkedMultiValueMap();
		urlVariables.add("userId", String.valueOf(sharedPref.getLong("SHARED_PREFERRENCE_MY_ACCOUNT_PRIMARY_KEY", 0L)));
		urlVariables.add("lat", lat==null ? "" : lat.toString());
		urlVariables.add("lng", lng==null ? "" : lng.toString());
		urlVariables.add("address", address==null ? "" : address);
		urlVariables.add("radius", radius==null ? "" : radius.toString());
		urlVariables.add("enumLocationType", enumLocationType==null ? "" : enumLocationType.name());
		// The files are fileName plus _large.jpg and _small.jpg, the same pattern setupInfoWindow
		// and removeAndClearGroupMemberLocation use.
		Resource imageLarge=new FileSystemResource(MapyouAndroidCommonUtils.getExternalFilePath(context, fileName + "_large.jpg"));
		urlVariables.add("uploadedImageLarge", imageLarge);
		Resource imageSmall=new FileSystemResource(MapyouAndroidCommonUtils.getExternalFilePath(context, fileName + "_small.jpg"));
		urlVariables.add("uploadedImageSmall", imageSmall);
		
		String url;
		// isGroupMessaging is unboxed here, so it must not be null.
		if(isGroupMessaging) {
			urlVariables.add("groupId", getGroupById(sharedPref.getLong("SELECTED_GROUP_ID", 0L)).groupIdOnServer.toString());
			url="/mapyou_china/webservice/messaging/sendGroupPhoto";
		} else {
			urlVariables.add("groupMemberId", getGroupMemberById(groupMemberId).groupMemberIdOnServer.toString());
			url="/mapyou_china/webservice/messaging/sendPhoto";
		}
		HttpEntity requestEntity=new HttpEntity(urlVariables, requestHeader);
		RestTemplate restTemplate = new MapyouRestTemplate(MapyouAndroidConstants.LONG_TIME_OUT_FOR_SERVER_READ_DATA);
		// The response body is read as a String and not used; RestTemplate exceptions reach the
		// caller.
		restTemplate.exchange(MapyouAndroidCommonUtils.getFullURL(context, url), HttpMethod.POST, requestEntity, String.class);
	}

	/**
	 * Same flow as the image upload, but with one voice file whose name the caller passes with its
	 * extension already attached, sent to the voice endpoints.
	 */
	public void uploadVoiceMessageToServer(Context context, Double lat, Double lng, String address, Float radius, EnumLocationType enumLocationType, 
			String fileNameWithExtension, Boolean isGroupMessaging, Long groupMemberId) {
		SharedPreferences sharedPref = context.getSharedPreferences("COOL_DIAN_SHARED_PREFERRENCES", Context.MODE_PRIVATE);
		HttpHeaders requestHeader=new HttpHeaders();
		requestHeader.setContentType(MediaType.MULTIPART_FORM_DATA);
		MultiValueMap urlVariables=new LinkedMultiValueMap();
		urlVariables.add("userId", String.valueOf(sharedPref.getLong("SHARED_PREFERRENCE_MY_ACCOUNT_PRIMARY_KEY", 0L)));
		urlVariables.add("lat", lat==null ? "" : lat.toString());
		urlVariables.add("lng", lng==null ? "" : lng.toString());
		urlVariables.add("address", address==null ? "" : address);
		urlVariables.add("radius", radius==null ? "" : radius.toString());
		urlVariables.add("enumLocationType", enumLocationType==null ? "" : enumLocationType.name());
		Resource voiceResource=new FileSystemResource(MapyouAndroidCommonUtils.getExternalFilePath(context, fileNameWithExtension));
		urlVariables.add("uploadedVoice", voiceResource);
		
		String url;
		if(isGroupMessaging) {
			urlVariables.add("groupId", getGroupById(sharedPref.getLong("SELECTED_GROUP_ID", 0L)).groupIdOnServer.toString());
			url="/mapyou_china/webservice/messaging/sendGroupVoice";
		} else {
			urlVariables.add("groupMemberId", getGroupMemberById(groupMemberId).groupMemberIdOnServer.toString());
			url="/mapyou_china/webservice/messaging/sendVoice";
		}
		HttpEntity requestEntity=new HttpEntity(urlVariables, requestHeader);
		RestTemplate restTemplate = new MapyouRestTemplate(MapyouAndroidConstants.LONG_TIME_OUT_FOR_SERVER_READ_DATA);
		restTemplate.exchange(MapyouAndroidCommonUtils.getFullURL(context, url), HttpMethod.POST, requestEntity, String.class);
	}

	/**
	 * No file is attached, so the form is URL-encoded instead of multipart; the text travels in
	 * the message field.
	 */
	public void uploadMessagingToServer(Context context, Double lat, Double lng, String address, Float radius, EnumLocationType enumLocationType, String messageText,
			Boolean isGroupMessaging, Long groupMemberId) {
		SharedPreferences sharedPref = context.getSharedPreferences("COOL_DIAN_SHARED_PREFERRENCES", Context.MODE_PRIVATE);
		HttpHeaders requestHeader=new HttpHeaders();
		requestHeader.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
		MultiValueMap urlVariables=new LinkedMultiValueMap();
		urlVariables.add("userId", String.valueOf(sharedPref.getLong("SHARED_PREFERRENCE_MY_ACCOUNT_PRIMARY_KEY", 0L)));
		urlVariables.add("message", messageText);
		urlVariables.add("lat", lat==null ? "" : lat.toString());
		urlVariables.add("lng", lng==null ? "" : lng.toString());
		urlVariables.add("address", address==null ? "" : address);
		urlVariables.add("radius", radius==null ? "" : radius.toString());
		urlVariables.add("enumLocationType", enumLocationType==null ? "" : enumLocationType.name());
		
		String url;
		if(isGroupMessaging) {
			urlVariables.add("groupId", getGroupById(sharedPref.getLong("SELECTED_GROUP_ID", 0L)).groupIdOnServer.toString());
			url="/mapyou_china/webservice/messaging/sendGroupMessage";
		} else {
			urlVariables.add("groupMemberId", getGroupMemberById(groupMemberId).groupMemberIdOnServer.toString());
			url="/mapyou_china/webservice/messaging/sendMessage";
		}
		HttpEntity requestEntity=new HttpEntity(urlVariables, requestHeader);
		RestTemplate restTemplate = new MapyouRestTemplate(MapyouAndroidConstants.LONG_TIME_OUT_FOR_SERVER_READ_DATA);
		restTemplate.exchange(MapyouAndroidCommonUtils.getFullURL(context, url), HttpMethod.POST, requestEntity, String.class);
	}

	/**
	 * Fetches the full message text by the record's server id using the short read timeout. The
	 * call blocks until the server answers or times out.
	 */
	public String getLargeMessageFromServer(Context context, Long groupMemberLocationIdOnServer) {
		RestTemplate restTemplate = new MapyouRestTemplate(MapyouAndroidConstants.SHORT_TIME_OUT_FOR_SERVER_READ_DATA);
		String largeMessageUrl = MapyouAndroidCommonUtils.getFullURL(context, "/mapyou_china/webservice/messaging/getLargeMessage") +
				"/" + groupMemberLocationIdOnServer;
		return restTemplate.getForObject(largeMessageUrl, String.class);
	}

	/**
	 * Deletes a record and its media files. Single images and voice remove their files and then
	 * the row. Group kinds remove the files once and then every row sharing the file name (or
	 * message text) and createdDate, which includes this row. MESSAGE, LOCATION and any other type
	 * fall through to default and delete only the row.
	 */
	public void removeAndClearGroupMemberLocation(Context context, Long groupMemberLocationId) {
		GroupMemberLocation groupMemberLocation=getGroupMemberLocationById(groupMemberLocationId);
		if(groupMemberLocation!=null) {
			switch(groupMemberLocation.enumGrMemLocType) {
			case IMAGE:
				MapyouAndroidCommonUtils.removeFiles(context, groupMemberLocation.fileName + "_small.jpg",
						groupMemberLocation.fileName + "_large.jpg");
				groupMemberLocation.delete();
				break;
			case VOICE:
				// The voice file on disk is fileName plus .3gp here, while
				// uploadVoiceMessageToServer receives the name with its extension already
				// attached.
				MapyouAndroidCommonUtils.removeFiles(context, groupMemberLocation.fileName + ".3gp");
				groupMemberLocation.delete();
				break;
			case GROUP_IMAGE:
				MapyouAndroidCommonUtils.removeFiles(context, groupMemberLocation.fileName + "_small.jpg",
						groupMemberLocation.fileName + "_large.jpg");
				removeGroupMemberLocationInList(getGroupMessageListByFileNameAndCreatedDate(groupMemberLocation.fileName, groupMemberLocation.createdDate));
				break;
			case GROUP_VOICE:
				MapyouAndroidCommonUtils.removeFiles(context, groupMemberLocation.fileName + ".3gp");
				removeGroupMemberLocationInList(getGroupMessageListByFileNameAndCreatedDate(groupMemberLocation.fileName, groupMemberLocation.createdDate));
				break;
			case GROUP_MESSAGE:
				removeGroupMemberLocationInList(getGroupMessageListByMessageAndCreatedDate(groupMemberLocation.message, groupMemberLocation.createdDate));
				break;
			case MESSAGE:
				
			case LOCATION:
				
			default:
				groupMemberLocation.delete();
				break;
			}
		}
	}

	private void removeGroupMemberLocationInList(List<GroupMemberLocation> groupMemberLocationList) {
		if(groupMemberLocationList!=null) {
			for(GroupMemberLocation groupMemberLocation : groupMemberLocationList) {
				groupMemberLocation.delete();
			}
		}
	}

	/**
	 * Sets the status on each row and saves it. A non-null currentTime also replaces createdDate,
	 * which moves the rows in the date-sorted loaders; later group-copy lookups by createdDate
	 * must then use the new time.
	 */
	public void updateSendStatus(GroupMemberLocation.EnumSendStatus status, List<GroupMemberLocation> groupMemberLocationList, Date currentTime) {
		if(groupMemberLocationList!=null) {
			for(GroupMemberLocation groupMemberLocation : groupMemberLocationList) {
				groupMemberLocation.enumSendStatus = status;
				if(currentTime!=null) {
					groupMemberLocation.createdDate=currentTime;
				}
				groupMemberLocation.save();
			}
		}
	}
	
	/**
	 * Starts playing a voice file and cycles the speaker icon through four frames, returning a
	 * handler that stops the animation when any message is sent to it. It must be called on a
	 * thread with a Looper, normally the UI thread, because both handlers bind to the calling
	 * thread and set images from it.
	 */
	public Handler playVoiceInMessageHistoryActivity(final ImageView voiceImage, final MediaPlayer mPlayer, final String absoluteFilePathWithExtension, final int voice_0, final int voice_1, final int voice_2, final int voice_3) {
		voiceImage.setImageResource(voice_0);
		final Handler handler=new Handler();
		//used to define voice animation thread
		final Thread thread=new Thread() {
			Integer currentResourse=0;
			@Override
			public void run() {
				switch(currentResourse) {
				case 0:
					voiceImage.setImageResource(voice_0);
					currentResourse=1;
					break;
				case 1:
					voiceImage.setImageResource(voice_1);
					currentResourse=2;
					break;
				case 2:
					voiceImage.setImageResource(voice_2);
					currentResourse=3;
					break;
				case 3:
					voiceImage.setImageResource(voice_3);
					currentResourse=0;
					break;
				default:
					break;
				}
				handler.postDelayed(this, 300L);
			}
		};
		// The first frame change comes 300 ms after the call.
		handler.postDelayed(thread, 300L);
		
		//used to interrupt voice animation
		final Handler voiceAnimationInteruptedHandler=new Handler() {
			// The flag makes stopping happen once: a second message, for example from both the
			// caller and the completion listener, does nothing.
			boolean isAnimationStopped=false;
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if(!isAnimationStopped) {
					// Removing the callback ends the repost loop, and voice_3 is left as the
					// resting frame.
					handler.removeCallbacks(thread);
					voiceImage.setImageResource(voice_3);
					isAnimationStopped=true;
				}
			}
		};
		
		// The end of playback stops the animation through the same handler that is returned to the
		// caller.
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				voiceAnimationInteruptedHandler.sendEmptyMessage(0);
			}
		});
		
		//start to play voice
		new AsyncTask<Void, Void, Void>() {
			Boolean hasError=false;
			@Override
			protected Void doInBackground(Void... params) {
				// setDataSource, prepare and start run off the UI thread. Only IOException is
				// caught here; other exception types are not handled in this task.
				try {
					mPlayer.setDataSource(absoluteFilePathWithExtension);
					mPlayer.prepare();
					mPlayer.start();
					hasError=false;
				} catch(IOException e) {
					hasError=true;
					Log.e("MAPYOU_ANDROID", "Error when play voice!", e);
				}
				return null;
			}
			@Override
			protected void onPostExecute(Void aVoid) {
				super.onPostExecute(aVoid);
				// On failure the animation stops with voice_3 showing, the same end state as a
				// normal stop. isAnimationStopped stays false, so a later stop message still runs
				// its body.
				if(hasError) {
					handler.removeCallbacks(thread);
					voiceImage.setImageResource(voice_3);
				}
			}
		}.execute();
		
		return voiceAnimationInteruptedHandler;
	}
	
}
