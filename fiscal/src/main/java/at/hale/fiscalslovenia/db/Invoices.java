/*
 * Stores fiscal invoices in the "invoices" table and maps each row to an Invoice through the Table
 * base class, which supplies the count and get queries used below. onCreate builds the current
 * schema. onUpgrade brings an older database forward one version step at a time. The query methods
 * answer four questions: whether a trip is already invoiced, which invoice was a driver's last,
 * what the last invoice number was, and what the highest stored total revenue is. Every caller
 * shares one instance, created lazily by getInstance.
 */
package at.hale.fiscalslovenia.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import at.hale.toolkit.Trip;

import com.netzarchitekten.tools.db.Table;

public class Invoices extends Table< Invoice >
{

    public static final String NAME = "invoices";
    /**
     * Created on the first getInstance call and kept afterwards, so it stays bound to the context
     * passed first.
     */
    private static Invoices sInstance;


    public static final String COL_ID = BaseColumns._ID;
    public static final String COL_TIMESTAMP = "timestamp";
    public static final String COL_TAX_ID = "tax_id";
    public static final String COL_CAB_ID = "cab_id";
    public static final String COL_DEVICE_ID = "device_id";
    public static final String COL_DRIVER_TAX_ID = "driver_tax_id";
    public static final String COL_DRIVER_ID = "driver_id";
    public static final String COL_RAW = "raw";
    public static final String COL_NUMBER = "number";
    public static final String COL_TIME_START = "time_start";
    public static final String COL_TIME_END = "time_end";
    public static final String COL_ODOMETER_START = "odometer_start";
    public static final String COL_ODOMETER_END = "odometer_end";
    public static final String COL_TOTAL_REVENUE = "total_revenue";
    public static final String COL_FARE = "fare";
    public static final String COL_EXTRAS = "extras";
    public static final String COL_IN_EURO = "in_euro";
    public static final String COL_FIXED_PRICE = "fixed_price";
    public static final String COL_ON_CREDIT = "on_credit";
    public static final String COL_SEAT_SENSOR = "seat_sensor";
    public static final String COL_VAT_RATE = "vat_rate";
    public static final String COL_TIP = "tip";
    public static final String COL_TYPE = "type";
    public static final String COL_EOR = "eor";
    public static final String COL_ZOI = "zoi";
    public static final String COL_PRINTED = "printed";
    public static final String COL_MANUAL = "manual";
    public static final String COL_CANCELED_BY = "canceled_by";
    public static final String COL_CANCELS = "cancels";
    public static final String COL_COPY_COUNT = "copy_count";
    public static final String COL_TARIFFS = "tariffs";
    public static final String COL_PRINT_TARIFFS = "print_tariffs";


    protected Invoices( Context context )
    {
        // Hands the base class the row class, the content provider URI prefix, the table name and
        // the key column; the base uses these for every query.
        super( Invoice.class, context, "content://at.hale.fiscalslovenia.db.contentprovider/", NAME, COL_ID );
    }

    /**
     * Later calls ignore their context argument and return the instance built with the first one.
     */
    public static Invoices getInstance( Context context )
    {
        if ( null == sInstance )
        {
            sInstance = new Invoices( context );
        }

        return sInstance;
    }

    public static void onCreate(SQLiteDatabase db)
    {
        // The placeholders are filled in argument order, so the column list after the string must
        // line up with the type list; driver_id comes before driver_tax_id and tip before vat_rate
        // there, unlike the constant declarations. The key is TEXT because getLastInvoiceNumber
        // parses it as a dash-separated string. The type column defaults to 1, which equals
        // TripTypes.TYPE_NORMAL.
        db.execSQL(String.format("CREATE TABLE %s (" +
                        "%s TEXT PRIMARY KEY, " +
                        "%s INTEGER NOT NULL, " +
                        "%s INTEGER, " +
                        "%s TEXT, " +
                        "%s TEXT, " +
                        "%s INTEGER, " +
                        "%s INTEGER, " +
                        "%s TEXT, " +
                        "%s INTEGER NOT NULL, " +
                        "%s INTEGER NOT NULL, " +
                        "%s INTEGER NOT NULL, " +
                        "%s REAL NOT NULL, " +
                        "%s REAL NOT NULL, " +
                        "%s REAL NOT NULL, " +
                        "%s REAL NOT NULL, " +
                        "%s REAL NOT NULL, " +
                        "%s INTEGER NOT NULL DEFAULT 0, " +
                        "%s INTEGER NOT NULL DEFAULT 0, " +
                        "%s INTEGER NOT NULL DEFAULT 0, " +
                        "%s INTEGER NOT NULL DEFAULT 0, " +
                        "%s REAL, " +
                        "%s REAL NOT NULL DEFAULT 0, " +
                        "%s INTEGER NOT NULL DEFAULT 1, " +
                        "%s TEXT, " +
                        "%s TEXT, " +
                        "%s INTEGER, " +
                        "%s INTEGER NOT NULL DEFAULT 0, " +
                        "%s TEXT, " +
                        "%s TEXT, " +
                        "%s INTEGER NOT NULL DEFAULT 0, " +
                        "%s TEXT, " +
                        "%s TEXT" +
                        ");",
                NAME,
                COL_ID,
                COL_TIMESTAMP,
                COL_TAX_ID,
                COL_CAB_ID,
                COL_DEVICE_ID,
                COL_DRIVER_ID,
                COL_DRIVER_TAX_ID,
                COL_RAW,
                COL_NUMBER,
                COL_TIME_START,
                COL_TIME_END,
                COL_ODOMETER_START,
                COL_ODOMETER_END,
                COL_TOTAL_REVENUE,
                COL_FARE,
                COL_EXTRAS,
                COL_IN_EURO,
                COL_FIXED_PRICE,
                COL_ON_CREDIT,
                COL_SEAT_SENSOR,
                COL_TIP,
                COL_VAT_RATE,
                COL_TYPE,
                COL_EOR,
                COL_ZOI,
                COL_PRINTED,
                COL_MANUAL,
                COL_CANCELED_BY,
                COL_CANCELS,
                COL_COPY_COUNT,
                COL_TARIFFS,
                COL_PRINT_TARIFFS));
    }

    /**
     * Each block runs when oldVersion is below its threshold, so steps add up: a version 5
     * database runs only the blocks for below 6, below 8 and below 9. There is no block for
     * version 7 because only the tariffs table changes there, in Tariffs.onUpgrade. New steps must
     * go at the end with a higher threshold.
     */
    public static void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion)
    {
        if ( oldVersion < 2 )
        {
            db.execSQL( String.format( "ALTER TABLE %s ADD COLUMN %s INTEGER",
                    NAME,
                    COL_DRIVER_ID ) );
            // A correlated subquery copies the drivers row id whose tax_id equals this invoice's
            // driver_tax_id; invoices with no matching driver get NULL.
            db.execSQL( String.format( "UPDATE %s SET %s = (SELECT d.%s FROM %s d WHERE d.%s = %s.%s)",
                    NAME,
                    COL_DRIVER_ID,
                    "_id",
                    "drivers",
                    "tax_id",
                    NAME,
                    COL_DRIVER_TAX_ID ) );
        }

        // Existing rows first get type 1 from the column default. The two updates then reclassify
        // them, and the credit update runs second, so a row flagged both fixed price and on credit
        // ends up as TYPE_CREDIT.
        if ( oldVersion < 3 )
        {
            db.execSQL( String.format( "ALTER TABLE %s ADD COLUMN %s INTEGER NOT NULL DEFAULT 1",
                    NAME,
                    COL_TYPE ) );

            ContentValues values = new ContentValues();
            values.put( COL_TYPE, TripTypes.TYPE_ALLIN );
            db.update( NAME, values, String.format( "%s != 0", COL_FIXED_PRICE ), null );

            // Replaces the type value in the same ContentValues object, so the second update
            // writes only the credit code.
            values.put( COL_TYPE, TripTypes.TYPE_CREDIT );
            db.update( NAME, values, String.format( "%s != 0", COL_ON_CREDIT ), null );

            // Existing rows get 0 from the default, which marks them as not manual.
            db.execSQL( String.format( "ALTER TABLE %s ADD COLUMN %s INTEGER NOT NULL DEFAULT 0",
                    NAME,
                    COL_MANUAL ) );
        }

        if ( oldVersion < 4 )
        {
            db.execSQL( String.format( "ALTER TABLE %s ADD COLUMN %s TEXT",
                    NAME,
                    COL_CANCELED_BY ) );
            db.execSQL( String.format( "ALTER TABLE %s ADD COLUMN %s TEXT",
                    NAME,
                    COL_CANCELS ) );
        }

        if ( oldVersion < 5 )
        {
            db.execSQL( String.format( "ALTER TABLE %s ADD COLUMN %s TEXT",
                    NAME,
                    COL_RAW ) );
        }

        if ( oldVersion < 6 )
        {
            db.execSQL( String.format( "ALTER TABLE %s ADD COLUMN %s INTEGER NOT NULL DEFAULT 0",
                    NAME,
                    COL_COPY_COUNT ) );
        }

        if ( oldVersion < 8 )
        {
            db.execSQL( String.format( "ALTER TABLE %s ADD COLUMN %s TEXT",
                    NAME,
                    COL_TARIFFS ) );
        }

        if ( oldVersion < 9 )
        {
            db.execSQL( String.format( "ALTER TABLE %s ADD COLUMN %s TEXT",
                    NAME,
                    COL_PRINT_TARIFFS ) );
        }
    }

    public boolean exists( Trip trip )
    {
        // Odometer readings are compared as whole tenths on both sides instead of by exact double
        // equality. For example, 1234.56 becomes Math.round(12345.6) = 12346 in Java and
        // CAST(ROUND(12345.6)) = 12346 in SQL, so readings equal to one decimal place match.
        int count = super.count(
                String.format( "%s = ? AND CAST( ROUND( %s * 10 ) AS INT ) = ? AND CAST( ROUND( %s * 10 ) AS INT ) = ?",
                        COL_NUMBER, COL_ODOMETER_START, COL_ODOMETER_END ),
                new String[] {
                    String.valueOf( trip.getNumber() ),
                    String.valueOf( Math.round( 10 * trip.getOdometerStart() ) ),
                    String.valueOf( Math.round( 10 * trip.getOdometerEnd() ) ) } );
        // Any matching row counts, so duplicates still give true.
        return 0 < count;
    }

    @Override
    public Invoice get( String id )
    {
        // Returns null without querying when the id is null; any other id goes to the base class's
        // array-taking get.
        if ( null == id )
        {
            return null;
        }
        else
        {
            return get( new String[] { id } );
        }
    }

    public Invoice getLast( Driver driver )
    {
        // Matches the driver's rows and rows with no driver. The type >= 0 condition leaves out
        // TripTypes.TYPE_CANCEL (-1) rows.
        String selection = String.format( "(%1$s = ? OR %1$s IS NULL) AND %2$s >= 0", COL_DRIVER_ID, COL_TYPE );
        String orderBy = String.format( "%s DESC", COL_TIMESTAMP );
        // Sorts newest timestamp first, so the row returned is the most recent match.
        return get( selection, new String[]{ String.valueOf( driver.getId() ) }, orderBy );
    }

    public int getLastInvoiceNumber()
    {
        String orderBy = String.format( "%s DESC", COL_TIMESTAMP );
        // With no selection, this takes the newest invoice in the whole table, whoever the driver
        // was.
        Invoice result = get( null, null, orderBy );

        if ( null == result )
        {
            return 0;
        }

        String invoiceNumber = result.getId();

        if ( null == invoiceNumber )
        {
            return 0;
        }

        // Only the third dash-separated part is read: an id of the form x-y-42 gives 42, and
        // a-b-7-9 gives 7. Fewer than three parts, a non-numeric third part, an empty table or a
        // null id all give 0.
        String[] elements = invoiceNumber.split( "-" );

        if ( elements.length > 2 )
        {
            try
            {
                return Integer.parseInt( elements[ 2 ] );
            }
            catch ( NumberFormatException e )
            {
                return 0;
            }
        }
        else
        {
            return 0;
        }
    }

    public double getTotalRevenue()
    {
        // Sorts by the stored column and takes the top row, but returns the value from the row's
        // Trip object rather than from the column.
        String orderBy = String.format( "%s DESC", COL_TOTAL_REVENUE );
        Invoice result = get( null, null, orderBy );

        if ( null == result )
        {
            return 0;
        }

        return result.getTrip().getTotalRevenue();
    }
}
