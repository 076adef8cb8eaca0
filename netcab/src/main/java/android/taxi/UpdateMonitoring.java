/*
 * Polls every five seconds, on whatever thread runs it, whether the update cycle time has passed
 * since the shared last check time. If it has, the poll resets that time and asks the listener to
 * check for updates on the activity's UI thread. The loop ends when shouldRun is cleared or on any
 * exception, which is only logged.
 */
package android.taxi;

import android.taxi.util.NetCabSettings;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Date;

public class UpdateMonitoring implements Runnable {

    protected static final String TAG = "UpdateMonitoring";

    /**
     * Static, so every instance shares it; it must be set before run starts, since the first pass
     * reads it.
     */
    public static Date lastUpdateCheck;

    public boolean shouldRun = true;

    UpdateMonitoringListener _listener;

    private AppCompatActivity _act;

    public interface UpdateMonitoringListener {
        void checkForUpdate();
    }

    public UpdateMonitoring(UpdateMonitoringListener listener, AppCompatActivity act) {
        _listener = listener;
        _act = act;
        Log.d(TAG, "UpdateMonitoring initialized");
    }

    @Override
    public synchronized void run() {
        try {
            while (shouldRun) {
                Date currentTime = new Date(System.currentTimeMillis());
                long difference = currentTime.getTime() - lastUpdateCheck.getTime();
                if(difference > NetCabSettings.getUpdateCycleTime()) {
                    // Reset before the callback is posted, so the next passes measure from now and
                    // do not post again until a full cycle has passed.
                    lastUpdateCheck = new Date(System.currentTimeMillis());
                    _act.runOnUiThread(() -> {
                        Log.d(TAG, "checkForUpdate");
                        _listener.checkForUpdate();
                    });
                }
                Thread.sleep(5000);
            }
        } catch(Exception e) {
            Log.d(TAG, "Error in monitoring: " + e.getMessage());
        }
    }
}
