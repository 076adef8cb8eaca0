/*
 * Receives device positions from the Play Services fused location provider and forwards them to
 * the software taximeter, the location-monitoring listener and the current trip. The constructor
 * builds a high-accuracy request whose interval comes from NetCabSettings, then asks once for the
 * last known fix and subscribes to continuous updates; both paths feed pushLocationChange. That
 * method keeps every fix and hands each one to the trip. It forwards a fix to the taximeter and
 * the listener only when more than the update interval has passed since the last forward, and
 * records that time in LocationMonitoring's shared timestamps. stopUsingGPS ends the subscription.
 */
package android.taxi.util;

import android.content.Context;
import android.location.Location;
import android.os.Looper;
import android.taxi.meterinterface.TaxiMeterInterface;
import android.taxi.permission.PermissionManager;
import android.taxi.service.LocationMonitoring;
import android.taxi.softwaretaximeter.SoftwareTaximeter;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Used to get and store current GPS position based on FusedLocation
 */
public class FusedLocationTracker
{
    private String TAG = "FusedLocationTracker";
    private Logger log = LoggerFactory.getLogger(FusedLocationTracker.class);

    // flag for GPS status
    private boolean canGetLocation = false;

    private final Context mContext;
    /**
     * Most recent non-null fix from either source; null until the first one arrives.
     */
    Location location; // location

    private double latitude; // latitude
    private double longitude; // longitude
    private double speed;
    private double altitude;
    /**
     * Time of the last forwarded fix; it starts at construction, so the first fix is forwarded
     * only once a full interval has passed.
     */
    private Date timeCheck = new Date(System.currentTimeMillis());

    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 0;
    /**
     * Read once when the class loads, so later changes to the setting don't change the request,
     * although pushLocationChange reads the setting anew each time.
     */
    private static final long MIN_TIME_BW_UPDATES = NetCabSettings.getLocationUpdateInterval();

    private LocationRequest mLocationRequest;
    private LocationCallback mLocationCallback;
    private FusedLocationProviderClient mFusedLocationClient;
    private LocationMonitoring.LocationMonitoringListener _listener;
    private SoftwareTaximeter _softwareTaximeterListener;
    private OnSuccessListener<Location> mSuccessListener;

    public FusedLocationTracker(LocationMonitoring.LocationMonitoringListener locationListener, SoftwareTaximeter softwareTaximeterListener, Context context)
    {
        Log.i(TAG, "FusedLocationTracker constructor");
        mContext = context;
        _listener = locationListener;
        _softwareTaximeterListener = softwareTaximeterListener;

        mSuccessListener = (location) -> pushLocationChange(location);

        mLocationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                for(Location location : locationResult.getLocations()){
                    pushLocationChange(location);
                }
            }
            @Override
            public void onLocationAvailability(LocationAvailability locationAvailability) {
                super.onLocationAvailability(locationAvailability);
                // Notify the listener when location is not available
                if(!locationAvailability.isLocationAvailable()){
                    // Only loss of availability is reported; nothing is sent to the listener when
                    // it returns.
                    _listener.gpsInactive();
                }
            }
        };

        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(MIN_TIME_BW_UPDATES);
        mLocationRequest.setFastestInterval(MIN_TIME_BW_UPDATES);
        mLocationRequest.setSmallestDisplacement(MIN_DISTANCE_CHANGE_FOR_UPDATES);

        getLocation();
    }

    /**
     * Returns the fix cached at call time, not a new one, because the last-location result arrives
     * later through mSuccessListener. Each call creates the client again and requests updates
     * again, and any exception is only printed.
     */
    public Location getLocation() {
        try {
            mFusedLocationClient = LocationServices.getFusedLocationProviderClient(mContext);

            if(PermissionManager.checkLocationPermission()) {
                mFusedLocationClient.getLastLocation()
                        .addOnSuccessListener(mSuccessListener);
            }
            // Updates are requested even when the last-location fetch was skipped, since
            // startLocationUpdates checks the permission itself.
            startLocationUpdates();


        } catch (Exception e) {
            e.printStackTrace();
        }

        return location;
    }

    private void pushLocationChange(Location location){
        if(location != null)
        {
            this.location = location;
            Date dateNow = new Date(System.currentTimeMillis());
            // Throttle: with a 5000 ms interval, a fix arriving 3 s after the last forward is
            // stored and passed to the trip but not sent to the taximeter or the listener.
            if(dateNow.getTime() - timeCheck.getTime() > NetCabSettings.getLocationUpdateInterval()) {
                if (_softwareTaximeterListener != null)
                {
                    _softwareTaximeterListener.locationChanged(location, System.currentTimeMillis());
                }

                latitude = location.getLongitude();
                longitude = location.getLatitude();
                altitude = location.getAltitude();
                // Speed arrives in m/s and is converted to km/h, so 10 m/s gives 36; it stays 0
                // when the fix carries no speed.
                speed = 0;
                if (location.hasSpeed()) {
                    float speedms = location.getSpeed();
                    speed = speedms * 3.6f;
                }

                Log.i(TAG, "pushLocationChange: " + latitude + ", " + longitude);

                timeCheck = dateNow;
                LocationMonitoring.lastLocationSent = timeCheck;
                LocationMonitoring.lastRealLocationSent = new Date(System.currentTimeMillis());
                // A missing bearing is sent as -1.
                _listener.sendLocation(latitude, longitude, speed, 1, location.hasBearing() ? location.getBearing() : -1, altitude);
            }
            // Runs for every non-null fix, whatever the throttle decided.
            TaxiMeterInterface.updateCurrentTrip(location);
        }
    }

    /**
     * Stop using GPS listener
     * Calling this function will stop using GPS in your app
     */
    public void stopUsingGPS()
    {
        if (mFusedLocationClient != null)
        {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
            canGetLocation = false;
        }
    }

    private void startLocationUpdates() {
        if (mFusedLocationClient != null && PermissionManager.checkLocationPermission()) {
            // canGetLocation becomes true only when the request is actually made, which needs both
            // a client and the location permission.
            mFusedLocationClient.requestLocationUpdates(mLocationRequest,
                    mLocationCallback,
                    Looper.myLooper());
            canGetLocation = true;
        }
    }

    /**
     * Function to get latitude
     * */

    public double getLatitude(){
        // Refreshed from the cached fix whenever one exists; before any fix it returns the stored
        // field, which starts at 0.
        if(location != null){
            latitude = location.getLatitude();
        }

        // return latitude
        return latitude;
    }

    /**
     * Function to get longitude
     * */
    public double getLongitude(){
        if(location != null){
            longitude = location.getLongitude();
        }

        // return longitude
        return longitude;
    }

    /**
     * Function to check whether location updates have been requested
     * @return boolean
     * */
    boolean canGetLocation()
    {
        // True after updates were requested, and false again after stopUsingGPS.
        return this.canGetLocation;
    }


}
