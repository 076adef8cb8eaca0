/*
 * Holds one target's running taximeter state: the tariff, the last location fix and its time, the
 * distance in two units, the fare so far and the time spent waiting.
 */
package android.taxi.model;

import android.location.Location;
import android.taxi.db.entity.TariffData;

public class SoftwareTaximeterDataForTarget {

    public TariffData tariff;
    public long lastLocationTimeMilliseconds;
    /**
     * Kept beside distanceTraveledInMeters; nothing here derives one from the other, so callers
     * keep the two in step.
     */
    public float distanceTraveledInKilometers;
    public float distanceTraveledInMeters;
    public Location lastLocation;
    public float fare;
    public long millisecondsWaiting;

    public SoftwareTaximeterDataForTarget(TariffData tariff, long lastLocationTimeMilliseconds, float distanceTraveledInKilometers, float distanceTraveledInMeters, Location lastLocation, float fare) {
        // Waiting time always starts at zero; the constructor takes no value for it.
        this.millisecondsWaiting = 0;
        this.tariff = tariff;
        this.lastLocationTimeMilliseconds = lastLocationTimeMilliseconds;
        this.distanceTraveledInKilometers = distanceTraveledInKilometers;
        this.distanceTraveledInMeters = distanceTraveledInMeters;
        this.lastLocation = lastLocation;
        this.fare = fare;
    }
}
