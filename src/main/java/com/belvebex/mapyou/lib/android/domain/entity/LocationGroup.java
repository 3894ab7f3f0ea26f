/*
 * ActiveAndroid table of the user's location groups, one row per group holding its server id, name
 * and creation date; toString returns the name so a row can go straight into an adapter.
 */
package com.belvebex.mapyou.lib.android.domain.entity;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.Date;

/**
 * A local location group. groupIdOnServer 0 marks the "manage/create group" pseudo entry of the group spinners.
 */
@Table(name = "LocationGroup")
public class LocationGroup extends Model {

	@Column(name = "groupIdOnServer")
	public Long groupIdOnServer;

	@Column(name = "groupName")
	public String groupName;

	@Column(name = "createdDate")
	public Date createdDate;

	public LocationGroup() {
		super();
	}

	/** Spinner adapters show this text. */
	@Override
	public String toString() {
		// A row whose groupName is unset gives a null label.
		return groupName;
	}
}
