/*
 * A value key for grouping message rows. Equality and hashing use all three fields, so as a
 * HashMap or HashSet key it collapses the rows of one group message into one entry.
 */
package com.belvebex.mapyou.lib.android.domain;

import java.util.Date;

/**
 * Identifies one group message (text and file name, creation time, direction); rows of the same group message
 * give equal pairs.
 */
public class MessageCreatedDatePair {

	/**
	 * The fields are mutable; changing one after the pair is stored as a map key leaves it in the
	 * wrong hash bucket.
	 */
	String messageAndFileName;
	Date createdDate;
	boolean isSentOut;

	public MessageCreatedDatePair(String messageAndFileName, Date createdDate, boolean isSentOut) {
		this.messageAndFileName = messageAndFileName;
		this.createdDate = createdDate;
		this.isSentOut = isSentOut;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof MessageCreatedDatePair)) {
			return false;
		}
		MessageCreatedDatePair other = (MessageCreatedDatePair) o;
		// The comparison is null-safe: two pairs with null text, the same date and the same
		// direction are equal. Date.equals compares milliseconds, so the rows must carry exactly
		// the same instant.
		return isSentOut == other.isSentOut
				&& (messageAndFileName == null ? other.messageAndFileName == null : messageAndFileName.equals(other.messageAndFileName))
				&& (createdDate == null ? other.createdDate == null : createdDate.equals(other.createdDate));
	}

	@Override
	public int hashCode() {
		int result = messageAndFileName == null ? 0 : messageAndFileName.hashCode();
		result = 31 * result + (createdDate == null ? 0 : createdDate.hashCode());
		// Uses the usual 31-multiplier combination, which stays consistent with equals. Null
		// fields contribute 0, and a sent-out pair adds 1.
		return 31 * result + (isSentOut ? 1 : 0);
	}
}
