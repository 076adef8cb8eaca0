/*
 * Outermost layer of the premise payload, nesting a BusinessPremiseRequest under the key
 * BusinessPremiseRequest and passing the tax number and premise ID straight through.
 */
package at.hale.fiscalslovenia.models;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
public class BusinessPremiseRequestWrapper {
	@SerializedName("BusinessPremiseRequest")
	private final BusinessPremiseRequest mBusinessPremiseRequest;

	public BusinessPremiseRequestWrapper(int taxId, String businessPremiseId) {
		mBusinessPremiseRequest = new BusinessPremiseRequest(taxId, businessPremiseId);
	}

}
