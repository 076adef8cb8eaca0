/*
 * Holds one tariffs row: an id plus a base price, a price per kilometre and a price per hour. A
 * row is built either from a cursor or from values; a new one without an id draws the next free id
 * from Tariffs. save writes the row back through the TableRow base. The class can also pass
 * through a Parcel with its stored and changed flags.
 */
package at.hale.fiscalslovenia.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.netzarchitekten.tools.db.TableRow;

public class Tariff extends TableRow implements Parcelable
{
    private long mId;
    /**
     * The key the row is stored under. setId changes only mId, so save and delete still address
     * the stored row until save succeeds.
     */
    private long mOldId;
    private double mBasePrice;
    private double mPricePerKm;
    private double mPricePerHour;

    public Tariff( Tariffs table, Cursor data )
    {
        super( table, data );
        mId = mOldId = getLong( data, Tariffs.COL_ID );
        mBasePrice = getDouble( data, Tariffs.COL_BASE_PRICE );
        mPricePerKm = getDouble( data, Tariffs.COL_PRICE_PER_KM );
        mPricePerHour = getDouble( data, Tariffs.COL_PRICE_PER_HOUR );
    }

    public Tariff( Tariffs table, Long id, double basePrice, double pricePerKm, double pricePerHour )
    {
        super( table );
        // A null id takes the lowest free id from Tariffs.getNextId, so the row has a key before
        // its first save.
        mId = mOldId = null == id ? table.getNextId() : id;
        mBasePrice = basePrice;
        mPricePerKm = pricePerKm;
        mPricePerHour = pricePerHour;
    }

    public boolean delete()
    {
        // Deletes by the stored key, so an unsaved setId cannot redirect the delete to another
        // row.
        return delete( mOldId );
    }

    public long getId()
    {
        return mId;
    }

    public double getBasePrice()
    {
        return mBasePrice;
    }

    public double getPricePerKm()
    {
        return mPricePerKm;
    }

    public double getPricePerHour()
    {
        return mPricePerHour;
    }

    @Override
    public Tariff save()
    {
        ContentValues values = new ContentValues();
        values.put( Tariffs.COL_ID, mId );
        values.put( Tariffs.COL_BASE_PRICE, mBasePrice );
        values.put( Tariffs.COL_PRICE_PER_KM, mPricePerKm );
        values.put( Tariffs.COL_PRICE_PER_HOUR, mPricePerHour );

        // Writes the new mId into the row found by mOldId, then sets both fields to the returned
        // key so later saves address the row under its new id.
        mId = mOldId = save( values, mOldId );

        return this;
    }
    
    public Tariff setBasePrice( double price )
    {
        // Each setter marks the row changed and returns this so calls can be chained.
        mChanged = true;
        mBasePrice = price;
        return this;
    }
    
    public Tariff setId( long id )
    {
        mChanged = true;
        mId = id;
        return this;
    }
    
    public Tariff setPricePerHour( double price )
    {
        mChanged = true;
        mPricePerHour = price;
        return this;
    }
    
    public Tariff setPricePerKm( double price )
    {
        mChanged = true;
        mPricePerKm = price;
        return this;
    }

    /* imlementation of parcelable */

    private Tariff( Parcel parcel )
    {
        // Reads the fields in exactly the order writeToParcel writes them; reordering either side
        // would shift every later value.
        mId = parcel.readLong();
        mOldId = parcel.readLong();
        mBasePrice = parcel.readDouble();
        mPricePerKm = parcel.readDouble();
        mPricePerHour = parcel.readDouble();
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
        // Field order must match the Parcel constructor above. The booleans are written as 1 or 0.
        dest.writeLong( mId );
        dest.writeLong( mOldId );
        dest.writeDouble( mBasePrice );
        dest.writeDouble( mPricePerKm );
        dest.writeDouble( mPricePerHour );
        dest.writeInt( mStored ? 1 : 0 );
        dest.writeInt( mChanged ? 1 : 0 );
    }

    /**
     * Android uses this to rebuild Tariff objects and arrays from a Parcel.
     */
    public static final Creator< Tariff > CREATOR = new Creator< Tariff >()
    {
        @Override
        public Tariff createFromParcel( Parcel source )
        {
            return new Tariff( source );
        }

        @Override
        public Tariff[] newArray( int size )
        {
            return new Tariff[ size ];
        }
    };


}
