package android.taxi.permission;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

/**
 * Tells whether the app holds a runtime permission. The main activity and the service, whichever
 * starts first, set the context at start; the activity asks for a permission that is missing.
 */
public class PermissionManager {

    private static Context context;

    public static void setContext(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static boolean checkLocationPermission() {
        return context != null && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Above API 28 the log goes to the app's own files folder, which needs no permission.
     */
    public static boolean checkStoragePermission() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.P
                || (context != null && ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
    }

    public static boolean checkPhonePermission() {
        return context != null && ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;
    }
}
