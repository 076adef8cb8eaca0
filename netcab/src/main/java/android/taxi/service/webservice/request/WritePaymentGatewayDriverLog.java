/*
 * Logs one payment gateway result for a unit and target to "WritePaymentGatewayDriverLog". The
 * amounts and response code are nested under "paymentGatewayDriver". It keeps the log id the
 * server returns.
 */
package android.taxi.service.webservice.request;

import android.taxi.service.webservice.TaxiMessage;
import android.taxi.service.webservice.TaxiMessageResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class WritePaymentGatewayDriverLog extends TaxiMessageResponse implements TaxiMessage{

    public String UnitId;
    public int IdTarget;
    /**
     * A boxed Double; when it is null, JSONObject.put removes the key, so "PaymentAmount" is left
     * out of the body.
     */
    public Double PaymentAmount;
    public String ResponseCode;
    public Double PaidAmount;
    public String PaymentDateTime;
    public int IdPaymentGatewayDriverLog;

    @Override
    public String getType(boolean toList) {
        return "WritePaymentGatewayDriverLog";
    }

    @Override
    public String toJson() throws JSONException {
        String request = null;

        JSONObject paymentGatewayDriverLogObject = new JSONObject();
        paymentGatewayDriverLogObject.put("UnitId", UnitId);
        paymentGatewayDriverLogObject.put("IdTarget", IdTarget);
        paymentGatewayDriverLogObject.put("PaymentAmount", PaymentAmount);
        paymentGatewayDriverLogObject.put("ResponseCode", ResponseCode);
        paymentGatewayDriverLogObject.put("PaidAmount", PaidAmount);
        JSONObject topLevelObject = new JSONObject();
        // The body has the shape {"paymentGatewayDriver":{"UnitId":...,"IdTarget":n,...}}.
        topLevelObject.put("paymentGatewayDriver", paymentGatewayDriverLogObject);
        request = topLevelObject.toString();

        return request;
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject json) {
        if (null != json) {
            // Gives 0 when "d" is missing or not numeric.
            IdPaymentGatewayDriverLog = json.optInt("d", 0);
        }
        return this;
    }
}
