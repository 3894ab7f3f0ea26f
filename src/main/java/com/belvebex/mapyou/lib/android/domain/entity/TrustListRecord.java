/*
 * ActiveAndroid table of the trust list, one row per allowed phone number with the contact name
 * shown for it and the time it was added.
 */
package com.belvebex.mapyou.lib.android.domain.entity;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.Date;

/**
 * A phone number (normalized) that may see this user's location.
 */
@Table(name = "TrustListRecord")
public class TrustListRecord extends Model {

	/**
	 * Numbers are stored normalized, so a lookup must normalize a number the same way before
	 * comparing.
	 */
	@Column(name = "phoneNumber")
	public String phoneNumber;

	@Column(name = "contactName")
	public String contactName;

	@Column(name = "createdDate")
	public Date createdDate;

	public TrustListRecord() {
		super();
	}
}
