/*
 * Runs the registration screens against a BackendServer started on a local port, with Screens
 * holding tasks so each step is advanced explicitly by Screens.next and Screens.settle. The
 * detected line number comes from the shadowed TelephonyManager, which decides between one-tap
 * registration and the SMS-code path. Success is judged by the account id stored in preferences
 * under ACCOUNT, which registeredId compares with the id the backend assigns. tearDown stops the
 * server when a test started one; the unreachable-server test starts none.
 */
package com.belvebex.kanhu.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.belvebex.kanhu.android.R;
import com.belvebex.kanhu.android.Screens;
import com.belvebex.mapyou.lib.android.activity.AddNewGroupActivity;
import com.belvebex.mapyou.lib.android.activity.GuidePage1Activity;
import com.belvebex.mapyou.lib.android.activity.GuidePage2Activity;
import com.belvebex.mapyou.lib.android.activity.SMSAuthActivity;
import com.belvebex.mapyou.lib.android.activity.SplashScreenActivity;
import com.belvebex.mapyou.lib.android.activity.WelcomePageActivity;
import com.tencent.android.tpush.XGPushManager;

import backend.BackendServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A fresh install goes welcome, registration, guide, new group against the backend
 * stand-in; registration by SMS code; and what the screens do while the server is unreachable.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

	private static final String NUMBER = "13800000001";
	/**
	 * Key spelled as the app stores it; a stored value of 0 means no account.
	 */
	private static final String ACCOUNT = "SHARED_PREFERRENCE_MY_ACCOUNT_PRIMARY_KEY";

	private final Application app = RuntimeEnvironment.getApplication();
	private BackendServer server;

	@Before
	public void setUp() {
		// Tasks are held before any screen opens, so every test advances its screens explicitly.
		Screens.holdTasks();
	}

	@After
	public void tearDown() {
		// server stays null in the unreachable-server test, which never starts one.
		if (server != null) {
			server.stop();
		}
	}

	@Test
	public void freshInstallGoesWelcomeRegistrationGuideNewGroup() throws Exception {
		// Every test uses the same port, so the server must be stopped in tearDown before the next
		// test can start its own.
		server = BackendServer.start(18080);
		detectedNumber(NUMBER);
		// Screens.follow takes the splash screen to the screen it starts, which on a fresh install
		// is the welcome page.
		Activity welcome = Screens.follow(Screens.open(new Intent(app, SplashScreenActivity.class)));
		assertEquals(WelcomePageActivity.class, welcome.getClass());

		// Accept works once the terms, read in their dialog, are confirmed
		assertFalse(welcome.findViewById(R.id.welcome_page_accept_button).isEnabled());
		welcome.findViewById(R.id.text_view_terms_of_use).performClick();
		// Confirming inside the terms dialog is what ticks the checkbox and enables the accept
		// button.
		ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button_in_terms_of_use).performClick();
		assertTrue(((CheckBox) welcome.findViewById(R.id.checkbox_terms_of_use)).isChecked());
		welcome.findViewById(R.id.welcome_page_accept_button).performClick();

		// One tap registers the detected number
		Activity register = Screens.next();
		assertEquals(RegisterStep1Activity.class, register.getClass());
		assertEquals(NUMBER, ((EditText) register.findViewById(R.id.phone_number)).getText().toString());
		// With a detected number that is left unchanged, one tap registers directly, with no SMS
		// step.
		register.findViewById(R.id.register_step1_button).performClick();
		Activity guide1 = Screens.next();
		assertEquals(GuidePage1Activity.class, guide1.getClass());
		// registeredId registers the number again and gets the same account id, which must match
		// the stored one.
		assertEquals(registeredId(NUMBER), Screens.prefs().getLong(ACCOUNT, 0));

		// The push token reached the backend under the new account: another user's request
		// arrives as a push
		Screens.settle();
		// The requester is another account registered on the spot through registeredId; the
		// request targets the new number.
		server.httpPostForm("/mapyou_china/webservice/messaging_based_location/requestLocInfo",
				"userId", "" + registeredId("13900000009"), "requesteePhoneNumber", NUMBER);
		// Exactly one push delivered proves the token was bound to the new account.
		assertEquals(1, XGPushManager.pullNow(app));

		// Swipe between the guide pages, then start
		swipe(guide1.findViewById(R.id.guide1_whole_container), 400, 50);
		// A swipe from x 400 to x 50 goes forward to the second guide page.
		Activity guide2 = Screens.next();
		assertEquals(GuidePage2Activity.class, guide2.getClass());
		// The opposite swipe goes back, which starts the first page again.
		swipe(guide2.findViewById(R.id.guide2_whole_container), 50, 400);
		assertEquals(GuidePage1Activity.class, Screens.next().getClass());
		guide2.findViewById(R.id.start_button).performClick();
		assertEquals(AddNewGroupActivity.class, Screens.next().getClass());
		assertTrue(Screens.prefs().getBoolean("SHARED_PREFERRENCE_GUIDE_FINISHED", false));
	}

	@Test
	public void smsCodeRegistrationTakesOnlyTheRightCode() throws Exception {
		server = BackendServer.start(18080);
		// No number is set as detected here, and the typed number takes the SMS path.
		Activity register = Screens.open(new Intent(app, RegisterStep1Activity.class));
		((EditText) register.findViewById(R.id.phone_number)).setText(NUMBER);
		register.findViewById(R.id.register_step1_button).performClick();
		Activity sms = Screens.next();
		assertEquals(SMSAuthActivity.class, sms.getClass());
		// The backend keeps the last code it sent for each number, so the test can type the right
		// one.
		String code = server.getLastSmsCode(NUMBER);
		TextView error = (TextView) sms.findViewById(R.id.sms_auth_error);

		// an empty field sends nothing
		enterCode(sms, "");
		// An empty code hides the error and starts nothing.
		assertEquals(View.GONE, error.getVisibility());
		assertNull(shadowOf(app).getNextStartedActivity());

		// Picks a wrong code that surely differs from the real one.
		enterCode(sms, code.equals("0000") ? "1111" : "0000");
		assertEquals(View.VISIBLE, error.getVisibility());
		assertEquals(app.getString(R.string.wrong_sms_auth_code), error.getText().toString());
		// A wrong code stores no account.
		assertEquals(0, Screens.prefs().getLong(ACCOUNT, 0));

		enterCode(sms, code);
		assertEquals(GuidePage1Activity.class, Screens.next().getClass());
		assertEquals(registeredId(NUMBER), Screens.prefs().getLong(ACCOUNT, 0));
	}

	@Test
	public void aNumberTypedOverTheDetectedOneIsRegisteredBySmsCode() throws Exception {
		server = BackendServer.start(18080);
		detectedNumber(NUMBER);
		Activity register = Screens.open(new Intent(app, RegisterStep1Activity.class));
		// an on-screen keyboard changes the text without key events
		((EditText) register.findViewById(R.id.phone_number)).setText("13900000009");
		register.findViewById(R.id.register_step1_button).performClick();
		assertEquals(SMSAuthActivity.class, Screens.next().getClass());
		// No account is stored until the SMS code is confirmed.
		assertEquals(0, Screens.prefs().getLong(ACCOUNT, 0));
	}

	@Test
	public void unreachableServerStoresNoAccountAndSaysSo() {
		// No server is started in this test, so every request fails.
		String unreachable = app.getString(R.string.could_not_reach_server);
		// one tap
		detectedNumber(NUMBER);
		Activity register = Screens.open(new Intent(app, RegisterStep1Activity.class));
		register.findViewById(R.id.register_step1_button).performClick();
		// A failed request opens no next screen and shows a toast instead.
		assertNull(Screens.next());
		assertEquals(unreachable, ShadowToast.getTextOfLatestToast());
		// SMS request
		detectedNumber(null);
		register = Screens.open(new Intent(app, RegisterStep1Activity.class));
		((EditText) register.findViewById(R.id.phone_number)).setText(NUMBER);
		// Resetting the toasts ensures the check below sees a toast from this attempt, not the
		// earlier one.
		ShadowToast.reset();
		register.findViewById(R.id.register_step1_button).performClick();
		assertNull(Screens.next());
		assertEquals(unreachable, ShadowToast.getTextOfLatestToast());
		// SMS code
		Activity sms = Screens.open(new Intent(app, SMSAuthActivity.class));
		// On the SMS screen the failure shows in its error text instead of a toast.
		enterCode(sms, "1234");
		assertEquals(unreachable, ((TextView) sms.findViewById(R.id.sms_auth_error)).getText().toString());
		assertEquals(0, Screens.prefs().getLong(ACCOUNT, 0));
	}

	private void detectedNumber(String number) {
		// A null number means no number is detected, which forces the typed-number path.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(number);
	}

	private static void enterCode(Activity sms, String code) {
		((EditText) sms.findViewById(R.id.sms_auth_code)).setText(code);
		sms.findViewById(R.id.sms_auth_next_button).performClick();
		// The code check completes in held tasks, so settle runs them before the caller asserts.
		Screens.settle();
	}

	private static void swipe(View page, float fromX, float toX) {
		page.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 200, 0));
		// The up event comes 100 ms after the down at the same height; the direction of travel
		// picks the next or previous page.
		page.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, toX, 200, 0));
	}

	/** The backend's account id for the number (registering again gives the same account). */
	private long registeredId(String number) throws Exception {
		// Registering an existing number returns the same account, so this call has no further
		// effect on the backend.
		return new JSONObject(server.httpPostForm("/mapyou_china/webservice/user/registerUser", "phoneNumber", number)).getLong("id");
	}
}
