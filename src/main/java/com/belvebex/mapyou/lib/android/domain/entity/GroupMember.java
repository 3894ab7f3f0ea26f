/*
 * An ActiveAndroid row linking a User to a LocationGroup through their local ids, together with
 * the server's id for the same membership. Test enableNotification with Boolean.FALSE.equals
 * rather than by unboxing, because a null value must read as on.
 */
package com.belvebex.mapyou.lib.android.domain.entity;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.io.Serializable;
import java.util.Date;

/**
 * Membership of a local user in a local location group. groupId and userId are local ids of LocationGroup and
 * User. A null enableNotification means notifications are on.
 */
@Table(name = "GroupMember")
public class GroupMember extends Model implements Serializable {

	private static final long serialVersionUID = 1L;

	@Column(name = "groupId")
	public Long groupId;

	@Column(name = "userId")
	public Long userId;

	@Column(name = "groupMemberIdOnServer")
	public Long groupMemberIdOnServer;

	@Column(name = "createdDate")
	public Date createdDate;

	@Column(name = "enableNotification")
	public Boolean enableNotification;

	public GroupMember() {
		super();
	}
}
