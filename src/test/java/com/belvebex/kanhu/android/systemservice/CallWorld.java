/*
 * Sets up and plays the environment of the call tests on top of GroupTestWorld. start optionally
 * brings up the backend and a second server on port 80, installs the in-memory call-log provider,
 * clears the app's static location clients and switches the plugin on; stop shuts the extra server
 * down. phoneState and outgoingCall send the platform broadcasts and hand any service start made
 * by the manifest receiver to one ServiceController, which lasts across starts until an idle
 * broadcast ends the call. otherSideCalls and otherSideIsAt play the other phone over the
 * backend's HTTP API, and callLogRow writes rows the app reads through CallLogProvider.
 */
package com.belvebex.kanhu.android.systemservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.belvebex.kanhu.android.common.KanhuAndroidUtils;
import com.belvebex.mapyou.lib.android.activity.GroupTestWorld;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import backend.BackendServer;

/**
 * The world of the call tests: the call-location-sharing plugin on, the phone's call log and
 * call state, and (with servers) the backend stand-in on the app's port and, for the static map
 * host, on port 80, me registered, and the other side of a call played over HTTP.
 */
public class CallWorld extends GroupTestWorld {

	public static final String ME = "13800000001";
	public static final String OTHER = "13900000002";
	private static final String WS = "/mapyou_china/webservice/";

	public final Application app = RuntimeEnvironment.getApplication();
	private final boolean withServers;
	/**
	 * The second server, on port 80; null without servers, which is why stop checks it.
	 */
	private BackendServer mapHost;

	/**
	 * One controller per call: null before the first start and again once a call ends, so the next
	 * call creates the service anew.
	 */
	private ServiceController<CallMonitorSystemService> monitor;
	/**
	 * Start-id counter that keeps rising across all deliveries, so each start gets a new id.
	 */
	private int starts;

	/** With servers: the backend stand-in, the static map host and me registered on the server. */
	public CallWorld(boolean withServers) {
		this.withServers = withServers;
	}

	@Override
	protected void start() throws Exception {
		if (withServers) {
			// The inherited start runs first so the server is up before register(ME) below.
			super.start();
			mapHost = startServer(80);
		}
		// Registered under the authority call_log, so calls URIs on that authority resolve to
		// CallLogProvider.
		Robolectric.setupContentProvider(CallLogProvider.class, "call_log");
		// A new process: the app keeps its location clients in statics, made for the old one.
		ReflectionHelpers.setStaticField(KanhuAndroidUtils.class, "theOtherLocationClient", null);
		ReflectionHelpers.setStaticField(KanhuAndroidUtils.class, "myLocationClient", null);
		// The plugin is on for every test; a test that wants it off overrides this afterwards.
		prefs.edit().putBoolean("CALL_LOCATION_SHARING_PLUGIN_ENABLE_KEY", true).commit();
		if (withServers) {
			// My server id is kept as the account key the app reads.
			prefs.edit().putLong("SHARED_PREFERRENCE_MY_ACCOUNT_PRIMARY_KEY", register(ME)).commit();
		}
	}

	@Override
	protected void stop() {
		super.stop();
		if (mapHost != null) {
			mapHost.stop();
		}
	}

	/**
	 * The platform's phone-state broadcast (TelephonyManager.EXTRA_STATE_...), with the phone in
	 * that state. A service the receiver starts runs as the platform would run it: created once,
	 * each start delivered to it, gone once the call is over. The started intent, or null.
	 */
	public Intent phoneState(String state, String incomingNumber) {
		TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		// Any state other than idle is reported to the telephony shadow as ringing.
		boolean idle = TelephonyManager.EXTRA_STATE_IDLE.equals(state);
		shadowOf(telephony).setCallState(idle ? TelephonyManager.CALL_STATE_IDLE : TelephonyManager.CALL_STATE_RINGING, incomingNumber);
		Intent broadcast = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
		if (incomingNumber != null) {
			// The number is added only when given; idle broadcasts pass null.
			broadcast.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, incomingNumber);
		}
		return deliver(broadcast, idle);
	}

	/** The platform's broadcast of a call being placed from this phone. */
	public Intent outgoingCall(String number) {
		return deliver(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number), false);
	}

	private Intent deliver(Intent broadcast, boolean callOver) {
		app.sendBroadcast(broadcast);
		// Runs pending work so the receiver has handled the broadcast before the started-service
		// queue is read.
		idle();
		Intent started = shadowOf(app).getNextStartedService();
		if (started != null) {
			// The first start creates the service; later starts reuse the same instance with the
			// new intent, as repeat starts reach a running service.
			monitor = monitor == null ? Robolectric.buildService(CallMonitorSystemService.class, started).create()
					: monitor.withIntent(started);
			// Flags 0 and a fresh start id, for example 1 for the first start and 2 for the next.
			monitor.startCommand(0, ++starts);
			idle();
			if (callOver) {
				// After an idle broadcast the controller is dropped, so the next call gets a new
				// service instance.
				monitor = null;
			}
		}
		return started;
	}

	/** The other side's phone reports the call with me ("IN" or "OUT"); its call record id. */
	public long otherSideCalls(long otherId, String inOrOut) throws Exception {
		// The path carries the other side's id, my number, the direction and the network type
		// WIFI; the JSON reply's myCallRecordId is returned.
		return new Gson().fromJson(server.httpGet(WS + "user/callMakingEvent/" + otherId + "/" + ME + "/" + inOrOut + "/WIFI"),
				JsonObject.class).get("myCallRecordId").getAsLong();
	}

	/** The other side's phone sends its position for its call record. */
	public void otherSideIsAt(long callRecordId, String lat, String lng, String address) throws Exception {
		// The radius is fixed at 30.0 for every position sent.
		server.httpPostForm(WS + "call_record/updateLatLng", "callRecordId", "" + callRecordId, "lat", lat, "lng", lng,
				"address", address, "radius", "30.0");
	}

	/** A row of the phone's call log (CallLog.Calls type); its _ID. */
	public long callLogRow(String number, int type, long date) {
		ContentValues values = new ContentValues();
		values.put("number", number);
		values.put("type", type);
		values.put("date", date);
		// The duration is fixed at 42 for every row.
		values.put("duration", 42);
		// The insert goes through the content resolver to CallLogProvider, and the id is read off
		// the returned row URI.
		return ContentUris.parseId(app.getContentResolver().insert(Uri.parse("content://call_log/calls"), values));
	}

	/**
	 * The phone's call log (content://call_log/calls) for tests: an in-memory SQLite table with the
	 * columns the app reads; selections and sort orders run as SQL, as on a device.
	 */
	public static class CallLogProvider extends ContentProvider {

		private SQLiteDatabase database;

		@Override
		public boolean onCreate() {
			// A null path opens an in-memory database, so each provider instance starts with an
			// empty table.
			database = SQLiteDatabase.create(null);
			database.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER, duration INTEGER, type INTEGER)");
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// The row URI is the given URI with the new row id appended, for example ending in
			// /calls/1 for the first row.
			Uri row = ContentUris.withAppendedId(uri, database.insert("calls", null, values));
			// Observers of the calls URI are notified so the app can react to the new row.
			getContext().getContentResolver().notifyChange(uri, null);
			return row;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// The URI is not consulted: every query runs on the single calls table with the
			// caller's selection and sort order.
			return database.query("calls", projection, selection, selectionArgs, null, null, sortOrder);
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}
}
