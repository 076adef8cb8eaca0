/*
 * Downloads the driver categories for a unit from "GetDriverCategories". For each category it
 * keeps the checked flag, the name and the number. UpdateDriversCategories sends the checked flag
 * and number of the same DriverCategory objects back.
 */
package android.taxi.service.webservice.request;

import android.taxi.model.DriverCategory;
import android.taxi.service.webservice.TaxiMessage;
import android.taxi.service.webservice.TaxiMessageResponse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetDriverCategories extends TaxiMessageResponse implements TaxiMessage{

	/**
	 * Rebuilt as a new list on every non-null response, so earlier results are discarded.
	 */
	public ArrayList<DriverCategory> DriverCategories;
	public String UnitId;
	
	@Override
	public String getType(boolean toList) {
		return "GetDriverCategories";
	}

	@Override
	public String toJson() throws JSONException {
		String request = null;
		
		JSONObject topLevelObject = new JSONObject();
		topLevelObject.put("unitId", UnitId);
		request = topLevelObject.toString();
		
		return request;
	}
	
	@Override
	public TaxiMessageResponse parseResponseFromJson(JSONObject json) {
		if (null != json) {
			DriverCategories = new ArrayList<DriverCategory>();
			JSONArray dataArray = json.optJSONArray("d");
			for (int i = 0; i < dataArray.length(); i++) {
				JSONObject jsonObject = dataArray.optJSONObject(i);
				DriverCategory driverCategory = new DriverCategory();
				driverCategory.IsCategoryChecked = jsonObject.optBoolean("IsCategoryChecked");
				// Every "&" is removed from the name, e.g. "Van & Bus" becomes "Van  Bus" with two
				// spaces.
				driverCategory.CategoryName = jsonObject.optString("CategoryName").replace("&", "");
				driverCategory.CategoryNumber = jsonObject.optInt("CategoryNumber");
				// A category is dropped if its name is empty after stripping. That includes a
				// missing name and a name made only of "&" characters.
				if (driverCategory.CategoryName.length() > 0) {
					DriverCategories.add(driverCategory);
				}
			}
		}
		return this;
	}	
}
