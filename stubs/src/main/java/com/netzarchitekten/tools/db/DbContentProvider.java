/*
 * Stand-in for the content provider base of the Netzarchitekten tools library
 * (com.netzarchitekten.tools), which can't be had. Serves content://<authority>/<table> over the
 * subclass's SQLite database and notifies observers of every change.
 */
package com.netzarchitekten.tools.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public abstract class DbContentProvider extends ContentProvider {

	private SQLiteOpenHelper mHelper;

	protected abstract SQLiteOpenHelper getHelper();

	private static String table(Uri uri) {
		if (uri.getPathSegments().isEmpty()) {
			throw new IllegalArgumentException("No table in " + uri);
		}
		return uri.getPathSegments().get(0);
	}

	private void notifyChange(Uri uri) {
		if (getContext() != null) {
			getContext().getContentResolver().notifyChange(uri, null);
		}
	}

	@Override
	public boolean onCreate() {
		mHelper = getHelper();
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor c = mHelper.getReadableDatabase().query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
		if (getContext() != null) {
			c.setNotificationUri(getContext().getContentResolver(), uri);
		}
		return c;
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.dir/" + table(uri);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = mHelper.getWritableDatabase().insert(table(uri), null, values);
		if (id < 0) {
			return null;
		}
		notifyChange(uri);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int count = mHelper.getWritableDatabase().update(table(uri), values, selection, selectionArgs);
		if (count > 0) {
			notifyChange(uri);
		}
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int count = mHelper.getWritableDatabase().delete(table(uri), selection, selectionArgs);
		if (count > 0) {
			notifyChange(uri);
		}
		return count;
	}

	public Cursor rawQuery(String sql, String[] selectionArgs) {
		return mHelper.getReadableDatabase().rawQuery(sql, selectionArgs);
	}
}
