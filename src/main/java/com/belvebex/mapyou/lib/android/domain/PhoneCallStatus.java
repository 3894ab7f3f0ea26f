/*
 * Carried in an intent extra; the three states follow a call from ring to hang-up.
 */
package com.belvebex.mapyou.lib.android.domain;

/**
 * Phone state sent to the call monitor (extra "CALL_STATUS_KEY"): ringing, in a call, or idle again.
 */
public enum PhoneCallStatus {

	RINGING, OFFHOOK, IDLE;

}
