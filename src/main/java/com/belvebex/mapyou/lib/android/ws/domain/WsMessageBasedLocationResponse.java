/*
 * Read-only holder for the server's JSON answer to one location request. Both values are boxed and
 * may be null when the JSON leaves them out; the status enum is nested here, so callers name it
 * through this class.
 */
package com.belvebex.mapyou.lib.android.ws.domain;

/**
 * Server answer to a location request for one contact (JSON; the field names are the keys, the status travels
 * as the constant's name).
 */
public class WsMessageBasedLocationResponse {

	public enum EnumMessageBasedLocationResponseStatus {
		SUCCEED, USER_NOT_REGISTERED, SERVER_ERROR
	}

	EnumMessageBasedLocationResponseStatus messageBasedLocationResponseStatusEnum;
	Long messageBasedLocationIdOnServer;

	public EnumMessageBasedLocationResponseStatus getMessageBasedLocationResponseStatusEnum() {
		return messageBasedLocationResponseStatusEnum;
	}

	public Long getMessageBasedLocationIdOnServer() {
		return messageBasedLocationIdOnServer;
	}
}
