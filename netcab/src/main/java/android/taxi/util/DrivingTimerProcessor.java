/*
 * Formats the mm:ss timers shown while a driver works a target. One timer is the time since the
 * target was received. The other is how long the driver has waited at the pickup location,
 * together with a flag telling whether that wait has passed the target's cancel time.
 */
package android.taxi.util;

import android.taxi.Target;
import android.taxi.model.DrivingTimerAtLocationData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.time.DurationFormatUtils;

public class DrivingTimerProcessor {

    private static final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    public static DrivingTimerAtLocationData GetAtLocationTimerData(Target target) {
        DrivingTimerAtLocationData returnData = null;
        // Returns null unless the driver is marked at the location, the arrival time is present
        // and non-empty, and the cancel time in seconds is positive; a parse failure also leaves
        // null.
        if (target != null && target.getDriverAtLocation() && target.getDriverAtLocationTime() != null && !target.getDriverAtLocationTime().isEmpty() && target.getTargetCancelTime() > 0) {
            try {
                Date driverAtLocationTime = format.parse(target.getDriverAtLocationTime());
                if (driverAtLocationTime != null) {
                    // The arrival lies in the past, so this difference is negative and its
                    // absolute value is the wait; for example, arriving 150 s ago with a 120 s
                    // cancel time gives "02:30" and a timeout.
                    long timeDiff = driverAtLocationTime.getTime() - System.currentTimeMillis();
                    String durationFormat = DurationFormatUtils.formatDuration(Math.abs(timeDiff), "mm:ss");
                    boolean isTimeOut = Math.abs(timeDiff) > (target.getTargetCancelTime() * 1000L);
                    returnData = new DrivingTimerAtLocationData(durationFormat, isTimeOut);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return returnData;
    }

    public static String GetTimerForDrivingToTarget(Target target){
        // Elapsed time since the target was received, measured against the current clock.
        long timeDiff = System.currentTimeMillis() - target.getMillisTargetReceived();
        return DurationFormatUtils.formatDuration(timeDiff, "mm:ss");
    }

}
