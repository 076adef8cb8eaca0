package at.hale.appcommon;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Formatter for Numbers, Currency, Date and Time (+ParseMethods for Value and Currency)
 * <p/>
 * functions are static - and not synchronized
 */
public class Formatter {
    // parsable/saveable format
    private static final DateFormat sUtsf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
    /**
     * These formats take the default locale when the class loads, so later locale changes are not
     * picked up. All instances are shared and not thread-safe.
     */
    private static final DateFormat sDtf = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
    private static final DateFormat sTf = DateFormat.getTimeInstance(DateFormat.SHORT);
    /**
     * Locale.US with HH keeps the time in 24h form with ASCII digits, whatever the device locale
     * or clock setting.
     */
    private static final DateFormat sTf24h = new SimpleDateFormat("HH:mm", Locale.US);
    private static final DateFormat sTf24hs = new SimpleDateFormat("HH:mm:ss", Locale.US);
    private static final DateFormat sDf = DateFormat.getDateInstance(DateFormat.MEDIUM);

    private static final NumberFormat sNfi = NumberFormat.getIntegerInstance();
    private static final NumberFormat sNfdf1 = NumberFormat.getInstance();
    private static final NumberFormat sNfdf2 = NumberFormat.getInstance();

    static {
        // Setting the minimum equal to the maximum fixes the number of decimals. With the default
        // half-even rounding, 2.125 gives "2.12", and grouping applies, so 1234.5 gives "1,234.50"
        // in a US locale.
        sNfdf1.setMinimumFractionDigits(1);
        sNfdf1.setMaximumFractionDigits(1);

        sNfdf2.setMinimumFractionDigits(2);
        sNfdf2.setMaximumFractionDigits(2);
    }

    /**
     * Format a number with 2 decimals
     * e.g. 1 -> 1.00 and 2.123 -> 2.12
     */
    public static String currency(double d) {
        return sNfdf2.format(d);
    }

    /**
     * Format a unix-timestamp into a date
     *
     * @param calendar to format
     */
    public static String date(final Calendar calendar) {
        return date(calendar.getTime());
    }

    /**
     * Format a unix-timestamp into a date
     *
     * @param date to format
     */
    public static String date(final Date date) {
        return sDf.format(date);
    }

    /**
     * Format a number with 1 decimal.
     * e.g. 10 -> 10.0 and 20.123 -> 20.1
     */
    public static String decimal1(double d) {
        return sNfdf1.format(d);
    }

    /**
     * Integer.toString but with localized Integer-Format.
     */
    public static String integer(long i) {
        return sNfi.format(i);
    }

    /**
     * Format a timestamp into an ISO-stamp yyyy-MM-dd'T'HH:mm:ssZ
     */
    public static String isoTimestamp(Calendar calendar) {
        return isoTimestamp(calendar.getTime());
    }

    /**
     * Format a timestamp into an ISO-stamp yyyy-MM-dd'T'HH:mm:ssZ
     */
    public static String isoTimestamp(Date date) {
        return sUtsf.format(date);
    }

    /**
     * convert a currency string into a double
     *
     * @return the parsed value, 0 if not parsable
     */
    public static double parseCurrency(String currency) {
        try {
            // Parsing starts at the beginning and ignores trailing text, so "12.50 EUR" gives
            // 12.5. An unparsable value gives 0, the same as a real "0".
            return sNfdf2.parse(currency).doubleValue();
        } catch (ParseException e) {
            return 0d;
        }
    }

    /**
     * value format might be 10.00 or 10,00
     *
     * @return 10.00
     */
    public static double parseValueWithUnknownDecimalSeparatorType(final String value) {
        // replace , with . and then split by .
        String[] unify = value.replace(",", ".").split("\\.");

        // restore format: back to n-1 numbers ,decSep, 1 number
        String unified = value;
        // Every separator except the last is dropped and the last one becomes the decimal point:
        // "1.234,56" gives 1234.56, "10,00" gives 10.0, and "1,234" gives 1.234.
        if (unify.length > 1) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < unify.length - 1; i++) {
                sb.append(unify[i]);
            }
            sb.append(".").append(unify[unify.length - 1]);
            unified = sb.toString();
        } else if (unify.length > 0) {
            // split drops trailing empty parts, so "10," gives "10". A lone "." yields no parts,
            // keeps the input and ends as 0.
            unified = unify[0];
        }
        try {
            return Double.parseDouble(unified);
        } catch (NumberFormatException e) {
            return 0d;
        }
    }

    /**
     * Format a unix-timestamp into a time
     *
     * @param calendar to format
     */
    public static String time(final Calendar calendar) {
        return time(calendar.getTime());
    }

    /**
     * Format a unix-timestamp into a time
     *
     * @param date to format
     */
    public static String time(final Date date) {
        return sTf.format(date);
    }

    /**
     * The argument is epoch milliseconds.
     */
    public static String time24h(long mStartTime) {
        return time24h(new Date(mStartTime));
    }

    /**
     * Format a unix-timestamp into a 24h-time
     *
     * @param calendar to format
     */
    public static String time24h(final Calendar calendar) {
        return time24h(calendar.getTime());
    }

    /**
     * Format a unix-timestamp into a 24h-time
     *
     * @param date to format
     */
    public static String time24h(final Date date) {
        return sTf24h.format(date);
    }

    /**
     * Format a timestamp into a date with time
     *
     * @param calendar to format
     */
    public static String timestamp(final Calendar calendar) {
        return timestamp(calendar.getTime());
    }

    /**
     * Format a timestamp into a date with time
     *
     * @param date to format
     */
    public static String timestamp(final Date date) {
        return sDtf.format(date);
    }

    /**
     * Create a timestamp out of date and 24h-time
     *
     * @param calendar to format
     */
    public static String timestamp24h(final Calendar calendar) {
        return timestamp24h(calendar.getTime());
    }

    /**
     * Create a timestamp out of date and 24h-time
     *
     * @param date to format
     */
    public static String timestamp24h(final Date date) {
        // The date follows the locale's medium form, while the time is always 24h with seconds.
        return String.format("%s %s", sDf.format(date), sTf24hs.format(date));
    }
}
