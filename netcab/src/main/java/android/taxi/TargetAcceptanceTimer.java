/*
 * Waits off the UI thread for the configured target acceptance time, then calls back on the UI
 * thread so the screen can turn off target acceptance. Before the wait, run wakes the screen with
 * a brief wake lock. The listener, activity and context are fixed at construction. One run gives
 * at most one callback, and any failure, including an interrupted sleep, is only logged.
 */
package android.taxi;

import android.content.Context;
import android.os.PowerManager;
import android.taxi.service.NetCabService;
import android.taxi.util.NetCabSettings;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

class TargetAcceptanceTimer implements Runnable {

    private static final String TAG = "TargetAcceptanceTimer";

    /**
     * Callback fired once per run, after the wait, on the activity's UI thread.
     */
    interface TargetAcceptanceTimerListener {
        void disableTargetAcceptance();
    }

    private TargetAcceptanceTimerListener _listener;

    private AppCompatActivity _act;
    private Context _ctx;

    TargetAcceptanceTimer(TargetAcceptanceTimerListener listener, AppCompatActivity act, Context ctx) {
        _listener = listener;
        _act = act;
        _ctx = ctx;
    }

    @Override
    public synchronized void run() {
        try {
            // ACQUIRE_CAUSES_WAKEUP turns the screen on as the lock is taken, and ON_AFTER_RELEASE
            // keeps it lit a while after the release below; the lock only wakes the device and is
            // not held through the sleep.
            final PowerManager.WakeLock mWakeLock = ((PowerManager) _ctx.getSystemService(Context.POWER_SERVICE))
                    .newWakeLock(
                            PowerManager.ACQUIRE_CAUSES_WAKEUP |
                                    PowerManager.FULL_WAKE_LOCK |
                                    PowerManager.ON_AFTER_RELEASE,
                            "sleeplock");
            mWakeLock.acquire();
            mWakeLock.release();
            NetCabService.log.debug(TAG + "\tsleeping for " + NetCabSettings.getTargetAcceptanceTimer());
            // The setting is read again here and in both log lines, so the logged values can
            // differ from the actual wait if it changes mid-run.
            Thread.sleep(NetCabSettings.getTargetAcceptanceTimer());
            _act.runOnUiThread(() -> {
                NetCabService.log.debug(TAG + "\tslept for " + NetCabSettings.getTargetAcceptanceTimer() + ", disableTargetAcceptance()");
                _listener.disableTargetAcceptance();
            });
        } catch(Exception e) {
            NetCabService.log.error(TAG + "\tError in target acceptance timer: " + e.getMessage() + "\tStack trace: " + Log.getStackTraceString(e));
        }
    }
}
