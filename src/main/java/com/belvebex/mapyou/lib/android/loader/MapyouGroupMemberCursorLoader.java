/*
 * Builds an in-memory MatrixCursor in loadInBackground. It takes the members of groupId from
 * GroupLocationService and looks up each member's User through UserService to fill the phone and
 * name columns.
 */
package com.belvebex.mapyou.lib.android.loader;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.support.v4.content.CursorLoader;

import com.belvebex.mapyou.lib.android.domain.entity.GroupMember;
import com.belvebex.mapyou.lib.android.domain.entity.User;
import com.belvebex.mapyou.lib.android.service.GroupLocationService;
import com.belvebex.mapyou.lib.android.service.UserService;

import java.util.List;

/**
 * Loads the members of one local group, newest first, one row per member: _id (the member's id),
 * groupId, userId, phoneNumber and fullName of the member's user, and createdDate in epoch
 * milliseconds. A null group id loads an empty cursor.
 */
public class MapyouGroupMemberCursorLoader extends CursorLoader {

	/**
	 * The order here must match the values passed to addRow; "_id" is the column name
	 * CursorAdapter requires.
	 */
	public static final String[] COLUMNS = new String[] { "_id", "groupId", "userId", "phoneNumber", "fullName",
			"createdDate" };

	private Long groupId;

	public MapyouGroupMemberCursorLoader(Context context, Long groupId) {
		super(context);
		this.groupId = groupId;
	}

	@Override
	public Cursor loadInBackground() {
		// An empty cursor, never null, is returned, so the adapter always gets the expected
		// columns.
		MatrixCursor cursor = new MatrixCursor(COLUMNS);
		if (groupId == null) {
			return cursor;
		}
		List<GroupMember> groupMemberList = GroupLocationService.getInstance().getGroupMemberListByGroupId(groupId);
		// A null list from the service is treated as no members.
		if (groupMemberList == null) {
			return cursor;
		}
		UserService userService = UserService.getInstance();
		for (GroupMember groupMember : groupMemberList) {
			// A member without a userId, or whose user is not found, still gets a row, with null
			// phone and name.
			User user = groupMember.userId == null ? null : userService.getUserById(groupMember.userId);
			// Dates become Long epoch milliseconds because a MatrixCursor holds only plain values.
			cursor.addRow(new Object[] { groupMember.getId(), groupMember.groupId, groupMember.userId,
					user == null ? null : user.phoneNumber, user == null ? null : user.fullName,
					groupMember.createdDate == null ? null : Long.valueOf(groupMember.createdDate.getTime()) });
		}
		return cursor;
	}
}
