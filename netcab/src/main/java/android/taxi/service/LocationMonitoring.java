package android.taxi.service;

import java.util.Date;

/**
 * When a position was last sent to the server, and where a location source sends positions.
 */
public class LocationMonitoring {

    public static Date lastLocationSent;
    public static Date lastRealLocationSent;

    public interface LocationMonitoringListener {
        /**
         * bearing is -1 when the fix has none.
         */
        void sendLocation(double latitude, double longitude, double speedKmh, int realFix, float bearing, double altitude);

        void gpsInactive();
    }
}
