/*
 * Defines the event log table, the Type values its type column holds, and queries over it through
 * a lazily created singleton. getLastShift returns the events of the most recent shift, and
 * getList returns all rows ordered by timestamp.
 */
package at.hale.fiscalslovenia.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.netzarchitekten.tools.db.Table;

import java.util.ArrayList;
import java.util.List;

public class EventLog extends Table<Event> {
	
	public static final String NAME = "eventlog";
	public static final String COL_ID = "_id";
	public static final String COL_TIMESTAMP = "time_start";
	public static final String COL_TYPE = "type";
	public static final String COL_DRIVER_ID = "driver_id";
	public static final String COL_INVOICE_ID = "invoice_id";
	
	public enum Type {
		SHIFT_START,
		SHIFT_END,
		TRIP,
		CANCEL
	}

	private static EventLog sInstance;

	protected EventLog(Context context) {
		super(Event.class, context, DbContentProvider.URI, NAME, COL_ID);
	}
	
	public static EventLog getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new EventLog(context);
		}
		return sInstance;
	}
	
	public static void onCreate(SQLiteDatabase db) {
		String q;
		
		// The driver and invoice ids are nullable foreign keys, declared to set the link to null
		// when the referenced row is deleted and to follow key changes on update.
		q = String.format("CREATE TABLE %s (" +
				"%s INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"%s INTEGER NOT NULL, " +
				"%s TEXT NOT NULL, " +
				"%s INTEGER, " +
				"%s TEXT, " +
				"FOREIGN KEY (%s) REFERENCES %s (%s) " +
				"ON DELETE SET NULL ON UPDATE CASCADE, " +
				"FOREIGN KEY (%s) REFERENCES %s (%s) " +
				"ON DELETE SET NULL ON UPDATE CASCADE " +
				");",
				NAME, COL_ID, COL_TIMESTAMP, COL_TYPE, COL_DRIVER_ID, COL_INVOICE_ID,
				COL_DRIVER_ID, Drivers.NAME, Drivers.COL_ID,
				COL_INVOICE_ID, "invoices", "_id"
		);

		db.execSQL(q);
	}
	
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only databases older than version 3 get the table created here.
		if (oldVersion < 3) {
			onCreate(db);
		}
	}
	
	public List<Event> getLastShift() {
		// Example: with SHIFT_START events at ids 4 and 9 and later events 10 to 12, descending id
		// order picks 9, and the result is ids 9 to 12 in ascending order. With no SHIFT_START the
		// list is empty. Shifts are ordered by id, not by timestamp.
		String selection = String.format("%s = ?", COL_TYPE);
		String[] selectionArgs = {Type.SHIFT_START.name()};
		String order = String.format("%s DESC", COL_ID);
		List<Event> result = new ArrayList<Event>();
		Event e = get(selection, selectionArgs, order);
		
		if (e != null) {
			result = getList(String.format("%s >= ?", COL_ID), new String[] {String.valueOf(e.getId())}, String.format("%s ASC", EventLog.COL_ID));
		}
		
		return result;
	}
	
	public List<Event> getList() {
		return getList(null, null, String.format("%s ASC", EventLog.COL_TIMESTAMP));
	}
	
}
