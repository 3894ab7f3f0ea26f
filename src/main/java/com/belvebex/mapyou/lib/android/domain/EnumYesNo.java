/*
 * Stores yes as 0 and no as 1, so a stored 0 means yes, which is the reverse of the usual
 * boolean-as-int convention.
 */
package com.belvebex.mapyou.lib.android.domain;

/**
 * A yes/no preference. The int value is the option's position in the string array yes_no_array and is what the
 * preferences store.
 */
public enum EnumYesNo {

	YES(0), NO(1);

	private final int valueInt;

	private EnumYesNo(int valueInt) {
		this.valueInt = valueInt;
	}

	public int getValueInt() {
		return valueInt;
	}
}
