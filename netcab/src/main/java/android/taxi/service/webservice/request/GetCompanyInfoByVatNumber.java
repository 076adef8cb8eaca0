/*
 * Looks up a company by VAT number through the "GetCompanyInfoByVatNumber" operation. The request
 * object is serialized with Gson and wrapped under "request". The reply's "d" object fills
 * responseData with name, street and post. This parser returns null instead of itself when the
 * reply cannot be used.
 */
package android.taxi.service.webservice.request;

import android.taxi.model.InvoiceCompanySearchRequestData;
import android.taxi.model.InvoiceCompanySearchResponseData;
import android.taxi.service.webservice.TaxiMessage;
import android.taxi.service.webservice.TaxiMessageResponse;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

public class GetCompanyInfoByVatNumber extends TaxiMessageResponse implements
		TaxiMessage {

	public InvoiceCompanySearchRequestData request;
	public InvoiceCompanySearchResponseData responseData;

	@Override
	public String getType(boolean toList) {

		return "GetCompanyInfoByVatNumber";
	}

	@Override
	public String toJson() throws JSONException {
		JSONObject jsonObject = new JSONObject();
		// Gson produces a JSON string, which is parsed again into a JSONObject so it nests as an
		// object and not as a quoted string.
		jsonObject.put("request",
				new JSONObject(new Gson().toJson(this.request)));
		return jsonObject.toString();
	}

	@Override
	public TaxiMessageResponse parseResponseFromJson(JSONObject json) {

		// response is inherited from TaxiMessageResponse, and parsing proceeds only when it is
		// zero.
		if (0 == this.response && null != json) {
			try {
				// An existing responseData is reused, so values from an earlier reply are
				// overwritten, not cleared.
				if (null == this.responseData) {
					this.responseData = new InvoiceCompanySearchResponseData();
				}

				JSONObject jsonObject = json.optJSONObject("d");
				if (null != jsonObject) {
					this.responseData.CompanyName = jsonObject
							.optString("CompanyName");
					this.responseData.Street = jsonObject.optString("Street");
					this.responseData.Post = jsonObject.optString("Post");
					return this;
				}
			} catch (Exception ex) {
			}
		}

		// Reached when response is non-zero, json is null, "d" is not an object, or an exception
		// was thrown.
		return null;
	}

}
