/*
 * ActiveAndroid table of known users, keyed by normalized phone number; being Serializable, a User
 * can be put in an Intent or Bundle.
 */
package com.belvebex.mapyou.lib.android.domain.entity;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.io.Serializable;

/**
 * Local record of a phone number (normalized) seen by the app, with the name and photo path known for it.
 */
@Table(name = "User")
public class User extends Model implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Normalized before storing, so compare it only with normalized numbers;
	 * MapyouGroupMemberCursorLoader reads it into its phoneNumber column.
	 */
	@Column(name = "phoneNumber")
	public String phoneNumber;

	@Column(name = "fullName")
	public String fullName;

	@Column(name = "photoPath")
	public String photoPath;

	public User() {
		super();
	}
}
