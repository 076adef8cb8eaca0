/*
 * Stand-in for the table class of the Netzarchitekten tools library (com.netzarchitekten.tools),
 * which can't be had. Written from what the fiscal app calls: a table of rows of one TableRow
 * class, read and written through the app's content provider at <contentUri><tableName>, so that
 * cursor loaders on getUri() see every change.
 */
package com.netzarchitekten.tools.db;

import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Table<T extends TableRow> {

	/**
	 * The last table made for each row class, for rows that lost theirs on the way through a
	 * Parcel.
	 */
	private static final Map<Class<?>, Table<?>> sTables = new HashMap<>();

	private final Class<T> mRowClass;
	private final Context mContext;
	private final Uri mUri;
	private final String mIdColumn;

	protected Table(Class<T> rowClass, Context context, String contentUri, String tableName, String idColumn) {
		mRowClass = rowClass;
		mContext = context.getApplicationContext() == null ? context : context.getApplicationContext();
		mUri = Uri.parse(contentUri + tableName);
		mIdColumn = idColumn;

		synchronized (sTables) {
			sTables.put(rowClass, this);
		}
	}

	/**
	 * @return the table last made for the row class or one of its superclasses, or null
	 */
	static Table<?> of(Class<?> rowClass) {
		synchronized (sTables) {
			for (Class<?> c = rowClass; c != null; c = c.getSuperclass()) {
				if (sTables.containsKey(c)) {
					return sTables.get(c);
				}
			}
		}
		return null;
	}

	private ContentResolver resolver() {
		return mContext.getContentResolver();
	}

	private T row(Cursor c) {
		try {
			for (Constructor<?> constructor : mRowClass.getConstructors()) {
				Class<?>[] types = constructor.getParameterTypes();
				if (types.length == 2 && types[0].isInstance(this) && types[1] == Cursor.class) {
					return mRowClass.cast(constructor.newInstance(this, c));
				}
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		throw new IllegalStateException(mRowClass.getName() + " has no public (Table, Cursor) constructor");
	}

	public Context getContext() {
		return mContext;
	}

	String getIdColumn() {
		return mIdColumn;
	}

	public Uri getUri() {
		return mUri;
	}

	public int count() {
		return count(null, null);
	}

	public int count(String selection, String[] selectionArgs) {
		Cursor c = resolver().query(mUri, new String[] { "COUNT(*)" }, selection, selectionArgs, null);
		try {
			return c != null && c.moveToFirst() ? c.getInt(0) : 0;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	/**
	 * Looks a row up by its id column.
	 */
	public T get(String id) {
		return get(new String[] { id });
	}

	public T get(String[] key) {
		return get(mIdColumn + " = ?", key, null);
	}

	public T get(String selection, String[] selectionArgs) {
		return get(selection, selectionArgs, null);
	}

	/**
	 * @return the first row found, or null
	 */
	public T get(String selection, String[] selectionArgs, String orderBy) {
		Cursor c = resolver().query(mUri, null, selection, selectionArgs, orderBy);
		try {
			return c != null && c.moveToFirst() ? row(c) : null;
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}

	public List<T> getList(String selection, String[] selectionArgs, String orderBy) {
		List<T> list = new ArrayList<>();
		Cursor c = resolver().query(mUri, null, selection, selectionArgs, orderBy);
		if (c != null) {
			try {
				while (c.moveToNext()) {
					list.add(row(c));
				}
			} finally {
				c.close();
			}
		}
		return list;
	}

	public Uri insert(ContentValues values) {
		return resolver().insert(mUri, values);
	}

	int update(ContentValues values, String selection, String[] selectionArgs) {
		return resolver().update(mUri, values, selection, selectionArgs);
	}

	int delete(String selection, String[] selectionArgs) {
		return resolver().delete(mUri, selection, selectionArgs);
	}

	/**
	 * Runs SQL on the app's own provider, which lives in this process.
	 */
	public Cursor rawQuery(String sql) {
		ContentProviderClient client = resolver().acquireContentProviderClient(mUri);
		if (client == null) {
			return null;
		}
		try {
			ContentProvider provider = client.getLocalContentProvider();
			return provider instanceof DbContentProvider ? ((DbContentProvider) provider).rawQuery(sql, null) : null;
		} finally {
			client.close();
		}
	}
}
