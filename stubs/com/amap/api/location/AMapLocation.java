/*
 * Stand-in for the AMap location SDK's AMapLocation: a platform Location with an address and an
 * error state. The provider is never null ("lbs" when the source named none).
 */
package com.amap.api.location;

import android.location.Location;

import com.amap.api.location.core.AMapLocException;

public class AMapLocation extends Location {

	private String address;
	private AMapLocException aMapException = new AMapLocException();

	/** Copies the fix (position, accuracy, provider, time and the rest). */
	public AMapLocation(Location location) {
		super(location);
		if (getProvider() == null) {
			setProvider(LocationManagerProxy.NETWORK_PROVIDER_NAME);
		}
	}

	/** The address of the fix, or null when none is known. */
	public String getAddress() {
		return address;
	}

	void setAddress(String address) {
		this.address = address;
	}

	/** Never null; error code 0 for a valid fix. */
	public AMapLocException getAMapException() {
		return aMapException;
	}
}
