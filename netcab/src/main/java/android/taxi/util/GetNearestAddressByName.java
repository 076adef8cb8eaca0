/*
 * Request message that asks the server for addresses matching a text. setAddress fills it
 * fluently, and toJson serialises it as a single address field. The server's reply, a JSON array,
 * is parsed into a GetNearestAddressByNameResponseArray.
 */
package android.taxi.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetNearestAddressByName implements TaxiMessage {

    private static final String mAddressTag = "address";
    /**
     * Message type name returned by getType.
     */
    private static final String mType = "GetNearestAddressFromAddress";
    private String address;

    public GetNearestAddressByName() {
    }

    public String getAddress() {
        return address;
    }

    public GetNearestAddressByName setAddress(String address) {
        this.address = address;
        return this;
    }

    @Override
    public String getType() {
        return mType;
    }

    @Override
    public String toJson() throws JSONException {
        JSONObject msg = new JSONObject();
        // Android's JSONObject drops a key whose value is null, so a message built without
        // setAddress carries no address field.
        msg.put(mAddressTag, address);
        return msg.toString();
    }

    @Override
    public TaxiMessageResponse parseResponseFromJson(JSONObject json) {
		new GetNearestAddressByNameResponseArray();
		return null;
    }

    @Override
    public TaxiMessageResponse parseResponseFromJsonArray(JSONArray json) {
        // Each call builds a new response object from the given array.
        TaxiMessageResponse response = new GetNearestAddressByNameResponseArray();
		response.fromJsonArray(json);
		return response;
    }
}
