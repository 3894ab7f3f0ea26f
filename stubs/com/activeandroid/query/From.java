// Stand-in for ActiveAndroid (com.activeandroid, not served): SELECT * FROM a model table with an optional raw
// WHERE and ORDER BY, loaded into entities.
package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.List;

public final class From {

	private final Class<? extends Model> type;
	private String where;
	private String orderBy;

	From(Class<? extends Model> type) {
		this.type = type;
	}

	/** Raw SQL condition; null means no WHERE. */
	public From where(String where) {
		this.where = where;
		return this;
	}

	/** Raw SQL ordering; null means no ORDER BY. */
	public From orderBy(String orderBy) {
		this.orderBy = orderBy;
		return this;
	}

	/** All matching rows; an empty list when none. */
	public <T extends Model> List<T> execute() {
		return load(toSql(null));
	}

	/** The first matching row, or null. */
	public <T extends Model> T executeSingle() {
		List<T> list = load(toSql("1"));
		return list.isEmpty() ? null : list.get(0);
	}

	private String toSql(String limit) {
		StringBuilder sql = new StringBuilder("SELECT * FROM ").append(TableInfo.of(type).getTableName());
		if (where != null) {
			sql.append(" WHERE ").append(where);
		}
		if (orderBy != null) {
			sql.append(" ORDER BY ").append(orderBy);
		}
		if (limit != null) {
			sql.append(" LIMIT ").append(limit);
		}
		return sql.toString();
	}

	private <T extends Model> List<T> load(String sql) {
		TableInfo info = TableInfo.of(type);
		Cursor cursor = ActiveAndroid.getDatabase(type).rawQuery(sql, null);
		List<T> entities = new ArrayList<T>();
		try {
			while (cursor.moveToNext()) {
				// Each row makes a new entity here, whereas ActiveAndroid returns the instance
				// already in its entity cache for an id it has loaded.
				T entity = info.fromCursor(cursor);
				entities.add(entity);
			}
		} finally {
			cursor.close();
		}
		return entities;
	}
}
