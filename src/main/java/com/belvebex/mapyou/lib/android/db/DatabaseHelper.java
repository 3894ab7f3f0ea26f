/*
 * Gives shared raw SQLite access to the database file that ActiveAndroid owns. getInstance keeps
 * one helper per application context and builds a new one when a different context arrives. The
 * constructor reads the file name from manifest meta-data before SQLiteOpenHelper opens the file.
 * The lifecycle callbacks are empty, so opening at version 1 leaves the schema exactly as
 * ActiveAndroid made it.
 */
package com.belvebex.mapyou.lib.android.db;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;

/**
 * Opens the ActiveAndroid database file (manifest meta-data AA_DB_NAME, default "Application.db") for raw SQL
 * over the entity tables. The tables belong to ActiveAndroid, so this helper creates and drops nothing.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String DEFAULT_DB_NAME = "Application.db";
	/**
	 * Because onUpgrade and onDowngrade do nothing, changing this number would only stamp a new
	 * version on the file without migrating any table.
	 */
	private static final int DB_VERSION = 1;

	private static DatabaseHelper instance;

	private final Context appContext;

	private DatabaseHelper(Context appContext) {
		super(appContext, getDatabaseName(appContext), null, DB_VERSION);
		this.appContext = appContext;
	}

	public static synchronized DatabaseHelper getInstance(Context context) {
		// Falls back to the given context when getApplicationContext returns null, so the helper
		// never holds a null context.
		Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		// The contexts are compared by reference: a different application context replaces the
		// shared instance.
		if (instance == null || instance.appContext != appContext) {
			instance = new DatabaseHelper(appContext);
		}
		return instance;
	}

	private static String getDatabaseName(Context context) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			Bundle metaData = ai.metaData;
			// A key that is missing, or that holds something other than a string, yields null here
			// and falls through to the default name.
			if (metaData != null && metaData.getString("AA_DB_NAME") != null) {
				return metaData.getString("AA_DB_NAME");
			}
		} catch (PackageManager.NameNotFoundException e) {
			// falls back to the default name
		}
		return DEFAULT_DB_NAME;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
