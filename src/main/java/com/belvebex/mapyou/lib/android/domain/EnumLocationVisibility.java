/*
 * Maps each visibility choice to the integer stored in preferences, and back again.
 */
package com.belvebex.mapyou.lib.android.domain;

/**
 * Who may see this user's location during a call. The int value is the option's position in the string
 * array location_visibility_array and is what the preferences store.
 */
public enum EnumLocationVisibility {

	/**
	 * These ints must stay in step with the array order: 0 is the first option and 2 is the third.
	 */
	PHONE_BOOK(0), TRUST_LIST(1), EVERYONE(2);

	private final int valueInt;

	private EnumLocationVisibility(int valueInt) {
		this.valueInt = valueInt;
	}

	public int getValueInt() {
		return valueInt;
	}

	/** The constant saved as valueInt, or null when no constant has that value. */
	public static EnumLocationVisibility getEnumByInteger(int valueInt) {
		// A linear scan over the constants: getEnumByInteger(1) gives TRUST_LIST, while
		// getEnumByInteger(5) matches nothing and falls through.
		for (EnumLocationVisibility e : values()) {
			if (e.valueInt == valueInt) {
				return e;
			}
		}
		return null;
	}
}
