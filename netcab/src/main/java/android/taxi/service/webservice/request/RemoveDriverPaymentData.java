/*
 * Deletes one stored driver payment record, identified by id, through
 * "RemovePaymentDataForDriver", and reports the outcome through isRemovalSuccessful.
 */
package android.taxi.service.webservice.request;

import android.taxi.service.webservice.TaxiMessage;
import android.taxi.service.webservice.TaxiMessageResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoveDriverPaymentData extends TaxiMessageResponse implements TaxiMessage {
    private int id;
    /**
     * Stays false unless a reply carries "d" as true.
     */
    private boolean removalSuccessful = false;

    public void setId(int id) {
        this.id = id;
    }

    public boolean isRemovalSuccessful() {
        return removalSuccessful;
    }

    @Override
    public String getType(boolean toList) {
        return  "RemovePaymentDataForDriver";
    }

    @Override
    public String toJson() throws JSONException {
        String request = null;

        JSONObject topLevelObject = new JSONObject();
        // The body is {"id":n}; without a setId call, n is 0.
        topLevelObject.put("id", id);

        request = topLevelObject.toString();

        return request;
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject json) {
        if (null != json) {
            removalSuccessful = json.optBoolean("d", false);
        }
        return this;
    }
}
