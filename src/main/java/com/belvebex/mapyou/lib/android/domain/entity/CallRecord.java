/*
 * An ActiveAndroid entity whose public fields map one-to-one onto columns of the CallRecord table;
 * the Model base supplies the row id and saving. Positions for both sides stay null until they are
 * known. The two static map file names refer to the same map rendered at a large and a small size.
 */
package com.belvebex.mapyou.lib.android.domain.entity;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.belvebex.mapyou.lib.android.domain.EnumInOut;

import java.io.Serializable;
import java.util.Date;

/**
 * One phone call with the positions of both sides (or a location to show on the map). Null coordinates
 * mean "not known yet". The static map images are bare file names in the app's external files folder.
 */
@Table(name = "CallRecord")
public class CallRecord extends Model implements Serializable {

	private static final long serialVersionUID = 1L;

	@Column(name = "phoneNumber")
	public String phoneNumber;

	@Column(name = "createdDate")
	public Date createdDate;

	/**
	 * ActiveAndroid stores this as the constant's name, so renaming IN or OUT orphans existing
	 * rows.
	 */
	@Column(name = "inOrOut")
	public EnumInOut inOrOut;

	@Column(name = "myLat")
	public Double myLat;

	@Column(name = "myLng")
	public Double myLng;

	/**
	 * Boxed like the coordinates, so a missing value stays null rather than becoming 0.
	 */
	@Column(name = "myRadius")
	public Float myRadius;

	@Column(name = "myAddress")
	public String myAddress;

	@Column(name = "theOtherSideLat")
	public Double theOtherSideLat;

	@Column(name = "theOtherSideLng")
	public Double theOtherSideLng;

	@Column(name = "theOtherSideRadius")
	public Float theOtherSideRadius;

	@Column(name = "theOtherSideAddress")
	public String theOtherSideAddress;

	@Column(name = "staticMapImagePathLarge")
	public String staticMapImagePathLarge;

	@Column(name = "staticMapImagePathSmall")
	public String staticMapImagePathSmall;

	/** _ID of the matching call-log entry. */
	@Column(name = "linkedCallHistoryId")
	public Long linkedCallHistoryId;

	public CallRecord() {
		super();
	}
}
