/*
 * Gson model for one business premise, holding the tax number, the premise ID, a ValidityDate
 * string, a BPIdentifier and a one-element SoftwareSupplier list. Only the tax number and the
 * premise ID come from the caller; field initialisers and the constructor fill in everything else.
 * BusinessPremiseRequest creates it, and the class is package-private.
 */
package at.hale.fiscalslovenia.models;

import com.google.gson.annotations.SerializedName;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("unused")
class BusinessPremise {
	@SerializedName("TaxNumber")
	private final int mTaxId;
	@SerializedName("BusinessPremiseID")
	private final String mBusinessPremiseId;
	@SerializedName("ValidityDate")
	private final String mValidityDate;
	@SerializedName("BPIdentifier")
	private final BpIdentifier mBpIdentifier = new BpIdentifier();
	@SerializedName("SoftwareSupplier")
	private final List<SoftwareSupplier> mSoftwareSuppliers = new ArrayList<>();

	BusinessPremise(int taxId, String businessPremiseId) {
		this.mTaxId = taxId;
		this.mBusinessPremiseId = businessPremiseId;
		// The validity date is the current local date at construction time, formatted with
		// Locale.US so the digits are never localised.
		this.mValidityDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
		this.mSoftwareSuppliers.add(new SoftwareSupplier());
	}

}
