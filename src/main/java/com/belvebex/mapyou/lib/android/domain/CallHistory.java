/*
 * Carries one call-log entry with every column kept as text, so callers must parse the type, the
 * duration and the millisecond date themselves. Duration has a setter but no getter in this class.
 */
package com.belvebex.mapyou.lib.android.domain;

/**
 * One entry of the phone's call log, as text: id is CallLog _ID, type is CallLog TYPE, createdDate is the
 * call time in epoch milliseconds.
 */
public class CallHistory {

	String id;
	String phoneNumber;
	String duration;
	String type;
	String createdDate;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(String createdDate) {
		this.createdDate = createdDate;
	}
}
