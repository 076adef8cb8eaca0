/*
 * Queries the printer's firmware version in one command and decodes the binary answer into a name,
 * a charset, a device type and a release date. execute checks the three-byte header and the
 * declared length. It reads the name and date at fixed offsets and returns them as three text
 * lines that Printer parses again. The getters give the parsed values, the pixel width and speed
 * for the device type, and a release-date comparison; they hold data only after execute has
 * succeeded.
 */
package at.hale.toolkit;

import at.hale.toolkit.exceptions.UnexpectedResponseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeoutException;

class PrinterFirmwareInfo
    extends CommandSequence
{
    enum DeviceType
    {
        TPD01,
        TPD02,
    };

    /**
     * The single step of this sequence; processQueue sends GET_PRINTER_VERSION, and its answer is
     * decoded below.
     */
    static final LinkedHashMap<String, String> sQueue = new LinkedHashMap<String, String>()
    {
        private static final long serialVersionUID = 7120000008246225291L;
        
    {
            put(Commands.GET_PRINTER_VERSION, "**RESPONSE**");

        }
    };

    /**
     * Maps the first three characters of the firmware name to a Java charset name; an unlisted
     * prefix gives null, which becomes an empty second line in the result.
     */
    private static final Map<String, String> sCharset = new HashMap<String, String>()
    {
       private static final long serialVersionUID = 5299100738435628562L;
    
    {
            put("CZ0", "ISO-8859-2");
            put("GR0", "windows-1253");
            put("RS0", "windows-1251");
            put("TR0", "ISO-8859-9");
            put("LT0", "ISO-8859-13");
        }
    };

    /**
     * 9600 / 8 / 8 = 150.0.
     */
    public static final double TPD01_BPS = 9600.0 / 8.0 / 8.0;

    private static final int TPD01_LINE_WIDTH_PIXELS = 576;

    private static final double TPD02_BPS = 11520.0;

    private static final int TPD02_LINE_WIDTH_PIXELS = 384;

    private static final Calendar HEADER_FOOTER_BUG_FIXED_FIRMWARE_VERSION = new GregorianCalendar(2016, 1, 11);

    private String mCharset;

    private DeviceType mDeviceType;

    private String mName;

    private Calendar mReleaseDate;

    @Override
    String execute(
        final InputStream in,
        final OutputStream out,
        final boolean isCommandMode)
        throws IOException,
            UnexpectedResponseException,
            TimeoutException
    {
        final String answer = processQueue(sQueue, in, out);

        final String version = stripEcho(answer, Commands.GET_PRINTER_VERSION);
        // The answer must begin with 0x04 and '!', and its third character must be at least 0x13.
        if (version.charAt(0) != 0x04 || version.charAt(1) != '!' || version.charAt(2) < 0x13)
        {
            throw new UnexpectedResponseException(String.format(
                "The command \"%s\" yielded an answer starting with \"%s\", but \"%s\" was expected!",
                Commands.GET_PRINTER_VERSION,
                new String(new byte[] { 0x04, '!', 0x13 }),
                version.substring(0, 3)));
        }
        // The third character is the payload length after the header, so the minimum total is 3 +
        // 0x13 = 22 characters.
        final int EXPECTED_LENGTH = 3 + version.charAt(2);
        if (version.length() < EXPECTED_LENGTH)
        {
            throw new UnexpectedResponseException(String.format(
                Locale.US,
                "The command \"%s\" yielded an answer with length %d, but an answer of at least length %d was expected!",
                Commands.GET_PRINTER_VERSION,
                version.length(),
                EXPECTED_LENGTH));
        }

        // The name is the nine characters at positions 3 to 11; characters 3 to 6 of the name pick
        // the device type, and anything other than "TPD2" counts as TPD01.
        mName = version.substring(3, 12);
        mCharset = sCharset.get(mName.substring(0, 3));
        mDeviceType = mName.substring(3, 7).equals("TPD2") ? DeviceType.TPD02 : DeviceType.TPD01;
        mReleaseDate = new GregorianCalendar(TimeZone.getTimeZone("Europe/Vienna"));
        mReleaseDate.set(Calendar.MILLISECOND, 0);
        // Release date bytes: day, month (1-based), year as two big-endian bytes
        mReleaseDate.set(
            (version.charAt(14) << 8) & 0xFF00 | version.charAt(15) & 0xFF,
            version.charAt(13) - 1,
            version.charAt(12),
            12,
            0,
            0);

        // Three lines: the name, the charset name or an empty string, and the release time in
        // milliseconds.
        return new StringBuilder()
            .append(mName)
            .append("\n")
            .append(mCharset == null ? "" : mCharset)
            .append("\n")
            .append(String.valueOf(mReleaseDate.getTimeInMillis()))
            .toString();
    }

    public Charset getCharset()
    {
        return mCharset == null ? null : Charset.forName(mCharset);
    }

    public DeviceType getDeviceType()
    {
        return mDeviceType;
    }

    public String getName()
    {
        return mName;
    }

    public int getPixelWidth()
    {
        // Any type other than TPD01, including null before execute runs, gives the 384-pixel
        // width; getSpeed follows the same rule.
        return (mDeviceType == DeviceType.TPD01) ? TPD01_LINE_WIDTH_PIXELS : TPD02_LINE_WIDTH_PIXELS;
    }

    public Calendar getReleaseDate()
    {
        return mReleaseDate;
    }

    public double getSpeed()
    {
        return (mDeviceType == DeviceType.TPD01) ? TPD01_BPS : TPD02_BPS;
    }

    public boolean hasHeaderFooterBug()
    {
        // Throws NullPointerException if called before execute has set mReleaseDate.
        return mReleaseDate.before(HEADER_FOOTER_BUG_FIXED_FIRMWARE_VERSION);
    }
}
