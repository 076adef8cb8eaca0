/*
 * Gson model with one NameForeign field, which its constructor fills with a fixed supplier name
 * and address string.
 */
package at.hale.fiscalslovenia.models;

import com.google.gson.annotations.SerializedName;

@SuppressWarnings("unused")
class SoftwareSupplier {
	@SerializedName("NameForeign")
	final String nameForeign;

	SoftwareSupplier() {
		this.nameForeign = "Example Software GmbH. Example Street 1, A-0000 Example City, EXAMPLELAND";
	}

}
