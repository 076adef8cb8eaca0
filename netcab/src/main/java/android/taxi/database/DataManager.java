/*
 * Stores taxi-zone counts, a queue of commands with a confirmed flag, and invoices in one local
 * SQLite database, through a single static helper that every DataManager instance shares. The
 * constructor must run before any other method, because it creates that helper. Each public method
 * opens a writable database, does its queries, and closes the database again before returning. The
 * column-name arrays fix the positions that the private cursor readers and selectLastInvoiceNumber
 * read by index. The nested helper creates all four tables on first use and drops and recreates
 * them when the schema version changes.
 */
package android.taxi.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.taxi.model.ZoneStatus;
import android.taxi.service.DreamCatcher.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class DataManager {
	private static final String TAG = "DataManager";

	// Database table name and params for ZoneStatus
	public static final String T_ZONE_STATUS = "zonestatus";
	/**
	 * Both the zonestatus and messagequeue tables use this key column, and the cursor readers
	 * expect it at position 0.
	 */
	public static final String C_ID = "_id";
	public static final String C_ZONE_NAME = "name";
	public static final String C_ZONE_FREE = "free";
	public static final String C_ZONE_TAKEN = "taken";
	public static final String C_ZONE_TAKEN_DRIVING = "taken_driving";

	// Database table name and params for MessageQueue
	public static final String T_MESSAGE_QUEUE = "messagequeue";
	public static final String C_MESSAGE_COMMAND = "command";
	public static final String C_MESSAGE_BODY = "body";
	public static final String C_MESSAGE_DATE_TIME = "datetime";
	public static final String C_MESSAGE_CONFIRMED = "messageconfirmed";

	// Database table name and params for Invoice
	public static final String T_INVOICE = "invoices";
	/**
	 * This is the autoincrement key of the invoices table, so ordering by it descending puts the
	 * newest inserted invoice first.
	 */
	public static final String C_ID_INVOICE_LOCAL = "id_invoice_local";
	public static final String C_ID_INVOICE = "id_invoice";
	public static final String C_ID_LEGAL_ENTITY = "id_legal_entity";
	public static final String C_ID_BUSINESS_PREMISE = "id_business_premise";
	public static final String C_ID_REGISTER = "id_register";
	/**
	 * The stored column is named invoice_year, but selectLastInvoiceNumber reads it by position 5
	 * in allColumnsInvoices, not by name.
	 */
	public static final String C_INVOICE_NUMBER = "invoice_year";
	public static final String C_ISSUE_DATETIME = "issue_datetime";
	public static final String C_AMOUNT = "amount";
	public static final String C_RETURNS_AMOUNT = "returns_amount";
	public static final String C_VALUE = "value";
	public static final String C_OPERATOR_VAT = "operator_vat_number";
	public static final String C_ZOI = "zoi";
	public static final String C_EOR = "eor";
	public static final String C_CUSTOMER_VAT = "customer_vat_number";
	public static final String C_CUSTOMER_TITLE = "customer_title";
	public static final String C_CUSTOMER_ADDRESS = "customer_address";
	public static final String C_CUSTOMER_POST = "customer_post";
	public static final String C_DOCUMENT_TYPE = "document_type";

	// Database table name and params for InvoiceItem
	public static final String T_INVOICE_ITEM = "invoice_items";
	/**
	 * Its stored name is id_invoice, which is the same text as C_ID_INVOICE, and it is the only
	 * column linking an item row to an invoice.
	 */
	public static final String C_II_ID_INVOICE_LOCAL = "id_invoice";
	public static final String C_II_TITLE = "title";
	public static final String C_II_PRICE = "price";
	public static final String C_II_AMOUNT = "amount";
	public static final String C_II_VALUE = "value";

	// Table indexes
	public static final int IDX_T_ZONE_STATUS = 0;
	/**
	 * These indexes choose the target table in insertOrIgnore, which only acts on the zone-status
	 * and message-queue indexes.
	 */
	public static final int IDX_T_MESSAGE_QUEUE = 1;
	public static final int IDX_T_INVOICE = 2;
	public static final int IDX_T_INVOICE_ITEM = 3;

	private static final String DATABASE_NAME = "androidtaxi.db";
	/**
	 * Raising this number makes onUpgrade run on the next open, and that drops all four tables and
	 * recreates them empty.
	 */
	private static final int DATABASE_VERSION = 2;

	/**
	 * The helper is static, so each new DataManager replaces the helper that all existing
	 * instances use.
	 */
	private static AndroidTaxiSQLiteHelper dbHelper;

	// SQL Create statements
	private static final String CREATE_TABLE_ZONES = "create table " + T_ZONE_STATUS + "("
			+ C_ID + " integer primary key autoincrement, " + C_ZONE_NAME
			+ " text not null," + C_ZONE_FREE + " integer,"
			+ C_ZONE_TAKEN + " integer,"
			+ C_ZONE_TAKEN_DRIVING + " integer);";

	private static final String CREATE_TABLE_MESSAGE_QUEUE = "create table " + T_MESSAGE_QUEUE + "("
			+ C_ID + " integer primary key autoincrement, " + C_MESSAGE_COMMAND
			+ " text not null," + C_MESSAGE_BODY + " text not null,"
			+ C_MESSAGE_DATE_TIME + " text not null,"
			+ C_MESSAGE_CONFIRMED + " int);";

	private static final String CREATE_TABLE_INVOICES = "create table " + T_INVOICE + "("
			+ C_ID_INVOICE_LOCAL + " integer primary key autoincrement, " + C_ID_INVOICE
			+ " integer, " + C_ID_LEGAL_ENTITY + " integer, "
			+ C_ID_BUSINESS_PREMISE + " integer, "
			+ C_ID_REGISTER + " integer, "
			+ C_INVOICE_NUMBER + " integer, "
			+ C_ISSUE_DATETIME + " text, "
			+ C_AMOUNT + " text, "
			+ C_RETURNS_AMOUNT + " text, "
			+ C_VALUE + " text, "
			+ C_OPERATOR_VAT + " text, "
			+ C_ZOI + " text, "
			+ C_EOR + " text, "
			+ C_CUSTOMER_VAT + " text, "
			+ C_CUSTOMER_TITLE + " text, "
			+ C_CUSTOMER_ADDRESS + " text, "
			+ C_CUSTOMER_POST + " text, "
			+ C_DOCUMENT_TYPE + " integer);";

	/**
	 * This table has no key or constraint, so inserting the same item twice stores two identical
	 * rows.
	 */
	private static final String CREATE_TABLE_INVOICE_ITEMS = "create table " + T_INVOICE_ITEM + "("
			+ C_II_ID_INVOICE_LOCAL + " integer, "
			+ C_II_TITLE + " text, "
			+ C_II_PRICE + " text, "
			+ C_II_AMOUNT + " text, "
			+ C_II_VALUE + " text);";

	// COLUMNS
	private static String[] allColumnsZones = {C_ID, C_ZONE_NAME, C_ZONE_FREE, C_ZONE_TAKEN, C_ZONE_TAKEN_DRIVING};
	/**
	 * The order of each array fixes cursor positions. For zones, 0 is id, 1 name, 2 free, 3 taken
	 * and 4 taken_driving, which cursorToZoneStatus and cursorToMessage read by index, so
	 * reordering breaks them.
	 */
	private static String[] allColumnsMessageQueue = {C_ID, C_MESSAGE_COMMAND, C_MESSAGE_BODY, C_MESSAGE_DATE_TIME, C_MESSAGE_CONFIRMED};

	/**
	 * Position 5 here is C_INVOICE_NUMBER, which selectLastInvoiceNumber reads with getString(5).
	 */
	private static String[] allColumnsInvoices = {C_ID_INVOICE_LOCAL, C_ID_INVOICE, C_ID_LEGAL_ENTITY,
			C_ID_BUSINESS_PREMISE, C_ID_REGISTER, C_INVOICE_NUMBER, C_ISSUE_DATETIME,
			C_AMOUNT, C_RETURNS_AMOUNT, C_VALUE, C_OPERATOR_VAT, C_ZOI, C_EOR,
			C_CUSTOMER_VAT, C_CUSTOMER_TITLE, C_CUSTOMER_ADDRESS, C_CUSTOMER_POST,
			C_DOCUMENT_TYPE};
	private static String[] allColumnsInvoiceItem = {C_II_ID_INVOICE_LOCAL, C_II_TITLE, C_II_PRICE,
			C_II_AMOUNT, C_II_VALUE};

	public DataManager(Context context) {
		dbHelper = new AndroidTaxiSQLiteHelper(context);
		Log.i(TAG, "Initialized data");
	}

	// DATABASE OPERATIONS
	/**
	 * Insert data into selected table OR IGNORE
	 *
	 * @param values Values to be inserted
	 * @param tableIndex Table index
	 */
	public void insertOrIgnore(ContentValues values, int tableIndex) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		try {
			// If the index is not one of the two handled here, nothing is inserted, but the
			// finally block still closes the database.
			if (tableIndex == IDX_T_ZONE_STATUS) {
				// OR IGNORE
				db.insertWithOnConflict(T_ZONE_STATUS, null, values, SQLiteDatabase.CONFLICT_IGNORE);
			} else if (tableIndex == IDX_T_MESSAGE_QUEUE) {
				// OR IGNORE
				db.insertWithOnConflict(T_MESSAGE_QUEUE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
			}
		} finally {
			db.close();
		}
	}

	public void close() {
		dbHelper.close();
	}

	// ZONES
	/**
	 * Return list of all status
	 *
	 *
	 * @return List of all zones
	 */
	public List<ZoneStatus> selectZoneStatusList() {
		List<ZoneStatus> zoneStatusList = new ArrayList<>();
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// With no selection, every zone row is returned, and in the row order SQLite gives,
		// because no order is set.
		Cursor cursor = db.query(T_ZONE_STATUS, allColumnsZones, null, null, null, null, null);

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			ZoneStatus zoneStatus = cursorToZoneStatus(cursor);
			zoneStatusList.add(zoneStatus);
			cursor.moveToNext();
		}
		// make sure to close the cursor
		cursor.close();
		db.close();

		return zoneStatusList;
	}

	/**
	 * Replaces the whole zone table with the given list and writes each new row id back into its
	 * ZoneStatus object.
	 */
	public void insertOrIgnoreZoneList(List<ZoneStatus> zoneList) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		// erase all previous data
		db.delete(T_ZONE_STATUS, null, null);

		for (ZoneStatus zoneStatus : zoneList) {
			Cursor cursor = db.query(T_ZONE_STATUS, new String[]{ C_ID, C_ZONE_NAME, C_ZONE_FREE, C_ZONE_TAKEN, C_ZONE_TAKEN_DRIVING},
					C_ZONE_NAME + "=?", new String[]{ String.valueOf(zoneStatus.getName()) },
					null, null, null, null);
			if (cursor != null)
				cursor.moveToFirst();

			ContentValues values = new ContentValues();
			values.put(DataManager.C_ZONE_NAME, zoneStatus.getName());
			values.put(DataManager.C_ZONE_FREE, zoneStatus.getFreeNo());
			values.put(DataManager.C_ZONE_TAKEN, zoneStatus.getZoneTakenNo());
			values.put(DataManager.C_ZONE_TAKEN_DRIVING, zoneStatus.getZoneTakenDrivingNo());

			// When a row is found, it is updated by the object's own id rather than the id of the
			// row found. Otherwise a new row is inserted and setId stores the id that insert
			// returned.
			if (cursor.getCount() > 0) {
				db.update(T_ZONE_STATUS, values, C_ID + " = ?",
						new String[] { String.valueOf(zoneStatus.getId()) });
			} else {
				long id = db.insert(T_ZONE_STATUS, null, values);
				// update db id
				zoneStatus.setId(id);
			}
			cursor.close();
		}

		db.close();
	}

	// MESSAGES
	/**
	 * Return list of unconfirmed messages
	 *
	 *
	 * @return List of unconfirmed messages
	 */
	public ArrayList<Message> selectUnconfirmedMessages() throws IllegalStateException {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ArrayList<Message> messages = new ArrayList<>();

		Cursor cursor = null;
		try {
			// The ORDER BY is placed inside the selection string, so it ends up after the WHERE
			// condition. The datetime text is compared as a string, with the newest first when it
			// sorts that way.
			cursor = db.query(T_MESSAGE_QUEUE, allColumnsMessageQueue, C_MESSAGE_CONFIRMED + "=? ORDER BY datetime DESC",
					new String[] { String.valueOf(0) }, null, null, null, null);
		} catch (SQLiteException e) {
			// If the query fails, the message table is dropped and recreated empty, and the cursor
			// stays null, so the method returns an empty list.
			db.execSQL("DROP TABLE IF EXISTS " + T_MESSAGE_QUEUE);
			db.execSQL(CREATE_TABLE_MESSAGE_QUEUE);
		}

		if (cursor != null) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Message message = cursorToMessage(cursor);
				messages.add(message);
				cursor.moveToNext();
			}
		}
		// make sure to close the cursor
		try {
			cursor.close();
			db.close();
		} catch (Exception e) {
			// cursor is null if the query failed
		}

		return messages;
	}

	/**
	 * Marks as confirmed the single newest unconfirmed message whose command matches, and returns
	 * true only when such a row existed. The date argument is not used in the query.
	 */
	public boolean insertOrIgnoreMessageConfirmation(String dateForSelect, String message_command) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();

		Cursor cursor = db.query(T_MESSAGE_QUEUE, allColumnsMessageQueue,
				C_MESSAGE_COMMAND + "=? AND " + C_MESSAGE_CONFIRMED + "=? ORDER BY datetime DESC",
				new String[] { message_command, String.valueOf(0) }, null, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();

			ContentValues values = new ContentValues();
			values.put(C_MESSAGE_CONFIRMED, 1);

			if (cursor.getCount() > 0) {
				// Position 0 is the _id column in allColumnsMessageQueue. Only this first, newest
				// row is updated, so older unconfirmed rows with the same command stay
				// unconfirmed.
				int idConfirm = cursor.getInt(0);
				db.update(T_MESSAGE_QUEUE, values, C_ID + " = ?",
						new String[]{String.valueOf(idConfirm)});
				cursor.close();
				db.close();
				return true;
			}

			cursor.close();
			db.close();
		} else {
			db.close();
		}
		return false;
	}

	// PRIVATE METHODS

	/**
	 * Helper method used to parse a cursor and generate a ZoneStatus object
	 *
	 * @param cursor database cursor
	 * @return Zone status object
	 */
	private ZoneStatus cursorToZoneStatus(Cursor cursor) {
		ZoneStatus zoneStatus;
		// allColumnsZones asks for five columns, so selectZoneStatusList takes the first branch.
		// With four or fewer columns, taken_driving is set to -1.
		if (cursor.getColumnCount() > 4) {
			// With "taken_driving" column
			zoneStatus = new ZoneStatus(cursor.getString(1), cursor.getInt(2), cursor.getInt(3),
					cursor.getInt(4), 0L);
		} else {
			zoneStatus = new ZoneStatus(cursor.getString(1), cursor.getInt(2), cursor.getInt(3),
					-1, 0L);
		}
		zoneStatus.setId(cursor.getLong(0));
		return zoneStatus;
	}

	/**
	 * Helper method used to parse a cursor and generate a Message object
	 *
	 * @param cursor application cursor to parse
	 * @return message object filled with data taken from cursor
	 */
	private static Message cursorToMessage(Cursor cursor) {
		// The positions follow allColumnsMessageQueue: 1 is command, 2 body, 3 datetime and 4 the
		// confirmed flag, and the row id at 0 is not passed on.
		return new Message(cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getInt(4));
	}

	// Returns last invoice number.
	public int selectLastInvoiceNumber(int registerId) throws IllegalStateException {
		// Returns the invoice number from the most recently inserted invoice of the given
		// register, or 0 when there is none or the query fails. For example, rows with local ids 7
		// and 9 holding numbers 41 and 42 give 42.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		int invoiceNumber = 0;

		Cursor cursor = null;
		try {
			cursor = db.query(T_INVOICE, allColumnsInvoices, C_ID_REGISTER + "=? ORDER BY "
							+ C_ID_INVOICE_LOCAL + " DESC",
					new String[] { String.valueOf(registerId) }, null, null, null, null);
		} catch (SQLiteException e) {
			// ignore
		}

		if (cursor != null && cursor.moveToFirst()) {
			// The column is declared integer but is read as text and parsed, so the value is only
			// correct if it holds a plain decimal number.
			invoiceNumber = Integer.parseInt(cursor.getString(5));
		}
		// make sure to close the cursor
		try {
			cursor.close();
			db.close();
		} catch (Exception e) {
			// cursor is null if the query failed
		}

		return invoiceNumber;
	}

	/**
	 * SQLiteOpenHelper calls onCreate the first time the file is opened and calls onUpgrade when
	 * the stored version is lower than DATABASE_VERSION.
	 */
	private static class AndroidTaxiSQLiteHelper extends SQLiteOpenHelper {

		public AndroidTaxiSQLiteHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_TABLE_ZONES);
			db.execSQL(CREATE_TABLE_MESSAGE_QUEUE);
			db.execSQL(CREATE_TABLE_INVOICES);
			db.execSQL(CREATE_TABLE_INVOICE_ITEMS);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(AndroidTaxiSQLiteHelper.class.getName(),
					"Upgrading database from version " + oldVersion + " to "
							+ newVersion + ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS " + T_ZONE_STATUS);
			db.execSQL("DROP TABLE IF EXISTS " + T_MESSAGE_QUEUE);
			db.execSQL("DROP TABLE IF EXISTS " + T_INVOICE);
			db.execSQL("DROP TABLE IF EXISTS " + T_INVOICE_ITEM);
			// Recreating the tables after dropping them all leaves the schema matching the current
			// create statements, with no rows kept.
			onCreate(db);
		}
	}
}
