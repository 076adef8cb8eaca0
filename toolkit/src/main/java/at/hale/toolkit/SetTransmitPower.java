/*
 * Sets the Bluetooth module's transmit power to the nearest supported level at or above the
 * requested dBm. It builds start and end queues, entering and leaving command mode only when not
 * already in it. It reads the module version to choose between two level tables and writes the
 * matching hex code. It then reboots the module, so triggersReboot is set on that path.
 */
package at.hale.toolkit;

import at.hale.toolkit.exceptions.UnexpectedResponseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

class SetTransmitPower
    extends TransmitPower
{
    /**
     * Maps the four-hex-digit register codes to dBm levels; it is used when isOldVersion rejects
     * the version answer.
     */
    protected static final Map<String, Integer> sNewVersionTable = new HashMap<String, Integer>()
    {
        private static final long serialVersionUID = 7682384715559399757L;

    {
            put("0010", +16);
            put("000c", +12);
            put("0008", +8);
            put("0004", +4);
            put("0000", 0);
            put("fffc", -4);
            put("fff8", -8);
            put("fff4", -12);
        }
    };

    protected final int mDbm;

    SetTransmitPower(final int dbm)
    {
        mDbm = dbm;
    }

    @Override
    String execute(
        final InputStream in,
        final OutputStream out,
        final boolean isCommandMode)
        throws IOException,
            UnexpectedResponseException,
            TimeoutException
    {
        // Both queues are rebuilt on every run, so a reused instance does not keep entries from an
        // earlier mode.
        mStartQueue.clear();
        if (!isCommandMode)
        {
            mStartQueue.put("$$$", "CMD\r\n");
            mStartQueue.put("\r", "?\r\n");
        }
        mStartQueue.put("V\r", "**RESPONSE**");
        mEndQueue.clear();
        if (!isCommandMode)
        {
            mEndQueue.put("---\r", "END\r\n");
        }
        mIn = in;
        mOut = out;

        final String version = processQueue(mStartQueue);
        final Map<String, Integer> table = isOldVersion(version) ? sOldVersionTable : sNewVersionTable;
        // The sorted levels, e.g. -12, -8, -4, 0, 4, 8, 12 and 16 for the new table, are scanned
        // from lowest to highest.
        final Integer[] powerValues = table.values().toArray(new Integer[table.values().size()]);
        Arrays.sort(powerValues);

        Integer wantedKey = null;
        for (final Integer current : powerValues)
        {
            // The first level at or above the request wins: asking for 5 dBm selects 8, and asking
            // for 20 finds none and falls back to the highest, 16.
            if (current >= mDbm)
            {
                wantedKey = current;
                break;
            }
        }
        if (wantedKey == null)
        {
            wantedKey = powerValues[powerValues.length - 1];
        }
        String wantedValue = null;
        for (final String current : table.keySet())
        {
            if (table.get(current).equals(wantedKey))
            {
                wantedValue = current;
                break;
            }
        }

        final LinkedHashMap<String, String> endQueue;
        // If no key matches, the default end queue runs and the power stays unchanged.
        if (wantedValue == null)
        {
            Log.e("Couldn't set power level %d for an uknown reason!", mDbm);
            endQueue = mEndQueue;
        }
        else
        {
            // Left-pads the code to four characters: "0008" gives "00000008", and substring(4)
            // gives "0008" again; a code "8" would become "0008".
            final String hexValue = "0000" + wantedValue;
            endQueue = new LinkedHashMap<String, String>();
            // This queue replaces mEndQueue: it writes the code with SY, expecting "AOK", then
            // sends R,1 and expects "Reboot!".
            endQueue.put(String.format("SY,%s\r", hexValue.substring(wantedValue.length())), "AOK\r\n");
            endQueue.put("R,1\r", "Reboot!\r\n");
            triggersReboot = true;
        }
        processQueue(endQueue);
        return null;
    }
}
