package at.hale.toolkit;

import at.hale.toolkit.exceptions.PrinterOutOfPaperException;
import at.hale.toolkit.exceptions.UnexpectedResponseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeoutException;

/**
 * Returns the version text of the Bluetooth module. Outside command mode it enters with "$$$"
 * and leaves with "---" around the version query.
 */
class BluetoothVersion extends CommandSequence {
    private final LinkedHashMap<String, String> mQueue = new LinkedHashMap<>();

    @Override
    String execute(final InputStream in, final OutputStream out, final boolean commandMode)
            throws IOException, UnexpectedResponseException, TimeoutException, PrinterOutOfPaperException {
        mQueue.clear();

        if (!commandMode) {
            mQueue.put(Commands.START_COMMAND_MODE, Commands.RES_START_COMMAND_MODE);
            mQueue.put(Commands.FLUSH_COMMAND_MODE, Commands.RES_FLUSH_COMMAND_MODE);
        }

        mQueue.put(Commands.GET_VERSION, Commands.RES_GET_VERSION);

        if (!commandMode) {
            mQueue.put(Commands.END_COMMAND_MODE, Commands.RES_END_COMMAND_MODE);
        }

        // The version reply is the only marker in the queue, so it is what processQueue returns.
        return processQueue(mQueue, in, out);
    }
}
