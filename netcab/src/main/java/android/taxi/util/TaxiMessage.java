package android.taxi.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request to a NetCabAppServer.asmx method: getType names the method, toJson gives the posted
 * body.
 */
public interface TaxiMessage {

    String getType();

    String toJson() throws JSONException;

    TaxiMessageResponse parseResponseFromJson(JSONObject json);

    TaxiMessageResponse parseResponseFromJsonArray(JSONArray json);
}
