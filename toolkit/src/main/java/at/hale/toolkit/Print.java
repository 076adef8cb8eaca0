package at.hale.toolkit;

import android.os.SystemClock;
import android.text.TextUtils;

import at.hale.toolkit.exceptions.PrinterOutOfPaperException;
import at.hale.toolkit.exceptions.UnexpectedResponseException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.concurrent.TimeoutException;

/**
 * Sends a PrintJob in chunks no larger than the free buffer space the printer reports, and sleeps
 * after each chunk long enough for it to be printed.
 */
class Print extends TurnOffEcho {
    /**
     * Milliseconds, read once when the class loads; acquirePrinter converts it to nanoseconds.
     */
    private static final long XON_TIMEOUT = Settings.getInt("printer_xon_timeout");

    private static final LinkedHashMap<String, String> sClearRxBufferQueue = new LinkedHashMap<String, String>() {
        private static final long serialVersionUID = -2080257223407344533L;

        {
            put(Commands.CLEAR_RX_BUFFER, "");
        }
    };

    private static final LinkedHashMap<String, String> sGetBufferSizeQueue = new LinkedHashMap<String, String>() {
        private static final long serialVersionUID = -5561314327847702617L;

        {
            put(Commands.GET_BUFFER_SIZE, "**RESPONSE**1");
        }
    };

    private static final LinkedHashMap<String, String> sCheckPaperQueue = new LinkedHashMap<String, String>() {
        private static final long serialVersionUID = 1924091885753553075L;

        {
            put(Commands.CHECK_PAPER, "**RESPONSE**1");
        }
    };

    private final PrintJob mJob;

    Print(final PrintJob job) {
        mJob = job;
    }

    /**
     * Returns normally if the printer stays silent, or if it sends XOFF and then XON within
     * XON_TIMEOUT. Any other first byte throws UnexpectedResponseException. XOFF followed by
     * nothing at all throws TimeoutException.
     */
    private void acquirePrinter(final double speed) throws IOException, TimeoutException, UnexpectedResponseException {
        // Send a LF to the printer so that it resets its XON/XOFF buffer and
        // send us his next cutie...
        mOut.write(10);

        // The printer needs a moment to get his shit together and wake him self
        // up...
        SystemClock.sleep(calcDelay(1, false, false, speed));

        // Let´s see how he feels to do stuff for us...
        String data = null;
        // A timeout here is not an error: data stays null and the method returns as if the printer
        // were ready.
        try {
            data = read(1);
        } catch (final TimeoutException e) {
            // Nope, nothing! Let´s give him a little bit more time...
        }

        // He answered with garbage or not at all?!
        if (!TextUtils.isEmpty(data)) {
            // Ok, so it´s buffering up again, aehh?!
            if (data.equals(Commands.RES_XOFF)) {

                // We will wait patiently!
                final long start = System.nanoTime();
                final long timeout = XON_TIMEOUT;
                String response = null;

                // Runs at least once even with a zero timeout. Read timeouts are swallowed, so
                // only XON or the deadline ends the loop, and response keeps the last byte
                // actually read.
                do {
                    try {
                        response = read(1);

                        // Finally... he finished buffering up!!
                        if (response.equals(Commands.RES_XON)) {
                            break;
                        }

                        // Let´s give him a little bit more time...
                        SystemClock.sleep(50);
                    } catch (final TimeoutException e) {
                        // *Ihhhhmmm* ... or maybe not?
                    }

                    // *Hmmmm* ... it´s already been $timeout ms?!
                } while (System.nanoTime() < (start + (timeout * 1000000L)));

                // See if he answered something, done buffering his *** off...
                if ((response != null) && (response.length() > 0)) {
                    // Non-XON data read just before the deadline is reported as an unexpected
                    // response, not as a timeout.
                    if (!response.equals(Commands.RES_XON)) {
                        // Holy sh!t, the printer answered with data that we
                        // can´t even interpret, are you kidding me?!
                        throw new UnexpectedResponseException(String.format("Could not acquire printer! Printer answered with 0x%x, but was expected to answer with 0x%x!", (int) response.charAt(0), (int) Commands.RES_XON.charAt(0)));
                    }
                } else {
                    // Ok so now we´ve tried EVERYTHING!! Well, at least what we
                    // could think about... maybe he ACTUALLY IS BUSY!!
                    throw new TimeoutException("Could not acquire printer! Printer is busy!");
                }
            } else {
                throw new UnexpectedResponseException(String.format("Could not acquire printer! Printer answered with 0x%x, but was expected to answer with 0x%x or not at all!", (int) data.charAt(0), (int) Commands.RES_XOFF.charAt(0)));
            }
        }
    }

    // byteCount|speed(lps) * 1000ms = msDelay * msDelayPerByteCount =>
    // finalDelayInMs
    static int calcDelay(final int byteCount, final boolean headerFooter, final boolean gfx, final double speed) {
        // Base 50 ms, dropped for graphics, plus print time, plus 2500 ms for a header or footer.
        // E.g. 100 bytes at speed 20 with a header: 50 + 5000 + 2500 = 7550 ms. The single byte in
        // acquirePrinter at speed 10 waits 50 + 100 = 150 ms.
        return ((gfx ? 0 : 50) + (int) ((byteCount / speed) * 1000) + (headerFooter ? 2500 : 0));
    }

    /**
     * Throws PrinterOutOfPaperException when bit 3 of the status character is set, e.g. 0x08 or
     * 0x0C. The receive buffer is cleared before the throw.
     */
    private void checkPaper() throws IOException, UnexpectedResponseException, TimeoutException, PrinterOutOfPaperException {
        // Check for out of paper...
        final char status = processQueue(sCheckPaperQueue).charAt(0);

        // Bit 3 contains if the paper sensor has detected that there is no
        // paper or not...
        if ((status & (1 << 3)) > 0) {
            // Printer probably deleted rx buffer after throwing this
            // error...
            processQueue(sClearRxBufferQueue);
            // This propagates out of execute, so the rest of the queue is not sent.
            throw new PrinterOutOfPaperException();
        }
    }

    /**
     * The size arrives as the code point of the first response character. E.g. 200 gives 160
     * bytes, rounded down by the cast.
     */
    private int getBufferSize() throws IOException, UnexpectedResponseException, TimeoutException {
        // Only 80% of the buffer size reported by the printer is used.
        final double reportedSize = processQueue(sGetBufferSizeQueue).codePointAt(0);
        final double ratio = 0.8d;

        return ((int) (reportedSize * ratio));
    }

    /**
     * Hex formatting happens only at verbose level, so other levels skip its cost.
     */
    private static void log(final byte[] bytes) {
        // Log level 2 is verbose
        if (Log.getLogLevel() == android.util.Log.VERBOSE) {
            final String[] out = new String[bytes.length];
            for (int i = 0; i < bytes.length; i++) {
                out[i] = String.format("%02x", bytes[i] & 0xFF);
            }
            Log.v("Payload: %s", Arrays.toString(out));
        }
    }

    /**
     * The parent step runs first, then the firmware query. Its charset, pixel width, speed and
     * header/footer flag drive encoding and timing. Returns the job id, which is null for jobs
     * built without one.
     */
    @Override
    String execute(final InputStream in, final OutputStream out, final boolean loop) throws IOException, UnexpectedResponseException, TimeoutException, PrinterOutOfPaperException {
        super.execute(in, out, loop);

        // Read printer info...
        final PrinterFirmwareInfo firmwareInfo = new PrinterFirmwareInfo();
        firmwareInfo.execute(in, out, false);

        // Queue depleting...
        final LinkedList<Integer> queue = mJob.getQueue(firmwareInfo.getCharset(), firmwareInfo.getPixelWidth());
        byte[] bufferOut;
        ByteArrayOutputStream bufferStream;
        boolean containsHeaderFooter;
        boolean containsGfx;
        int bufferMaxBytes;
        int bufferCurrentBytes;
        int nullSkips;
        // Kept across chunks. It counts how many chunks in a row a graphics line was pushed back
        // for lack of space.
        int nullRetries = 0;

        while (queue.size() > 0) {
            // Check for out of paper...
            checkPaper();

            // -1 means no size yet. A read timeout triggers acquirePrinter and another attempt;
            // a second read timeout after that leaves execute. Other exceptions, including a
            // timeout from acquirePrinter, leave execute too.
            bufferMaxBytes = -1;
            boolean acquired = false;
            do {
                try {
                    bufferMaxBytes = getBufferSize();
                } catch (final TimeoutException e) {
                    if (acquired) {
                        throw e;
                    }
                    // There was a communication error and the printer
                    // buffered -> acquire him!
                    acquirePrinter(firmwareInfo.getSpeed());
                    acquired = true;
                }
            } while (bufferMaxBytes < 0);

            // Payload will contain a part of the print queue...
            bufferStream = new ByteArrayOutputStream();
            bufferCurrentBytes = 0;
            nullSkips = 0;
            containsHeaderFooter = false;
            containsGfx = false;

            // bufferCurrentBytes counts queue entries written to this chunk, graphics payload
            // included.
            while ((bufferCurrentBytes < bufferMaxBytes) && (queue.size() > 0)) {
                final int poll = queue.poll();

                // Graphics payload bytes are written without being
                // interpreted as control codes...
                if (nullSkips > 0) {
                    nullSkips--;
                    bufferStream.write(poll);
                }

                // If it´s a control prompt or escape code...
                else if ((poll == PrintJob.HALE) || (poll == PrintJob.ESCAPE)) {
                    // Make sure there is something left to read...
                    if (queue.size() < 1) {
                        // A prefix with nothing after it is dropped, not written.
                        break;
                    }

                    // How much bytes are there left in the buffer...
                    final int bytesLeftInBuffer = bufferMaxBytes - bufferCurrentBytes - 1;

                    // Do we have enough space for the escape code, including
                    // the payload...
                    if (bytesLeftInBuffer < 2) {
                        // Pushed back so prefix and command byte start the next chunk together
                        // instead of being split.
                        queue.addFirst(poll);
                        break;
                    }

                    // Check if it´s our custom header or footer...
                    else if ((queue.get(0) == PrintJob.HEADER.codePointAt(1)) || (queue.get(0) == PrintJob.FOOTER.codePointAt(1))) {
                        // The payload ends right after the header or footer
                        // command...
                        bufferMaxBytes = bufferCurrentBytes + 2;
                        containsHeaderFooter = true;
                    }

                    // Check if it´s a graphics line...
                    else if (queue.get(0) == PrintJob.GRAPHICS_LINE.codePointAt(1)) {
                        // Make sure there is something left to read...
                        if (queue.size() < 6) {
                            queue.clear();
                            break;
                        }

                        // Number of bytes following the control code that
                        // belong to the graphics line...
                        nullSkips = queue.get(1) + 5;

                        // Are there enough free bytes left in the buffer?
                        if (bytesLeftInBuffer < nullSkips + 1) {
                            // After too many retries the graphics line is
                            // dropped from the queue...
                            if (nullRetries > 5) {
                                // Only after six push-backs does this run: the seventh failure
                                // polls the line's remaining nullSkips entries. The prefix was
                                // already taken, so the whole line is gone.
                                for (int retry = 0; retry < nullSkips; retry++) {
                                    queue.poll();
                                }

                                nullRetries = 0;
                                break;
                            }

                            // The chunk ends here. The next round asks for the buffer size again,
                            // and it may have grown.
                            queue.addFirst(poll);
                            nullRetries++;
                            break;
                        }

                        // Reset only once a line fits.
                        nullRetries = 0;
                        // Graphics chunks skip the 50 ms base delay in calcDelay.
                        containsGfx = true;
                    }

                    // We can write the entry to the buffer...
                    bufferStream.write(poll);
                } else {
                    // We can write the entry to the buffer...
                    bufferStream.write(poll);
                }

                // Increment our counter so we know how much payload there is in
                // the buffer without requesting the size every time an item is
                // written to the buffer...
                bufferCurrentBytes++;
            }

            // Get our payload and free the stream...
            bufferOut = bufferStream.toByteArray();

            // Log the payload at verbose level...
            log(bufferOut);

            // Write the buffer to the printer...
            mOut.write(bufferOut);

            // Flush it to the printer RIGHT NOW...
            mOut.flush();

            // Sleep for a reasonable amount of time to ensure the print queue
            // isn´t flushed by the printer prematurely at the latest possible
            // second on his side...
            SystemClock.sleep(calcDelay(bufferOut.length, firmwareInfo.hasHeaderFooterBug() && containsHeaderFooter, containsGfx, firmwareInfo.getSpeed()));
        }

        return mJob.getId();
    }
}
