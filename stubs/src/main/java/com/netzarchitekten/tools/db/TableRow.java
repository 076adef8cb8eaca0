/*
 * Stand-in for the row class of the Netzarchitekten tools library (com.netzarchitekten.tools),
 * which can't be had. Written from what the fiscal app's rows call: typed cursor getters, the
 * stored/changed flags, and save/delete by the table's id column.
 */
package com.netzarchitekten.tools.db;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.Calendar;
import java.util.GregorianCalendar;

public abstract class TableRow {

	protected boolean mStored;
	protected boolean mChanged;

	private Table<?> mTable;

	/**
	 * For rows rebuilt from a Parcel; their table is found by their class.
	 */
	protected TableRow() {
	}

	protected TableRow(Table<?> table) {
		mTable = table;
		mChanged = true;
	}

	protected TableRow(Table<?> table, Cursor cursor) {
		mTable = table;
		mStored = true;
	}

	private static boolean isNull(Cursor c, String column) {
		int i = c.getColumnIndex(column);
		return i < 0 || c.isNull(i);
	}

	protected static String getString(Cursor c, String column) {
		return isNull(c, column) ? null : c.getString(c.getColumnIndex(column));
	}

	protected static int getInt(Cursor c, String column) {
		return isNull(c, column) ? 0 : c.getInt(c.getColumnIndex(column));
	}

	protected static Integer getIntObj(Cursor c, String column) {
		return isNull(c, column) ? null : c.getInt(c.getColumnIndex(column));
	}

	protected static long getLong(Cursor c, String column) {
		return isNull(c, column) ? 0 : c.getLong(c.getColumnIndex(column));
	}

	protected static Long getLongObj(Cursor c, String column) {
		return isNull(c, column) ? null : c.getLong(c.getColumnIndex(column));
	}

	protected static double getDouble(Cursor c, String column) {
		return isNull(c, column) ? 0 : c.getDouble(c.getColumnIndex(column));
	}

	protected static Double getDoubleObj(Cursor c, String column) {
		return isNull(c, column) ? null : c.getDouble(c.getColumnIndex(column));
	}

	protected static boolean getBoolean(Cursor c, String column) {
		return getInt(c, column) != 0;
	}

	/**
	 * The column holds epoch milliseconds; SQL NULL gives null.
	 */
	protected static Calendar getCalendar(Cursor c, String column) {
		if (isNull(c, column)) {
			return null;
		}
		Calendar calendar = new GregorianCalendar();
		calendar.setTimeInMillis(c.getLong(c.getColumnIndex(column)));
		return calendar;
	}

	public Table<?> getTable() {
		return mTable != null ? mTable : Table.of(getClass());
	}

	public TableRow setTable(Table table) {
		mTable = table;
		return this;
	}

	public Context getContext() {
		Table<?> table = getTable();
		return table == null ? null : table.getContext();
	}

	public boolean isStored() {
		return mStored;
	}

	public abstract TableRow save();

	/**
	 * Updates the row stored under key, or inserts the values when the row isn't stored yet or is
	 * gone.
	 *
	 * @return the row's key afterwards: the id column's new value if the values hold one, else the
	 *         key, else the id of the inserted row; 0 for a key that isn't a number
	 */
	protected long save(ContentValues values, Object... key) {
		Table<?> table = getTable();
		Object k = key == null || key.length == 0 ? null : key[0];
		long result = 0;

		boolean updated = false;
		if (mStored && k != null) {
			updated = table.update(values, table.getIdColumn() + " = ?", new String[] { String.valueOf(k) }) > 0;
		}
		if (!updated) {
			Uri uri = table.insert(values);
			if (uri == null) {
				throw new IllegalStateException("Could not store " + values);
			}
			result = ContentUris.parseId(uri);
		}

		Object id = values.get(table.getIdColumn());
		if (id == null && updated) {
			id = k;
		}
		if (id != null) {
			try {
				result = Long.parseLong(String.valueOf(id));
			} catch (NumberFormatException e) {
				result = 0;
			}
		}

		mStored = true;
		mChanged = false;
		return result;
	}

	protected boolean delete(Object... key) {
		Table<?> table = getTable();
		Object k = key == null || key.length == 0 ? null : key[0];
		if (k == null) {
			return false;
		}
		boolean deleted = table.delete(table.getIdColumn() + " = ?", new String[] { String.valueOf(k) }) > 0;
		if (deleted) {
			mStored = false;
		}
		return deleted;
	}
}
