/*
 * Wraps a VAT list under the key VAT; the constructor adds exactly one Vat built from the given
 * rate and gross amount.
 */
package at.hale.fiscalslovenia.models;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"unused", "WeakerAccess"})
public class TaxesPerSeller {
	@SerializedName("VAT")
	private final List<Vat> mVat = new ArrayList<>();

	@SuppressWarnings("SameParameterValue")
    TaxesPerSeller(double taxRate, double invoiceAmount) {
		mVat.add(new Vat(taxRate, invoiceAmount));
	}

}
