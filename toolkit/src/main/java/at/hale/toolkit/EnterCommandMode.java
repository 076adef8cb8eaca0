package at.hale.toolkit;

import at.hale.toolkit.exceptions.PrinterOutOfPaperException;
import at.hale.toolkit.exceptions.UnexpectedResponseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeoutException;

/**
 * Puts the Bluetooth module into command mode and keeps it there for the following commands.
 * Nothing is sent when already in command mode.
 */
class EnterCommandMode extends CommandSequence {
    private final LinkedHashMap<String, String> mQueue = new LinkedHashMap<>();

    EnterCommandMode() {
        staysInCommandMode = true;
    }

    @Override
    String execute(final InputStream in, final OutputStream out, final boolean commandMode)
            throws IOException, UnexpectedResponseException, TimeoutException, PrinterOutOfPaperException {
        mQueue.clear();

        if (!commandMode) {
            mQueue.put(Commands.START_COMMAND_MODE, Commands.RES_START_COMMAND_MODE);
            mQueue.put(Commands.FLUSH_COMMAND_MODE, Commands.RES_FLUSH_COMMAND_MODE);
        }

        return processQueue(mQueue, in, out);
    }
}
