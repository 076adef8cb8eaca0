/*
 * Asks for the taxi status through the printer command and maps the echo-stripped reply to a
 * HaleDevice.Status name.
 */
package at.hale.toolkit;

import at.hale.toolkit.exceptions.UnexpectedResponseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeoutException;

/**
 * CommandSequence to fetch taxi status via printer.
 */
class TaxiStatusViaPrinter extends CommandSequence {
    static final LinkedHashMap<String, String> sQueue = new LinkedHashMap<String, String>() {
        private static final long serialVersionUID = -4953182350352436724L;

        {
            this.put(Commands.GET_TAXI_STATUS_VIA_PRINTER, "**RESPONSE**");
        }
    };

    @Override
    String execute(final InputStream in, final OutputStream out, final boolean cmdMode)
    throws IOException, UnexpectedResponseException, TimeoutException {
        final String answer = stripEcho(this.processQueue(sQueue, in, out), Commands.GET_TAXI_STATUS_VIA_PRINTER);

        // Only the exact replies "1", "2" and "3" map to FOR_HIRE, HIRED and STOPPED. Any other
        // text gives UNKNOWN, including a reply with surrounding whitespace.
        return (answer.equals("1") ? HaleDevice.Status.FOR_HIRE
                           : answer.equals("2") ? HaleDevice.Status.HIRED
                           : answer.equals("3") ? HaleDevice.Status.STOPPED
                           : HaleDevice.Status.UNKNOWN)
               .name();
    }
}
