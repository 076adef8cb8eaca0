/*
 * Opens a driver's shift through "ShiftReportDriverStart" with the device id, password and start
 * mileage. It reads back the audit result and error text the same way the finish request does.
 */
package android.taxi.service.webservice.request;

import android.taxi.service.webservice.TaxiMessage;
import android.taxi.service.webservice.TaxiMessageResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class ShiftReportDriverStart extends TaxiMessageResponse implements TaxiMessage {

    public String DeviceId;
    /**
     * Placed in the JSON body as given.
     */
    public String Password;
    /**
     * A string, so the value reaches the server in whatever format the caller supplies.
     */
    public String ShiftStartMileage;

    public boolean AuditSuccess;
    public String ErrorMessage;

    @Override
    public String getType(boolean toList) {
        return "ShiftReportDriverStart";
    }

    @Override
    public String toJson() throws JSONException {
        String request = null;

        JSONObject topLevelObject = new JSONObject();
        topLevelObject.put("deviceId", DeviceId);
        topLevelObject.put("password", Password);
        topLevelObject.put("shiftStartMileage", ShiftStartMileage);

        request = topLevelObject.toString();

        return request;
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject json) {
        if (null != json) {
            JSONObject data = json.optJSONObject("d");
            this.AuditSuccess = data.optBoolean("AuditSuccess", false);
            // Defaults to "UNKNOWN_ERROR" when the reply lacks the key, just as AuditSuccess
            // defaults to false.
            this.ErrorMessage = data.optString("ErrorMessage", "UNKNOWN_ERROR");
        }
        return this;
    }
}
