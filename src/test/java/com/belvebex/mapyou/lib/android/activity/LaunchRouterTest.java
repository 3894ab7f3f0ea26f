/*
 * Checks the launch path: opening SplashScreenActivity must lead to MainActivity, which starts a
 * screen chosen from the stored preferences. A single test moves the state forward one step at a
 * time: no account, then an account without the finished guide, then the guide done, then first
 * launch cleared. It checks the routed screen after each step. Finally it counts shortcut install
 * broadcasts across all four launches.
 */
package com.belvebex.mapyou.lib.android.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.belvebex.kanhu.android.Screens;
import com.belvebex.mapyou.lib.android.common.MapyouAndroidConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The splash hands on to the router, which opens the screen for the stored state; the
 * home-screen shortcut is asked for on the first launch only.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchRouterTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		Screens.holdTasks();
	}

	@Test
	public void routerOpensTheScreenForTheStoredStateAndAsksForTheShortcutOnce() {
		assertEquals(WelcomePageActivity.class.getName(), routedTo());
		// Any stored account id moves the route on from the welcome page to the guide.
		Screens.prefs().edit().putLong("SHARED_PREFERRENCE_MY_ACCOUNT_PRIMARY_KEY", 7).commit();
		assertEquals(GuidePage1Activity.class.getName(), routedTo());
		Screens.prefs().edit().putBoolean("SHARED_PREFERRENCE_GUIDE_FINISHED", true).commit();
		assertEquals(AddNewGroupActivity.class.getName(), routedTo());
		// Clearing the first-launch flag moves the route from the new-group screen to the group
		// map.
		Screens.prefs().edit().putBoolean("SHARED_PREFERRENCE_FIRST_LAUNCH_INDICATOR", false).commit();
		assertEquals(MapyouAndroidConstants.groupLocationActivity.getName(), routedTo());

		// Counts over all four launches; exactly one request shows the shortcut is asked for on
		// the first launch only.
		long shortcutRequests = shadowOf(app).getBroadcastIntents().stream()
				.filter(intent -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(intent.getAction())).count();
		assertEquals(1, shortcutRequests);
	}

	/** Launches the splash, lets it open the router, and names the screen the router starts. */
	private String routedTo() {
		Screens.open(new Intent(app, SplashScreenActivity.class));
		// The splash's one started screen must be MainActivity, the router.
		assertEquals(MainActivity.class, Screens.next().getClass());
		Screens.settle();
		// getNextStartedActivity consumes the intent, so each call reports only this launch's
		// route.
		return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
	}
}
