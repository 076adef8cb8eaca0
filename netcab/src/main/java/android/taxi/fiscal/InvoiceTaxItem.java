/*
 * One row of an invoice's tax breakdown: the rate, the base it applies to, and the tax due. It is
 * carried inside Invoice.taxItems through Parcelable. The rate is kept as text, for example "0" or
 * a plain decimal string, while both amounts are BigDecimal.
 */
package android.taxi.fiscal;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;

@SuppressWarnings("WeakerAccess")
public class InvoiceTaxItem implements Parcelable {

    public String taxRate;
    public BigDecimal taxableAmount;
    public BigDecimal taxAmount;

    public InvoiceTaxItem(){}

    public InvoiceTaxItem(String taxRate, BigDecimal taxableAmount, BigDecimal taxAmount) {
        this.taxRate = taxRate;
        this.taxableAmount = taxableAmount;
        this.taxAmount = taxAmount;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(this.taxRate);
        // Both amounts must be non-null because toString is called on them. taxRate may be null,
        // since writeString accepts null.
        out.writeString(this.taxableAmount.toString());
        out.writeString(this.taxAmount.toString());
    }

    /**
     * Reads the fields in the same order writeToParcel writes them.
     */
    private InvoiceTaxItem(Parcel in) {
        this.taxRate = in.readString();
        this.taxableAmount = new BigDecimal(in.readString());
        this.taxAmount = new BigDecimal(in.readString());
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<InvoiceTaxItem> CREATOR = new Parcelable.Creator<InvoiceTaxItem>() {
        @Override
        public InvoiceTaxItem createFromParcel(Parcel in) {
            return new InvoiceTaxItem(in);
        }

        @Override
        public InvoiceTaxItem[] newArray(int size) {
            return new InvoiceTaxItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

}
