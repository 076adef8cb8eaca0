/*
 * Opens the app's SQLite database at version 9 and hands table creation and upgrades to each table
 * class in a fixed order: drivers, invoices, event log, trip types, tariffs.
 */
package at.hale.fiscalslovenia.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class Db extends SQLiteOpenHelper {

	private static final int DB_VERSION = 9;
	private static final String DB_NAME = "fiscalslovenia";

	Db(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Drivers.onCreate(db);
		Invoices.onCreate(db);
		EventLog.onCreate(db);
		TripTypes.onCreate(db);
		Tariffs.onCreate(db);
	}

	/**
	 * An empty body replaces SQLiteOpenHelper's default, which throws on a downgrade, so the
	 * database opens and its schema is left unchanged.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Drivers.onUpgrade(db, oldVersion, newVersion);
		Invoices.onUpgrade(db, oldVersion, newVersion);
		EventLog.onUpgrade(db, oldVersion, newVersion);
		TripTypes.onUpgrade(db, oldVersion, newVersion);
		Tariffs.onUpgrade(db, oldVersion, newVersion);
	}

}
