/*
 * Renaming WIFI or THREE_G changes what the server receives.
 */
package com.belvebex.mapyou.lib.android.domain;

/**
 * Network in use when a call starts; the name is sent to the server in URL paths.
 */
public enum EnumNetworkType {

	WIFI, THREE_G;

}
