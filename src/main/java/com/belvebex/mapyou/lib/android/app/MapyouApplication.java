/*
 * Prepares the ActiveAndroid database once per process in the Application callback. Android runs
 * this callback before it creates the app's activities, services and receivers, so every entity
 * access elsewhere finds the database ready.
 */
package com.belvebex.mapyou.lib.android.app;

import android.app.Application;

import com.activeandroid.ActiveAndroid;
import com.belvebex.mapyou.lib.android.domain.entity.CallRecord;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMember;
import com.belvebex.mapyou.lib.android.domain.entity.GroupMemberLocation;
import com.belvebex.mapyou.lib.android.domain.entity.LocationGroup;
import com.belvebex.mapyou.lib.android.domain.entity.MessageBasedLocation;
import com.belvebex.mapyou.lib.android.domain.entity.TrustListRecord;
import com.belvebex.mapyou.lib.android.domain.entity.User;

/**
 * Base Application of the apps built on this library: opens the local database before any screen, service or
 * task touches an entity. Apps extend it and call super.onCreate() first.
 */
public class MapyouApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		// The entity classes are handed over by name, so a new entity type must be added to this
		// list too.
		ActiveAndroid.initialize(this, CallRecord.class, GroupMember.class, GroupMemberLocation.class,
				LocationGroup.class, MessageBasedLocation.class, TrustListRecord.class, User.class);
	}
}
