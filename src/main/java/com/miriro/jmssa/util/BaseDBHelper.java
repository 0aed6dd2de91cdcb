/*
 * Base for SQLite helpers, adding a cursor-to-list reader. addDataToList walks the cursor to its
 * end and builds one HashMap per row, keyed by column name. getValue reads each cell as an int, a
 * blob or a string according to its DataType.
 */
package com.miriro.jmssa.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseDBHelper extends SQLiteOpenHelper {

	public enum DataType {
		Int, String, Blob
	}

	public BaseDBHelper(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	/**
	 * 每行一个map：fields中的列按types中对应的类型读取，其余列按otherType读取
	 */
	public void addDataToList(List<Map<String, Object>> listItem, Cursor source, String[] fields,
			DataType[] types, DataType otherType) {
		while (source.moveToNext()) {
			Map<String, Object> map = new HashMap<String, Object>();
			for (int i = 0; i < source.getColumnCount(); i++) {
				String column = source.getColumnName(i);
				DataType type = otherType;
				// If fields or types is null, every column uses otherType. types is indexed by the
				// same j, so it must be at least as long as fields.
				for (int j = 0; fields != null && types != null && j < fields.length; j++) {
					if (fields[j].equals(column)) {
						type = types[j];
						break;
					}
				}
				map.put(column, getValue(source, i, type));
			}
			listItem.add(map);
		}
	}

	static Object getValue(Cursor source, int index, DataType type) {
		switch (type) {
		case Int:
			return source.getInt(index);
		case Blob:
			return source.getBlob(index);
		// String is the default case, so String-typed columns are read with getString.
		default:
			return source.getString(index);
		}
	}
}
