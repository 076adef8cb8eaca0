package stubs.location;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystem;

/**
 * A stand-in for Play services' fused location provider (Play services can't run under
 * Robolectric): a shadow of com.google.android.gms.location.FusedLocationProviderClient that keeps
 * the callbacks the app registers and hands each position it is given (give) to them, on the looper
 * each was registered with. The phone's fixes come the request's interval apart: before each
 * position that interval goes by on the main looper's clock. The last location is the last position
 * given. Built by reflection, as Play services' location library is an AAR that this module can't
 * compile against.
 */
@Implements(className = "com.google.android.gms.location.FusedLocationProviderClient", isInAndroidSdk = false)
public class ShadowFusedLocationProviderClient {

    private static final ClassLoader loader = ShadowFusedLocationProviderClient.class.getClassLoader();
    /** Each registered callback with its request and looper. */
    private static final Map<Object, Object[]> callbacks = Collections.synchronizedMap(new LinkedHashMap<>());
    private static volatile Location last;

    @Implementation
    protected Object getLastLocation() throws ReflectiveOperationException {
        return done(last);
    }

    @Implementation
    protected Object requestLocationUpdates(@ClassName("com.google.android.gms.location.LocationRequest") Object request,
            @ClassName("com.google.android.gms.location.LocationCallback") Object callback, Looper looper) throws ReflectiveOperationException {
        callbacks.put(callback, new Object[]{request, looper == null ? Looper.getMainLooper() : looper});
        return done(null);
    }

    @Implementation
    protected Object removeLocationUpdates(@ClassName("com.google.android.gms.location.LocationCallback") Object callback) throws ReflectiveOperationException {
        callbacks.remove(callback);
        return done(null);
    }

    /** The phone is at latitude, longitude: the registered callbacks get that position. */
    public static void give(double latitude, double longitude) throws ReflectiveOperationException {
        long interval = 0;
        for (Object[] registered : callbacks.values()) {
            interval = Math.max(interval, (long) registered[0].getClass().getMethod("getInterval").invoke(registered[0]));
        }
        // the fix comes once the interval is over
        ShadowLooper.idleMainLooper(interval + 1, TimeUnit.MILLISECONDS);
        Location location = new Location("fused");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(5);
        location.setTime(ShadowSystem.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        last = location;
        Class<?> resultType = loader.loadClass("com.google.android.gms.location.LocationResult");
        Object result = resultType.getMethod("create", List.class).invoke(null, Collections.singletonList(location));
        java.lang.reflect.Method onLocationResult = loader.loadClass("com.google.android.gms.location.LocationCallback").getMethod("onLocationResult", resultType);
        synchronized (callbacks) {
            for (Map.Entry<Object, Object[]> registered : callbacks.entrySet()) {
                new Handler((Looper) registered.getValue()[1]).post(() -> {
                    try {
                        onLocationResult.invoke(registered.getKey(), result);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                });
            }
        }
    }

    /** A finished task with that result, as the client's calls answer. */
    private static Object done(Object result) throws ReflectiveOperationException {
        return loader.loadClass("com.google.android.gms.tasks.Tasks").getMethod("forResult", Object.class).invoke(null, result);
    }
}
