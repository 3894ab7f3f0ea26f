/*
 * Holds the result of a phone book lookup by number. contactId, name and number identify the
 * contact, and the two photo bitmaps stay null unless the lookup loaded them.
 */
package com.belvebex.mapyou.lib.android.domain;

import android.graphics.Bitmap;

/**
 * A phone book contact found for a phone number, with its photos when they were asked for.
 */
public class PhoneBookContact {

	/**
	 * Boxed, so it may be null and must be checked before unboxing.
	 */
	Long contactId;
	String displayName;
	String phoneNumber;
	Bitmap thumbnailPhoto;
	/**
	 * A bitmap held here keeps its pixel memory alive for as long as this object is referenced.
	 */
	Bitmap realSizePhoto;

	public Long getContactId() {
		return contactId;
	}

	public void setContactId(Long contactId) {
		this.contactId = contactId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public Bitmap getThumbnailPhoto() {
		return thumbnailPhoto;
	}

	public void setThumbnailPhoto(Bitmap thumbnailPhoto) {
		this.thumbnailPhoto = thumbnailPhoto;
	}

	public void setRealSizePhoto(Bitmap realSizePhoto) {
		this.realSizePhoto = realSizePhoto;
	}
}
