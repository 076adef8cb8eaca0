/*
 * One invoice line: type, title, quantity and unit, price and unit, line value, and tax rate. It
 * is carried inside Invoice.items through the same Parcelable mechanism. The seven-argument
 * constructor takes the tax rate from the current fiscal register. The eight-argument constructor
 * takes it as a parameter.
 */
package android.taxi.fiscal;

import android.os.Parcel;
import android.os.Parcelable;
import android.taxi.model.Model;

import java.math.BigDecimal;

@SuppressWarnings("WeakerAccess")
public class InvoiceItem implements Parcelable {

    public int invoiceItemType;
    public String title;
    public BigDecimal amount;
    String amountUnitOfMeasure;
    public BigDecimal price;
    String priceUnitOfMeasure;
    public BigDecimal value;
    public BigDecimal taxRate;

    public InvoiceItem(){}

    public InvoiceItem(int type, String description, BigDecimal quantity, String quantityUOM, BigDecimal price, String priceUOM, BigDecimal value){
        this.invoiceItemType = type;
        this.title = description;
        this.amount = quantity;
        this.amountUnitOfMeasure = quantityUOM;
        this.price = price;
        this.priceUnitOfMeasure = priceUOM;
        this.value = value;
        // If no fiscal register is available, taxRate stays null. writeToParcel needs it to be
        // non-null.
        if(Model.getFiscalRegister()!=null){
            this.taxRate = Model.getFiscalRegister().LegalEntityTaxableEntityTaxRate;
        }
    }

    public InvoiceItem(int type, String description, BigDecimal amount, String amountUnitOfMeasure, BigDecimal price, String priceUnitOfMeasure, BigDecimal value, BigDecimal taxRate){
        this.invoiceItemType = type;
        this.title = description;
        this.amount = amount;
        this.amountUnitOfMeasure = amountUnitOfMeasure;
        this.price = price;
        this.priceUnitOfMeasure = priceUnitOfMeasure;
        this.value = value;
        this.taxRate = taxRate;
    }

    /**
     * All four BigDecimal fields are written as their toString text, so each must be non-null. The
     * order must match the Parcel constructor below.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(this.invoiceItemType);
        out.writeString(this.title);
        out.writeString(this.amount.toString());
        out.writeString(this.amountUnitOfMeasure);
        out.writeString(this.price.toString());
        out.writeString(this.priceUnitOfMeasure);
        out.writeString(this.value.toString());
        out.writeString(this.taxRate.toString());
    }

    /**
     * Mirrors writeToParcel field by field. Each decimal is parsed back from its string form.
     */
    private InvoiceItem(Parcel in) {
        this.invoiceItemType = in.readInt();
        this.title = in.readString();
        this.amount = new BigDecimal(in.readString());
        this.amountUnitOfMeasure = in.readString();
        this.price = new BigDecimal(in.readString());
        this.priceUnitOfMeasure = in.readString();
        this.value = new BigDecimal(in.readString());
        this.taxRate = new BigDecimal(in.readString());
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<InvoiceItem> CREATOR = new Parcelable.Creator<InvoiceItem>() {
        @Override
        public InvoiceItem createFromParcel(Parcel in) {
            return new InvoiceItem(in);
        }

        @Override
        public InvoiceItem[] newArray(int size) {
            return new InvoiceItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }
}
