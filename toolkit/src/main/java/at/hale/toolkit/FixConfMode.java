package at.hale.toolkit;

import at.hale.toolkit.exceptions.PrinterOutOfPaperException;
import at.hale.toolkit.exceptions.UnexpectedResponseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeoutException;

/**
 * Sets the configuration timer of the Bluetooth module to 60 seconds, entering command mode
 * first when not already in it. A timer already at 60 is left alone; otherwise it is set and
 * the module rebooted so the setting takes effect.
 */
class FixConfMode extends CommandSequence {
    private static final String CONF_MODE_60_SECONDS = "60";
    private final LinkedHashMap<String, String> mQueue = new LinkedHashMap<>();

    @Override
    String execute(final InputStream in, final OutputStream out, final boolean commandMode)
            throws IOException, UnexpectedResponseException, TimeoutException, PrinterOutOfPaperException {
        mQueue.clear();

        if (!commandMode) {
            mQueue.put(Commands.START_COMMAND_MODE, Commands.RES_START_COMMAND_MODE);
            mQueue.put(Commands.FLUSH_COMMAND_MODE, Commands.RES_FLUSH_COMMAND_MODE);
        }

        mQueue.put(Commands.GET_CONF_MODE_TIMEOUT, Commands.RES_GET_CONF_MODE_TIMEOUT);

        final String timeout = processQueue(mQueue, in, out);

        mQueue.clear();

        if (timeout != null && timeout.trim().equals(CONF_MODE_60_SECONDS)) {
            if (!commandMode) {
                mQueue.put(Commands.END_COMMAND_MODE, Commands.RES_END_COMMAND_MODE);
            }
        } else {
            mQueue.put(Commands.SET_CONF_MODE_60_SECONDS, Commands.RES_SET_CONF_MODE_60_SECONDS);
            mQueue.put(Commands.REBOOT, Commands.RES_REBOOT);
            // The reboot ends command mode and the connection.
            leavesCommandMode = true;
            triggersReboot = true;
        }

        processQueue(mQueue);
        return null;
    }
}
