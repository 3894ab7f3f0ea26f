/*
 * Stand-in for Tencent XG push's XGPushRegisterResult: the outcome of a registration, carrying the
 * device token that the backend addresses pushes to.
 */
package com.tencent.android.tpush;

/**
 * XG's class also carries the account and device id; here only the token is kept.
 */
public class XGPushRegisterResult {

	private final String token;

	public XGPushRegisterResult(String token) {
		this.token = token;
	}

	public String getToken() {
		return token;
	}
}
