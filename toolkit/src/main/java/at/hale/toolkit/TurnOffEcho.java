package at.hale.toolkit;

import at.hale.toolkit.exceptions.PrinterOutOfPaperException;
import at.hale.toolkit.exceptions.UnexpectedResponseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeoutException;

/**
 * CommandSequence to turn off the printer's echo. The printer acknowledges with the command bytes
 * themselves. It also sets the streams, so subclasses can go on with mIn and mOut after it.
 */
class TurnOffEcho extends CommandSequence {
    static final LinkedHashMap<String, String> sQueue = new LinkedHashMap<String, String>() {
        private static final long serialVersionUID = 2718624003911850154L;

        {
            this.put(Commands.TURN_OFF_ECHO, Commands.RES_TURN_OFF_ECHO);
        }
    };

    @Override
    String execute(final InputStream in, final OutputStream out, final boolean commandMode)
    throws IOException, UnexpectedResponseException, TimeoutException, PrinterOutOfPaperException {
        return this.processQueue(sQueue, in, out);
    }
}
