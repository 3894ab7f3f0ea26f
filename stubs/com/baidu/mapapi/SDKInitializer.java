/*
 * Stand-in for the Baidu map SDK's SDKInitializer: the real one loads the native renderer and
 * checks the API key. The stand-in map draws nothing, so it only keeps the application context.
 */
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

	private static Context applicationContext;

	private SDKInitializer() {
	}

	/**
	 * Called from Application.onCreate. Needs no native library.
	 */
	public static void initialize(Context context) {
		applicationContext = context == null ? null : context.getApplicationContext();
	}

	/**
	 * For tests: the context given to initialize, or null before it was called.
	 */
	public static Context getApplicationContext() {
		return applicationContext;
	}
}
