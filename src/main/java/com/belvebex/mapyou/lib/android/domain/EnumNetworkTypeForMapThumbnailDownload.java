/*
 * Pairs each download option with its stored preference integer. There is no reverse lookup here,
 * so readers compare getValueInt with the stored number.
 */
package com.belvebex.mapyou.lib.android.domain;

/**
 * On which networks map thumbnails are downloaded. The int value is the option's position in the string array
 * network_type_array and is what the preferences store.
 */
public enum EnumNetworkTypeForMapThumbnailDownload {

	/**
	 * Reordering the string array means renumbering these values.
	 */
	WIFI_AND_3G(0), WIFI_ONLY(1);

	private final int valueInt;

	private EnumNetworkTypeForMapThumbnailDownload(int valueInt) {
		this.valueInt = valueInt;
	}

	public int getValueInt() {
		return valueInt;
	}
}
