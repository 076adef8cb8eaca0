/*
 * Application class that Hilt builds its singleton component around; it also installs MultiDex.
 */
package android.taxi;

import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;

import dagger.hilt.android.HiltAndroidApp;

@HiltAndroidApp(Application.class)
public class AndroidTaxiApplication extends Hilt_AndroidTaxiApplication {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs after super.attachBaseContext so the base context is set before MultiDex uses it.
        MultiDex.install(this);
    }

}
