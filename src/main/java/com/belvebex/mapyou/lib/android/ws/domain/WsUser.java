/*
 * Read-only, serializable holder for a user from the server's JSON. It can be passed in Intents or
 * Bundles as a Serializable.
 */
package com.belvebex.mapyou.lib.android.ws.domain;

import java.io.Serializable;

/**
 * A user as the server returns it (JSON; the field names are the keys). isAutoCreate is true for users the
 * server created for a number that has not registered.
 */
public class WsUser implements Serializable {

	/**
	 * A fixed value keeps saved instances readable by builds whose fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	Long id;
	String phoneNumber;
	/**
	 * Boxed Booleans may be null as well as true or false, so callers that unbox them must check
	 * first.
	 */
	Boolean isAutoCreate;
	Boolean isCompany;

	public Long getId() {
		return id;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public Boolean getIsAutoCreate() {
		return isAutoCreate;
	}

	public Boolean getIsCompany() {
		return isCompany;
	}
}
