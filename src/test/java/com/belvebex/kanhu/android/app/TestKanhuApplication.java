/*
 * Gives each test's application a fresh LocalBroadcastManager by clearing the support library's
 * cached singleton before the normal start-up runs.
 */
package com.belvebex.kanhu.android.app;

import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.util.ReflectionHelpers;

/**
 * KanhuApplication as Robolectric starts it for each test (it picks up a "Test" class of the
 * manifest's application by name). The support library's LocalBroadcastManager is a static
 * singleton; on a phone it lives as long as the process, here it would outlive each test's
 * application and keep that application and its receivers. Each test's application starts with a
 * new one, as a new process would.
 */
public class TestKanhuApplication extends KanhuApplication {

	@Override
	public void onCreate() {
		// The clearing comes before super.onCreate, so receivers registered during start-up go to
		// a manager made on first use, not the previous test's.
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		super.onCreate();
	}
}
