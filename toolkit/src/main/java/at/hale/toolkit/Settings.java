/*
 * Loads library settings from a properties file on the classpath once, on first access, and fills
 * every key the file lacks from DEFAULTS. The private constructor tries the Settings class loader,
 * then the system class loader, and stops at the first one that yields a non-empty property set.
 * Values are held as strings, and the typed getters parse them again on every call.
 */
package at.hale.toolkit;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Manages settings for this library. Tries to load {@link Settings#FILENAME}
 * from roots of class loaders:
 * <ol>
 * <li>{@link Settings}.</li>
 * <li>System.</li>
 * </ol>
 */
public class Settings {
    protected static final String FILENAME = "assets/hale-toolkit.properties";

    /**
     * Property keys. getString returns null for a key outside this set and DEFAULTS, which makes
     * getInt, getLong and getDouble throw and getBoolean return false.
     */
    public static final String LOG_LEVEL = "log_level",

    MAX_RETRIES = "max_retries",

    TRY_INSECURE_CONNECTION_AFTER_X_RETRIES = "try_insecure_connection_after_x_retries",

    RETRY_WAIT = "retry_wait",

    POLLING_INTERVAL = "polling_interval",

    READ_COMMAND_TIMEOUT = "read_command_timeout",

    READ_DATA_TIMEOUT = "read_data_timeout",

    WATCH_INTERVAL = "watch_interval",

    STOPPED_TIMEOUT = "stopped_timeout", /**< in milliseconds */

    TAXIMETER_READ_TRIP_IN_FOR_HIRE = "taximeter_read_trip_in_for_hire",

    TAXIMETER_EPS_INCOMPLETE_TRIPS = "taximeter_eps_incomplete_trips",

    PRINTER_XON_TIMEOUT = "printer_xon_timeout",

    TRIP_CURRENCY_RESOLUTION = "trip_currency_resolution",

    TRIP_AUTO_SANITIZE = "trip_auto_sanitize";

    /**
     * Typed defaults, which setDefaults turns into strings with String.valueOf, so the Double 0.01
     * is stored as "0.01" and read back through getDouble.
     */
    protected static final Map<String, Object> DEFAULTS = new HashMap<String, Object>() {
        private static final long serialVersionUID = 8100929552854219222L;

        {
            Integer i;

            i = 3;
            this.put(Settings.MAX_RETRIES, i);

            this.put(Settings.TRY_INSECURE_CONNECTION_AFTER_X_RETRIES, 666);

            this.put(Settings.RETRY_WAIT, 500);

            this.put(Settings.POLLING_INTERVAL, 2000);

            i = 1000;
            this.put(Settings.READ_COMMAND_TIMEOUT, i);

            this.put(Settings.READ_DATA_TIMEOUT, 450);

            this.put(Settings.WATCH_INTERVAL, i);

            this.put(Settings.STOPPED_TIMEOUT, 240000); // = 4 minutes

            this.put(Settings.TAXIMETER_READ_TRIP_IN_FOR_HIRE, true);

            this.put(Settings.TAXIMETER_EPS_INCOMPLETE_TRIPS, false);

            this.put(Settings.PRINTER_XON_TIMEOUT, 20000);

            this.put(Settings.TRIP_CURRENCY_RESOLUTION, 0.01);

            this.put(Settings.TRIP_AUTO_SANITIZE, false);

            this.put(Settings.LOG_LEVEL, android.util.Log.DEBUG);
        }
    };
    private static Settings sInstance;
    private final Properties mProp = new Properties();

    private Settings() {
        for (final ClassLoader cl : new ClassLoader[] {
            this.getClass().getClassLoader(), ClassLoader.getSystemClassLoader()
        }) {
            final InputStream is = cl.getResourceAsStream(Settings.FILENAME);
            if (is != null) {
                try {
                    this.mProp.load(is);
                } catch (final IOException e) {}
                try {
                    is.close();
                } catch (final IOException e) {}

                // If a stream loaded nothing or failed, the next loader is tried, and any
                // properties already read stay in mProp.
                if (!this.mProp.isEmpty()) {
                    break;
                }
            }
        }

        // Runs after loading, so values from the file take precedence over the defaults.
        this.setDefaults();
    }

    public static boolean getBoolean(final String key) {
        // Any value other than "true", in any letter case, gives false.
        return Boolean.valueOf(Settings.getString(key));
    }

    public static double getDouble(final String key) {
        return Double.valueOf(Settings.getString(key));
    }

    public static int getInt(final String key) {
        return Integer.valueOf(Settings.getString(key));
    }

    public static long getLong(final String key) {
        return Long.valueOf(Settings.getString(key));
    }

    public static String getString(final String key) {
        return Settings.getInstance().mProp.getProperty(key);
    }

    /**
     * Creates the instance on the first get or set call, and that is when the file is read.
     */
    private static Settings getInstance() {
        if (Settings.sInstance == null) {
            Settings.sInstance = new Settings();
        }
        return Settings.sInstance;
    }

    public static void set(final String key, final Object value) {
        Settings.getInstance().mProp.setProperty(key, String.valueOf(value));
    }

    protected void setDefaults() {
        for (final String key : Settings.DEFAULTS.keySet()) {
            if (!this.mProp.containsKey(key)) {
                this.mProp.setProperty(key, String.valueOf(Settings.DEFAULTS.get(key)));
            }
        }
    }
}
