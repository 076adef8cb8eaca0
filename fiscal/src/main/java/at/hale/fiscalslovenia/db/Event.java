/*
 * Represents one entry of the event log: a timestamp, an EventLog.Type stored by name, and
 * optional driver and invoice ids. The static factories cancel, trip, shiftStart and shiftEnd
 * build an event stamped with the current time, save it at once and return the saved object. Rows
 * read back from a Cursor restore all five fields. getDriver and getInvoice look the linked rows
 * up through their table singletons.
 */
package at.hale.fiscalslovenia.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.netzarchitekten.tools.db.TableRow;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class Event extends TableRow {

	private Long mId;
	private final Calendar mTimestamp;
	private final String mType;
	private final Long mDriverId;
	private final String mInvoiceId;
	
	public Event(EventLog table, Cursor c) {
		super(table, c);
		mId = getLongObj(c, EventLog.COL_ID);
		mTimestamp = getCalendar(c, EventLog.COL_TIMESTAMP);
		mType = getString(c, EventLog.COL_TYPE);
		mDriverId = getLongObj(c, EventLog.COL_DRIVER_ID);
		mInvoiceId = getString(c, EventLog.COL_INVOICE_ID);
	}
	
	private Event(EventLog eventLog, EventLog.Type type, Long driverId, String invoiceId) {
		super(eventLog);
		// The timestamp is the moment of construction and is saved as epoch milliseconds.
		mTimestamp = new GregorianCalendar();
		// Only the enum name is stored. getType turns it back with valueOf, which throws
		// IllegalArgumentException for a name that is not in Type.
		mType = type.name();
		mDriverId = driverId;
		mInvoiceId = invoiceId;
	}
	
	public static Event cancel(Invoice invoice) {
		return new Event(EventLog.getInstance(invoice.getContext()), EventLog.Type.CANCEL, invoice.getDriverId(), invoice.getId()).save();
	}
	
	public static Event shiftEnd(Context context, long driverId) {
		return new Event(EventLog.getInstance(context), EventLog.Type.SHIFT_END, driverId, null).save();
	}
	
	public static Event shiftStart(Driver driver) {
		return new Event(EventLog.getInstance(driver.getContext()), EventLog.Type.SHIFT_START, driver.getId(), null).save();
	}
	
	public static Event trip(Invoice invoice) {
		return new Event(EventLog.getInstance(invoice.getContext()), EventLog.Type.TRIP, invoice.getDriverId(), invoice.getId()).save();
	}

	public boolean delete() {
		return delete(mId);
	}
	
	public Driver getDriver() {
		// A null driver id returns null without a lookup.
		return mDriverId == null ? null : Drivers.getInstance(getContext()).get(mDriverId);
	}
	
	public Long getId() {
		return mId;
	}
	
	public Invoice getInvoice() {
		return Invoices.getInstance(getContext()).get(mInvoiceId);
	}
	
	public Calendar getTimestamp() {
		return mTimestamp;
	}
	
	public EventLog.Type getType() {
		return EventLog.Type.valueOf(mType);
	}

	@Override
	public Event save() {
		ContentValues cv = new ContentValues();
		
		cv.put(EventLog.COL_ID, mId);
		cv.put(EventLog.COL_TIMESTAMP, mTimestamp.getTimeInMillis());
		cv.put(EventLog.COL_TYPE, mType);
		cv.put(EventLog.COL_DRIVER_ID, mDriverId);
		cv.put(EventLog.COL_INVOICE_ID, mInvoiceId);
		
		mId = save(cv, mId);
		return this;
	}
}
