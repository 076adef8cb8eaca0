/*
 * Starts the Mint crash-reporting session once per process and tags its reports with the device,
 * unit and company identifiers. A marker key stored in Mint's extra data records that setup has
 * already run, so any later initCrashReporting call only logs and returns. The debug setting from
 * NetCabSettings chooses which API key starts the session.
 */
package android.taxi.util;

import android.app.Application;
import android.content.Context;
import android.taxi.model.Model;
import android.util.Log;

import com.splunk.mint.Mint;

import java.util.HashMap;

public class CrashReporting {
    private static final String MINT_API_KEY_DEBUG = "YOUR_MINT_API_KEY_DEBUG";
    private static final String MINT_API_KEY = "YOUR_MINT_API_KEY";
    private static final String MINT_INITIALIZED = "initialised";
    private static final String TAG = "CrashReporting";
    private Context _ctx;

    public CrashReporting(Context applicationContext) {
        this._ctx = applicationContext;
    }

    public void initCrashReporting(Application applicationContext, String deviceId) {
        HashMap<String, Object> hash = Mint.getExtraData();
        if (hash != null && hash.containsKey(MINT_INITIALIZED)) {
            Log.d(TAG, "Mint is already initialized");
        } else {
            Log.d(TAG, "Mint is not initialized, doing so now...");
            // The marker is added before the session starts so that a repeated call finds it; only
            // the key's presence is ever checked, never its value.
            Mint.addExtraData(MINT_INITIALIZED, "xyz");
            if (NetCabSettings.getEnableDebug()) {
                Mint.initAndStartSession(applicationContext, MINT_API_KEY_DEBUG);
            } else {
                Mint.initAndStartSession(applicationContext, MINT_API_KEY);
            }
            addIdentifierExtraData(deviceId, Model.getUnitId());
        }
    }

    /**
     * Public, so the identifiers can be set again after setup; the company id goes into the extra
     * data as a string, alongside the combined user identifier.
     */
    public void addIdentifierExtraData(String deviceId, String unitId) {
        int companyId = NetCabSettings.getCompanyId();
        String userIdentifier = "IMEI: " + deviceId + ", UnitId: " + unitId + ", CompanyId: " + companyId;
        Mint.setUserIdentifier(userIdentifier);
        String companyida = String.valueOf(companyId);
        Mint.addExtraData("IMEI", deviceId);
        Mint.addExtraData("UnitId", unitId);
        Mint.addExtraData("CompanyId", companyida);
    }
}
