package org.osmdroid.bonuspack.routing;

import org.osmdroid.views.overlay.Polyline;

/**
 * A stand-in for osmbonuspack's RoadManager (not served): draws a road as a line.
 */
public abstract class RoadManager {

    public abstract Road getRoad(java.util.ArrayList<org.osmdroid.util.GeoPoint> waypoints);

    public static Polyline buildRoadOverlay(Road road, int color, float width) {
        Polyline line = new Polyline();
        line.getOutlinePaint().setColor(color);
        line.getOutlinePaint().setStrokeWidth(width);
        line.setPoints(road.mRouteHigh);
        return line;
    }
}
