/*
 * Reads a status bit from the device and reports it as the name of a Status constant. execute can
 * wrap the query in the enter and leave command-mode queues. It reads the status twice and returns
 * UNKNOWN when the two reads differ.
 */
package at.hale.toolkit;

import at.hale.toolkit.exceptions.UnexpectedResponseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

/**
 * CommandSequence to fetch taxi status.
 */
class TaxiStatus extends CommandSequence {
    enum Status {
        UNKNOWN,
        HIGH,
        LOW;
    }

    private static final Pattern
    sHexPattern = Pattern.compile("^[\\dabcdefABCDEF]+$");

    /**
     * Insertion order is kept, so "$$$" is iterated before "\r".
     */
    private static final LinkedHashMap<String, String>
    sEnterCommandModeQueue = new LinkedHashMap<String, String>() {
        private static final long serialVersionUID = -4290348654614853958L;

        {
            this.put("$$$", "CMD\r\n");
            this.put("\r", "?\r\n");
        }
    },
    sLeaveCommandModeQueue = new LinkedHashMap<String, String>() {
        private static final long serialVersionUID = -7000175998720780171L;

        {
            this.put("---\r", "END\r\n");
        }
    },
    sStatusQueue = new LinkedHashMap<String, String>() {
        private static final long serialVersionUID = -7465050151354356301L;

        {
            this.put("G&\r",
                     "**RESPONSE**4");
        }
    };

    private Status getStatus()
    throws IOException, UnexpectedResponseException, TimeoutException {
        final String str = this.processQueue(TaxiStatus.sStatusQueue).trim();

        Integer i = 0;

        // A reply that is not purely hex digits, including an empty one, leaves 0 and so yields
        // LOW. More than eight digits, or a value above 7FFFFFFF, makes Integer.decode throw
        // NumberFormatException.
        if (TaxiStatus.sHexPattern.matcher(str).matches()) {
            i = Integer.decode("0x" + str);
        }

        // Example: "4A" decodes to 74, which has the bit worth 64 set, so HIGH; "3F" is 63, so
        // LOW.
        return ((i.intValue() & 0b1000000) > 0) // bit 6 of the reported hex value
        ? Status.HIGH
        : Status.LOW;
    }

    @Override
    String execute(
        final InputStream in, final OutputStream out, final boolean cmdMode
    ) throws IOException, UnexpectedResponseException, TimeoutException {
        // The one-argument processQueue calls below take no streams, so the streams are stored
        // first.
        this.mIn = in;
        this.mOut = out;

        if (!cmdMode) {
            this.processQueue(TaxiStatus.sEnterCommandModeQueue);
        }

        TaxiStatus.Status status = this.getStatus();

        if (status != this.getStatus()) {
            status = TaxiStatus.Status.UNKNOWN;
        }

        if (!cmdMode) {
            this.processQueue(TaxiStatus.sLeaveCommandModeQueue);
        }

        return status.name();
    }
}
