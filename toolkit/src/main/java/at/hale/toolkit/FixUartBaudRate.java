/*
 * Sets the device's UART to 1200 or 2400 baud. When not already in command mode, it first sends
 * START_COMMAND_MODE and FLUSH_COMMAND_MODE. Every step expects a literal reply, so execute
 * returns null on success and throws on any mismatch.
 */
package at.hale.toolkit;

import at.hale.toolkit.exceptions.PrinterOutOfPaperException;
import at.hale.toolkit.exceptions.UnexpectedResponseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeoutException;

class FixUartBaudRate extends CommandSequence {
    enum BaudRate {
        BAUD_1200N,
        BAUD_2400N
    }
    private final LinkedHashMap<String, String> mQueue =
            new LinkedHashMap<>();
    private final BaudRate mBaudRate;

    FixUartBaudRate(final BaudRate baudRate) {
        // Set for every instance, whatever the rate.
        leavesCommandMode = true;
        mBaudRate = baudRate;
    }

    @Override
    String execute(final InputStream in, final OutputStream out, boolean commandMode)
            throws IOException, UnexpectedResponseException, TimeoutException, PrinterOutOfPaperException {
        // The queue is reused, so leftovers from an earlier execute must be cleared.
        mQueue.clear();

        if(!commandMode) {
            mQueue.put(Commands.START_COMMAND_MODE, Commands.RES_START_COMMAND_MODE);
            mQueue.put(Commands.FLUSH_COMMAND_MODE, Commands.RES_FLUSH_COMMAND_MODE);
        }

        switch (mBaudRate) {
            case BAUD_2400N:
                mQueue.put(Commands.SET_UART_BAUD_RATE_TO_2400N, Commands.RES_SET_UART_BAUD_RATE);
                break;
            case BAUD_1200N:
            // Any rate other than BAUD_2400N falls through to 1200.
            default:
                mQueue.put(Commands.SET_UART_BAUD_RATE_TO_1200N, Commands.RES_SET_UART_BAUD_RATE);
                break;
        }

        return processQueue(mQueue, in, out);
    }
}
