// Stand-in for ActiveAndroid (com.activeandroid, not served): base class of the persisted entities.
package com.activeandroid;

import android.database.sqlite.SQLiteDatabase;

/**
 * A row of the table of its class, keyed by the "Id" column. Like the real library's Model it is not
 * Serializable, so a serialized subclass comes back with a null id.
 */
public abstract class Model {

	private Long mId = null;

	public Model() {
	}

	/** Null until the first save. */
	public final Long getId() {
		return mId;
	}

	final void setId(Long id) {
		mId = id;
	}

	/** Inserts the row (the id is assigned at once) when the id is null, else updates it; then notifies the table's content URI. */
	public final void save() {
		TableInfo info = TableInfo.of(getClass());
		SQLiteDatabase db = ActiveAndroid.getDatabase(getClass());
		if (mId == null) {
			mId = Long.valueOf(db.insertOrThrow(info.getTableName(), TableInfo.ID_COLUMN, info.toContentValues(this)));
		} else {
			db.update(info.getTableName(), info.toContentValues(this), TableInfo.ID_COLUMN + "=?",
					new String[] { mId.toString() });
		}
		ActiveAndroid.notifyChange(getClass(), mId);
	}

	/** Deletes the row by its id and notifies the table's content URI. */
	public final void delete() {
		if (mId == null) {
			return;
		}
		TableInfo info = TableInfo.of(getClass());
		ActiveAndroid.getDatabase(getClass()).delete(info.getTableName(), TableInfo.ID_COLUMN + "=?",
				new String[] { mId.toString() });
		ActiveAndroid.notifyChange(getClass(), mId);
	}
}
