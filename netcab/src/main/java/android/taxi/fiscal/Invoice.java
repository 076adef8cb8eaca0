/*
 * Holds one fiscal invoice: its totals, line items, tax breakdown, customer and fiscal codes, and
 * the QR image. The object can be sent between Android components as a Parcelable: writeToParcel
 * and the private Parcel constructor must handle the same fields in the same order. setPaymentType
 * also sets documentType. calculateDiscountedTaxiItems rebuilds taxItems from amountWithDiscount
 * and the register's tax settings.
 */
package android.taxi.fiscal;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.taxi.model.Model;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;

@SuppressWarnings("WeakerAccess")
public class Invoice implements Parcelable {

    public int idInvoice;
    public Calendar issueDateTime;
    public BigDecimal value;
    public BigDecimal amount;
    public int invoiceNumber;
    public int invoiceYear;
    public String customerVATNumber;
    public String customerPost;
    public String customerAddress;
    public String customerTitle;
    public String zoi;
    public String eor;
    public String qrCodeString;
    public int duplicateConsecutiveNumber;
    public ArrayList <InvoiceItem> items;
    public ArrayList <InvoiceTaxItem> taxItems;
    public boolean manualInsert;
    public Bitmap qrCode;
    public String orderFormRemark;
    public int idTarget;
    public boolean isDuplicateRequest = false;
    /**
     * registerCode and businessPremiseCode default to empty strings and are filled in only by the
     * public constructor. They are not written to the parcel, so a rebuilt invoice has them empty
     * again.
     */
    public String registerCode = "";
    public String businessPremiseCode = "";
    BigDecimal returnsAmount;
    int calculatedInvoiceNumber;
    public int paymentType;
    public int targetPaymentType;
    public int documentType;
    /**
     * -1 means no discounted amount has been set yet. calculateDiscountedTaxiItems reads this
     * value as-is, so set it before calling that method.
     */
    public double amountWithDiscount= -1;

    public Invoice(){
        issueDateTime = Calendar.getInstance();
        items = new ArrayList<>();
        taxItems = new ArrayList<>();
        manualInsert = false;
        // Reads the fiscal register once for the null check and again for each field. Any
        // exception while reading the IDs is only printed, which leaves the empty-string defaults
        // in place.
        if(Model.getFiscalRegister()!=null){
            try {
                registerCode = Model.getFiscalRegister().ElectronicDeviceID;
                businessPremiseCode = Model.getFiscalRegister().BusinessPremiseID;
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them. The customer fields,
     * issueDateTime, isDuplicateRequest and the two codes are not in the parcel, so they keep
     * their initial values here; issueDateTime stays null.
     */
    private Invoice(Parcel in) {
        this.idInvoice = in.readInt();
        this.calculatedInvoiceNumber = in.readInt();
        this.invoiceNumber = in.readInt();
        this.invoiceYear =  in.readInt();
        this.amount = new BigDecimal(in.readString());
        this.returnsAmount = new BigDecimal(in.readString());
        this.value = new BigDecimal(in.readString());
        this.items = new ArrayList<>();
        in.readTypedList(this.items, InvoiceItem.CREATOR);
        this.zoi = in.readString();
        this.qrCodeString= in.readString();
        this.eor = in.readString();
        this.taxItems = new ArrayList<>();
        in.readTypedList(this.taxItems, InvoiceTaxItem.CREATOR);
        this.duplicateConsecutiveNumber = in.readInt();
        this.paymentType = in.readInt();
        this.targetPaymentType = in.readInt();
        this.documentType = in.readInt();
        // manualInsert travels as the text "true" or "false". Boolean.valueOf turns it back, and
        // any other text becomes false.
        this.manualInsert = Boolean.valueOf(in.readString());
        // Uses this class's loader to restore the Bitmap, which Parcel writes as a Parcelable.
        this.qrCode = in.readParcelable(this.getClass().getClassLoader());
        this.orderFormRemark = in.readString();
        this.idTarget = in.readInt();
        this.amountWithDiscount = in.readDouble();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(this.idInvoice);
        out.writeInt(this.calculatedInvoiceNumber);
        out.writeInt(this.invoiceNumber);
        out.writeInt(this.invoiceYear);
        // amount, returnsAmount and value must be non-null here, because each one is converted
        // with toString. The reading constructor parses them back with new BigDecimal.
        out.writeString(this.amount.toString());
        out.writeString(this.returnsAmount.toString());
        out.writeString(this.value.toString());
        out.writeTypedList(this.items);
        out.writeString(this.zoi);
        out.writeString(this.qrCodeString);
        out.writeString(this.eor);
        out.writeTypedList(this.taxItems);
        out.writeInt(this.duplicateConsecutiveNumber);
        out.writeInt(this.paymentType);
        out.writeInt(this.targetPaymentType);
        out.writeInt(this.documentType);
        out.writeString(String.valueOf(this.manualInsert));
        out.writeParcelable(this.qrCode, flags);
        out.writeString(this.orderFormRemark);
        out.writeInt(this.idTarget);
        out.writeDouble(this.amountWithDiscount);
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<Invoice> CREATOR = new Parcelable.Creator<Invoice>() {
        @Override
        public Invoice createFromParcel(Parcel in) {
            return new Invoice(in);
        }

        @Override
        public Invoice[] newArray(int size) {
            return new Invoice[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public int getPaymentType() {
        return paymentType;
    }

    // Also derives the document type from the payment type
    public void setPaymentType(int paymentType) {
        this.paymentType = paymentType;
        // Example mappings: payment type 1 or 5 gives document type 2; 2, 4 or 6 gives 1; 3 gives
        // 3. Any other value leaves documentType as it was.
        switch (paymentType){
            case 1:
            case 5:
                this.documentType = 2;
                break;
            case 2:
            case 4:
            case 6:
                this.documentType = 1;
                break;
            case 3:
                this.documentType = 3;
                break;
            default:
                break;
        }
    }

    public int getTargetPaymentType() {
        return targetPaymentType;
    }

    public void setTargetPaymentType(int targetPaymentType) {
        this.targetPaymentType = targetPaymentType;
    }

    public int getIdTarget() {
        return idTarget;
    }

    public void setIdTarget(int idTarget) {
        this.idTarget = idTarget;
    }

    int getDocumentType() {
        return documentType;
    }

    public double getAmountWithDiscount() {
        return amountWithDiscount;
    }

    public void setAmountWithDiscount(double amountWithDiscount) {
        this.amountWithDiscount = amountWithDiscount;
    }

    /**
     * With a null register nothing changes. Otherwise taxItems is replaced by a single entry built
     * from amountWithDiscount.
     */
    public void calculateDiscountedTaxiItems(FiscalRegister demoFiscalRegister){
        if(demoFiscalRegister!=null){
            taxItems = new ArrayList<>();
            if(demoFiscalRegister.LegalEntityTaxableEntity){
                InvoiceTaxItem taxItem = new InvoiceTaxItem();
                taxItem.taxRate = demoFiscalRegister.LegalEntityTaxableEntityTaxRate.toPlainString();
                // Takes the tax out of a gross amount. With amountWithDiscount 12.20 and a rate of
                // 22: the divisor is (22.0000 + 100) / 100 = 1.2200, and 12.2000 / 1.2200 =
                // 10.0000. Each divide keeps the dividend's scale of 4 and rounds HALF_UP.
                taxItem.taxableAmount = BigDecimal.valueOf(getAmountWithDiscount()).setScale(4, RoundingMode.HALF_UP).divide(demoFiscalRegister.LegalEntityTaxableEntityTaxRate.setScale(4,RoundingMode.HALF_UP).add(new BigDecimal("100")).divide(new BigDecimal("100"),RoundingMode.HALF_UP),RoundingMode.HALF_UP);
                // Continuing the example: 10.0000 × 0.2200 = 2.20000000. The multiply is not
                // rounded, so its scale is the sum of both scales, 8.
                taxItem.taxAmount = taxItem.taxableAmount.multiply(demoFiscalRegister.LegalEntityTaxableEntityTaxRate.setScale(4,RoundingMode.HALF_UP).divide(new BigDecimal("100"),RoundingMode.HALF_UP));
                taxItems.add(taxItem);
            }else{
                // If the entity is not taxable, the whole discounted amount is taxable at rate "0"
                // with zero tax.
                InvoiceTaxItem taxItem = new InvoiceTaxItem();
                taxItem.taxRate = "0";
                taxItem.taxableAmount = BigDecimal.valueOf(getAmountWithDiscount());
                taxItem.taxAmount = new BigDecimal("0");
                taxItems.add(taxItem);
            }
        }
    }

    /**
     * Returns true as soon as any one of VAT number, post, address or title is non-null and
     * non-empty. It returns false only when all four are null or empty.
     */
    public boolean partialCustomerDataIsPresent() {
        if(customerVATNumber!=null && !customerVATNumber.isEmpty()){
            return true;
        }else if(customerPost!=null && !customerPost.isEmpty()){
            return true;
        }else if(customerAddress!=null && !customerAddress.isEmpty()) {
            return true;
        }else{
            return customerTitle != null && !customerTitle.isEmpty();
        }
    }

}
