/*
 * Boots the app as on a first launch under Robolectric: it starts the backend on port 18080, holds
 * AsyncTasks, finds the launcher activity through the package manager, follows the screens that
 * finish at once to the one that stays, prints its texts and asserts it is the welcome page. The
 * server is stopped in finally even when a step fails.
 */
package com.belvebex.kanhu.android;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import java.util.List;

import backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command: the backend stand-in on loopback, then the manifest's launcher as a
 * phone opens it; the router runs, and the screen that comes up is printed with its texts.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void freshInstallComesUpOnTheWelcomePage() throws Exception {
		BackendServer server = BackendServer.start(18080);
		try {
			// Must come before the launch, so tasks the launcher starts are held and then run by
			// settle inside follow.
			Screens.holdTasks();
			String pkg = RuntimeEnvironment.getApplication().getPackageName();
			Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
			List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
			// Takes the first launcher match; a manifest with none makes get(0) throw.
			ActivityInfo launcher = launchers.get(0).activityInfo;
			// setClassName gives the intent an explicit component, which Screens.open reads.
			launch.setClassName(pkg, launcher.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			Activity screen = Screens.follow(Screens.open(launch));

			System.out.println("Launcher: " + launcher.name);
			System.out.println("Screen:   " + screen.getClass().getName());
			for (String text : Screens.texts(screen)) {
				System.out.println("  | " + text.replace("\n", " "));
			}
			assertEquals("WelcomePageActivity", screen.getClass().getSimpleName());
		} finally {
			server.stop();
		}
	}
}
