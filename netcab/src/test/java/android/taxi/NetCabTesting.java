package android.taxi;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import androidx.core.content.FileProvider;

import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.dispatch.DispatchServer;

/**
 * What the NetCab tests share: running the main looper while they wait for the app. Not
 * instrumented, so that its waits count real time, as in the test classes themselves.
 */
@DoNotInstrument
final class NetCabTesting {

    static final long WAIT = 5000;

    private NetCabTesting() {
    }

    /**
     * Runs the main looper, with its clock 50 ms on so that window layout and short delays run.
     */
    static void idle() {
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
    }

    /**
     * FileProvider keeps the folders it may share once per JVM, while each test has folders of its
     * own: it reads them again.
     */
    static void forgetFileProviderFolders() throws ReflectiveOperationException {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    static void waitFor(BooleanSupplier condition) {
        waitFor(condition, WAIT);
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    static void waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    /**
     * Dismisses the dialogs a test leaves open: TaxiDialog shows one dialog of a kind until it is
     * dismissed, for the whole JVM.
     */
    static void dismissOpenDialogs() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) d.dismiss();
        }
    }

    /**
     * The next frame the app sent that starts with prefix; the main looper runs meanwhile.
     */
    static String received(DispatchServer dispatch, String prefix) throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT;
        while (System.currentTimeMillis() < end) {
            idle();
            String frame = dispatch.awaitReceived(prefix, 20);
            if (frame != null) {
                return frame;
            }
        }
        return null;
    }
}
