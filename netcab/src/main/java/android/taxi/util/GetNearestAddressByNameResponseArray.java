/*
 * Holds the server's nearest-address matches as five parallel arrays, with one slot per JSON
 * element, filled by fromJsonArray. Index i in each array belongs to the same match, and
 * getResultList turns them into one row per match.
 */
package android.taxi.util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetNearestAddressByNameResponseArray extends TaxiMessageResponse {

    private static final String mIdTag = "Id";
    private static final String mLatTag = "Lat";
    private static final String mLonTag = "Lon";
    private static final String mStreetTag = "Street";
    private static final String mDistanceTag = "Distance";

    private int[] id;
    private double[] lat;
    private double[] lon;
    private String[] street;
    private int[] distance;

    public int[] getId() {
        return id;
    }

    public double[] getLat() {
        return lat;
    }


    public double[] getLon() {
        return lon;
    }

    public String[] getStreet() {
        return street;
    }

    public int[] getDistance() {
        return distance;
    }

    public void fromJsonArray(JSONArray json) {
		try {
		    // All five arrays take the JSON length, so their indexes stay aligned; an empty JSON
		    // array gives five empty arrays.
		    id = new int[json.length()];
		    lat = new double[json.length()];
		    lon = new double[json.length()];
		    street = new String[json.length()];
		    distance = new int[json.length()];

			// Every element needs all five fields with matching types; one missing or mistyped
			// field throws, and the catch then resets every array to empty, so no partial result
			// is kept.
			for (int i = 0; i < json.length(); i++) {
			    JSONObject obj = json.getJSONObject(i);
                id[i] = obj.getInt(mIdTag);
                lat[i] = obj.getDouble(mLatTag);
                lon[i] = obj.getDouble(mLonTag);
                street[i] = obj.getString(mStreetTag);
                distance[i] = obj.getInt(mDistanceTag);
			}
		} catch (JSONException e) {
		    id = new int[0];
		    lat = new double[0];
		    lon = new double[0];
		    street = new String[0];
		    distance = new int[0];
		}
    }

    /**
     * Rows come out in the order id, lat, lon, street, distance, and the list is empty after a
     * failed parse; fromJsonArray must run first, because the arrays start as null.
     */
    public List<Object[]> getResultList()
    {
        List<Object[]> res = new ArrayList<>();
        for (int i = 0; i < id.length; i++){
            res.add(new Object[]{id[i], lat[i], lon[i], street[i], distance[i]});
        }
        return res;
    }
}
