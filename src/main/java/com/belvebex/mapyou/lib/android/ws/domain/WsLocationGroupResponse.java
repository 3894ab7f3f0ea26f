/*
 * Read-only holder for the server's JSON answer about a group, with boxed values that may be null.
 * The getter returns the member map itself, so a caller that changes it changes this object.
 */
package com.belvebex.mapyou.lib.android.ws.domain;

import java.util.Date;
import java.util.Map;

/**
 * Server answer to a new group (JSON; the field names are the keys). groupMemberMap maps each member's id on
 * the server to the member's phone number.
 */
public class WsLocationGroupResponse {

	Long groupIdOnServer;
	String groupName;
	Date createdDate;
	Map<Long, String> groupMemberMap;

	public Long getGroupIdOnServer() {
		return groupIdOnServer;
	}

	public String getGroupName() {
		return groupName;
	}

	public Date getCreatedDate() {
		return createdDate;
	}

	public Map<Long, String> getGroupMemberMap() {
		return groupMemberMap;
	}
}
