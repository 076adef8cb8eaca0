/*
 * Invoice is one row of the Invoices table that can also travel between Android components as a
 * Parcelable. An instance comes from four places: a blank manual invoice, an invoice built from a
 * metered Trip, a database Cursor, or a Parcel. The id is built from the cab id, the device id and
 * the table's next invoice number. mOldId keeps the key the row was last loaded or saved under, so
 * save and delete address that row even after the id is rebuilt. Setters mark mChanged, and those
 * touching money are ignored once an EOR or a print time is set.
 */
package at.hale.fiscalslovenia.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import at.hale.fiscalslovenia.Metadata;
import at.hale.fiscalslovenia.R;
import at.hale.toolkit.Trip;

import com.netzarchitekten.tools.db.Table;
import com.netzarchitekten.tools.db.TableRow;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class Invoice extends TableRow implements Parcelable {

    /**
     * save and delete pass mOldId as the key, and save then copies mId into it, so the two differ
     * only between an id refresh and the next save.
     */
    private String mId, mOldId, mCabId, mDeviceId;
    private final Calendar mTimestamp;
    /**
     * Null until the invoice is printed; a non-null value locks the trip, tip and VAT setters.
     */
    private Calendar mPrinted;
    private Integer mTaxId, mDriverTaxId;
    private Long mDriverId;
    private Trip mTrip;
    /**
     * Null means no tip; getTotal counts it as 0.
     */
    private Double mTip;
    /**
     * A trip type id resolved through TripTypes in getType; TYPE_CANCEL is handled apart from the
     * table.
     */
    private long mType;
    private double mVatRate;
    /**
     * Fixed at construction: true when no Trip was given, which is what lets setFare, setExtras
     * and setDistance change the trip.
     */
    private final boolean mManual;
    private String mEor, mZoi;
    private String mCanceledBy, mCancels;
    private int mCopyCount;
    private String mTariffs, mPrintTariffs;

    /**
     * Delegates with a null trip so the invoice is manual and of normal type, then replaces the
     * null trip with an all-zero one whose start and end are the creation timestamp, so getTotal
     * and save have a trip to read.
     */
    public Invoice(Invoices table) {
        this(table, null, null);
        mTrip = new Trip(0, mTimestamp, mTimestamp, 0, 0, 0, 0, 0, 0, false, false, false, false);
        refreshId();
    }

    public Invoice(Invoices table, Trip trip, String printTariffs) {
        super(table);

        // The login driver may be absent, in which case both driver fields stay null until
        // setDriver fills them.
        Metadata metadata = Metadata.getInstance(getContext());
        Driver driver = metadata.getLogin();

        mTimestamp = new GregorianCalendar();
        mTaxId = metadata.getTaxId();
        mCabId = metadata.getCabId();
        mDeviceId = metadata.getDeviceId();
        mDriverId = driver == null ? null : driver.getId();
        mDriverTaxId = driver == null ? null : driver.getTaxId();
        mTrip = trip;
        mVatRate = metadata.getVatRate();
        // On credit is tested before fixed price, so a trip with both flags becomes TYPE_CREDIT; a
        // null trip is always TYPE_NORMAL.
        mType = mTrip == null ? TripTypes.TYPE_NORMAL : mTrip.isOnCredit() ? TripTypes.TYPE_CREDIT : mTrip.isFixedPrice() ? TripTypes.TYPE_ALLIN : TripTypes.TYPE_NORMAL;
        // The id is computed before mOldId is copied, so the first save uses the new id as its
        // key.
        refreshId();
        mOldId = mId;
        mManual = mTrip == null;
        mCopyCount = 0;
        mPrintTariffs = printTariffs;
    }

    /**
     * Rebuilds the Trip from the stored columns, passing 0 as the ninth argument and true as the
     * last; the column names here must match the ones written in save.
     */
    public Invoice(Invoices table, Cursor cursor) {
        super(table, cursor);

        mId = getString(cursor, "_id");
        mOldId = mId;
        mTimestamp = getCalendar(cursor, "timestamp");
        mTaxId = getIntObj(cursor, "tax_id");
        mCabId = getString(cursor, "cab_id");
        mDeviceId = getString(cursor, "device_id");
        mDriverId = getLongObj(cursor, "driver_id");
        mDriverTaxId = getIntObj(cursor, "driver_tax_id");
        mTrip = new Trip(getString(cursor, "raw"),
                getInt(cursor, "number"),
                getCalendar(cursor, "time_start"),
                getCalendar(cursor, "time_end"),
                getDouble(cursor, "odometer_start"),
                getDouble(cursor, "odometer_end"),
                getDouble(cursor, "total_revenue"),
                getDouble(cursor, "fare"),
                getDouble(cursor, "extras"),
                0,
                getBoolean(cursor, "in_euro"),
                getBoolean(cursor, "fixed_price"),
                getBoolean(cursor, "on_credit"),
                getBoolean(cursor, "seat_sensor"),
                true);
        mTip = getDoubleObj(cursor, "tip");
        mVatRate = getDouble(cursor, "vat_rate");
        mType = getLong(cursor, "type");
        mEor = getString(cursor, "eor");
        mZoi = getString(cursor, "zoi");
        mPrinted = getCalendar(cursor, "printed");
        mManual = getBoolean(cursor, "manual");
        mCanceledBy = getString(cursor, "canceled_by");
        mCancels = getString(cursor, "cancels");
        mCopyCount = getInt(cursor, "copy_count");
        mTariffs = getString(cursor, "tariffs");
        mPrintTariffs = getString(cursor, "print_tariffs");
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; any change to one side must be
     * mirrored in the other. The parcel carries no table, so setTable, which returns this, is how
     * a table is attached afterwards.
     */
    private Invoice(Parcel in) {
        mId = in.readString();
        mOldId = in.readString();
        mTimestamp = new GregorianCalendar();
        mTimestamp.setTimeInMillis(in.readLong());
        // writeToParcel stores a null as -1, so any negative value read back is turned into null;
        // the same holds for the two driver fields below.
        if ((mTaxId = in.readInt()) < 0) {
            mTaxId = null;
        }
        mCabId = in.readString();
        mDeviceId = in.readString();
        if ((mDriverId = in.readLong()) < 0) {
            mDriverId = null;
        }
        if ((mDriverTaxId = in.readInt()) < 0) {
            mDriverTaxId = null;
        }
        mTrip = (Trip) in.readParcelable(getClass().getClassLoader());
        // A null tip is written as 0, so a real tip of exactly 0.0 also comes back as null.
        if ((mTip = in.readDouble()) == 0.0) {
            mTip = null;
        }
        mVatRate = in.readDouble();
        mType = in.readLong();
        mEor = in.readString();
        mZoi = in.readString();
        long printed = in.readLong();
        // A printed time of -1 stands for null and leaves mPrinted unset.
        if (printed > -1) {
            mPrinted = new GregorianCalendar();
            mPrinted.setTimeInMillis(printed);
        }
        mManual = in.readInt() != 0;
        mCanceledBy = in.readString();
        mCancels = in.readString();
        mCopyCount = in.readInt();
        // The inherited stored and changed flags travel too, so an unparceled invoice keeps its
        // pending-save state.
        mStored = in.readInt() != 0;
        mChanged = in.readInt() != 0;
        mTariffs = in.readString();
        mPrintTariffs = in.readString();
    }

    /**
     * Builds a counter-invoice without saving either side; the caller must save both. The
     * one-argument constructor makes it manual, so the money setters take effect. setFare stores
     * revenue + fare as total revenue, so for a trip with total revenue 12 and fare 10 it passes
     * -2 and -10 and gets total revenue -12 and fare -10. Extras are negated, the VAT rate is
     * copied, and each invoice points at the other's id.
     */
    public static Invoice cancel(Invoice invoice) {
        Trip revTrip = invoice.getTrip();
        Invoice invoiceTrip = new Invoice(invoice.getTable()).setType(TripTypes.TYPE_CANCEL).setFare((revTrip.getTotalRevenue() - revTrip.getFare()) * -1, revTrip.getFare() * -1).setExtras(revTrip.getExtras() * -1).setVatRate(invoice.getVatRate()).setCancels(invoice.getId());

        // The tip is negated only when present; otherwise it stays null.
        if (invoice.getTip() != null) {
            invoiceTrip.setTip(invoice.getTip() * -1);
        }

        invoice.setCanceledBy(invoiceTrip.getId());
        return invoiceTrip;
    }

    /**
     * The number is the table's last invoice number plus one, and null cab or device ids become
     * empty strings: cab "7", no device and last number 41 give "7--42".
     */
    private Invoice refreshId() {
        mChanged = true;

        mId = String.format(Locale.getDefault(), "%s-%s-%d", mCabId == null ? "" : mCabId, mDeviceId == null ? "" : mDeviceId, getTable().getLastInvoiceNumber() + 1);

        return this;
    }

    public Invoice decCopyCount() {
        mChanged = true;
        // Never drops below zero.
        mCopyCount = Math.max(0, mCopyCount - 1);

        return this;
    }

    /**
     * Deletes by the stored key rather than the current id, which may have been rebuilt since the
     * last save.
     */
    public boolean delete() {
        return delete(new Object[]{mOldId});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getCabId() {
        return mCabId;
    }

    public Invoice getCanceledBy() {
        // Looks the linked invoice up by id through the table; null when there is no link.
        return mCanceledBy == null ? null : getTable().get(mCanceledBy);
    }

    public Invoice getCancels() {
        return mCancels == null ? null : getTable().get(mCancels);
    }

    /**
     * Treats the total as gross with mVatRate as a fraction: a total of 12.2 at 0.22 gives 12.2 /
     * 1.22 * 0.22 = 2.2.
     */
    public double getContainedVatAmount() {
        return getTotal() / (1 + mVatRate) * mVatRate;
    }

    public int getCopyCount() {
        return mCopyCount;
    }

    public String getDeviceId() {
        return mDeviceId;
    }

    public Driver getDriver() {
        return mDriverId == null ? null : Drivers.getInstance(getContext()).get(mDriverId);
    }

    public Long getDriverId() {
        return mDriverId;
    }

    public Integer getDriverTaxId() {
        return mDriverTaxId;
    }

    public String getEor() {
        return mEor;
    }

    public String getId() {
        return mId;
    }

    public double getNetTotal() {
        // Net part of the same gross total, e.g. 12.2 at 0.22 gives 10.
        return getTotal() / (1 + mVatRate);
    }

    /**
     * Reads the third dash-separated part of the id, so "7--42" and "7-A-42" both give 42; a null
     * id, fewer than three parts or a non-numeric part give 0.
     */
    public int getNumber() {
        if (mId == null) {
            return 0;
        } else {
            String[] parts = mId.split("-");
            if (parts.length > 2) {
                try {
                    return Integer.parseInt(parts[2]);
                } catch (NumberFormatException ignored) {
                }
            }
            return 0;
        }
    }

    public String getPrintTariffs() {
        return mPrintTariffs;
    }

    public Calendar getPrinted() {
        return mPrinted;
    }

    /**
     * Returns null unless both a ZOI and a tax id are set. The ZOI is parsed as hexadecimal and
     * written in decimal, padded to 39 digits when shorter. The tax id digits and the invoice
     * timestamp as yyMMddHHmmss follow, then one check digit. A ZOI holding non-hex characters
     * makes BigInteger throw NumberFormatException.
     */
    public String getQrCodeContent() {
        if (TextUtils.isEmpty(mZoi)) {
            return null;
        } else if (mTaxId == null) {
            return null;
        } else {
            StringBuilder code = new StringBuilder();
            String zoiDecimal = new BigInteger(mZoi, 16).toString(10);

            if (zoiDecimal.length() < 39) {
                // Left-pad the decimal ZOI with zeros to 39 digits
                code.append(new String(new char[39 - zoiDecimal.length()]).replace("\0", "0"));
            }

            code.append(zoiDecimal);
            code.append(String.valueOf(mTaxId));
            // SimpleDateFormat uses the default time zone, so the digits follow the device's local
            // time.
            code.append(new SimpleDateFormat("yyMMddHHmmss", Locale.US).format(mTimestamp.getTime()));

            // Check digit: sum of all digits modulo 10
            int sum = 0;
            for (int i = 0; i < code.length(); i++) {
                sum += Integer.parseInt(code.substring(i, i + 1));
            }
            // The appended digit is the sum of all preceding digits modulo 10: digits summing to
            // 123 append 3.
            code.append(String.valueOf(sum % 10));

            return code.toString();
        }
    }

    @Override
    public Invoices getTable() {
        return (Invoices) super.getTable();
    }

    public String getTariffs() {
        return mTariffs;
    }

    public Integer getTaxId() {
        return mTaxId;
    }

    public Calendar getTimestamp() {
        return mTimestamp;
    }

    public Double getTip() {
        return mTip;
    }

    public double getTotal() {
        // Trip total with both flags set, plus the tip when there is one.
        return mTrip.getTotal(true, true) + (mTip == null ? 0 : mTip);
    }

    public Trip getTrip() {
        return mTrip;
    }

    public TripType getType() {
        // The cancel type is tested first and built on the fly with id -1 and a localized label,
        // so it is never coerced below.
        if (mType == TripTypes.TYPE_CANCEL) {
            return new TripType(TripTypes.getInstance(getContext()), -1l, getContext().getString(R.string.Cancel));
        } else if (mType < TripTypes.TYPE_NORMAL) {
            // Any other value below TYPE_NORMAL is rewritten to TYPE_NORMAL and flagged as
            // changed, so the next save stores the corrected type.
            mChanged = true;
            mType = TripTypes.TYPE_NORMAL;
        }

        return TripTypes.getInstance(getContext()).get(mType);
    }

    public double getVatRate() {
        return mVatRate;
    }

    public String getZoi() {
        return mZoi;
    }

    public Invoice incCopyCount() {
        mChanged = true;
        mCopyCount = Math.min(Integer.MAX_VALUE, mCopyCount + 1);

        return this;
    }

    /**
     * @return <code>true</code> if this invoice was manually created
     */
    public boolean isManual() {
        return mManual;
    }

    /**
     * Writes every field, including the flattened trip, into the same column names the Cursor
     * constructor reads, with booleans stored as 1 or 0.
     */
    @Override
    public Invoice save() {
        final ContentValues values = new ContentValues();

        values.put("_id", mId);
        values.put("timestamp", mTimestamp.getTimeInMillis());
        values.put("tax_id", mTaxId);
        values.put("cab_id", mCabId);
        values.put("device_id", mDeviceId);
        values.put("driver_id", mDriverId);
        values.put("driver_tax_id", mDriverTaxId);
        values.put("raw", mTrip.getRaw());
        values.put("number", mTrip.getNumber());
        values.put("time_start", mTrip.getTimeStart().getTimeInMillis());
        values.put("time_end", mTrip.getTimeEnd().getTimeInMillis());
        values.put("odometer_start", mTrip.getOdometerStart());
        values.put("odometer_end", mTrip.getOdometerEnd());
        values.put("total_revenue", mTrip.getTotalRevenue());
        values.put("fare", mTrip.getFare());
        values.put("extras", mTrip.getExtras());
        values.put("in_euro", mTrip.isInEuro() ? 1 : 0);
        values.put("fixed_price", mTrip.isFixedPrice() ? 1 : 0);
        values.put("on_credit", mTrip.isOnCredit() ? 1 : 0);
        values.put("seat_sensor", mTrip.isSeatSensorActivated() ? 1 : 0);
        values.put("tip", mTip);
        values.put("vat_rate", mVatRate);
        values.put("type", mType);
        values.put("eor", mEor);
        values.put("zoi", mZoi);
        values.put("printed", mPrinted == null ? null : mPrinted.getTimeInMillis());
        values.put("manual", mManual ? 1 : 0);
        values.put("canceled_by", mCanceledBy);
        values.put("cancels", mCancels);
        values.put("copy_count", mCopyCount);
        // On the first save with no tariffs, the currently selected tariffs are copied from
        // Metadata into the field as well, so later saves keep that same snapshot.
        values.put("tariffs", mTariffs == null ? mTariffs = Metadata.getInstance(getContext()).getSelectedTariffsJson() : mTariffs);
        values.put("print_tariffs", mPrintTariffs);

        // Saved under the old key; afterwards mOldId matches mId, so a rebuilt id takes effect in
        // the key only through this step.
        save(values, new String[]{mOldId});

        mOldId = mId;
        return this;
    }

    public Invoice setCabId(String cabId) {
        // Only fills an empty cab id and then rebuilds the id with a fresh invoice number; a cab
        // id that is already set is kept.
        if (TextUtils.isEmpty(mCabId)) {
            mChanged = true;
            mCabId = cabId;

            refreshId();
        }

        return this;
    }

    public Invoice setCanceledBy(String canceledById) {
        mChanged = true;
        mCanceledBy = canceledById;

        return this;
    }

    public Invoice setCancels(String canceledById) {
        mChanged = true;
        mCancels = canceledById;

        return this;
    }

    public Invoice setDeviceId(String deviceId) {
        // Same rule as setCabId: only an empty device id is replaced, and the id is rebuilt.
        if (TextUtils.isEmpty(mDeviceId)) {
            mChanged = true;
            mDeviceId = deviceId;

            refreshId();
        }

        return this;
    }

    /**
     * @param distance the distance added to the start odometer reading
     * @return this invoice
     */
    public Invoice setDistance(double distance) {
        // Takes effect only on a manual invoice that has neither an EOR nor a print time;
        // otherwise it does nothing and still returns this. The trip is rebuilt with the end
        // odometer set to start plus distance.
        if (mManual && mEor == null && mPrinted == null) {
            mChanged = true;
            mTrip = new Trip(mTrip.getNumber(), mTrip.getTimeStart(), mTrip.getTimeEnd(), mTrip.getOdometerStart(), mTrip.getOdometerStart() + distance, mTrip.getTotalRevenue(), mTrip.getFare(), mTrip.getExtras(), 0, mTrip.isInEuro(), mTrip.isFixedPrice(), mTrip.isOnCredit(), mTrip.isSeatSensorActivated());
        }
        return this;
    }

    public Invoice setDriver(Driver driver) {
        // Each driver field is filled independently and only when still null; a null driver
        // changes nothing.
        if (driver != null) {
            if (mDriverId == null) {
                mChanged = true;
                mDriverId = driver.getId();
            }

            if (mDriverTaxId == null) {
                mChanged = true;
                mDriverTaxId = driver.getTaxId();
            }
        }

        return this;
    }

    public Invoice setEor(String eor) {
        mChanged = true;
        mEor = eor;

        return this;
    }

    public Invoice setExtras(double extras) {
        // Same lock as setDistance; only the extras in the rebuilt trip change.
        if (mManual && mEor == null && mPrinted == null) {
            mChanged = true;
            mTrip = new Trip(mTrip.getNumber(), mTrip.getTimeStart(), mTrip.getTimeEnd(), mTrip.getOdometerStart(), mTrip.getOdometerEnd(), mTrip.getTotalRevenue(), mTrip.getFare(), extras, 0, mTrip.isInEuro(), mTrip.isFixedPrice(), mTrip.isOnCredit(), mTrip.isSeatSensorActivated());
        }

        return this;
    }

    public Invoice setFare(double revenue, double fare) {
        if (mManual && mEor == null && mPrinted == null) {
            mChanged = true;
            // Total revenue is stored as revenue + fare, e.g. 2 and 10 give 12 with a fare of 10.
            mTrip = new Trip(mTrip.getNumber(), mTrip.getTimeStart(), mTrip.getTimeEnd(), mTrip.getOdometerStart(), mTrip.getOdometerEnd(), revenue + fare, fare, mTrip.getExtras(), 0, mTrip.isInEuro(), mTrip.isFixedPrice(), mTrip.isOnCredit(), mTrip.isSeatSensorActivated());
        }

        return this;
    }

    public Invoice setPrinted() {
        return setPrinted(new GregorianCalendar());
    }

    public Invoice setPrinted(Calendar timestamp) {
        // Not locked: it sets the very state that locks the money setters.
        mChanged = true;
        mPrinted = timestamp;

        return this;
    }

    @Override
    public Invoice setTable(Table table) {
        super.setTable(table);
        return this;
    }

    public Invoice setTaxId(Integer taxId) {
        // A tax id already set is never replaced.
        if (mTaxId == null) {
            mChanged = true;
            mTaxId = taxId;
        }

        return this;
    }

    public Invoice setTip(Double tip) {
        // Unlike the trip setters, this lock does not require a manual invoice; any invoice with
        // no EOR and no print time accepts a tip, including null.
        if (mEor == null && mPrinted == null) {
            mChanged = true;
            mTip = tip;
        }

        return this;
    }

    public Invoice setType(long type) {
        // No lock applies, so the type can change after printing.
        mChanged = true;
        mType = type;

        return this;
    }

    public Invoice setType(TripType tripType) {
        return setType(tripType.getId());
    }

    public Invoice setVatRate(double vatRate) {
        // Same EOR and print lock as setTip.
        if (mEor == null && mPrinted == null) {
            mChanged = true;
            mVatRate = vatRate;
        }

        return this;
    }

    public Invoice setZoi(String zoi) {
        mChanged = true;
        mZoi = zoi;

        return this;
    }

    @Override
    public String toString() {
        // Lists the stored fields except the two tariff strings.
        return String.format(Locale.US, "%s[mId=%s, mOldId=%s, mTimestamp=%tc, mTaxId=%d, mCabId=%s, mDeviceId=%s, mDriverId=%d, mDriverTaxId=%d, mTrip=%s, mTip=%f, mVatRate=%f, mType=%d, mEor=%s, mZoi=%s, mPrinted=%tc, mManual=%b, mCanceledBy=%s, mCancels=%s, mCopyCount=%d]", getClass().getName(), mId, mOldId, mTimestamp, mTaxId, mCabId, mDeviceId, mDriverId, mDriverTaxId, mTrip, mTip, mVatRate, mType, mEor, mZoi, mPrinted, mManual, mCanceledBy, mCancels, mCopyCount);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor; nulls become -1 for ids and the print time,
        // and 0 for the tip.
        dest.writeString(mId);
        dest.writeString(mOldId);
        dest.writeLong(mTimestamp.getTimeInMillis());
        dest.writeInt(mTaxId == null ? -1 : mTaxId);
        dest.writeString(mCabId);
        dest.writeString(mDeviceId);
        dest.writeLong(mDriverId == null ? -1 : mDriverId);
        dest.writeInt(mDriverTaxId == null ? -1 : mDriverTaxId);
        dest.writeParcelable(mTrip, flags);
        dest.writeDouble(mTip == null ? 0 : mTip);
        dest.writeDouble(mVatRate);
        dest.writeLong(mType);
        dest.writeString(mEor);
        dest.writeString(mZoi);
        dest.writeLong(mPrinted == null ? -1 : mPrinted.getTimeInMillis());
        dest.writeInt(mManual ? 1 : 0);
        dest.writeString(mCanceledBy);
        dest.writeString(mCancels);
        dest.writeInt(mCopyCount);
        dest.writeInt(mStored ? 1 : 0);
        dest.writeInt(mChanged ? 1 : 0);
        dest.writeString(mTariffs);
        dest.writeString(mPrintTariffs);
    }

    /**
     * Required by Parcelable; it rebuilds an invoice through the private Parcel constructor, which
     * leaves it without a table.
     */
    public static final Parcelable.Creator<Invoice> CREATOR = new Parcelable.Creator<Invoice>() {
        public Invoice createFromParcel(Parcel source) {
            return new Invoice(source);
        }

        public Invoice[] newArray(int size) {
            return new Invoice[size];
        }
    };
}
