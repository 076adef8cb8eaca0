/*
 * Asks "GetPaymentGatewayDataForTarget" for the card type recorded for a target and exposes it
 * through getCardType.
 */
package android.taxi.service.webservice.request;

import android.taxi.service.webservice.TaxiMessage;
import android.taxi.service.webservice.TaxiMessageResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class GetPaymentGatewayDataForTarget extends TaxiMessageResponse implements TaxiMessage{

    private int idTarget;
    /**
     * Null until a response has been parsed.
     */
    private String cardType;

    public void setIdTarget(int idTarget) {
        this.idTarget = idTarget;
    }
    public String getCardType() {
        return cardType;
    }

    @Override
    public String getType(boolean toList) {
        return "GetPaymentGatewayDataForTarget";
    }

    @Override
    public String toJson() throws JSONException {
        String request = null;

        JSONObject paymentGatewayAppUserObject = new JSONObject();
        paymentGatewayAppUserObject.put("IdTarget", idTarget);
        JSONObject topLevelObject = new JSONObject();
        // The body has the shape {"paymentGatewayAppUser":{"IdTarget":n}}.
        topLevelObject.put("paymentGatewayAppUser", paymentGatewayAppUserObject);
        request = topLevelObject.toString();

        return request;
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject json) {
        if (null != json) {
            JSONObject paymentInfoObject = json.optJSONObject("d");
            // Surrounding whitespace is trimmed, and a missing "CardType" gives an empty string.
            cardType = paymentInfoObject.optString("CardType", "").trim();
        }
        return this;
    }
}
