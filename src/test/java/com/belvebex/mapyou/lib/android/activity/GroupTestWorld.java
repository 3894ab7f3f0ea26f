/*
 * JUnit rule and shared helpers for the location-group tests. apply wraps each test: start
 * launches BackendServer on the port of the app's own server URL, and stop shuts it down
 * afterwards. The instance methods act either as other users over HTTP (registering, binding push
 * tokens, creating groups) or as this phone (preferences, the contacts provider, push delivery).
 * The static helpers drive Robolectric: idle runs the main looper, waitFor polls a condition
 * between idles, and giveFix feeds the LocationManager shadow. Views are found by laying the
 * window out at 480×1600 and searching its text views.
 */
package com.belvebex.mapyou.lib.android.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belvebex.mapyou.lib.android.common.MapyouAndroidCommonUtils;
import com.belvebex.mapyou.lib.android.domain.GroupObjectSentToServer;
import com.belvebex.mapyou.lib.android.domain.entity.LocationGroup;
import com.belvebex.mapyou.lib.android.http.MapyouRestTemplate;
import com.belvebex.mapyou.lib.android.service.GroupLocationService;
import com.belvebex.mapyou.lib.android.ws.domain.WsLocationGroupResponse;
import com.google.gson.Gson;
import com.tencent.android.tpush.XGPushManager;

import backend.BackendServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Shared by the location-group tests: the backend stand-in, this phone's user, other users played
 * over HTTP as their apps would, the phone book, positions, and waiting for the app's background
 * work (async tasks run on real threads and report back on the main looper). A test's @Rule: set up
 * before each test, stopped after it.
 */
public class GroupTestWorld implements TestRule {

	/**
	 * The Robolectric application, shared with the app code under test.
	 */
	public final Context context = RuntimeEnvironment.getApplication();
	/**
	 * The preference file the tests write the app's settings into, such as the signed-in account
	 * and the visibility.
	 */
	public final SharedPreferences prefs = context.getSharedPreferences("COOL_DIAN_SHARED_PREFERRENCES", Context.MODE_PRIVATE);
	/**
	 * Null until start succeeds; stop checks for that.
	 */
	public BackendServer server;
	/**
	 * Created on the first addContact and reused afterwards, so all contacts land in one provider.
	 */
	private PhoneBookContactsProvider phoneBook;

	@Override
	public Statement apply(final Statement test, Description description) {
		return new Statement() {
			@Override
			public void evaluate() throws Throwable {
				try {
					// Inside the try, so the finally runs stop even if start throws half way or
					// the test fails.
					start();
					test.evaluate();
				} finally {
					stop();
				}
			}
		};
	}

	/** Starts the backend stand-in where the app's setting MAPYOU_SERVER_URL points (18080). */
	protected void start() throws Exception {
		// Only the port of the URL the app would call is used; the backend is started listening
		// there.
		server = startServer(Uri.parse(MapyouAndroidCommonUtils.getFullURL(context, null)).getPort());
	}

	/** Stops what start began, also after a start that failed half way. */
	protected void stop() {
		if (server != null) {
			server.stop();
		}
	}

	/** The backend stand-in on this port; another build's run may hold a port for a while. */
	public static BackendServer startServer(int port) throws Exception {
		// Retries for up to 120 s while the port is taken, pausing 500 ms between attempts; any
		// exception other than BindException propagates at once.
		long end = System.currentTimeMillis() + 120000;
		while (true) {
			try {
				return BackendServer.start(port);
			} catch (java.net.BindException e) {
				if (System.currentTimeMillis() > end) {
					// Once the deadline has passed, the last BindException is rethrown unchanged.
					throw e;
				}
				Thread.sleep(500);
			}
		}
	}

	/** Registers a user as that user's app does; returns the id on the server. */
	public long register(String phoneNumber) throws Exception {
		// The response is JSON, and its id field is the user's id on the server.
		return new JSONObject(server.httpPostForm("/mapyou_china/webservice/user/registerUser", "phoneNumber", phoneNumber,
				"mobileInfo", "test")).getLong("id");
	}

	/** Registers this phone's user and stores the account as registration does. */
	public long signIn(String phoneNumber) throws Exception {
		long id = register(phoneNumber);
		// The id and number go where the app keeps the signed-in account, so app code treats this
		// user as the phone's owner.
		prefs.edit().putLong("SHARED_PREFERRENCE_MY_ACCOUNT_PRIMARY_KEY", id)
				.putString("SHARED_PREFERRENCE_USER_PHONE_NUMBER", phoneNumber).commit();
		return id;
	}

	/** Binds a push token for another user, as that user's app does; returns the token. */
	public String bindPushToken(long userId) throws Exception {
		// The token is derived from the id, so each user gets a distinct one; id 5 gives "token5".
		String token = "token" + userId;
		server.httpGet("/mapyou_china/webservice/xgpush/register/" + userId + "/" + token);
		return token;
	}

	/** Binds this phone's push token through the app's own registration. */
	public void bindThisPhone() {
		// The app's own push registration runs asynchronously. The wait ends once it has stored a
		// token under XG_PUSH_SERVICE_TOKEN.
		XGPushManager.registerPush(context);
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				return prefs.getString("XG_PUSH_SERVICE_TOKEN", null) != null;
			}
		});
	}

	/** The pushes queued for another user's token (taking them off the queue). */
	public List<JSONObject> pushesFor(String token) throws Exception {
		// Each element of the array is a string that holds one push's JSON; they are parsed in
		// queue order.
		JSONArray contents = new JSONArray(server.httpGet("/xgpush_standin/pull/" + token));
		List<JSONObject> pushes = new ArrayList<JSONObject>();
		for (int i = 0; i < contents.length(); i++) {
			pushes.add(new JSONObject(contents.getString(i)));
		}
		return pushes;
	}

	/** Delivers this phone's pushes until one starts a service, and returns that intent. */
	public Intent nextPushedService() throws Exception {
		// Up to 100 rounds of 20 ms. Each round asks the push library to deliver now, runs the
		// main looper so the receivers run, then checks Robolectric's record of started services.
		for (int i = 0; i < 100; i++) {
			XGPushManager.pullNow(context);
			idle();
			// getNextStartedService consumes the intent it returns, so successive calls report
			// successive starts.
			Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			if (started != null) {
				return started;
			}
			SystemClock.sleep(20);
		}
		throw new AssertionError("no push started a service");
	}

	public void addContact(String name, String number) {
		if (phoneBook == null) {
			// Registered under the contacts authority, so the app's contact queries reach this
			// provider.
			phoneBook = Robolectric.setupContentProvider(PhoneBookContactsProvider.class, ContactsContract.AUTHORITY);
		}
		phoneBook.addContact(name, number);
	}

	/** Creates a group on the server and stores the answer as the app's group creation does. */
	public LocationGroup createGroup(String name, String... phoneNumbers) throws Exception {
		GroupObjectSentToServer group = new GroupObjectSentToServer();
		// The group's owner is the signed-in user, or 0 if signIn was never called.
		group.setUserIdOnServer(prefs.getLong("SHARED_PREFERRENCE_MY_ACCOUNT_PRIMARY_KEY", 0));
		group.setGroupName(name);
		group.setPhoneNumberList(Arrays.asList(phoneNumbers));
		MultiValueMap<String, String> form = new LinkedMultiValueMap<String, String>();
		form.add("groupObjectSentToServerJsonString", new Gson().toJson(group));
		MapyouRestTemplate rest = new MapyouRestTemplate(5000);
		// Posts the group to the endpoint the app uses, as JSON in one form field, with a 5000
		// timeout on the client.
		WsLocationGroupResponse response = rest.postForObject(MapyouAndroidCommonUtils.getFullURL(context,
				"/mapyou_china/webservice/group_location/add_new_group"), rest.getHttpEntity(form, MediaType.APPLICATION_FORM_URLENCODED),
				WsLocationGroupResponse.class);
		// The server's answer is stored locally the way the app stores it, then read back by the
		// server's group id.
		GroupLocationService.getInstance().insertNewGroupByResponseReturnedFromServer(response);
		return GroupLocationService.getInstance().getGroupByServerId(response.getGroupIdOnServer());
	}

	/** Gives the phone a position through the platform location shadow, after the 2 s the location clients ask between fixes. */
	public static void giveFix(String provider, double lat, double lng, float accuracy) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Location location = new Location(provider);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setAccuracy(accuracy);
		// Both the wall-clock time and the elapsed-realtime stamp are taken from now, so the fix
		// is current on either clock.
		location.setTime(System.currentTimeMillis());
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		// Runs whatever the listeners posted to the main looper in response to the fix.
		idle();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds (background work may still be running). */
	public static void waitUntil(Callable<Boolean> condition) {
		// Runs what is already queued before the condition is checked for the first time.
		idle();
		waitFor("the condition holds", condition);
	}

	/** Lets background threads and the main looper run until the condition holds (30 s at most). */
	public static void waitFor(String what, Callable<Boolean> condition) {
		// A 30 s real-time deadline; when it passes, the assertion fails with the description of
		// what was awaited.
		long end = System.currentTimeMillis() + 30000;
		try {
			// The condition is checked first, then 20 ms of sleep let background threads progress,
			// and then the idle runs what they posted.
			while (!condition.call()) {
				assertTrue("timed out waiting until " + what, System.currentTimeMillis() < end);
				Thread.sleep(20);
				idle();
			}
		} catch (RuntimeException | Error e) {
			throw e;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Waits until the activity started another screen, and returns its intent. */
	public static Intent waitForStartedActivity(final Activity activity) {
		final Intent[] started = new Intent[1];
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				// Consumes the started intent, so it is not seen again by a later wait.
				started[0] = shadowOf(activity).getNextStartedActivity();
				return started[0] != null;
			}
		});
		return started[0];
	}

	/** Lays out the screen and returns the first view under it showing this text. */
	public static View viewWithText(Activity activity, String text) {
		View root = activity.getWindow().getDecorView();
		// Measures exactly 480 by 1600 pixels and lays the window out, so lists create their rows
		// before the search.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 1600);
		return find(root, text);
	}

	private static View find(View view, String text) {
		// Depth first, with children in index order; the first TextView whose text matches exactly
		// wins, and null means no match.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Waits until the screen shows this text, and returns the view showing it. */
	public static View waitForText(final Activity activity, final String text) {
		final View[] shown = new View[1];
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				shown[0] = viewWithText(activity, text);
				return shown[0] != null;
			}
		});
		return shown[0];
	}

	/** Waits until a row shows this text and can be tapped, and returns the row's view with the given id. */
	public static View row(final Activity activity, final String text, final int rowId) {
		final View[] row = new View[1];
		waitUntil(new Callable<Boolean>() {
			public Boolean call() {
				row[0] = viewWithText(activity, text);
				// Climbs from the matched text to the ancestor with rowId; if no ancestor has that
				// id, the result becomes null and the wait goes on.
				while (row[0] != null && row[0].getId() != rowId) {
					row[0] = row[0].getParent() instanceof View ? (View) row[0].getParent() : null;
				}
				// A row counts only once it has a click listener, so the tap never reaches a row
				// whose adapter has not bound it yet.
				return row[0] != null && row[0].hasOnClickListeners();
			}
		});
		return row[0];
	}

	/** Taps the picker's row of this number. */
	public static void pick(Activity picker, String number) {
		// performClick returns true only when a listener handled the tap, so a row that would
		// ignore it fails the test.
		assertTrue(row(picker, number, com.belvebex.mapyou.lib.R.id.list_item_middle_container).performClick());
	}
}
