package android.taxi.service.webservice;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request to the web services: getType names the method of NetCabAppServer.asmx, toJson gives
 * the posted body, and parseResponseFromJson reads the whole reply, whose payload is under "d".
 */
public interface TaxiMessage {

    String getType(boolean toList);

    String toJson() throws JSONException;

    TaxiMessageResponse parseResponseFromJson(JSONObject json);
}
