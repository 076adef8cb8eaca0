/*
 * Sends a dispatch-type change for the current unit to the "ChangeDriverDispatchType" operation
 * and records whether the server accepted it. Callers fill the public fields before toJson.
 */
package android.taxi.service.webservice.request;

import android.taxi.model.Model;
import android.taxi.service.webservice.TaxiMessage;
import android.taxi.service.webservice.TaxiMessageResponse;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeDriverDispatchType extends TaxiMessageResponse implements TaxiMessage {

	public int IdDriverDispatchType;
	public boolean OptedOut;
	public boolean Success;
	public int IdDispatchType;
	
	@Override
	public String getType(boolean toList) {
		return "ChangeDriverDispatchType";
	}

	@Override
	public String toJson() throws JSONException {
		String request = null;
		
		JSONObject topLevelObject = new JSONObject();
		topLevelObject.put("idDriverDispatchType", IdDriverDispatchType);
		topLevelObject.put("optedOut", OptedOut);
		// The unit id is not a field of this class; it is read from Model at the moment the
		// request is serialized.
		topLevelObject.put("unitId", Model.getUnitId());
		// The other keys are lower camel case, but this one is sent with a capital I.
		topLevelObject.put("IdDispatchType", IdDispatchType);
		request = topLevelObject.toString();
		
		return request;
	}
	
	@Override
	public TaxiMessageResponse parseResponseFromJson(JSONObject json) {
		if (null != json) {
			// optBoolean with no default yields false when "d" is missing or not a boolean, so
			// Success stays false on such replies.
			Success = json.optBoolean("d");
		}
		return this;
	}
	
}
