/*
 * ActiveAndroid table of the items exchanged with group members, where each public field maps to
 * the column of the same name. The two nested enums give an item's kind and the progress of
 * sending it. A row can be serialized, and clone copies it.
 */
package com.belvebex.mapyou.lib.android.domain.entity;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.belvebex.mapyou.lib.android.domain.EnumLocationType;

import java.io.Serializable;
import java.util.Date;

/**
 * One location, text, image or voice item sent to or received from a group member (groupMemberId is the
 * local GroupMember id). isSentOut is true for items this user sent; isViewed false marks an unseen item.
 * fileName is the base name without suffix ("_small.jpg", "_large.jpg", ".3gp").
 */
@Table(name = "GroupMemberLocation")
public class GroupMemberLocation extends Model implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	public enum EnumGrMemLocType {
		LOCATION, MESSAGE, GROUP_MESSAGE, IMAGE, GROUP_IMAGE, VOICE, GROUP_VOICE
	}

	public enum EnumSendStatus {
		IN_PROGRESS, SUCCEED, ERROR
	}

	@Column(name = "groupMemberId")
	public Long groupMemberId;

	@Column(name = "lat")
	public Double lat;

	@Column(name = "lng")
	public Double lng;

	@Column(name = "radius")
	public Float radius;

	@Column(name = "address")
	public String address;

	@Column(name = "enumLocationType")
	public EnumLocationType enumLocationType;

	@Column(name = "createdDate")
	public Date createdDate;

	@Column(name = "isSentOut")
	public Boolean isSentOut;

	@Column(name = "isViewed")
	public Boolean isViewed;

	@Column(name = "enumGrMemLocType")
	public EnumGrMemLocType enumGrMemLocType;

	@Column(name = "enumSendStatus")
	public EnumSendStatus enumSendStatus;

	@Column(name = "message")
	public String message;

	@Column(name = "fileName")
	public String fileName;

	@Column(name = "locationTimeoutIndicator")
	public Boolean locationTimeoutIndicator;

	public GroupMemberLocation() {
		super();
	}

	/** A field-by-field copy that keeps the id, so it stands for the same row. */
	@Override
	public GroupMemberLocation clone() {
		try {
			// Object.clone makes a shallow copy, so the copy shares the same createdDate Date
			// object, and changing that Date in place changes both.
			return (GroupMemberLocation) super.clone();
		} catch (CloneNotSupportedException e) {
			// This cannot happen because the class implements Cloneable; the AssertionError makes
			// it fail loudly if that ever stops being true.
			throw new AssertionError(e);
		}
	}
}
