/*
 * Outer layer matching a JSON object whose BusinessPremiseResponse key holds the reply; the getter
 * returns it as is, which is null if the key was absent.
 */
package at.hale.fiscalslovenia.models;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings({"unused", "WeakerAccess"})
public class BusinessPremiseResponseWrapper {
	@SerializedName("BusinessPremiseResponse")
	private final BusinessPremiseResponse mBusinessPremiseResponse;

	@SuppressWarnings("unused")
    public BusinessPremiseResponseWrapper(BusinessPremiseResponse response) {
		mBusinessPremiseResponse = response;
	}

    public BusinessPremiseResponse getBusinessPremiseResponse() {
        return mBusinessPremiseResponse;
    }
}
