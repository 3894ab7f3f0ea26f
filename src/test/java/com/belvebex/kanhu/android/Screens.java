/*
 * Drives Robolectric for the screen tests. holdTasks sends AsyncTasks to a paused executor; settle
 * alternates between idling the main looper and running those tasks until neither has work. open,
 * next and follow build activities from the intents the app starts, stepping past screens that
 * finish right away. texts, shownAction and tapAction read and operate what a screen shows. The
 * one piece of state is the static executor, so holdTasks must run before settle, next or follow.
 */
package com.belvebex.kanhu.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.internal.view.menu.MenuView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Plays the platform for the onboarding tests: opens the screens the app starts, runs its
 * AsyncTasks (held until settle) and the main looper, and reads what a screen shows.
 */
public final class Screens {

	/**
	 * Null until holdTasks runs; settle dereferences it.
	 */
	private static PausedExecutorService tasks;

	private Screens() {
	}

	/** Call in @Before: AsyncTasks wait for settle() instead of running on pool threads. */
	public static void holdTasks() {
		tasks = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(tasks);
	}

	/** Runs the main looper (delays included) and the held tasks until nothing is left. */
	public static void settle() {
		// Idling can queue tasks and tasks can post to the looper, so the two alternate until a
		// round runs no task. Each round moves the clock one second, so posts delayed by up to a
		// second run within the round.
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		} while (tasks.runAll() > 0);
	}

	/** Opens the screen the intent names, as the platform would. */
	public static Activity open(Intent intent) {
		try {
			// Needs an explicit component: an intent without one fails on getComponent(), and a
			// class that is not an Activity fails in asSubclass.
			Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			// setup() takes the activity through create, start, resume and becoming visible.
			return Robolectric.buildActivity(screen, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** After settle(), opens the screen the app started last; null when it started none. */
	public static Activity next() {
		settle();
		// getNextStartedActivity removes the intent it returns, so each call consumes one recorded
		// start.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return intent == null ? null : open(intent);
	}

	/** Follows the screens that hand on and finish (splash, router) to the one that stays. */
	public static Activity follow(Activity screen) {
		Activity next;
		// Steps on only while the current screen is finishing and a next one was started; a
		// finishing screen that starts nothing is returned as it is.
		while (screen.isFinishing() && (next = next()) != null) {
			screen = next;
		}
		return screen;
	}

	/** The app's preferences file, where the screens keep the account and the guide state. */
	public static SharedPreferences prefs() {
		// The name must match the app's preferences file exactly, spelling included.
		return RuntimeEnvironment.getApplication().getSharedPreferences("COOL_DIAN_SHARED_PREFERRENCES", Context.MODE_PRIVATE);
	}

	/** The visible texts of the screen (text views, buttons, fields), in view order. */
	public static List<String> texts(Activity screen) {
		List<String> texts = new ArrayList<>();
		collect(screen.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// A view that is not VISIBLE is skipped with its whole subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Empty texts are left out.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	/**
	 * Taps the action bar's item with this id as a user does, through the view the bar shows for
	 * it; fails when the bar does not show it.
	 */
	public static void tapAction(Activity screen, int itemId) {
		View item = shownAction(screen, itemId);
		if (item == null) {
			throw new AssertionError("the action bar does not show " + screen.getResources().getResourceName(itemId));
		}
		item.performClick();
		// Runs whatever the click posted to the main looper before the caller checks the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The view the action bar shows for the item with this id; null while it shows none. */
	public static View shownAction(Activity screen, int itemId) {
		// Idles first, so a pending menu rebuild has created the bar's item views.
		shadowOf(Looper.getMainLooper()).idle();
		View item = actionView(screen.getWindow().getDecorView(), itemId);
		// isShown also needs every ancestor to be visible, so an item kept in the overflow, or an
		// unshown bar, gives null.
		return item != null && item.isShown() ? item : null;
	}

	private static View actionView(View view, int itemId) {
		// MenuView.ItemView is the platform's internal interface for views that show a menu item;
		// getItemData gives that item. The search is depth-first and stops at the first match.
		if (view instanceof MenuView.ItemView && ((MenuView.ItemView) view).getItemData().getItemId() == itemId) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = actionView(((ViewGroup) view).getChildAt(i), itemId);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
