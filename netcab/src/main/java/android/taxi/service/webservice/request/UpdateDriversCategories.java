/*
 * Sends the unit's full category selection to "UpdateDriversCategories". Each DriverCategory
 * becomes {"IsCategoryChecked":b,"CategoryNumber":n} inside a "Categories" array.
 */
package android.taxi.service.webservice.request;

import android.taxi.model.DriverCategory;
import android.taxi.service.webservice.TaxiMessage;
import android.taxi.service.webservice.TaxiMessageResponse;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateDriversCategories extends TaxiMessageResponse implements TaxiMessage{

	public String UnitId;
	/**
	 * Must be non-null before toJson, which iterates over it; an empty list sends an empty array.
	 */
	public ArrayList<DriverCategory> Categories;
	
	@Override
	public String getType(boolean toList) {
		return "UpdateDriversCategories";
	}

	@Override
	public String toJson() throws JSONException {
		String request = null;
		
		JSONObject topLevelObject = new JSONObject();
		topLevelObject.put("unitId", UnitId);
		JSONArray categoriesJsonArray = new JSONArray();
		for (DriverCategory driverCategory : Categories) {
			JSONObject categoryJsonObject = new JSONObject();
			// Category names are not sent, so each category is identified only by its number.
			categoryJsonObject.put("IsCategoryChecked", driverCategory.IsCategoryChecked);
			categoryJsonObject.put("CategoryNumber", driverCategory.CategoryNumber);
			categoriesJsonArray.put(categoryJsonObject);
		}
		topLevelObject.put("Categories", categoriesJsonArray);
		request = topLevelObject.toString();
		
		return request;
	}
	
	@Override
	public TaxiMessageResponse parseResponseFromJson(JSONObject json) {
		// The reply is not read, and the instance is returned unchanged.
		return this;
	}	
}
