/*
 * Holds one contact's ids, name, phone number, photo bitmap, a group member location and a
 * marker-bunch flag, with plain accessors and a field-by-field copy method.
 */
package com.belvebex.mapyou.lib.android.domain;

import android.graphics.Bitmap;

import com.belvebex.mapyou.lib.android.domain.entity.GroupMemberLocation;

public class ContactAddressInfo {
	
    Long userId;
    Long groupMemberId;
    String contactName;
    String phoneNumber;
    Bitmap photoIcon;
    GroupMemberLocation groupMemberLocation;
    /**
     * Defaults to false, but the setter can still store null, and the getter then returns null as
     * is.
     */
    Boolean isMarkerInBunch = false;
    
	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	public Long getGroupMemberId() {
		return groupMemberId;
	}

	public void setGroupMemberId(Long groupMemberId) {
		this.groupMemberId = groupMemberId;
	}

	public String getContactName() {
		return contactName;
	}

	public void setContactName(String contactName) {
		this.contactName = contactName;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public Bitmap getPhotoIcon() {
		return photoIcon;
	}

	public void setPhotoIcon(Bitmap photoIcon) {
		this.photoIcon = photoIcon;
	}

	/**
	 * Creates an empty location on first read and keeps it, so this getter never returns null even
	 * if the setter was never called.
	 */
	public GroupMemberLocation getGroupMemberLocation() {
		if(groupMemberLocation == null){
			groupMemberLocation = new GroupMemberLocation();
		}
		return groupMemberLocation;
	}

	public void setGroupMemberLocation(GroupMemberLocation groupMemberLocation) {
		this.groupMemberLocation = groupMemberLocation;
	}

	public Boolean getIsMarkerInBunch() {
		return isMarkerInBunch;
	}

	public void setIsMarkerInBunch(Boolean isMarkerInBunch) {
		this.isMarkerInBunch = isMarkerInBunch;
	}

	/**
	 * Builds a new instance instead of calling Object.clone, copying the ids, strings and bitmap
	 * reference as they are; isMarkerInBunch is not copied, so the copy always starts at false.
	 */
	@Override
	public ContactAddressInfo clone() throws CloneNotSupportedException {
		ContactAddressInfo cloned = new ContactAddressInfo();
		cloned.userId = this.userId;
		cloned.groupMemberId = this.groupMemberId;
		cloned.contactName = this.contactName;
		cloned.phoneNumber = this.phoneNumber;
		cloned.photoIcon = this.photoIcon;
		// The location is read through the lazy getter, so one never set is copied as empty.
		cloned.groupMemberLocation = this.getGroupMemberLocation().clone();
		return cloned;
	}
    
}
