/*
 * A write-only payload: the setters fill it and Gson reads the package-private fields by
 * reflection, so renaming a field renames a JSON key. For example, groupName "Family" serializes
 * as {"groupName":"Family",...}.
 */
package com.belvebex.mapyou.lib.android.domain;

import java.util.List;

/**
 * The new group sent to the server as JSON (Gson); the field names are the JSON keys.
 */
public class GroupObjectSentToServer {

	long userIdOnServer;
	String groupName;
	List<String> phoneNumberList;

	public void setUserIdOnServer(long userIdOnServer) {
		this.userIdOnServer = userIdOnServer;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public void setPhoneNumberList(List<String> phoneNumberList) {
		this.phoneNumberList = phoneNumberList;
	}
}
