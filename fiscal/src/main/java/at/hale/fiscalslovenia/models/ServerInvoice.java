/*
 * Builds the Invoice object of an invoice payload. The constructors chain toward the one taking a
 * ReferenceInvoice, which formats the issue time, builds the InvoiceIdentifier and rounds the
 * amount to cents for both InvoiceAmount and PaymentAmount. It also adds one TaxesPerSeller entry
 * holding a single VAT line. Vat reuses the static round helper.
 */
package at.hale.fiscalslovenia.models;

import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("unused")
public class ServerInvoice {
    @SerializedName("TaxNumber")
    private final int mTaxId;
    @SerializedName("IssueDateTime")
    private final String mTimestamp;
    /**
     * NumberingStructure is the fixed value "B" for every instance.
     */
    @SerializedName("NumberingStructure")
    private final String mNumberingStructure = "B";
    @SerializedName("InvoiceIdentifier")
    private final InvoiceIdentifier mInvoiceIdentifier;
    @SerializedName("InvoiceAmount")
    private final double mInvoiceAmount;
	@SerializedName("PaymentAmount")
	private final double mPaymentAmount;
    @SerializedName("TaxesPerSeller")
    private final List<TaxesPerSeller> mTaxesPerSeller = new ArrayList<>();
    @SerializedName("OperatorTaxNumber")
    private final Integer mDriverTaxId;
    @SerializedName("ForeignOperator")
    private final Boolean mForeignOperator;
    @SerializedName("ProtectedID")
    private final String mZoi;
    @SerializedName("ReferenceInvoice")
    private final List<ReferenceInvoice> mReferenceInvoice;

    ServerInvoice(int taxId, Calendar timestamp, String businessPremiseId, String electronicDeviceId, int invoiceNumber, double invoiceAmount, double taxRate, Integer driverTaxId, String zoi) {
        this(taxId, timestamp, businessPremiseId, electronicDeviceId, invoiceNumber, invoiceAmount, taxRate, driverTaxId, zoi, null);
    }

    ServerInvoice(int taxId, Calendar timestamp, String businessPremiseId, String electronicDeviceId, int invoiceNumber, double invoiceAmount, double taxRate, Integer driverTaxId, String zoi, ReferenceInvoice reference) {
        mTaxId = taxId;
        // The instant is rendered in the JVM default time zone, not in the Calendar's own zone,
        // and the string has no offset.
        mTimestamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(timestamp.getTime());
        mInvoiceIdentifier = new InvoiceIdentifier(businessPremiseId, electronicDeviceId, invoiceNumber);
		// Both fields get the same rounded value, for example 12.346 becomes 1234.6, Math.round
		// gives 1235, and the result is 12.35.
		mPaymentAmount = mInvoiceAmount = round(invoiceAmount);
        // The VAT line receives the unrounded amount, and Vat rounds its own values.
        mTaxesPerSeller.add(new TaxesPerSeller(taxRate, invoiceAmount));
        mDriverTaxId = driverTaxId;
        // ForeignOperator is true only when no operator tax number is given; otherwise it is null,
        // which Gson omits unless it is set to serialise nulls.
        mForeignOperator = driverTaxId == null ? Boolean.TRUE : null;
        mZoi = zoi;

        // Without a reference the list stays null; with one, it holds exactly that entry.
        if (reference == null) {
            mReferenceInvoice = null;
        } else {
            mReferenceInvoice = new ArrayList<>();
            mReferenceInvoice.add(reference);
        }
	}

	ServerInvoice(int taxId, Calendar timestamp, String businessPremiseId, String electronicDeviceId, int invoiceNumber, double invoiceAmount, double taxRate, Integer driverTaxId, String zoi, String referenceBusinessPremiseId, String referenceElectronicDeviceId, int referenceNumber, Calendar referenceTimestamp) {
		this(taxId, timestamp, businessPremiseId, electronicDeviceId, invoiceNumber, invoiceAmount, taxRate, driverTaxId, zoi,
				new ReferenceInvoice(referenceBusinessPremiseId, referenceElectronicDeviceId, referenceNumber, referenceTimestamp));
	}

	/**
	 * Rounds to two decimals through Math.round on the cent value, for example 3.456 becomes
	 * 345.6, then 346, then 3.46. An exact half cent rounds toward positive infinity.
	 */
	static double round(double amount) {
		return Math.round(amount * 100d) / 100d;
	}

}
