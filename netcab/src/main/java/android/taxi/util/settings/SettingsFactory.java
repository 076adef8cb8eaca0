/*
 * Lazily creates one shared settings repository on the first getInstance call and runs its
 * initialize() once; later calls return it and ignore their context.
 */
package android.taxi.util.settings;

import android.content.Context;
import android.taxi.util.NetCabSettings;

public class SettingsFactory {
    private static final String TAG = "SettingsFactory";
    private static ISettingsRepository repository;

    public static ISettingsRepository getInstance(Context context) {

        if(repository == null) {
            repository = new NetCabSettings(context);
            repository.initialize();
        }
        return repository;
    }

}
