/*
 * Defines the tariffs table and maps its rows to Tariff objects through the Table base. It creates
 * the table on databases older than version 7, looks up tariffs by id, lists them in id order and
 * computes the next free id for new tariffs. All callers share one lazily created instance.
 */
package at.hale.fiscalslovenia.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.netzarchitekten.tools.db.Table;

import java.util.List;

public class Tariffs extends Table< Tariff >
{

    public static final String NAME = "tariffs";
    private static Tariffs sInstance;


    public static final String COL_ID = BaseColumns._ID;
    public static final String COL_BASE_PRICE = "base_price";
    public static final String COL_PRICE_PER_KM = "price_per_km";
    public static final String COL_PRICE_PER_HOUR = "price_per_hour";


    /**
     * Private, so instances come only from getInstance.
     */
    private Tariffs( Context context )
    {
        super( Tariff.class, context, "content://at.hale.fiscalslovenia.db.contentprovider/", NAME, COL_ID );
    }

    public static Tariffs getInstance( Context context )
    {
        if ( null == sInstance )
        {
            sInstance = new Tariffs( context );
        }

        return sInstance;
    }

    public static void onCreate( SQLiteDatabase db )
    {
        db.execSQL( String.format( "CREATE TABLE %s ("
                + "%s INTEGER PRIMARY KEY, "
                + "%s REAL NOT NULL, "
                + "%s REAL NOT NULL, "
                + "%s REAL NOT NULL );",

            NAME,
            COL_ID,
            COL_BASE_PRICE,
            COL_PRICE_PER_KM,
            COL_PRICE_PER_HOUR ) );
    }

    public static void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion )
    {
        // The table first appears at version 7, so older databases create it here rather than
        // altering it.
        if ( oldVersion < 7 )
        {
            onCreate( db );
        }
    }

    public Tariff get( long id )
    {
        return get( String.format( "%s = ?", COL_ID ), new String[] { String.valueOf( id ) } );
    }

    public List< Tariff > getList()
    {
        return getList( null, null, String.format( "%s ASC", COL_ID ) );
    }

    /**
     * Returns 1 when id 1 is free; otherwise it returns the id after the first occupied id whose
     * successor is free. For ids 1, 2 and 4, rows 2 and 4 have no successor, so MIN is 2 and the
     * result is 3. For ids 1, 2 and 3, the result is 4.
     */
    public long getNextId()
    {
        Tariff tariff = get( 1 );

        if ( null == tariff )
        {
            return 1;
        }

        // lowest id whose successor is not taken yet
        Cursor data = rawQuery( String.format(
                "SELECT MIN( t1.%2$s ) + 1 "
                + "FROM %1$s t1 "
                + "LEFT JOIN %1$s t2 ON t1.%2$s = t2.%2$s - 1 "
                + "WHERE t2.%2$s IS NULL",
            NAME, COL_ID ) );

        long result = 1;

        // A null cursor or a NULL minimum falls back to 1. The cursor is closed once its value has
        // been read.
        if ( null != data )
        {
            if ( data.moveToFirst() && !data.isNull( 0 ) )
            {
                result = data.getLong( 0 );
            }
            data.close();
        }

        return result;
    }


}
