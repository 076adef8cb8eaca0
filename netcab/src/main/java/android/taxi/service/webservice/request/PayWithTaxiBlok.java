/*
 * Submits a payment for a target by an app user to "PayWithTaxiBlok" and records whether it
 * succeeded.
 */
package android.taxi.service.webservice.request;

import android.taxi.service.webservice.TaxiMessage;
import android.taxi.service.webservice.TaxiMessageResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class PayWithTaxiBlok extends TaxiMessageResponse implements TaxiMessage{
    public int idTarget;
    public int appUserId;
    public boolean paymentSuccessful;

    @Override
    public String getType(boolean toList) {
        return "PayWithTaxiBlok";
    }

    @Override
    public String toJson() throws JSONException {
        String request = null;
        JSONObject topLevelObject = new JSONObject();
        // Email and password are always sent as empty strings; only idTarget and appUserId come
        // from the fields.
        topLevelObject.put("email", "");
        topLevelObject.put("password", "");
        topLevelObject.put("idTarget", idTarget);
        topLevelObject.put("appUserId", appUserId);
        request=topLevelObject.toString();
        return request;
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject json) {
        if (null != json) {
            // False when "d" is missing or is not a boolean.
            paymentSuccessful = json.optBoolean("d", false);
        }
        return this;
    }
}
