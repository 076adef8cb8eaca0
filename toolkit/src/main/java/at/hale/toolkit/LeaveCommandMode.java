package at.hale.toolkit;

import at.hale.toolkit.exceptions.PrinterOutOfPaperException;
import at.hale.toolkit.exceptions.UnexpectedResponseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeoutException;

/**
 * Takes the Bluetooth module out of command mode. Nothing is sent when not in command mode, as
 * the command would then reach the device as data.
 */
class LeaveCommandMode extends CommandSequence {
    private final LinkedHashMap<String, String> mQueue = new LinkedHashMap<>();

    LeaveCommandMode() {
        leavesCommandMode = true;
    }

    @Override
    String execute(final InputStream in, final OutputStream out, final boolean commandMode)
            throws IOException, UnexpectedResponseException, TimeoutException, PrinterOutOfPaperException {
        mQueue.clear();

        if (commandMode) {
            mQueue.put(Commands.END_COMMAND_MODE, Commands.RES_END_COMMAND_MODE);
        }

        return processQueue(mQueue, in, out);
    }
}
