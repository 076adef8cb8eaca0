package org.osmdroid.bonuspack.routing;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.util.GeoPoint;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * A stand-in for osmbonuspack's OSRMRoadManager (not served): asks an OSRM route service
 * ("<service>lon,lat;lon,lat?overview=full&geometries=geojson") for the road through the
 * waypoints. Without an answer the road has STATUS_TECHNICAL_ISSUE.
 */
public class OSRMRoadManager extends RoadManager {

    private String service;

    public OSRMRoadManager(Context context) {
    }

    public void setService(String service) {
        this.service = service;
    }

    @Override
    public Road getRoad(ArrayList<GeoPoint> waypoints) {
        Road road = new Road();
        StringBuilder url = new StringBuilder(service);
        for (int i = 0; i < waypoints.size(); i++) {
            url.append(i == 0 ? "" : ";").append(waypoints.get(i).getLongitude()).append(',').append(waypoints.get(i).getLatitude());
        }
        url.append("?overview=full&geometries=geojson");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            try (InputStream is = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = is.read(buffer)) > 0) {
                    body.write(buffer, 0, n);
                }
                JSONObject json = new JSONObject(body.toString(StandardCharsets.UTF_8.name()));
                if (!"Ok".equals(json.optString("code"))) {
                    return road;
                }
                // Only the first route's points and the status are filled here; osmbonuspack's
                // OSRMRoadManager also gives the road its length, duration, legs and nodes.
                JSONArray coordinates = json.getJSONArray("routes").getJSONObject(0).getJSONObject("geometry").getJSONArray("coordinates");
                for (int i = 0; i < coordinates.length(); i++) {
                    JSONArray c = coordinates.getJSONArray(i);
                    road.mRouteHigh.add(new GeoPoint(c.getDouble(1), c.getDouble(0)));
                }
                road.mStatus = Road.STATUS_OK;
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            road.mStatus = Road.STATUS_TECHNICAL_ISSUE;
        }
        return road;
    }
}
