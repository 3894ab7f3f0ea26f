/*
 * Pairs each address display mode with the integer the preferences keep.
 */
package com.belvebex.mapyou.lib.android.domain;

/**
 * How the other side's address is shown during a call. The int value is the option's position in the string
 * array show_address_as_array and is what the preferences store.
 */
public enum EnumShowAddressAs {

	/**
	 * Values 0 to 2 follow the array order; a new mode must take the next free position.
	 */
	MAP_AND_TEXT(0), TEXT_ONLY(1), NONE(2);

	private final int valueInt;

	private EnumShowAddressAs(int valueInt) {
		this.valueInt = valueInt;
	}

	public int getValueInt() {
		return valueInt;
	}
}
