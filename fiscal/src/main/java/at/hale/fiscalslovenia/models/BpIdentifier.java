/*
 * Gson model serialised as an object with one PremiseType field, which its constructor sets to
 * "A".
 */
package at.hale.fiscalslovenia.models;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
class BpIdentifier {
	@SerializedName("PremiseType")
	final  String premiseType;

	BpIdentifier() {
		this.premiseType = "A";
	}

}
