package org.osmdroid.bonuspack.routing;

import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;

/**
 * A stand-in for osmbonuspack's Road (not served): a route's status and its points.
 */
public class Road {

    public static final int STATUS_OK = 0;
    public static final int STATUS_TECHNICAL_ISSUE = 1;

    public int mStatus = STATUS_TECHNICAL_ISSUE;
    public ArrayList<GeoPoint> mRouteHigh = new ArrayList<>();
}
