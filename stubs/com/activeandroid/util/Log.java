// Stand-in for ActiveAndroid (com.activeandroid, not served): the library's logger, silent unless enabled
// (manifest meta-data AA_LOG_ENABLED, read by ActiveAndroid.initialize).
package com.activeandroid.util;

public final class Log {

	private static volatile boolean sEnabled = false;

	private Log() {
	}

	public static void setEnabled(boolean enabled) {
		sEnabled = enabled;
	}

	public static int e(String tag, String msg) {
		return sEnabled ? android.util.Log.e(tag, msg) : 0;
	}

	public static int e(String tag, String msg, Throwable tr) {
		return sEnabled ? android.util.Log.e(tag, msg, tr) : 0;
	}
}
