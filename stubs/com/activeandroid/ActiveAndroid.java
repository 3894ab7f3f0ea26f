// Stand-in for ActiveAndroid (com.activeandroid, not served): opens the SQLite database and creates the
// tables of the model classes.
package com.activeandroid;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;

import com.activeandroid.content.ContentProvider;
import com.activeandroid.util.Log;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The database file is named by the manifest meta-data AA_DB_NAME (default "Application.db"); AA_LOG_ENABLED
 * (boolean, default false) turns on com.activeandroid.util.Log. Tables are created (and missing columns
 * added) for the classes given to initialize and, lazily, for any other Model class on its first use.
 */
public final class ActiveAndroid {

	public static final String DEFAULT_DB_NAME = "Application.db";
	/**
	 * The version is fixed at 1 and onUpgrade does nothing, whereas ActiveAndroid takes the
	 * version from the AA_DB_VERSION meta-data and runs the SQL scripts in assets/migrations when
	 * it rises.
	 */
	public static final int DB_VERSION = 1;

	private static Context sContext;
	private static SQLiteOpenHelper sOpenHelper;
	private static final Set<Class<?>> sReadyTables = new HashSet<Class<?>>();

	private ActiveAndroid() {
	}

	/** Opens the database of the application of context and creates the tables of the given Model classes. */
	public static synchronized void initialize(Context context, Class<?>... modelClasses) {
		Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		Bundle metaData = null;
		try {
			ApplicationInfo ai = appContext.getPackageManager().getApplicationInfo(appContext.getPackageName(),
					PackageManager.GET_META_DATA);
			metaData = ai.metaData;
		} catch (PackageManager.NameNotFoundException e) {
			metaData = null;
		}
		String dbName = metaData == null ? null : metaData.getString("AA_DB_NAME");
		Log.setEnabled(metaData != null && metaData.getBoolean("AA_LOG_ENABLED", false));
		// A repeat call here closes the old database and starts over, whereas ActiveAndroid's
		// initialize returns at once when it is already initialized.
		if (sOpenHelper != null) {
			sOpenHelper.close();
		}
		sContext = appContext;
		sOpenHelper = new OpenHelper(appContext, dbName == null ? DEFAULT_DB_NAME : dbName);
		sReadyTables.clear();
		for (Class<?> c : modelClasses) {
			getDatabase(c.asSubclass(Model.class));
		}
	}

	public static synchronized boolean isInitialized() {
		return sOpenHelper != null;
	}

	public static synchronized SQLiteDatabase getDatabase() {
		if (sOpenHelper == null) {
			throw new IllegalStateException("ActiveAndroid is not initialized");
		}
		return sOpenHelper.getWritableDatabase();
	}

	/** The database, with the table of type created first if this is its first use. */
	public static synchronized SQLiteDatabase getDatabase(Class<? extends Model> type) {
		SQLiteDatabase db = getDatabase();
		if (!sReadyTables.contains(type)) {
			TableInfo info = TableInfo.of(type);
			db.execSQL(info.getCreateSql());
			Set<String> existing = new HashSet<String>();
			Cursor cursor = db.rawQuery("PRAGMA table_info(" + info.getTableName() + ")", null);
			try {
				while (cursor.moveToNext()) {
					existing.add(cursor.getString(cursor.getColumnIndexOrThrow("name")).toLowerCase(Locale.US));
				}
			} finally {
				cursor.close();
			}
			for (Map.Entry<String, Field> entry : info.getColumns().entrySet()) {
				if (!existing.contains(entry.getKey().toLowerCase(Locale.US))) {
					db.execSQL("ALTER TABLE " + info.getTableName() + " ADD COLUMN " + entry.getKey() + " "
							+ TableInfo.sqlType(entry.getValue().getType()));
				}
			}
			sReadyTables.add(type);
		}
		return db;
	}

	/** The content authority: the application's package name. */
	public static synchronized String getAuthority() {
		if (sContext == null) {
			throw new IllegalStateException("ActiveAndroid is not initialized");
		}
		return sContext.getPackageName();
	}

	static void notifyChange(Class<? extends Model> type, Long id) {
		Context context;
		synchronized (ActiveAndroid.class) {
			context = sContext;
		}
		context.getContentResolver().notifyChange(ContentProvider.createUri(type, id), null);
	}

	private static final class OpenHelper extends SQLiteOpenHelper {
		OpenHelper(Context context, String name) {
			super(context, name, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Tables are created per model class on first use.
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}

		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
