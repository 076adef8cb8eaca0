/*
 * Wraps the app's default SharedPreferences in a process-wide singleton and offers typed getters
 * and chainable setters for settings such as tax and device ids, VAT rate, tip style, journal
 * length, server environment and the selected tariffs, plus a private file that holds a
 * certificate. Values stored as strings are parsed when read, with fallbacks, and several
 * enum-like settings map to resource description arrays. The TPD getters run Bluetooth
 * autodiscovery and save its result whenever their key is missing. Login and logout keep the
 * current driver id in the preferences and record shift start and end events.
 */
package at.hale.fiscalslovenia;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import at.hale.appcommon.Bluetooth;
import at.hale.fiscalslovenia.db.Admin;
import at.hale.fiscalslovenia.db.Driver;
import at.hale.fiscalslovenia.db.Drivers;
import at.hale.fiscalslovenia.db.Event;
import at.hale.fiscalslovenia.db.Tariff;
import at.hale.fiscalslovenia.db.Tariffs;

import com.netzarchitekten.tools.FileUtils;
import com.netzarchitekten.tools.NumberUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Convenience class for app preference access.
 */
public class Metadata {

    private static final String AUTO_SHIFT_RECEIPT = "at.hale.fiscalslovenia.auto_shift_receipt";
    public static final String SHOW_TIPS = "at.hale.fiscalslovenia.tips";
    public static final String TIPS_STYLE = "at.hale.fiscalslovenia.tips_style";
    /**
     * Tip style values double as indexes into R.array.tip_styles in getTipsStyleDescription, so
     * they must stay 0 and 1.
     */
    public static final int TIPS_STYLE_EMPTY_LINE = 0;
    public static final int TIPS_STYLE_IN_APP = 1;
    public static final String CERTIFICATE_PASSWORD = "at.hale.fiscalslovenia.certificate_password";
    public static final String CERTIFICATE_DESCRIPTION = "at.hale.fiscalslovenia.certificate_description";
    /**
     * A file name inside the app's private files directory, not a preference key.
     */
    private static final String CERTIFICATE = "certificate";
    public static final String TAX_ID = "at.hale.fiscalslovenia.tax_id";
    public static final String CAB_ID = "at.hale.fiscalslovenia.cab_id";
    public static final String DEVICE_ID = "at.hale.fiscalslovenia.device_id";
    public static final String TPD_MAC = "at.hale.fiscalslovenia.printer_mac";
    private static final String TPD_NAME = "at.hale.fiscalslovenia.printer_name";
    private static final String TPD_TYPE = "at.hale.fiscalslovenia.printer_type";
    private static final String TARIFFS_AUTOMATIC = "at.hale.fiscalslovenia.tariffs.automatic";
    private static final String TARIFFS_ACTIVE = "at.hale.fiscalslovenia.tariffs.active";
    public static final String ADMIN_PIN = "at.hale.fiscalslovenia.admin_pin";
    public static final String TAXIMETER_AVAILABLE = "at.hale.fiscalslovenia.taximeter_available";
    public static final String SERVER_ENV = "at.hale.fiscalslovenia.server_env";
    public static final String QR_SIZE = "at.hale.fiscalslovenia.qr.size";
    /**
     * Holds the long id of the logged-in non-admin driver; absent means nobody is logged in, which
     * getLogin and logout read as -1.
     */
    private static final String DRIVER_ID = "at.hale.fiscalslovenia.driver_id";
    // stringset, tariff ids
    private static final String SELECTED_TARIFF_SET = "at.hale.fiscalslovenia.selected_tariff_set";
    public static final String VAT_RATE = "at.hale.fiscalslovenia.vat_rate";
    public static final String JOURNAL_LENGTH = "at.hale.fiscalslovenia.journal_length";
    /**
     * Lazily created by getInstance and kept for the process lifetime.
     */
    private static Metadata mInstance;
    private final SharedPreferences mPrefs;
    /**
     * Always the application context, so the static singleton never holds on to an Activity.
     */
    private final Context mContext;

    private Metadata(final Context context) {
        // The application context is taken from whatever context the first caller passes in, which
        // avoids leaking that caller.
        mContext = context.getApplicationContext();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    /**
     * Tries the first bonded-device lookup, then the fallback lookup, and stores address, name and
     * type only when one of them finds a device; if neither does, nothing is written and the next
     * TPD getter tries again.
     */
    private void autodiscoverTpd() {
        Bluetooth.Type type;

        BluetoothDevice device = Bluetooth.getSingleBondedTpd();
        if (device != null) {
            type = Bluetooth.Type.HALE;
        } else {
            device = Bluetooth.getSingleBondedBixolon();
            if (device != null) {
                type = Bluetooth.Type.BIXOLON;
            } else {
                device = null;
                type = null;
            }
        }

        if (device != null) {
            // type is non-null here because it is set in every branch that leaves device non-null;
            // its enum name is what getTpdType later passes to valueOf.
            setTpd(device.getAddress(), device.getName(), type.name());
        }
    }

    /**
     * Only the context from the first call is used; later calls return the existing instance and
     * ignore their argument.
     */
    public static Metadata getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new Metadata(context);
        }

        return mInstance;
    }

    /**
     * Turns a stored journal-length code into a value: codes 32, 33 and 34 are special and give
     * 60, 90 and Integer.MAX_VALUE; any other code is returned unchanged, so a raw 33 gives 90 and
     * a raw 2 gives 2.
     */
    public static int getJournalLength(int index) {
        switch (index) {
            case 32:
                return 60;
            case 33:
                return 90;
            case 34:
                return Integer.MAX_VALUE;
            default:
                return index;
        }
    }

    private int getJournalLengthRaw() {
        // When nothing has been saved yet the raw code defaults to 2, which getJournalLength
        // passes through as 2.
        return mPrefs.getInt(JOURNAL_LENGTH, 2);
    }

    /**
     * Resolves a JSON array of tariff id strings to Tariff objects through the given Tariffs
     * lookup; if the string is not a valid array the empty array created first is kept, so the
     * result is an empty list.
     */
    public static List<Tariff> getTariffsFromJson(String string, Tariffs tariffs) {
        List<Tariff> list = new ArrayList<>();
        JSONArray array = new JSONArray();

        try {
            array = new JSONArray(string);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        for (int i = 0; i < array.length(); i++) {
            try {
                // Entries that cannot be read or parsed as a long are skipped one by one, so an
                // input of ["3","x","5"] looks up only ids 3 and 5.
                list.add(tariffs.get(Long.parseLong(array.getString(i))));
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        return list;
    }

    /**
     * Parses the same id-array format that getSelectedTariffsJson produces, including its null
     * result when tariffs are automatic, which returns an empty list through the early exit.
     */
    public static List<Long> getTariffsIdsFromJson(String string) {
        List<Long> list = new ArrayList<>();
        JSONArray array = new JSONArray();

        // possibly null or empty
        if (string == null || string.length() == 0) {
            return list;
        }

        try {
            array = new JSONArray(string);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        for (int i = 0; i < array.length(); i++) {
            try {
                list.add(Long.parseLong(array.getString(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        return list;
    }

    /**
     * Parses the stored style and clamps it to the two known values, so "1" gives 1 while "7"
     * gives 0; TIPS_STYLE_EMPTY_LINE is handed to the parser as its fallback.
     */
    private int getTipsStyle(String prefValue) {
        int style = NumberUtils.parse(prefValue, Integer.valueOf(TIPS_STYLE_EMPTY_LINE));
        style = style == TIPS_STYLE_EMPTY_LINE || style == TIPS_STYLE_IN_APP ?
                style :
                TIPS_STYLE_EMPTY_LINE;
        return  style;
    }

    public boolean automaticTariffs() {
        return mPrefs.getBoolean(TARIFFS_AUTOMATIC, true);
    }

    public Admin getAdmin() {
        // Builds a fresh Admin on each call from the stored PIN, which is null when none has been
        // set.
        return new Admin(mContext, mPrefs.getString(ADMIN_PIN, null));
    }

    public String getCabId() {
        return mPrefs.getString(CAB_ID, null);
    }

    public FileInputStream getCertificate() throws FileNotFoundException {
        return mContext.openFileInput(CERTIFICATE);
    }

    public String getCertificateDescription() {
        return mPrefs.getString(CERTIFICATE_DESCRIPTION, null);
    }

    public String getCertificatePassword() {
        return mPrefs.getString(CERTIFICATE_PASSWORD, null);
    }

    public String getDeviceId() {
        return mPrefs.getString(DEVICE_ID, null);
    }

    public int getJournalLength() {
        return getJournalLength(getJournalLengthRaw());
    }

    public Driver getLogin() {
        // Looks up the stored driver id, or -1 when nobody is logged in, in the Drivers singleton.
        return Drivers.getInstance(mContext).get(mPrefs.getLong(DRIVER_ID, -1));
    }

    public double getQrSize() {
        // The QR size is stored as a string; 1.0 is passed to the parser as its fallback.
        return NumberUtils.parse(mPrefs.getString(QR_SIZE, null), Double.valueOf(1.0));
    }

    /**
     * Returns null when tariffs are chosen automatically; otherwise a JSON array of the selected
     * id strings, or "" if building the array throws.
     */
    public String getSelectedTariffsJson() {
        if (automaticTariffs()) {
            return null;
        }

        Set<String> selectedTariffIds = mPrefs.getStringSet(SELECTED_TARIFF_SET, new HashSet<String>());
        Object[] tariffIds = selectedTariffIds.toArray();
        JSONArray json;

        try {
            json = new JSONArray(tariffIds);
            return json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }

    public String getServerEnv() {
        return mPrefs.getString(SERVER_ENV, "production");
    }

    /**
     * Maps the environment value to R.array.servers: only "testing" selects entry 1, and every
     * other value, including the "production" default and null, selects entry 0.
     */
    public String getServerEnvDescription(Object prefValue) {
        String[] descriptions = mContext.getResources().getStringArray(R.array.servers);

        if ("testing".equals(prefValue)) {
            return descriptions[1];
        } else {
            return descriptions[0];
        }
    }

    public Integer getTaxId() {
        // The tax id is stored as a string and parsed with a null fallback, so callers must handle
        // a null result.
        return NumberUtils.parse(mPrefs.getString(TAX_ID, null), (Integer) null);
    }

    public int getTipsStyle() {
        return getTipsStyle(mPrefs.getString(TIPS_STYLE, null));
    }

    /**
     * @param prefValue Preference value as String or Integer.
     * @return Descriptive name of the tip style according to value.
     */
    public String getTipsStyleDescription(Object prefValue) {
        int tipsStyle = TIPS_STYLE_EMPTY_LINE;

        if (prefValue instanceof String) {
            tipsStyle = getTipsStyle((String) prefValue);
        } else if (prefValue instanceof Integer) {
            tipsStyle = (int) prefValue;
        }

        String[] descriptions = mContext.getResources().getStringArray(R.array.tip_styles);
        return descriptions[tipsStyle];
    }

    /**
     * Gives "" when no MAC is known, the MAC alone when there is no name, and "name (mac)" when
     * both are present.
     */
    public String getTpdDescription() {
        String name = getTpdName();
        String mac = getTpdMac();

        if (TextUtils.isEmpty(mac)) {
            return "";
        } else if (TextUtils.isEmpty(name)) {
            return mac;
        } else {
            return String.format("%s (%s)", name, mac);
        }
    }

    /**
     * Getters call autodiscovery only while the key is absent; apply() in setTpd updates the
     * in-memory preferences at once, so the second read below sees a newly discovered value.
     */
    public String getTpdMac() {
        if (mPrefs.getString(TPD_MAC, null) == null) {
            autodiscoverTpd();
        }

        return mPrefs.getString(TPD_MAC, null);
    }

    public String getTpdName() {
        if (mPrefs.getString(TPD_NAME, null) == null) {
            autodiscoverTpd();
        }

        return mPrefs.getString(TPD_NAME, null);
    }

    /**
     * The stored string is the enum constant name written by autodiscoverTpd or setTpd; valueOf
     * throws IllegalArgumentException if it matches no constant of Bluetooth.Type.
     */
    public Bluetooth.Type getTpdType() {
        if (mPrefs.getString(TPD_TYPE, null) == null) {
            autodiscoverTpd();
        }

        String type = mPrefs.getString(TPD_TYPE, null);

        if (type != null) {
            return Bluetooth.Type.valueOf(type);
        } else {
            return null;
        }
    }

    public double getVatRate() {
        // VAT is stored as a percentage string and returned as a fraction: the 9.5 default gives
        // 0.095, and a stored "22" gives 0.22.
        return NumberUtils.parse(mPrefs.getString(VAT_RATE, null), Double.valueOf(9.5)) / 100;
    }

    public boolean isAutoShiftReceipt() {
        return mPrefs.getBoolean(AUTO_SHIFT_RECEIPT, false);
    }

    /**
     * Tariff ids are kept as decimal strings, so the id is converted the same way
     * setSelectedTariff stores it before the lookup.
     */
    public boolean isSelectedTariff(long id) {
        Set<String> selectedTariffIds = mPrefs.getStringSet(SELECTED_TARIFF_SET, new HashSet<String>());

        return selectedTariffIds.contains(String.valueOf(id));
    }

    public boolean isTaximeterAvailable() {
        return mPrefs.getBoolean(TAXIMETER_AVAILABLE, true);
    }

    /**
     * An Admin is only authenticated: its id is not stored and no shift starts. Any other driver
     * is stored with commit(), which writes synchronously and reports success, and the shift start
     * event is recorded only when that write succeeds; otherwise the method returns false.
     */
    public boolean login(Driver driver, String pin) {
        if (driver instanceof Admin) {
            return driver.authenticate(pin);
        } else {
            if (driver.authenticate(pin)) {
                if (mPrefs.edit().putLong(DRIVER_ID, driver.getId()).commit()) {
                    Event.shiftStart(driver);
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Ends the shift only for a stored id above 0, so the -1 default records no event, but the key
     * is removed in every case; returns this for chaining.
     */
    public Metadata logout() {
        long loggedInDriverId = mPrefs.getLong(DRIVER_ID, -1);

        if (loggedInDriverId > 0) {
            Event.shiftEnd(mContext, loggedInDriverId);
        }

        mPrefs.edit().remove(DRIVER_ID).apply();

        return this;
    }

    public boolean noSelectedTariff() {
        return mPrefs.getStringSet(SELECTED_TARIFF_SET, new HashSet<String>()).size() == 0;
    }

    public boolean printTariffs() {
        return true;
    }

    /**
     * A null stream deletes the certificate file. Otherwise the stream is copied into the private
     * file, overwriting any earlier one, and in a finally block both streams are handed to
     * FileUtils.close, including when the copy throws.
     */
    public Metadata setCertificate(InputStream certificate) throws IOException {
        if (certificate == null) {
            // delete certificate
            File cert = new File(mContext.getFilesDir(), CERTIFICATE);
            cert.delete();
        } else {
            FileOutputStream fos = null;
            try {
                fos = mContext.openFileOutput(CERTIFICATE, Context.MODE_PRIVATE);
                FileUtils.copy(certificate, fos);
            } finally {
                FileUtils.close(new Closeable[]{certificate, fos});
            }
        }

        return this;
    }

    public Metadata setCertificateDescription(String description) {
        mPrefs.edit().putString(CERTIFICATE_DESCRIPTION, description).apply();
        return this;
    }

    /**
     * Adding an id that is already present or removing one that is absent leaves the saved set's
     * contents unchanged.
     */
    public void setSelectedTariff(long id, boolean selected) {
        // copy, the set returned by the preferences must not be modified
        Set<String> selectedTariffIds = new HashSet<>(
                mPrefs.getStringSet(SELECTED_TARIFF_SET, new HashSet<String>()));
        String value = String.valueOf(id);

        if (selected) {
            selectedTariffIds.add(value);
        } else {
            selectedTariffIds.remove(value);
        }

        mPrefs.edit().putStringSet(SELECTED_TARIFF_SET, selectedTariffIds).apply();
    }

    public Metadata setServerEnv(String environment) {
        mPrefs.edit().putString(SERVER_ENV, environment).apply();
        return this;
    }

    public Metadata setTaximaterAvailable(boolean available) {
        mPrefs.edit().putBoolean(TAXIMETER_AVAILABLE, available).apply();
        return this;
    }

    /**
     * All three keys go through one editor, so address, name and type are applied together.
     */
    public Metadata setTpd(String mac, String name, String type) {
        mPrefs.edit().putString(TPD_MAC, mac).putString(TPD_NAME, name).putString(TPD_TYPE, type).apply();
        return this;
    }

    public boolean showTips() {
        return mPrefs.getBoolean(SHOW_TIPS, false);
    }

    /**
     * The null path only deletes a file and throws nothing itself; the catch exists because
     * setCertificate declares IOException.
     */
    public Metadata unsetCertificate() {
        try {
            setCertificate(null);
        } catch (IOException e) {
            // no action required
        }

        return this;
    }

}
