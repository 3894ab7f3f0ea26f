/*
 * Shows the groups through a CursorAdapter fed by a loader that onResume restarts, so the list is
 * fresh on every return. mRecordIdsToDelete is the shared selection: row taps toggle ids in it,
 * bindView paints rows from it, and changeAppearance and setupMenuItemsVisibility derive the
 * title, colours and menu from it. Deleting copies the selection into
 * DeleteLocationGroupAsyncTask, which talks to the server in the background and, when done, clears
 * the selection and reloads the list. Back and the up button leave selection mode before they
 * leave the screen.
 */
package com.belvebex.mapyou.lib.android.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.belvebex.mapyou.lib.R;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;
import com.belvebex.mapyou.lib.android.domain.entity.LocationGroup;
import com.belvebex.mapyou.lib.android.http.MapyouRestTemplate;
import com.belvebex.mapyou.lib.android.service.GroupLocationService;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Group management. Lists the groups with name and creation date. Tapping a row marks it; with
 * marked rows the groups can be deleted (on the server, then locally) and a single marked group
 * renamed. The arrow of a row adds members to that group, and the add item creates a new group.
 */
public class GroupListActivity extends AbstractBaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm";

	private GroupLocationService groupLocationService = GroupLocationService.getInstance();

	ListView listView;

	GroupListAdapter groupListAdapter;

	/**
	 * Null until the options menu is built; setupMenuItemsVisibility checks each one, so it may
	 * run earlier.
	 */
	MenuItem addRecordMenuItem;
	MenuItem removeRecordMenuItem;
	MenuItem editRecordMenuItem;

	/**
	 * Local ids of the marked groups. A non-empty list means the screen is in selection mode.
	 */
	List<Long> mRecordIdsToDelete = new LinkedList<Long>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setTitle(R.string.manage_group);

		setContentView(R.layout.group_list);

		listView = (ListView) findViewById(android.R.id.list);
		// The empty view shows in place of the list while the cursor has no rows.
		listView.setEmptyView(findViewById(android.R.id.empty));
		// Lets focusable child views inside the rows take focus, as the container and the arrow
		// carry their own click listeners.
		listView.setItemsCanFocus(true);
		groupListAdapter = new GroupListAdapter(this);
		listView.setAdapter(groupListAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Loads the list; a rename or a new group made on another screen shows up when coming back.
		getSupportLoaderManager().restartLoader(0, null, this);
	}

	/**
	 * Loader id 0 is the only one used; the service supplies a loader over all groups.
	 */
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return groupLocationService.getCursorLoaderForAllGroupListRecord(this);
	}

	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// swapCursor does not close the old cursor; the loader owns and closes it.
		groupListAdapter.swapCursor(cursor);
	}

	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the cursor before the loader closes it, so the adapter never reads a closed one.
		groupListAdapter.swapCursor(null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.manage_group_list_menu, menu);
		addRecordMenuItem = menu.findItem(R.id.add_record);
		removeRecordMenuItem = menu.findItem(R.id.remove_record);
		editRecordMenuItem = menu.findItem(R.id.edit_record);
		setupMenuItemsVisibility();
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		if (itemId == R.id.add_record) {
			startActivity(new Intent(this, AddNewGroupActivity.class));
			return true;
		} else if (itemId == R.id.edit_record) {
			// Renaming needs exactly one marked group; any other count consumes the tap and does
			// nothing.
			if (mRecordIdsToDelete.size() == 1) {
				Intent intent = new Intent(this, EditLocationGroupActivity.class);
				// The id is read into the intent before restoreScreenToViewPage clears the list,
				// and the screen is back in view mode when the user returns.
				intent.putExtra("GROUP_ID", mRecordIdsToDelete.get(0).longValue());
				restoreScreenToViewPage();
				startActivity(intent);
			}
			return true;
		} else if (itemId == R.id.remove_record) {
			if (!mRecordIdsToDelete.isEmpty()) {
				// Passes a copy, so the task's list is decoupled from the selection the screen
				// keeps changing.
				new DeleteLocationGroupAsyncTask(new ArrayList<Long>(mRecordIdsToDelete)).execute();
			}
			return true;
		} else if (itemId == android.R.id.home && checkIfInDeletePageMode()) {
			return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && checkIfInDeletePageMode()) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Has a side effect: when groups are marked it leaves selection mode and returns true.
	 */
	private boolean checkIfInDeletePageMode() {
		if (!mRecordIdsToDelete.isEmpty()) {
			restoreScreenToViewPage();
			return true;
		}
		return false;
	}

	private void restoreScreenToViewPage() {
		// notifyDataSetChanged rebinds the rows on screen, and bindView paints them from the now
		// empty list.
		mRecordIdsToDelete.clear();
		groupListAdapter.notifyDataSetChanged();
		changeAppearance();
	}

	/**
	 * Toggles one group and updates the title, colours and menu for the new selection.
	 */
	public void toggleRecord(View view, Long recordId) {
		// recordId is a Long, so remove(Object) is called, matching by value rather than by list
		// position.
		if (mRecordIdsToDelete.contains(recordId)) {
			mRecordIdsToDelete.remove(recordId);
			view.setBackgroundResource(android.R.color.transparent);
		} else {
			mRecordIdsToDelete.add(recordId);
			view.setBackgroundResource(R.drawable.item_checked);
		}
		changeAppearance();
	}

	private void changeAppearance() {
		if (mRecordIdsToDelete.isEmpty()) {
			getSupportActionBar().setTitle(R.string.manage_group);
			getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.banner_header));
			if (abTitle != null)
				abTitle.setTextColor(getResources().getColor(R.color.accent_23));
		} else {
			// E.g. two marked groups put 2 into the selected_record format, on a red bar.
			getSupportActionBar().setTitle(getString(R.string.selected_record, mRecordIdsToDelete.size()));
			getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.holo_red_light));
			if (abTitle != null)
				abTitle.setTextColor(getResources().getColor(android.R.color.white));
		}
		setupMenuItemsVisibility();
	}

	/**
	 * Add shows while nothing is marked; delete with any marked group; rename with exactly one.
	 */
	private void setupMenuItemsVisibility() {
		if (addRecordMenuItem != null)
			addRecordMenuItem.setVisible(mRecordIdsToDelete.isEmpty());
		if (removeRecordMenuItem != null)
			removeRecordMenuItem.setVisible(!mRecordIdsToDelete.isEmpty());
		if (editRecordMenuItem != null)
			editRecordMenuItem.setVisible(mRecordIdsToDelete.size() == 1);
	}

	/**
	 * Deletes each group on the server first and locally only after the server accepted it, so a
	 * failed request keeps the group. The stored selected group moves off a deleted one.
	 */
	class DeleteLocationGroupAsyncTask extends AsyncTask<Void, Void, Boolean> {

		private final List<Long> groupIdsForDelete;
		private ProgressDialog progressDialog;

		DeleteLocationGroupAsyncTask(List<Long> groupIdsForDelete) {
			this.groupIdsForDelete = groupIdsForDelete;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Indeterminate dialog, shown on the UI thread before the background work starts;
			// onPostExecute dismisses it.
			progressDialog = ProgressDialog.show(GroupListActivity.this, getString(R.string.please_wait), getString(R.string.deleting_group), true);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Starts true and turns false on any failure; the loop goes on with the other groups.
			boolean isSuccess = true;
			for (Long groupId : groupIdsForDelete) {
				LocationGroup locationGroup = groupLocationService.getGroupById(groupId);
				// A group no longer stored locally is skipped and does not count as a failure.
				if (locationGroup == null) {
					continue;
				}
				try {
					MultiValueMap<String, String> variables = new LinkedMultiValueMap<String, String>();
					// The server knows the group by its own id, as for updateGroupName.
					variables.add("groupId", locationGroup.groupIdOnServer.toString());
					MapyouRestTemplate rest = new MapyouRestTemplate(MapyouAndroidConstants.LONG_TIME_OUT_FOR_SERVER_READ_DATA);
					rest.exchange(MapyouAndroidCommonUtils.getFullURL(GroupListActivity.this, "/mapyou_china/webservice/group_location/deleteGroup"),
							HttpMethod.POST, rest.getHttpEntity(variables, MediaType.APPLICATION_FORM_URLENCODED), String.class);
					groupLocationService.deleteGroupById(groupId);
				} catch (Exception e) {
					Log.e("MAPYOU_ANDROID", "Error in class DeleteLocationGroupAsyncTask, method doInBackground: ", e);
					isSuccess = false;
				}
			}
			// Runs after the whole loop, failures included, so it sees the groups that were really
			// removed.
			moveSelectedGroupOffDeletedGroups();
			return isSuccess;
		}

		/**
		 * If the selected group is gone, the first remaining group is selected instead; with no
		 * group left the key is removed.
		 */
		private void moveSelectedGroupOffDeletedGroups() {
			// A missing key reads as 0 and is looked up like any other id.
			Long selectedGroupId = sharedPref.getLong("SELECTED_GROUP_ID", 0L);
			if (groupLocationService.getGroupById(selectedGroupId) == null) {
				List<LocationGroup> remainingGroups = groupLocationService.getAllLocationGroups();
				if (remainingGroups != null && !remainingGroups.isEmpty()) {
					// The first in the order getAllLocationGroups returns them.
					editor.putLong("SELECTED_GROUP_ID", remainingGroups.get(0).getId());
				} else {
					editor.remove("SELECTED_GROUP_ID");
				}
				// Commits only when the selection had to move; a selected group that still exists
				// leaves the preferences untouched.
				editor.commit();
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Runs on the UI thread after doInBackground, so it can touch the dialog, the toasts
			// and the loader.
			progressDialog.dismiss();
			if (result) {
				Toast.makeText(GroupListActivity.this, R.string.delete_group_successfully, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(GroupListActivity.this, R.string.could_not_reach_server, Toast.LENGTH_SHORT).show();
			}
			// Selection mode ends on success and failure alike; the reload then shows which groups
			// are really left.
			restoreScreenToViewPage();
			getSupportLoaderManager().restartLoader(0, null, GroupListActivity.this);
		}
	}

	private class GroupListAdapter extends CursorAdapter {

		GroupListAdapter(Context context) {
			// No cursor at start and no auto-requery; the loader supplies the cursors.
			super(context, null, false);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
			// Inflates one row and caches its child views in a ViewHolder tag so bindView skips
			// findViewById.
			View view = getLayoutInflater().inflate(R.layout.list_item_group_list, viewGroup, false);
			ViewHolder viewHolder = new ViewHolder();
			viewHolder.container = view.findViewById(R.id.group_list_container);
			viewHolder.groupNameTextView = (TextView) view.findViewById(R.id.title);
			viewHolder.createdDateTextView = (TextView) view.findViewById(R.id.snippet);
			viewHolder.addMemberView = view.findViewById(R.id.group_list_navigation_next);
			view.setTag(viewHolder);
			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			final ViewHolder viewHolder = (ViewHolder) view.getTag();
			// The adapter needs an _id column; this id is the one marked in mRecordIdsToDelete and
			// passed as GROUP_ID.
			final Long groupId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
			viewHolder.groupNameTextView.setText(cursor.getString(cursor.getColumnIndexOrThrow("groupName")));
			int createdDateIndex = cursor.getColumnIndexOrThrow("createdDate");
			// A null createdDate shows an empty text; otherwise the stored value is read as epoch
			// milliseconds and formatted with DATE_PATTERN.
			viewHolder.createdDateTextView.setText(cursor.isNull(createdDateIndex) ? ""
					: MapyouAndroidCommonUtils.getFormatedDisplayDateByPattern(new Date(cursor.getLong(createdDateIndex)), DATE_PATTERN));
			// Recycled rows keep the previous row's background, so it is set for every bind.
			viewHolder.container.setBackgroundResource(mRecordIdsToDelete.contains(groupId) ? R.drawable.item_checked : android.R.color.transparent);
			// Listeners are set again on every bind, so a recycled row always acts on the groupId
			// of the row it now shows.
			viewHolder.container.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					toggleRecord(v, groupId);
				}
			});
			viewHolder.addMemberView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(GroupListActivity.this, PhoneBookListForGroupMemberListActivity.class);
					// Passed as a primitive long under GROUP_ID, the same key the rename screen
					// gets.
					intent.putExtra("GROUP_ID", groupId.longValue());
					startActivity(intent);
				}
			});
		}

		/**
		 * Child views of one row, found once in newView and reused on every bind.
		 */
		private class ViewHolder {
			View container;
			TextView groupNameTextView;
			TextView createdDateTextView;
			View addMemberView;
		}
	}
}
