/*
 * Holds one phone-number row of the phone book as plain strings. A contact with several numbers
 * gives several instances that share a display name but differ in id.
 */
package com.belvebex.mapyou.lib.android.domain;

/**
 * One phone number row of the phone book (id is the data row _ID).
 */
public class Contacts {

	String id;
	String phoneNumber;
	String displayName;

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

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
}
