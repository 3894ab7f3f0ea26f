// Stand-in for ActiveAndroid (com.activeandroid, not served): content provider over the model tables, so
// CursorLoaders can query them and are refreshed after Model.save()/delete(). Declared in the manifest with
// the application's package name as authority.
package com.activeandroid.content;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.List;
import java.util.Locale;

/** URIs are content://<package>/<lower-case table>[/<id>]. */
public class ContentProvider extends android.content.ContentProvider {

	@Override
	public boolean onCreate() {
		// This stub initializes ActiveAndroid lazily on first access (see database), whereas the
		// library's provider calls ActiveAndroid.initialize in onCreate.
		return true;
	}

	public static Uri createUri(Class<? extends Model> type, Long id) {
		StringBuilder uri = new StringBuilder("content://").append(ActiveAndroid.getAuthority()).append('/')
				.append(TableInfo.of(type).getTableName().toLowerCase(Locale.US));
		if (id != null) {
			uri.append('/').append(id);
		}
		return Uri.parse(uri.toString());
	}

	/** Projection, selection and sortOrder go to SQLite unchanged (sortOrder may end with a LIMIT clause). */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String[] args = selectionArgs;
		String where = selection;
		Long id = idOf(uri);
		// The id of an item URI is added to the WHERE here, whereas the library's provider queries
		// with the caller's selection alone and ignores the id.
		if (id != null) {
			where = where == null ? TableInfo.ID_COLUMN + "=?" : "(" + where + ") AND " + TableInfo.ID_COLUMN + "=?";
			args = append(selectionArgs, id.toString());
		}
		Cursor cursor = database(uri).query(tableOf(uri), projection, where, args, null, null, sortOrder);
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = database(uri).insertOrThrow(tableOf(uri), TableInfo.ID_COLUMN, values);
		Uri itemUri = ContentUris.withAppendedId(uri, id);
		getContext().getContentResolver().notifyChange(itemUri, null);
		return itemUri;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = database(uri).update(tableOf(uri), values, selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = database(uri).delete(tableOf(uri), selection, selectionArgs);
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public String getType(Uri uri) {
		return (idOf(uri) == null ? "vnd.android.cursor.dir/vnd." : "vnd.android.cursor.item/vnd.")
				+ uri.getAuthority() + "." + tableOf(uri);
	}

	private SQLiteDatabase database(Uri uri) {
		if (!ActiveAndroid.isInitialized()) {
			ActiveAndroid.initialize(getContext());
		}
		Class<? extends Model> type = TableInfo.classOfTable(tableOf(uri));
		return type == null ? ActiveAndroid.getDatabase() : ActiveAndroid.getDatabase(type);
	}

	private static String tableOf(Uri uri) {
		List<String> segments = uri.getPathSegments();
		if (segments.isEmpty()) {
			throw new IllegalArgumentException("No table in " + uri);
		}
		return segments.get(0);
	}

	private static Long idOf(Uri uri) {
		List<String> segments = uri.getPathSegments();
		return segments.size() > 1 ? Long.valueOf(segments.get(1)) : null;
	}

	private static String[] append(String[] args, String arg) {
		int n = args == null ? 0 : args.length;
		String[] result = new String[n + 1];
		if (n > 0) {
			System.arraycopy(args, 0, result, 0, n);
		}
		result[n] = arg;
		return result;
	}
}
