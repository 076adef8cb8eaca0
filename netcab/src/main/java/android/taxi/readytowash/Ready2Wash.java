/*
 * Builds a view intent for a deep link that carries a country code, a driver id and an
 * organization id, and decides whether to show a dialog that offers the wash app. The driver's
 * answer is kept as a boolean in private preferences. The dialog appears only when the feature
 * setting is on and that flag is false. The Receive button hands control back to the caller
 * through IReady2Wash, so this class never opens or installs anything itself.
 */
package android.taxi.readytowash;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.taxi.AndroidTaxiActivity;
import android.taxi.R;
import android.taxi.model.Model;
import android.taxi.util.NetCabSettings;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

/**
 * The company and country are read once, when the class is first loaded; the unit id each time
 * the link is made, so a driver who logs in again as another unit gets his own.
 */
public class Ready2Wash {

    private static String DriverCode = Model.getUnitId();
    /**
     * Static initializers run in order, so NetCabSettings must already hold the company id when
     * the class loads. A later change of company is not picked up by organizationId.
     */
    private static int organizationId = setOrganizationId();
    private static String Iso2CountryCode = determineCountryCode();

    /**
     * The bracketed placeholders are swapped in callAppBindIntent. The %26 sequences are
     * URL-encoded ampersands, so driverId and organizationId stay inside the nested link parameter
     * instead of becoming top-level query parameters.
     */
    private static String linkFormat = "https://YOUR_DYNAMIC_LINK_ID.app.goo.gl/?link=https://deeplink.example?countryCode=[COUNTRY_CODE]" +
            "%26driverId=[DRIVER_ID]%26organizationId=[ORGANIZATION_ID]" +
            "&apn=com.wolkabout.sempra&dl=https://play.google.com/store/apps/details?id=com.wolkabout.sempra";

    // company 101 is mapped to organization 100, all others use their own id
    private static int setOrganizationId() {
        int oId;
        if (NetCabSettings.getCompanyId() == 101) {
            oId = 100;
        } else {
            oId = NetCabSettings.getCompanyId();
        }
        return oId;
    }

    private static String determineCountryCode() {
        return "RS";
    }

    public static Intent callAppBindIntent() {
        DriverCode = Model.getUnitId();
        // Each call rebuilds the link from linkFormat. linkFormat keeps its placeholders because
        // String.replace returns a new string and leaves the original unchanged.
        String dApnDeepLink = linkFormat.replace("[COUNTRY_CODE]", Iso2CountryCode)
                .replace("[DRIVER_ID]", DriverCode).replace("[ORGANIZATION_ID]", String.valueOf(organizationId));
        Log.d(Ready2Wash.class.getName(), dApnDeepLink);
        return new Intent(Intent.ACTION_VIEW,
                Uri.parse(dApnDeepLink));
    }

    /**
     * Uses the same preferences file and key as getNeverShowAgain. The value is written
     * asynchronously by apply.
     */
    public static void setNeverShowAgain(Context context, boolean value) {
        SharedPreferences pref = context.getSharedPreferences("Ready2Wash", Context.MODE_PRIVATE);
        pref.edit().putBoolean("neverShowAgain", value).apply();
    }

    /**
     * The default is false, so on a fresh install, or after Exit, the dialog is offered.
     */
    public static boolean getNeverShowAgain(Context context) {
        SharedPreferences pref = context.getSharedPreferences("Ready2Wash", Context.MODE_PRIVATE);
        return pref.getBoolean("neverShowAgain", false);
    }

    public static void displayReady2WashInstallationDialog(Context context, IReady2Wash iReady2Wash) {
        if (NetCabSettings.getEnableReady2Wash()) {
            if (getNeverShowAgain(context)) {
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(context, AndroidTaxiActivity.selectedTheme);
            builder.setTitle(context.getString(R.string.ready2wash_app_title))
                    .setMessage(context.getString(R.string.ready2wash_dialog_message))
                    .setPositiveButton(R.string.receive, (dialog, which) -> {
                        // Both Receive and Don't ask again store true, so the dialog never shows
                        // again. Exit stores false, so it shows again on the next call.
                        setNeverShowAgain(context, true);
                        iReady2Wash.openOrDownloadReady2Wash();
                    })
                    .setNegativeButton(R.string.dont_ask_again, (dialog, which) -> {
                        setNeverShowAgain(context, true);
                    })
                    .setNeutralButton(R.string.exit, (dialog, which) -> {
                        setNeverShowAgain(context, false);
                    });
            builder.create().show();
        }
    }

    public interface IReady2Wash {
        public void openOrDownloadReady2Wash();
    }
}
