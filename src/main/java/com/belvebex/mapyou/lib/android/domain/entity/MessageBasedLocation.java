/*
 * ActiveAndroid table of location requests sent to a contact by phone number.
 * MessageBasedLocationService reads it through a list loader that renames Id and createdDate.
 */
package com.belvebex.mapyou.lib.android.domain.entity;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.belvebex.mapyou.lib.android.domain.EnumLocationType;

import java.util.Date;

/**
 * A request for one contact's location; the location fields stay null until the answer arrives.
 */
@Table(name = "MessageBasedLocation")
public class MessageBasedLocation extends Model {

	@Column(name = "requesteePhoneNumber")
	public String requesteePhoneNumber;

	@Column(name = "createdDate")
	public Date createdDate;

	@Column(name = "messageBasedLocationIdOnServer")
	public Long messageBasedLocationIdOnServer;

	@Column(name = "address")
	public String address;

	@Column(name = "lat")
	public Double lat;

	@Column(name = "lng")
	public Double lng;

	@Column(name = "radius")
	public Float radius;

	/**
	 * Kind of the answered position; it stays null until the answer arrives, like the other
	 * location columns.
	 */
	@Column(name = "enumLocationType")
	public EnumLocationType enumLocationType;

	public MessageBasedLocation() {
		super();
	}
}
