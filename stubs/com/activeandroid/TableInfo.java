// Stand-in for ActiveAndroid (com.activeandroid, not served): the table of a Model class, read from its
// @Table and @Column annotations, with the conversions between field values and SQLite values.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Storage forms: Date as INTEGER epoch ms, Boolean as INTEGER 0/1, enums as TEXT name(), Double/Float as
 * REAL, Long/Integer as INTEGER, String as TEXT. The key column is "Id".
 */
public final class TableInfo {

	public static final String ID_COLUMN = "Id";

	private static final Map<Class<?>, TableInfo> CACHE = new HashMap<Class<?>, TableInfo>();
	private static final Map<String, Class<? extends Model>> CLASSES_BY_TABLE = new HashMap<String, Class<? extends Model>>();

	private final Class<? extends Model> type;
	private final String tableName;
	private final Map<String, Field> columns = new LinkedHashMap<String, Field>();

	private TableInfo(Class<? extends Model> type) {
		this.type = type;
		Table table = type.getAnnotation(Table.class);
		this.tableName = (table == null || table.name().length() == 0) ? type.getSimpleName() : table.name();
		// Only public fields are read here, whereas ActiveAndroid reads the declared fields of the
		// class and its superclasses, private ones included.
		for (Field field : type.getFields()) {
			Column column = field.getAnnotation(Column.class);
			if (column == null || Modifier.isStatic(field.getModifiers())) {
				continue;
			}
			sqlType(field.getType());
			columns.put(column.name().length() == 0 ? field.getName() : column.name(), field);
		}
	}

	public static synchronized TableInfo of(Class<? extends Model> type) {
		TableInfo info = CACHE.get(type);
		if (info == null) {
			info = new TableInfo(type);
			CACHE.put(type, info);
			CLASSES_BY_TABLE.put(info.lowerCaseName(), type);
		}
		return info;
	}

	/** The Model class of the (case-insensitive) table name, if that class has been seen in this process. */
	public static synchronized Class<? extends Model> classOfTable(String tableName) {
		return CLASSES_BY_TABLE.get(tableName.toLowerCase(Locale.US));
	}

	public Class<? extends Model> getType() {
		return type;
	}

	public String getTableName() {
		return tableName;
	}

	Map<String, Field> getColumns() {
		return columns;
	}

	String getCreateSql() {
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(tableName)
				.append(" (").append(ID_COLUMN).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
		for (Map.Entry<String, Field> entry : columns.entrySet()) {
			sql.append(", ").append(entry.getKey()).append(' ').append(sqlType(entry.getValue().getType()));
		}
		return sql.append(')').toString();
	}

	static String sqlType(Class<?> c) {
		if (c == String.class || c.isEnum()) {
			return "TEXT";
		}
		if (c == Double.class || c == double.class || c == Float.class || c == float.class) {
			return "REAL";
		}
		if (c == Long.class || c == long.class || c == Integer.class || c == int.class
				|| c == Short.class || c == short.class || c == Boolean.class || c == boolean.class
				|| Date.class.isAssignableFrom(c)) {
			return "INTEGER";
		}
		if (c == byte[].class) {
			return "BLOB";
		}
		// Types outside this list throw here, such as another Model, Calendar or UUID, whereas
		// ActiveAndroid stores a Model field as the id of the referenced row and converts Calendar
		// and UUID with its built-in type serializers.
		throw new IllegalArgumentException("Unsupported column type " + c.getName());
	}

	ContentValues toContentValues(Model model) {
		ContentValues values = new ContentValues();
		try {
			for (Map.Entry<String, Field> entry : columns.entrySet()) {
				String name = entry.getKey();
				Object value = entry.getValue().get(model);
				if (value == null) {
					values.putNull(name);
				} else if (value instanceof Date) {
					values.put(name, Long.valueOf(((Date) value).getTime()));
				} else if (value instanceof Boolean) {
					values.put(name, Integer.valueOf(((Boolean) value).booleanValue() ? 1 : 0));
				} else if (value instanceof Enum) {
					values.put(name, ((Enum<?>) value).name());
				} else if (value instanceof Double) {
					values.put(name, (Double) value);
				} else if (value instanceof Float) {
					values.put(name, (Float) value);
				} else if (value instanceof Long) {
					values.put(name, (Long) value);
				} else if (value instanceof Integer) {
					values.put(name, (Integer) value);
				} else if (value instanceof Short) {
					values.put(name, (Short) value);
				} else if (value instanceof byte[]) {
					values.put(name, (byte[]) value);
				} else {
					values.put(name, value.toString());
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		return values;
	}

	/** Builds an entity from the current cursor row; columns the cursor lacks stay at their defaults. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public <T extends Model> T fromCursor(Cursor cursor) {
		try {
			Constructor<? extends Model> constructor = type.getDeclaredConstructor();
			constructor.setAccessible(true);
			Model model = constructor.newInstance();
			int idIndex = cursor.getColumnIndex(ID_COLUMN);
			if (idIndex >= 0 && !cursor.isNull(idIndex)) {
				model.setId(Long.valueOf(cursor.getLong(idIndex)));
			}
			for (Map.Entry<String, Field> entry : columns.entrySet()) {
				int index = cursor.getColumnIndex(entry.getKey());
				if (index < 0) {
					continue;
				}
				Field field = entry.getValue();
				Class<?> c = field.getType();
				if (cursor.isNull(index)) {
					if (!c.isPrimitive()) {
						field.set(model, null);
					}
				} else if (c == String.class) {
					field.set(model, cursor.getString(index));
				} else if (c.isEnum()) {
					field.set(model, Enum.valueOf((Class<Enum>) c, cursor.getString(index)));
				} else if (Date.class.isAssignableFrom(c)) {
					field.set(model, new Date(cursor.getLong(index)));
				} else if (c == Boolean.class || c == boolean.class) {
					field.set(model, Boolean.valueOf(cursor.getInt(index) != 0));
				} else if (c == Double.class || c == double.class) {
					field.set(model, Double.valueOf(cursor.getDouble(index)));
				} else if (c == Float.class || c == float.class) {
					field.set(model, Float.valueOf(cursor.getFloat(index)));
				} else if (c == Long.class || c == long.class) {
					field.set(model, Long.valueOf(cursor.getLong(index)));
				} else if (c == Integer.class || c == int.class) {
					field.set(model, Integer.valueOf(cursor.getInt(index)));
				} else if (c == Short.class || c == short.class) {
					field.set(model, Short.valueOf(cursor.getShort(index)));
				} else if (c == byte[].class) {
					field.set(model, cursor.getBlob(index));
				}
			}
			return (T) model;
		} catch (Exception e) {
			throw new IllegalStateException("Cannot load " + type.getName() + " from the cursor", e);
		}
	}

	String lowerCaseName() {
		return tableName.toLowerCase(Locale.US);
	}
}
