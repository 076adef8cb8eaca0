/*
 * Holds one trip_types row: a nullable id and a name. save writes only the name, so the table's
 * autoincrement key assigns the id of a new row, which is then kept. The object can also pass
 * through a Parcel together with its stored and changed flags.
 */
package at.hale.fiscalslovenia.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.netzarchitekten.tools.db.TableRow;

public class TripType extends TableRow implements Parcelable
{
    /**
     * Stays null until the row has been stored.
     */
    private Long mId;
    private String mName;

    public TripType( TripTypes table, Cursor data )
    {
        super( table, data );
        mId = getLongObj( data, TripTypes.COL_ID );
        mName = getString( data, TripTypes.COL_NAME );
    }

    public TripType( TripTypes table, Long id, String name )
    {
        super( table );
        mId = id;
        mName = name;
    }

    public boolean delete()
    {
        return delete( mId );
    }

    public Long getId()
    {
        return mId;
    }

    public String getName()
    {
        return mName;
    }

    @Override
    public TripType save()
    {
        ContentValues values = new ContentValues();
        values.put( TripTypes.COL_NAME, mName );

        // A null id presumably makes the base class insert; the key it returns replaces mId either
        // way.
        mId = save( values, mId );

        return this;
    }

    public TripType setName( String name )
    {
        mChanged = true;
        mName = name;
        return this;
    }

    /* imlementation of parcelable */

    private TripType( Parcel parcel )
    {
        // Reads fields in the same order writeToParcel writes them; both sides must change
        // together.
        mId = parcel.readLong();
        mName = parcel.readString();
        mStored = parcel.readInt() != 0;
        mChanged = parcel.readInt() != 0;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel( Parcel dest, int flags )
    {
        // Order must match the Parcel constructor: id, name, stored flag, changed flag.
        dest.writeLong( mId );
        dest.writeString( mName );
        dest.writeInt( mStored ? 1 : 0 );
        dest.writeInt( mChanged ? 1 : 0 );
    }

    public static final Creator< TripType > CREATOR = new Creator< TripType >()
    {
        @Override
        public TripType createFromParcel( Parcel source )
        {
            return new TripType( source );
        }

        @Override
        public TripType[] newArray( int size )
        {
            return new TripType[ size ];
        }
    };


}
