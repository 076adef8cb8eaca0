/*
 * Builds a dispatch-types request for a unit and turns the reply into a list of driver dispatch
 * type records. toJson sends UnitId as a one-field JSON object; parseResponseFromJson reads the
 * "d" array, builds one DriverDispatchType per element with its nested DispatchType, and stores
 * the list on this same object.
 */
package android.taxi.service.webservice.request;

import android.taxi.model.DispatchType;
import android.taxi.model.DriverDispatchType;
import android.taxi.service.webservice.TaxiMessage;
import android.taxi.service.webservice.TaxiMessageResponse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the driver's dispatch types for UnitId into DriverDispatchTypes.
 */
public class DispatchTypes extends TaxiMessageResponse implements TaxiMessage{

	public String UnitId;
	public ArrayList<DriverDispatchType> DriverDispatchTypes;
	
	@Override
	public String getType(boolean toList) {
		return "DispatchTypes";
	}

	@Override
	public String toJson() throws JSONException {
		String request = null;
		
		JSONObject topLevelObject = new JSONObject();
		// Only the lower-case "unitId" key is sent, so a UnitId of "7" yields {"unitId":"7"}.
		topLevelObject.put("unitId", UnitId);
		request = topLevelObject.toString();
		
		return request;
	}
	
	@Override
	public TaxiMessageResponse parseResponseFromJson(JSONObject json) {
		if (null != json) {
			JSONArray dispatchTypesJson = json.optJSONArray("d");
			// A new list is made on each parse, so results from an earlier response are dropped.
			DriverDispatchTypes = new ArrayList<DriverDispatchType>();
			for (int i = 0; i < dispatchTypesJson.length(); i++ ) {
				try {
					JSONObject jsonObject = dispatchTypesJson.getJSONObject(i);
					DriverDispatchType ddt = new DriverDispatchType();
					// optInt gives 0 and optBoolean gives false when a field is absent or of the
					// wrong type.
					ddt.IdDriverDispatchType = jsonObject.optInt("IdDriverDispatchType");
					ddt.IdDriver = jsonObject.optInt("IdDriver");
					ddt.IdDispatchType = jsonObject.optInt("IdDispatchType");
					ddt.OptedOut = jsonObject.optBoolean("OptedOut");
					// The title and the opt-out flag come from the nested "DispatchType" object,
					// which must be present.
					JSONObject dispatchTypeJson = jsonObject.optJSONObject("DispatchType");
					DispatchType dt = new DispatchType();
					dt.Title = dispatchTypeJson.optString("Title");
					dt.DriverMayOptOut = dispatchTypeJson.optBoolean("DriverMayOptOut");
					ddt.DispatchType = dt;
					DriverDispatchTypes.add(ddt);
				} catch(JSONException ex) {
					// An element that is not a JSON object is skipped, and the loop goes on with
					// the next one.
					ex.printStackTrace();
				}
			}
		}
		// The caller reads DriverDispatchTypes from the returned object.
		return this;
	}	
}
