/*
 * Static Android helpers with no shared state apart from the two date formats used by
 * ConvertDateTimeToString. They cover package and Play Services checks, intents for the Play Store
 * and APK install, keyboard hiding, clipboard copy, ASCII folding, and parsing or reformatting
 * fare and date strings.
 */
package android.taxi.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.taxi.R;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.File;
import java.text.DecimalFormat;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class HelperMethods {

    /**
     * Locale.UK fixes the AM/PM marker text, so parsing does not follow the device locale.
     */
    private static final SimpleDateFormat AM_PM_FORMAT = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.UK);
    private static final SimpleDateFormat OUTPUT_FORMAT = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.UK);

    /**
     * A package that is installed but disabled gives false, as does an unknown package name.
     */
    public static boolean isPackageInstalled(String packageName, PackageManager packageManager) {
        try {
            return packageManager.getApplicationInfo(packageName, 0).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Falls back to the web store URL when no app handles the market URI; if the fallback also
     * finds no activity, that exception is not caught.
     */
    public static void openPackageInPlayStore(Context context, String packageName) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    public static void installApk(final Context context, final File file) {
        if (Build.VERSION.SDK_INT >= 24) {
            final Uri fileUri = FileProvider.getUriForFile(context, "com.example.cabapp.fileprovider", file);
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(fileUri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);
        } else {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public static void hideKeyboard(final Activity activity) {
        final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        // Makes sure there is a view whose window token can be passed on.
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * NFD splits an accented letter into a base letter plus a combining mark, and the regex drops
     * every non-ASCII character, so "é" becomes "e". Letters with no decomposition, such as "ß",
     * disappear entirely.
     */
    public static String getStringWithoutSpecialLatinLetters(final String src) {
        if (src == null || src.isEmpty()) return "";
        return Normalizer.normalize(src, Normalizer.Form.NFD).replaceAll("[^\\x00-\\x7F]", "");
    }

    public static boolean isGooglePlayServicesAvailable(final Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /**
     * With a dot or comma present, every separator is removed and the last two digits are treated
     * as cents by integer division: "12.50" → 1250 → 12, and "1,234.56" → 123456 → 1234. Otherwise
     * text of two or more characters is parsed as it is, and "" or a single character gives 0.
     */
    public static int formatTaxiFareToInt(final String totalText) {
        if (totalText.contains(".") || totalText.contains(",")) {
            String sub = totalText.replace(".", "");
            sub = sub.replace(",", "");
            final int res = Integer.parseInt(sub);
            return (res / 100);
        } else if (!totalText.equals("") && totalText.length() > 1)
            return Integer.parseInt(totalText);
        else
            return 0;
    }

    /**
     * Follows the same steps as formatTaxiFareToInt but divides as a double, so "12.50" gives 12.5
     * rather than 12.
     */
    public static double formatTaxiFareToDouble(final String totalText) {
        if (totalText.contains(".") || totalText.contains(",")) {
            String sub = totalText.replace(".", "");
            sub = sub.replace(",", "");
            final double res = Double.parseDouble(sub);
            return (res / 100);
        } else if (!totalText.equals("") && totalText.length() > 1)
            return Double.parseDouble(totalText);
        else
            return 0;
    }

    /**
     * Only a comma counts as a separator and becomes a dot, so "12,50" and "12.50" both give 12.5.
     * "1,234.56" turns into "1.234.56" and throws NumberFormatException.
     */
    public static float formatTaxiFareToFloat(final String totalText) {
        if (totalText.contains(",")) {
            return Float.parseFloat(totalText.replace(",", "."));
        } else if (!totalText.equals("") && totalText.length() > 1)
            return Float.parseFloat(totalText);
        else
            return 0;
    }

    /**
     * Either separator is read as a decimal point and the value is written with two decimals, so
     * "7,5" → "7.50"; the second replace turns back a comma decimal from locales that use one.
     * Without a separator ".00" is appended, so "15" → "15.00". On a parse error the input comes
     * back unchanged.
     */
    public static String formatTaxiFareToString(final String totalText) {
        String newTotal = totalText;
        try {
            if (totalText.contains(",") || totalText.contains(".")) {
                final DecimalFormat formatter = new DecimalFormat("#0.00");
                formatter.setMinimumFractionDigits(2);
                formatter.setMaximumFractionDigits(2);
                newTotal = formatter.format(Double.parseDouble(totalText.replace(",", ".")));
                newTotal = newTotal.replace(",", ".");
            } else {
                newTotal = newTotal.trim() + ".00";
            }
        } catch (Exception e) {
            return newTotal;
        }
        return newTotal;
    }

    /**
     * Any input that does not match the AM/PM pattern yields "" instead of an exception.
     */
    public static String ConvertDateTimeToString(final String dateTime) {
        try {
            final Date d = AM_PM_FORMAT.parse(dateTime);
            if (d != null) return OUTPUT_FORMAT.format(d);
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * Copies text to the clipboard and displays a toast stating so
     *
     * @param source Source Context needed for a clipboard service
     * @param label  The label for the clipboard item
     * @param text   The text to copy
     */
    public static void copyTextToClipboard(final Context source, final String label, final String text) {
        if (text == null || text.isEmpty()) {
            return;
        }
        final ClipboardManager clipboard = (ClipboardManager) source.getSystemService(Context.CLIPBOARD_SERVICE);
        final ClipData clip = ClipData.newPlainText(label == null ? "" : label, text);
        clipboard.setPrimaryClip(clip);
        // Shown only up to Android 12L; from Android 13 the system confirms clipboard copies
        // itself, so a toast would appear twice.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {
            // show toast
            Toast.makeText(source, String.format(source.getString(R.string.copied_to_clipboard), label), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Checks what the manifest declares, not whether the permission has been granted. The match is
     * exact, and a failed package lookup gives false.
     */
    public static boolean appHasPermissionInManifest(Context context, String permissionName) {
        PackageInfo requestedPermissions = null;
        try {
            requestedPermissions = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        if (requestedPermissions != null
                && requestedPermissions.requestedPermissions.length > 0) {

            for (final String requestedPermission : requestedPermissions.requestedPermissions) {
                if (requestedPermission.equals(permissionName))
                    return true;
            }
        }
        return false;
    }
}
