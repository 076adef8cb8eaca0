package android.taxi;

import android.content.Context;

import androidx.multidex.MultiDex;

import dagger.hilt.android.HiltAndroidApp;

@HiltAndroidApp
public class AndroidTaxiApplication extends Hilt_AndroidTaxiApplication {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs after super.attachBaseContext because installation needs the attached base context.
        MultiDex.install(this);
    }

}
