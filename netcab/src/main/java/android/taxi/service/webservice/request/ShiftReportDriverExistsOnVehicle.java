/*
 * Asks "ShiftReportDriverExistsOnVehicle", keyed by device id, whether a shift is open on the
 * vehicle. It copies the reply's shift details into public fields. Every field comes from the "d"
 * object, with a default for each missing key.
 */
package android.taxi.service.webservice.request;

import android.taxi.service.webservice.TaxiMessage;
import android.taxi.service.webservice.TaxiMessageResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class ShiftReportDriverExistsOnVehicle extends TaxiMessageResponse implements TaxiMessage {

    public String DeviceId;

    public boolean ShiftExists;
    /**
     * Null before any response is parsed.
     */
    public Double PreviousShiftEndKm;
    public String DriverName;
    public int VehicleNumber;
    public String ActiveShiftStartDateTime;
    public Double ActiveShiftStartKm;

    @Override
    public String getType(boolean toList) {
        return "ShiftReportDriverExistsOnVehicle";
    }

    @Override
    public String toJson() throws JSONException {
        String request = null;

        JSONObject topLevelObject = new JSONObject();
        topLevelObject.put("deviceId", DeviceId);

        request = topLevelObject.toString();

        return request;
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject json) {
        if (null != json) {
            JSONObject data = json.optJSONObject("d");
            this.ShiftExists = data.optBoolean("ShiftExists", false);
            // Missing kilometre values become 0.0. optDouble returns a primitive that is boxed
            // into the Double field, so these fields are not null after a parse.
            this.PreviousShiftEndKm = data.optDouble("PreviousShiftEndKm", 0);
            this.ActiveShiftStartKm = data.optDouble("ActiveShiftStartKm", 0);
            // Missing strings become "", the vehicle number becomes 0 and ShiftExists becomes
            // false.
            this.DriverName = data.optString("DriverName", "");
            this.VehicleNumber = data.optInt("VehicleNumber", 0);
            this.ActiveShiftStartDateTime = data.optString("ActiveShiftStartDateTime", "");
        }
        return this;
    }

}
