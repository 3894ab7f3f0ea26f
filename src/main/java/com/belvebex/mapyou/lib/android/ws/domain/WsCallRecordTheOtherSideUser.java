/*
 * Read-only holder filled from the server's JSON by field name. It has no setters; both values are
 * boxed and may be null when the JSON leaves them out.
 */
package com.belvebex.mapyou.lib.android.ws.domain;

/**
 * Server answer to a call event: the id of this side's call record on the server and the user on the other
 * side (JSON; the field names are the keys).
 */
public class WsCallRecordTheOtherSideUser {

	Long myCallRecordId;
	WsUser theOtherSideUser;

	public Long getMyCallRecordId() {
		return myCallRecordId;
	}

	public WsUser getTheOtherSideUser() {
		return theOtherSideUser;
	}
}
