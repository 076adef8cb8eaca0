/*
 * Holds a company's name, address, post, VAT number and whether a signature is required, read from
 * JSON.
 */
package android.taxi.model;

import com.google.gson.Gson;

public class TargetCompanyData {
    public String CompanyName;
    public String CompanyAddress;
    public String Post;
    public String CompanyVATNumber;
    public boolean RequiresSignature;

    /**
     * Gson matches JSON keys to the capitalized field names exactly; absent keys leave default
     * values.
     */
    public static TargetCompanyData GetDataFromJson(String serializedData) {
        Gson gson = new Gson();

        TargetCompanyData data = gson.fromJson(serializedData, TargetCompanyData.class);

        return data;
    }
}
