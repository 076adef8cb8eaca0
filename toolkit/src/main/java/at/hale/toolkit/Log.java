/*
 * Every public method routes into one of two private log overloads, which check the priority
 * against the shared level and print under the single tag. The Throwable overloads print the full
 * stack trace instead of a formatted message. The level is a volatile static, so a setLogLevel
 * call from any thread takes effect for the next log call on every thread, with no locking.
 */
package at.hale.toolkit;

/**
 * Static logger of the toolkit. Levels are the android.util.Log priorities (2 VERBOSE ... 6
 * ERROR); messages below the set level are dropped. A message is formatted with String.format
 * only when arguments are given, so text containing '%' can be logged as it is.
 */
public final class Log {
    private static final String TAG = "HaleToolkit";

    /**
     * Starts at DEBUG, so VERBOSE output is dropped until the level is lowered.
     */
    private static volatile int sLogLevel = android.util.Log.DEBUG;

    public static int getLogLevel() {
        return sLogLevel;
    }

    public static void setLogLevel(final int level) {
        sLogLevel = level;
    }

    public static void v(final String format, final Object... args) {
        log(android.util.Log.VERBOSE, format, args);
    }

    public static void d(final String format, final Object... args) {
        log(android.util.Log.DEBUG, format, args);
    }

    public static void i(final String format, final Object... args) {
        log(android.util.Log.INFO, format, args);
    }

    public static void w(final String format, final Object... args) {
        log(android.util.Log.WARN, format, args);
    }

    public static void e(final String format, final Object... args) {
        log(android.util.Log.ERROR, format, args);
    }

    public static void d(final Throwable t) {
        log(android.util.Log.DEBUG, t);
    }

    public static void i(final Throwable t) {
        log(android.util.Log.INFO, t);
    }

    public static void w(final Throwable t) {
        log(android.util.Log.WARN, t);
    }

    public static void e(final Throwable t) {
        log(android.util.Log.ERROR, t);
    }

    private static void log(final int priority, final String format, final Object... args) {
        // With the level at WARN (5), d (priority 3) returns here while e (priority 6) prints.
        if (priority < sLogLevel) {
            return;
        }
        final String message = (args == null || args.length == 0) ? format : String.format(format, args);
        // A null format with no arguments prints as "null".
        android.util.Log.println(priority, TAG, String.valueOf(message));
    }

    private static void log(final int priority, final Throwable t) {
        if (priority < sLogLevel) {
            return;
        }
        android.util.Log.println(priority, TAG, android.util.Log.getStackTraceString(t));
    }
}
