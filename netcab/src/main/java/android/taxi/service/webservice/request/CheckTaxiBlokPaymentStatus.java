/*
 * Asks the "CheckTaxiBlokPaymentStatus" operation whether payment for a target succeeded and
 * exposes the answer through isPaymentSuccessful.
 */
package android.taxi.service.webservice.request;

import android.taxi.service.webservice.TaxiMessage;
import android.taxi.service.webservice.TaxiMessageResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckTaxiBlokPaymentStatus extends TaxiMessageResponse implements TaxiMessage {
	private int idTarget;
	private int idAppUser;
	/**
	 * Stays false until a non-null response carries "d" as true.
	 */
	private boolean paymentSuccessful;

	public void setIdTarget(int idTarget) {
		this.idTarget = idTarget;
	}
	public void setIdAppUser(int idAppUser) {
		this.idAppUser = idAppUser;
	}
	public boolean isPaymentSuccessful() {return paymentSuccessful;}

	@Override
	public String getType(boolean toList) {
		return "CheckTaxiBlokPaymentStatus";
	}

	@Override
	public String toJson() throws JSONException {
		String request = null;
		JSONObject topLevelObject = new JSONObject();
		// The body is just {"idTarget":n}.
		topLevelObject.put("idTarget", idTarget);
		request = topLevelObject.toString();
		return request;
	}

	@Override
	public TaxiMessageResponse parseResponseFromJson(JSONObject json) {
		if (null != json) {
			// {"d":true}
			paymentSuccessful = json.optBoolean("d", false);
		}
		// Returns itself even when json is null, and paymentSuccessful then keeps its previous
		// value.
		return this;
	}
}
