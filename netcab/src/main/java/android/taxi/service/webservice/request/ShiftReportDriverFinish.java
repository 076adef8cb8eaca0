/*
 * Closes the driver's shift through "ShiftReportDriverFinish", sending the device id, unit id and
 * end mileage. It reads back whether the audit succeeded, plus an error text.
 */
package android.taxi.service.webservice.request;

import android.taxi.service.webservice.TaxiMessage;
import android.taxi.service.webservice.TaxiMessageResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class ShiftReportDriverFinish extends TaxiMessageResponse implements TaxiMessage {

    public String DeviceId;
    public String UnitId;
    /**
     * A string, not a number, so the server receives the mileage exactly as the caller formatted
     * it.
     */
    public String ShiftEndMileage;

    public boolean AuditSuccess;
    public String ErrorMessage;

    @Override
    public String getType(boolean toList) {
        return "ShiftReportDriverFinish";
    }

    @Override
    public String toJson() throws JSONException {
        String request = null;

        JSONObject topLevelObject = new JSONObject();
        topLevelObject.put("deviceId", DeviceId);
        topLevelObject.put("unitId", UnitId);
        topLevelObject.put("shiftEndMileage", ShiftEndMileage);

        request = topLevelObject.toString();

        return request;
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject json) {
        if (null != json) {
            JSONObject data = json.optJSONObject("d");
            this.AuditSuccess = data.optBoolean("AuditSuccess", false);
            // "UNKNOWN_ERROR" is filled in whenever the reply has no ErrorMessage key, even when
            // AuditSuccess is true.
            this.ErrorMessage = data.optString("ErrorMessage", "UNKNOWN_ERROR");
        }
        return this;
    }
}
