/*
 * Adapts BaseLogoutActivity to this app by reading printer and shift settings and the login state
 * from Metadata. Ending a shift logs the driver out and starts the next screen in a new, cleared
 * task.
 */
package at.hale.fiscalslovenia;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import at.hale.appcommon.BaseLogoutActivity;

public class LogoutActivity extends BaseLogoutActivity {
    private Metadata mMetadata;

    @Override
    protected void endShift(boolean autoPrint) {
        mMetadata.logout();

        // With auto-print, LogoutActivity itself is restarted carrying the auto_print extra;
        // otherwise the driver list opens.
        ComponentName nextActivity = new ComponentName(this,
                autoPrint ? LogoutActivity.class : DriversActivity.class);
        Intent intent = new Intent();
        intent.setComponent(nextActivity);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        if (autoPrint) {
            intent.putExtra("at.hale.appcommon.auto_print", true);
        }
        startActivity(intent);
    }

    @Override
    protected String getTpdMac() {
        return mMetadata.getTpdMac();
    }

    @Override
    protected void gotoSettings() {
        SettingsActivity.gotoSettings(this);
    }

    @Override
    protected boolean isAutoShiftReceipt() {
        return mMetadata.isAutoShiftReceipt();
    }

    @Override
    protected boolean isLoggedIn() {
        return mMetadata.getLogin() != null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so the overridden hooks already have their data source
        // when the base class's creation runs.
        mMetadata = Metadata.getInstance(this);

        super.onCreate(savedInstanceState);
    }
}
