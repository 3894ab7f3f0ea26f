/*
 * Stand-in for Tencent XG push's XGPushManager: registers the device for pushes. The token is
 * made once per install and kept in the stand-in's own preferences file; registering reports it to
 * the app's receiver (broadcast ACTION_FEEDBACK) and starts a background poller. The pushes the
 * backend stand-in queues for the token are fetched over loopback from
 * <meta-data MAPYOU_SERVER_URL>/xgpush_standin/pull/<token> and reach the receiver as broadcasts
 * ACTION_PUSH_MESSAGE, as the platform would deliver them. pullNow does one fetch synchronously
 * (for tests, which cannot wait on the poller). The poller broadcasts what it fetched on the main
 * thread; pullNow also broadcasts what the poller fetched and has not broadcast yet, so its count
 * holds every push that was waiting.
 */
package com.tencent.android.tpush;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class XGPushManager {

	private static final String PREFERENCES_FILE = "XG_PUSH_STANDIN_PREFERENCES";
	private static final String KEY_TOKEN = "TOKEN";
	private static final String META_DATA_SERVER_URL = "MAPYOU_SERVER_URL";
	private static final String PULL_PATH = "/xgpush_standin/pull/";
	private static final long POLL_INTERVAL_MS = 3000;

	/** The context the poller delivers to; the latest registering app's. */
	private static volatile Context pollContext;
	private static Thread poller;
	/** Pushes fetched and not yet broadcast, by token. */
	private static final Map<String, List<Intent>> fetchedByToken = new HashMap<String, List<Intent>>();

	/**
	 * XG registers with Tencent's service and reports the outcome later; here the result broadcast
	 * is sent at once and its error code is always 0.
	 */
	public static void registerPush(Context context) {
		Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		Intent intent = new Intent(XGPushBaseReceiver.ACTION_FEEDBACK);
		intent.setPackage(appContext.getPackageName());
		intent.putExtra(XGPushBaseReceiver.EXTRA_FEEDBACK_TYPE, XGPushBaseReceiver.FEEDBACK_REGISTER);
		intent.putExtra(XGPushBaseReceiver.EXTRA_ERROR_CODE, 0);
		intent.putExtra(XGPushBaseReceiver.EXTRA_TOKEN, getToken(appContext));
		appContext.sendBroadcast(intent);
		pollContext = appContext;
		startPoller();
	}

	/**
	 * Fetches the pushes waiting for this install's token and broadcasts each one. Returns how
	 * many were sent; the receiver gets them when the main looper runs.
	 */
	public static synchronized int pullNow(Context context) throws IOException {
		fetchForLater(context);
		return broadcastFetched(context);
	}

	/** Fetches the waiting pushes and keeps them for broadcastFetched; true when there were any. */
	private static synchronized boolean fetchForLater(Context context) throws IOException {
		List<Intent> fetched = fetch(context);
		if (fetched.isEmpty()) {
			return false;
		}
		String token = getToken(context);
		if (!fetchedByToken.containsKey(token)) {
			fetchedByToken.put(token, new ArrayList<Intent>());
		}
		fetchedByToken.get(token).addAll(fetched);
		return true;
	}

	private static synchronized int broadcastFetched(Context context) {
		List<Intent> intents = fetchedByToken.remove(getToken(context));
		if (intents == null) {
			return 0;
		}
		for (Intent intent : intents) {
			context.sendBroadcast(intent);
		}
		return intents.size();
	}

	/** The waiting pushes as broadcast intents; the backend drops them from its queue. */
	private static List<Intent> fetch(Context context) throws IOException {
		String url = getServerUrl(context) + PULL_PATH + URLEncoder.encode(getToken(context), "UTF-8");
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(5000);
		connection.setReadTimeout(5000);
		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
			}
			JSONArray contents = new JSONArray(readUtf8(connection.getInputStream()));
			List<Intent> intents = new ArrayList<Intent>();
			for (int i = 0; i < contents.length(); i++) {
				Intent intent = new Intent(XGPushBaseReceiver.ACTION_PUSH_MESSAGE);
				intent.setPackage(context.getPackageName());
				intent.putExtra(XGPushBaseReceiver.EXTRA_CONTENT, contents.getString(i));
				intents.add(intent);
			}
			return intents;
		} catch (JSONException e) {
			throw new IOException("Bad push list from " + url, e);
		} finally {
			connection.disconnect();
		}
	}

	/** The token of this install, made on first use. */
	private static synchronized String getToken(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
		String token = preferences.getString(KEY_TOKEN, null);
		if (token == null) {
			// The token is a random UUID made on the device, where XG's token is issued by
			// Tencent's service.
			token = UUID.randomUUID().toString().replace("-", "");
			preferences.edit().putString(KEY_TOKEN, token).commit();
		}
		return token;
	}

	/** The backend's base URL from the app's meta-data (a string, or a string resource id). */
	private static String getServerUrl(Context context) throws IOException {
		Object value = null;
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			value = info.metaData == null ? null : info.metaData.get(META_DATA_SERVER_URL);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IOException("Package not found: " + context.getPackageName(), e);
		}
		if (value instanceof Integer) {
			value = context.getString((Integer) value);
		}
		if (value == null) {
			throw new IOException("No meta-data " + META_DATA_SERVER_URL + " in the manifest");
		}
		String url = value.toString().trim();
		return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
	}

	private static synchronized void startPoller() {
		if (poller != null) {
			return;
		}
		// Pushes arrive by polling the app's backend over HTTP every three seconds, not over XG's
		// push connection.
		poller = new Thread("XGPush stand-in poller") {
			@Override
			public void run() {
				while (!isInterrupted()) {
					try {
						Thread.sleep(POLL_INTERVAL_MS);
						deliverOnMainThread(pollContext);
					} catch (InterruptedException e) {
						return;
					} catch (Exception e) {
						Log.d("MAPYOU_ANDROID", "Push stand-in could not fetch pushes: " + e);
					}
				}
			}
		};
		poller.setDaemon(true);
		poller.start();
	}

	private static void deliverOnMainThread(final Context context) throws IOException {
		if (fetchForLater(context)) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					broadcastFetched(context);
				}
			});
		}
	}

	private static String readUtf8(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		while ((read = in.read(buffer)) > 0) {
			out.write(buffer, 0, read);
		}
		in.close();
		return out.toString("UTF-8");
	}
}
