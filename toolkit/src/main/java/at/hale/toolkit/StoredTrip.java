/*
 * Fetches the stored trip: processQueue sends the one command of the shared queue and returns its
 * reply, and that reply is handed with the command to stripEcho.
 */
package at.hale.toolkit;

import at.hale.toolkit.exceptions.PrinterOutOfPaperException;
import at.hale.toolkit.exceptions.UnexpectedResponseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeoutException;

/**
 * CommandSequence to fetch stored trip.
 */
class StoredTrip extends CommandSequence {
    /**
     * Built once per class and only read afterwards, so every instance sends the same command; the
     * anonymous LinkedHashMap subclass declares its own serialVersionUID.
     */
    static final LinkedHashMap<String, String> sQueue = new LinkedHashMap<String, String>() {
        private static final long serialVersionUID = -3350291871446571522L;

        {
            this.put(Commands.GET_STORED_TRIP, Commands.RES_GET_STORED_TRIP);
        }
    };

    @Override
    String execute(final InputStream in, final OutputStream out, final boolean onlyOne)
    throws IOException, UnexpectedResponseException, TimeoutException, PrinterOutOfPaperException {
        return stripEcho(this.processQueue(sQueue, in, out), Commands.GET_STORED_TRIP);
    }
}
