/*
 * Stand-in for the Baidu map SDK's BitmapDescriptorFactory: makes marker images.
 */
package com.baidu.mapapi.map;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {

	private BitmapDescriptorFactory() {
	}

	/** Null for a null bitmap. May be called off the UI thread. */
	public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}
		return new BitmapDescriptor(bitmap);
	}
}
