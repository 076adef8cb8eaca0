/*
 * Turns the device's Wi-Fi hotspot on or off and reads its state by calling WifiManager methods
 * outside the public API through reflection. The hotspot name and optional WPA2 key come from the
 * SSID and KEY templates, with the company name from NetCabSettings and the given unit id filled
 * in. On Android 6.0 and above the call needs the write-settings permission; without it the user
 * is sent to the system screen to grant it and false is returned. Below 6.0 the result is always
 * false.
 */
package android.taxi.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import java.lang.reflect.Method;

public class WifiAccessPointmanager {
    /**
     * Placeholders are replaced in getWifiApConfiguration; for example, company "Cab" and unit
     * "12" give SSID "Cab 12" and key "cab12".
     */
    private final static String SSID = "[[COMPANY_NAME]] [[UNIT_ID]]";
    private final static String KEY = "[[COMPANY_NAME]][[UNIT_ID]]";

    /**
     * Compared against the result of getWifiApState in isWifiAPEnabled.
     */
    private static final int AP_STATE_DISABLING = 10;
    private static final int AP_STATE_DISABLED = 11;
    private static final int AP_STATE_ENABLING = 12;
    private static final int AP_STATE_ENABLED = 13;
    private static final int AP_STATE_FAILED = 14;

    public static boolean setWifiApState(final Context context, final boolean enabled, final String unitID) {
        try {
            final WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (manager == null) return false;
            // Client Wi-Fi is switched off only when enabling; disabling leaves it as it is.
            if (enabled) manager.setWifiEnabled(false);
            final WifiConfiguration wificonf = getWifiApConfiguration(unitID);
            // The configuration is also added as a saved network before the hotspot call.
            manager.addNetwork(wificonf);
            // check if android version is marshmallow 6.0 or higher
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // check if app is allowed to modify settings - if so enable access point
                if (Settings.System.canWrite(context)) {
                    // getMethod finds only public methods, inherited ones included; any lookup or
                    // invoke failure reaches the catch and gives false.
                    final Method method = manager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
                    return (boolean) method.invoke(manager, wificonf, enabled);
                } else {
                    // app is not allowed to modify settings - redirect to Settings Activity
                    context.startActivity(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            .setData(Uri.parse("package:" + context.getPackageName())));
                    return (false);
                }
            } else { // unsupported Settings.ACTION_MANAGE_WRITE_SETTINGS - access point is not enabled
                return (false);
            }
        } catch (final Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private static WifiConfiguration getWifiApConfiguration(final String unitID) {
        final WifiConfiguration wificonf = new WifiConfiguration();
        wificonf.SSID = SSID.replace("[[COMPANY_NAME]]", NetCabSettings.getAutomaticAccessPointCompanyName()).replace("[[UNIT_ID]]", unitID);
        if (NetCabSettings.getEnableAutomaticAccessPointEncryption()) {
            // The key uses the lowercased company name, while the SSID keeps the original case.
            wificonf.preSharedKey = KEY.replace("[[COMPANY_NAME]]", NetCabSettings.getAutomaticAccessPointCompanyName().toLowerCase()).replace("[[UNIT_ID]]", unitID);
            wificonf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            wificonf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            wificonf.allowedKeyManagement.set(4); // WPA2_PSK
            wificonf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            wificonf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        } else {
            // With encryption turned off the hotspot is open, with no key.
            wificonf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        return wificonf;
    }

    public static boolean isWifiAPEnabled(final Context context) {
        final WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        final int actualState;
        try {
            // getDeclaredMethod with setAccessible reaches a method declared on the manager's own
            // class even if it is not public; if the lookup or call fails, the hotspot is reported
            // as off.
            final Method method = manager.getClass().getDeclaredMethod("getWifiApState");
            method.setAccessible(true);
            actualState = (int) method.invoke(manager);
        } catch (final Exception e) {
            e.printStackTrace();
            return false;
        }
        // Enabling counts as on, so a hotspot that is still starting returns true; any state not
        // listed gives false.
        switch (actualState) {
            case AP_STATE_DISABLING:
            case AP_STATE_DISABLED:
            case AP_STATE_FAILED:
                return false;
            case AP_STATE_ENABLING:
            case AP_STATE_ENABLED:
                return true;
        }
        return false;
    }
}
