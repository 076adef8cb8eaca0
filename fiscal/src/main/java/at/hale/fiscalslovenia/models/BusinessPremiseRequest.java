/*
 * Pairs a newly created Header with a BusinessPremise built from the tax number and premise ID,
 * under the keys Header and BusinessPremise.
 */
package at.hale.fiscalslovenia.models;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class BusinessPremiseRequest {
	@SerializedName("Header")
	private final Header mHeader = new Header();
	@SerializedName("BusinessPremise")
	private final BusinessPremise mBusinessPremise;

	BusinessPremiseRequest(int taxId, String businessPremiseId) {
		mBusinessPremise = new BusinessPremise(taxId, businessPremiseId);
	}

}
