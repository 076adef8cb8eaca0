/*
 * Manages the trip_types table and defines the integer type codes that invoices store in their
 * type column. Creating the table seeds one localized name each for the normal, credit and all-in
 * trip types. Rows can be looked up by numeric id or by name, and all callers share one lazily
 * created instance.
 */
package at.hale.fiscalslovenia.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import at.hale.fiscalslovenia.Application;
import at.hale.fiscalslovenia.R;

import com.netzarchitekten.tools.db.Table;

public class TripTypes extends Table< TripType >
{

    /**
     * TYPE_CANCEL has no seeded row. Invoices.getLast excludes it with type >= 0.
     */
    public static final int TYPE_CANCEL = -1;
    /**
     * Codes 1 to 3 equal the autoincrement ids the seeding loop gives the first three rows of a
     * new table.
     */
    public static final int TYPE_NORMAL = 1;
    public static final int TYPE_CREDIT = 2;
    public static final int TYPE_ALLIN = 3;

    public static final String NAME = "trip_types";
    private static TripTypes sInstance;


    public static final String COL_ID = BaseColumns._ID;
    public static final String COL_NAME = "name";


    protected TripTypes( Context context )
    {
        super( TripType.class, context, "content://at.hale.fiscalslovenia.db.contentprovider/", NAME, COL_ID );
    }

    public static TripTypes getInstance( Context context )
    {
        if ( null == sInstance )
        {
            sInstance = new TripTypes( context );
        }

        return sInstance;
    }

    public static void onCreate(SQLiteDatabase db)
    {
        db.execSQL(String.format("CREATE TABLE %s ("
            + "%s INTEGER PRIMARY KEY AUTOINCREMENT, "
            + "%s TEXT );",
            NAME,
            COL_ID,
            COL_NAME ) );

        // Reads the names from app resources through Application, because onCreate receives only
        // the database.
        Context context = Application.getContext();
        String[] names = new String[] {
                context.getString( R.string.Normal_trip ),
                context.getString( R.string.Credit_trip ),
                context.getString( R.string.All_in_trip ) };

        // Index type - 1 maps code 1 to Normal_trip, 2 to Credit_trip and 3 to All_in_trip, in
        // insertion order.
        for ( int type = TYPE_NORMAL; type <= TYPE_ALLIN; ++type )
        {
            ContentValues values = new ContentValues();
            values.put( COL_NAME, names[ type - 1 ] );
            db.insert( NAME, null, values );
        }
    }

    public static void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion )
    {
        // The table arrives at version 3, the same step in which Invoices adds its type column.
        if ( oldVersion < 3 )
        {
            onCreate( db );
        }
    }

    public TripType get( long id )
    {
        // Turns the numeric id into the argument array for the base class lookup.
        return get( new String[] { String.valueOf( id ) } );
    }

    /**
     * Replaces the base class's get(String) with a lookup by name, so a string id passed here
     * matches only a row whose name equals it; numeric ids need get(long).
     */
    @Override
    public TripType get( String name )
    {
        return get( String.format( "%s = ?", COL_NAME ), new String[] { name } );
    }


}
