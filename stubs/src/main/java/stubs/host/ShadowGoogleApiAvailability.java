package stubs.host;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's Google Play services, as far as an app asks whether they are there: a shadow of
 * com.google.android.gms.common.GoogleApiAvailability that answers that they are (SUCCESS), since
 * Launch gives the app their location client and map renderer through the stand-ins in
 * stubs.location and stubs.maps.
 */
@Implements(className = "com.google.android.gms.common.GoogleApiAvailability", isInAndroidSdk = false)
public class ShadowGoogleApiAvailability {

    /** ConnectionResult.SUCCESS */
    private static final int SUCCESS = 0;

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return SUCCESS;
    }
}
