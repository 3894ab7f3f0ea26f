/*
 * Stand-in for the AMap location SDK's AMapLocException: the error state carried by every fix.
 * Error code 0 means a valid fix, which every fix from the platform location manager is.
 */
package com.amap.api.location.core;

public class AMapLocException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int errorCode;

	/** No error (code 0). */
	public AMapLocException() {
		this(0, null);
	}

	public AMapLocException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
