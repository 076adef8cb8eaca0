/*
 * A Room row holding one target's software-taximeter progress: fare, distance, waiting time,
 * tariff, last position and the time of the last calculation. The fields are plain and mutable, so
 * a caller can load a row, change it through the setters and store it again. The constructor does
 * not take the waiting time, so it starts at 0 until setWaitingTimeInMilliseconds is called.
 */
package android.taxi.db.entity;

import android.location.Location;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

@Entity(tableName = "software_taximeter_target_data")
public class SoftwareTaximeterTargetData {

    @PrimaryKey
    private int targetId;

    private double taxiFare;

    private int metersTraveled;

    private long waitingTimeInMilliseconds;

    private int tariffId;

    /**
     * The position is kept as two double columns rather than a Location. The pair 0,0 stands for
     * "no location", as getLastLocation shows.
     */
    private double lastLocationLatitude;

    private double lastLocationLongitude;

    private long lastCalculationMilliseconds;

    /**
     * waitingTimeInMilliseconds is not a parameter, so a new instance starts with 0 ms of waiting.
     */
    public SoftwareTaximeterTargetData(int targetId, double taxiFare, int metersTraveled, int tariffId, double lastLocationLatitude, double lastLocationLongitude, long lastCalculationMilliseconds) {
        this.targetId = targetId;
        this.taxiFare = taxiFare;
        this.metersTraveled = metersTraveled;
        this.tariffId = tariffId;
        this.lastLocationLatitude = lastLocationLatitude;
        this.lastLocationLongitude = lastLocationLongitude;
        this.lastCalculationMilliseconds = lastCalculationMilliseconds;
    }

    public int getTargetId() {
        return targetId;
    }

    public double getTaxiFare() {
        return taxiFare;
    }

    public int getMetersTraveled() {
        return metersTraveled;
    }

    public int getTariffId() {
        return tariffId;
    }

    public double getLastLocationLatitude() {
        return lastLocationLatitude;
    }

    public double getLastLocationLongitude() {
        return lastLocationLongitude;
    }

    public long getLastCalculationMilliseconds() {
        return lastCalculationMilliseconds;
    }


    /**
     * This method returns the last stored location.
     * Note: If latitude and longitude are both 0, null is returned.
     */
    public Location getLastLocation() {
        // Only the exact pair 0,0 gives null. One zero coordinate still yields a Location:
        // latitude 0 with longitude 13.4 returns a point.
        if (lastLocationLatitude != 0 || lastLocationLongitude != 0) {
            // The provider string is only a label on the new Location and does not name a real
            // location source.
            Location location = new Location("softwareTaximeterLocation");
            location.setLatitude(lastLocationLatitude);
            location.setLongitude(lastLocationLongitude);
            return location;
        }
        return null;
    }

    public long getWaitingTimeInMilliseconds() {
        return waitingTimeInMilliseconds;
    }

    public void setWaitingTimeInMilliseconds(long waitingTimeInMilliseconds) {
        this.waitingTimeInMilliseconds = waitingTimeInMilliseconds;
    }

    public void setTargetId(int targetId) {
        this.targetId = targetId;
    }

    public void setTaxiFare(double taxiFare) {
        this.taxiFare = taxiFare;
    }

    public void setMetersTraveled(int metersTraveled) {
        this.metersTraveled = metersTraveled;
    }

    public void setTariffId(int tariffId) {
        this.tariffId = tariffId;
    }

    public void setLastLocationLatitude(double lastLocationLatitude) {
        this.lastLocationLatitude = lastLocationLatitude;
    }

    public void setLastLocationLongitude(double lastLocationLongitude) {
        this.lastLocationLongitude = lastLocationLongitude;
    }

    public void setLastCalculationMilliseconds(long lastCalculationMilliseconds) {
        this.lastCalculationMilliseconds = lastCalculationMilliseconds;
    }
}
