/*
 * Describes the drivers table: its column names, the SQL that creates it, and one lazily created
 * instance that reads Driver rows through the content provider URI.
 */
package at.hale.fiscalslovenia.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.netzarchitekten.tools.db.Table;

public class Drivers extends Table<Driver> {

	public static final String NAME = "drivers";
	public static final String COL_ID = "_id";
	public static final String COL_NAME = "name";
	public static final String COL_PIN = "pin";
	public static final String COL_TAX_ID = "tax_id";
	public static final String COL_ACTIVE = "active";
	
	private static Drivers sInstance;
	
	protected Drivers(Context context) {
		super(Driver.class, context, DbContentProvider.URI, NAME, COL_ID);
	}
	
	public static Drivers getInstance(Context context) {
		// The first Context passed in is kept in the static field; later calls return the same
		// instance, whatever context they pass.
		if (sInstance == null) {
			sInstance = new Drivers(context);
		}
		
		return sInstance;
	}
	
	public static void onCreate(SQLiteDatabase db) {
		String q;
		
		// The active column defaults to 1, so rows inserted without it count as active.
		q = String.format("CREATE TABLE %s (" +
				"%s INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"%s TEXT, " +
				"%s TEXT, " +
				"%s INTEGER, " +
				"%s INTEGER NOT NULL DEFAULT 1" +
				");", 
				NAME, COL_ID, COL_NAME, COL_PIN, COL_TAX_ID, COL_ACTIVE
		);

		db.execSQL(q);
	}
	
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	public Driver get(long id) {
		return get(String.valueOf(id));
	}

}
