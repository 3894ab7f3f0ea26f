/*
 * Declares two constants for broadcast kinds, with no behavior attached.
 */
package com.belvebex.mapyou.lib.android.domain;

public enum EnumBroadcastType {
	
	BROADCAST_START_LOC_CLIENT, BROADCAST_STOP_LOC_CLIENT;

}
