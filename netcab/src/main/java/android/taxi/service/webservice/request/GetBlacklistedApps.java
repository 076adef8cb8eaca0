/*
 * Fetches the list of blacklisted apps from the "GetBlacklistedApps" operation, sending an empty
 * request body. The parser turns each element of the "d" array into a BlacklistedApp holding its
 * id and identifier string.
 */
package android.taxi.service.webservice.request;

import android.taxi.model.BlacklistedApp;
import android.taxi.service.webservice.TaxiMessage;
import android.taxi.service.webservice.TaxiMessageResponse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetBlacklistedApps extends TaxiMessageResponse implements TaxiMessage {
	/**
	 * Null until a non-null response is parsed; after that it is a list, which is empty when "d"
	 * is absent or not an array.
	 */
	public ArrayList<BlacklistedApp> BlacklistedApps;
	
	@Override
	public String getType(boolean toList) {
		return "GetBlacklistedApps";
	}

	@Override
	public String toJson() throws JSONException {
		return "";
	}

	@Override
	public TaxiMessageResponse parseResponseFromJson(JSONObject json) {
		if (null != json) {
			BlacklistedApps = new ArrayList<BlacklistedApp>();
			JSONArray dataArray = json.optJSONArray("d");
			
			if (null != dataArray) {
				for (int i = 0; i < dataArray.length(); i++) {
					// An element that is not a JSON object throws here. It is skipped after its
					// stack trace is printed, so the remaining elements are still read.
					try {
						JSONObject jsonObject = dataArray.getJSONObject(i);
						BlacklistedApp blacklistedApp = new BlacklistedApp();
						// Missing keys give 0 for the id and an empty string for the identifier.
						blacklistedApp.idBlacklistedApp = jsonObject.optInt("IdBlacklistedApp");
						blacklistedApp.blacklistedAppIdentifier = jsonObject.optString("BlacklistedAppIdentifier");
						BlacklistedApps.add(blacklistedApp);
					} catch (JSONException ex) {
						ex.printStackTrace();
					}
				}
			}
		}
		return this;
	}
}
