/*
 * Draws the driver's position, a destination and the road route between them on a Google map. A
 * position update creates or moves the driver marker; while a visible destination exists, each
 * update fetches the route again, and otherwise the camera just follows the driver. Routes come
 * from an OSRM server, queried on a background thread from NetCabService's current location. The
 * result is drawn back on the UI thread as a coloured line over a wider black outline, and the
 * camera is fitted to the route and then turned toward the route's starting bearing. The map type
 * given with the destination picks the route colour.
 */
package android.taxi.util;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.taxi.R;
import android.taxi.service.NetCabService;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.JointType;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.bonuspack.routing.OSRMRoadManager;
import org.osmdroid.bonuspack.routing.Road;
import org.osmdroid.util.GeoPoint;

public class GoogleMapHandler {

    /**
     * Must be an AppCompatActivity, since route results are posted back through its runOnUiThread.
     */
    private final Context context;
    private final GoogleMap googleMap;
    private Marker driverMarker;
    private Marker destinationMarker;
    /**
     * Last position given to updateDriverLocationOnMap; the camera centres on it after a route is
     * drawn.
     */
    private Location myLocation;
    /**
     * The route line and its outline are replaced together by drawRoute and removed together by
     * clearMap.
     */
    private Polyline route = null;
    private Polyline routeOutline = null;

    public GoogleMapHandler(Context context, GoogleMap googleMap) {
        this.context = context;
        this.googleMap = googleMap;
    }

    /**
     * Set by updateDestination and read by drawRoute to pick the route colour; while it is still
     * null the polyline keeps its default colour.
     */
    private GoogleMapType googleMapType;
    public enum GoogleMapType {
        DRIVING_TO_TARGET,
        DRIVING
    }

    public void updateDriverLocationOnMap(Location location){
        myLocation = location;
        if(myLocation != null && googleMap != null) {
            // Set up marker on current location
            LatLng currentPosition = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
            // The marker is created once and moved afterwards; it is flat with a centred anchor so
            // it can be rotated to the route bearing.
            if(driverMarker == null) {
                // create custom driver icon
                MarkerOptions marker = new MarkerOptions();
                marker.position(currentPosition);
                marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.taximarker));
                marker.flat(true);
                marker.anchor(0.5f, 0.5f);
                driverMarker = googleMap.addMarker(marker);
            } else{
                driverMarker.setPosition(currentPosition);
            }

            // Update map camera
            if(destinationMarker != null && destinationMarker.isVisible()) {
                // Recalculate the route to the destination
                getRouteToDestination(destinationMarker.getPosition());
            }
            else {
                // There is no destination so at least rotate map
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()))      // Sets the center of the map to location user
                        .zoom(17)                   // Sets the zoom
                        .bearing(myLocation.getBearing() - 45) // Sets the orientation of the camera
                        .tilt(30)                   // Sets the tilt of the camera to 30 degrees
                        .build();                   // Creates a CameraPosition from the builder
                // The camera bearing is the heading minus 45 degrees, so a heading of 90 gives a
                // camera bearing of 45, at zoom 17 with a 30 degree tilt.
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            }
        }
    }

    /**
     * Creates or moves the destination marker and starts a route fetch. The marker stays until
     * clearMap, so every later location update fetches the route to it again. Exceptions are only
     * printed.
     */
    public void updateDestination(LatLng newDestinationLocation, GoogleMapType currentGoogleMapType){
        googleMapType = currentGoogleMapType;
        try {
            if (destinationMarker == null) {
                MarkerOptions marker = new MarkerOptions();
                marker.position(newDestinationLocation);
                marker.icon(BitmapDescriptorFactory.fromResource(R.drawable.destination_marker));
                marker.anchor(0.5f, 0.5f);
                destinationMarker = googleMap.addMarker(marker);
            } else {
                destinationMarker.setPosition(newDestinationLocation);
            }
            getRouteToDestination(newDestinationLocation);
        }catch (Exception ex ){
            ex.printStackTrace();
        }
    }

    /**
     * The driver marker is left in place, so the next location update takes the branch that only
     * recentres the camera.
     */
    public void clearMap() {
        if(googleMap != null) {
            if(destinationMarker != null) {
                destinationMarker.remove();
                destinationMarker = null;
            }
            if(route != null) {
                route.remove();
                route = null;
            }
            if(routeOutline != null) {
                routeOutline.remove();
                routeOutline = null;
            }
        }
    }

    /**
     * Does nothing while no current location is known. Each call starts its own thread, so calls
     * made on successive location updates can overlap, and the result posted last is the one that
     * stays drawn.
     */
    private void getRouteToDestination(LatLng newDestinationLocation) {
        try {
            if(NetCabService.getCurrentLocation() != null) {
                new Thread(() -> {
                    //Use OSRM for routing

                    OSRMRoadManager roadManager = new OSRMRoadManager(context);
                    // The routing server URL is read from settings on every request.
                    String osrmService = NetCabSettings.getOsrmRoadManagerServiceUrl();
                    roadManager.setService(osrmService);
                    ArrayList<GeoPoint> wayPoints = new ArrayList<>();
                    // The start point is the service's current location at the moment the thread
                    // runs, which can differ from myLocation.
                    org.osmdroid.util.GeoPoint startGeoPoint = new org.osmdroid.util.GeoPoint(NetCabService.getCurrentLocation().getLatitude(), NetCabService.getCurrentLocation().getLongitude());
                    wayPoints.add(startGeoPoint);
                    org.osmdroid.util.GeoPoint endGeoPoint = new GeoPoint(newDestinationLocation.latitude, newDestinationLocation.longitude);
                    wayPoints.add(endGeoPoint);
                    // getRoad performs a blocking network request, which is why this runs off the
                    // UI thread.
                    Road road = roadManager.getRoad(wayPoints);

                    // A failed or empty route leaves the previously drawn route on the map.
                    if (road.mStatus == Road.STATUS_OK && !road.mRouteHigh.isEmpty()) {
                        // draw route on map
                        List<LatLng> listLocation = new ArrayList<>();

                        for(GeoPoint point : road.mRouteHigh)
                        {
                            listLocation.add(new LatLng(point.getLatitude(), point.getLongitude()));
                        }

                        // zoom to route + rotate to driving position
                        ((AppCompatActivity) context).runOnUiThread(() -> {
                            drawRoute(listLocation);
                            // The bearing from the first route point to the second gives the
                            // direction in which the route starts.
                            double bearing = road.mRouteHigh.get(0).bearingTo(road.mRouteHigh.get(1));
                            if (myLocation != null) {
                                CameraPosition cameraPosition = new CameraPosition.Builder()
                                        .target(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()))      // Sets the center of the map to location user
                                        .zoom(17)                   // Sets the zoom
                                        .bearing((float) bearing) // Sets the orientation of the camera to the bearing of the route start
                                        .tilt(30)                   // Sets the tilt of the camera to 30 degrees
                                        .build();                   // Creates a CameraPosition from the builder
                                // Issued right after the fit-to-route animation started in
                                // drawRoute, so this camera move takes over from it.
                                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                                // Turns the flat driver marker to face the start of the route.
                                if (driverMarker != null && driverMarker.isVisible())
                                    driverMarker.setRotation((float)bearing);
                            }
                        });
                    }
                }).start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    private void drawRoute(List<LatLng> latLngRouteList) {
        try {
            // Old lines are removed before new ones are added, so at most one route and one
            // outline are on the map.
            if (route != null && routeOutline != null) {
                route.remove();
                routeOutline.remove();
            }
            LatLng[] routeArray = latLngRouteList.toArray(new LatLng[0]);
            PolylineOptions polylineOptions = new PolylineOptions();
            polylineOptions.add(routeArray);
            polylineOptions.width(16);
            if(googleMapType == GoogleMapType.DRIVING) {
                polylineOptions.color(ContextCompat.getColor(this.context, R.color.route_color_driving));
            }else if(googleMapType == GoogleMapType.DRIVING_TO_TARGET){
                polylineOptions.color(ContextCompat.getColor(this.context, R.color.route_color_driving_to_target));
            }
            polylineOptions.jointType(JointType.ROUND);
            // The 16 px route at z-index 1 sits above the 18 px black outline at z-index 0, which
            // leaves a 1 px black border on each side.
            polylineOptions.zIndex(1.0f);
            route = googleMap.addPolyline(polylineOptions);

            PolylineOptions polylineOptionsOutline = new PolylineOptions();
            polylineOptionsOutline.add(routeArray);
            polylineOptionsOutline.width(18);
            polylineOptionsOutline.color(Color.BLACK);
            polylineOptionsOutline.jointType(JointType.ROUND);
            polylineOptionsOutline.zIndex(0.0f);
            routeOutline = googleMap.addPolyline(polylineOptionsOutline);

            // Fits the camera to the points that were actually drawn.
            zoomToRoute(route.getPoints());
        } catch (Exception e ){
            e.printStackTrace();
        }
    }

    private void zoomToRoute(List<LatLng> latLngRouteList){
        if(googleMap != null && latLngRouteList != null && !latLngRouteList.isEmpty()){
            final LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (LatLng latLng : latLngRouteList) {
                builder.include(latLng);
            }
            final LatLngBounds bounds = builder.build();
            // 600 is used twice: once as the padding in pixels around the bounds and once as the
            // animation length in milliseconds.
            googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 600), 600, null);
        }
    }
}
