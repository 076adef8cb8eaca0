/*
 * Requests the payment gateway code for a unit from "GetIPayPaymentGatewayCode" and stores it as a
 * string.
 */
package android.taxi.service.webservice.request;

import android.taxi.service.webservice.TaxiMessage;
import android.taxi.service.webservice.TaxiMessageResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class GetIPayPaymentGatewayCode extends TaxiMessageResponse implements TaxiMessage {

	public String UnitId;
	/**
	 * Starts as an empty string, and a reply without "d" sets it back to empty.
	 */
	public String IPayPaymentGatewayCode = "";
	
	@Override
	public String getType(boolean toList) {
		return "GetIPayPaymentGatewayCode";
	}

	@Override
	public String toJson() throws JSONException {
		String request = null;
		
		JSONObject topLevelObject = new JSONObject();
		topLevelObject.put("UnitId", UnitId);
		request = topLevelObject.toString();
		
		return request;
	}
	
	@Override
	public TaxiMessageResponse parseResponseFromJson(JSONObject json) {
		if (null != json) {
			IPayPaymentGatewayCode = json.optString("d", "");
		}
		return this;
	}	
}
