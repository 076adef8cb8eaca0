/*
 * Base for scripted exchanges with the device over a pair of streams. A subclass's execute builds
 * an ordered map from command to expected reply and runs it through processQueue, which writes
 * each command, reads the reply and checks it. A reply is either a literal string that must match
 * exactly, or a **RESPONSE**n marker that asks for n characters, or, without digits, whatever
 * arrives before the line goes quiet. A marker reply becomes the returned result. The
 * three-argument processQueue stores the streams in mIn and mOut, which the two-argument overload
 * and read(int) then use, so it must run first.
 */
package at.hale.toolkit;

import android.os.SystemClock;

import at.hale.toolkit.exceptions.PrinterOutOfPaperException;
import at.hale.toolkit.exceptions.UnexpectedResponseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

abstract class CommandSequence {
    protected InputStream mIn;
    protected OutputStream mOut;
    /**
     * Flags that subclasses set to describe the sequence's effect on command mode; FixUartBaudRate
     * sets leavesCommandMode.
     */
    boolean triggersReboot = false;
    boolean staysInCommandMode = false;
    boolean leavesCommandMode = false;
    /**
     * In milliseconds, since read converts it to nanoseconds.
     */
    private static final long READ_COMMAND_TIMEOUT =
            Settings.getLong("read_command_timeout");
    private final static Pattern sResponseMarker =
            Pattern.compile("^\\*\\*RESPONSE\\*\\*(\\d*)$", Pattern.CASE_INSENSITIVE);

    public static String byteToHex(byte b) {
        // Returns hex String representation of byte b
        return "0x" + String.format("%02x", b);
    }

    /**
     * Only at VERBOSE level, dumps each char as two hex digits, then a printable view with dots
     * for other chars; for example, V followed by a carriage return logs 56 0d | V.
     */
    protected static void log(String buffer, boolean in) {
        if(Log.getLogLevel() != android.util.Log.VERBOSE) return;

        StringBuilder bytes = new StringBuilder();
        StringBuilder string = new StringBuilder();
        if(buffer == null) buffer = "";
        if(buffer.length() > 0) {
            for(int i = 0; i < buffer.length(); i++) {
                char c = buffer.charAt(i);
                bytes.append(String.format("%02x ", (int)c));
                string.append((c >= ' ' && c <= '~') ? c : ".");
            }

            // Turns the trailing space of the hex part into the separator.
            bytes.replace(bytes.length() - 1, bytes.length(), " | ");
            bytes.append(string);
        }

        Log.v("%s %2d bytes: %s", in ? "Read " : "Write", buffer.length(), bytes.toString());
    }

    /**
     * Polls rather than blocks. With n above zero it reads until n chars arrive and throws
     * TimeoutException if the stream stays empty for timeout ms. With n zero it collects
     * everything until the stream is silent for timeout ms and returns without error. Each chunk
     * of data restarts the deadline, so timeout bounds the gap between bytes, not the total time;
     * for example, a timeout of 1000 polls every 10 ms.
     */
    static String read(final InputStream in,
                       final long timeout,
                       final int n) throws IOException, TimeoutException {
        StringBuilder ret = new StringBuilder();
        int c;
        int count = 0;
        final long sleep = timeout / 100;
        final long timeoutInNs = 1000000 * timeout;
        long timeoutNs = System.nanoTime() + timeoutInNs;

        do {
            if(in.available() > 0) {
                do {
                    c = in.read();
                    if(c > -1) {
                        count++;
                        ret.append((char) c);
                    }
                } while((n == 0 || count < n) && in.available() > 0);
                timeoutNs = System.nanoTime() + timeoutInNs;
            } else {
                if(System.nanoTime() > timeoutNs) {
                    if(n != 0) {
                        throw new TimeoutException("Response took too long!");
                    }
                    break;
                }

                SystemClock.sleep(sleep);
            }
        } while(n == 0 || count < n);

        log(ret.toString(), true);
        return ret.toString();
    }

    protected static String stripEcho(final String buffer,
                                      final String command) {
        // Removes the command when the buffer starts with it: buffer V\r1.2 with command V\r gives
        // 1.2, and any other buffer is returned unchanged.
        if(buffer.length() >= command.length() &&
                buffer.substring(0, command.length()).equals(command)) {
            return buffer.substring(command.length());
        }

        return buffer;
    }

    abstract String execute(InputStream in, OutputStream out, boolean commandMode)
            throws IOException, UnexpectedResponseException, TimeoutException, PrinterOutOfPaperException;
    /**
     * Commands run in the map's insertion order, and a mismatch throws and skips the rest. The
     * result is the reply to the last marker command, or null when the map has none.
     */
    protected String processQueue(final LinkedHashMap<String, String> commandToResponseMap)
            throws IOException, UnexpectedResponseException, TimeoutException {
        Matcher m;
        int responseLength;
        String result = null;

        for(String command : commandToResponseMap.keySet()) {
            log(command, false);

            StringBuilder builder = new StringBuilder();
            builder.append("BT-Log Out: [");
            for (int idx = 0; idx < command.getBytes().length; ++idx) {
                byte b = command.getBytes()[idx];
                if(idx != 0) {
                    builder.append(", ");
                }
                builder.append(byteToHex(b));
            }
            builder.append("]");
            Log.i(builder.toString());

            mOut.write(command.getBytes());

            String response = commandToResponseMap.get(command);
            // A literal reply is read by its own length, so CMD\r\n reads exactly 5 chars.
            responseLength = response.length();

            m = sResponseMarker.matcher(response);
            if(m.matches()) {
                String lengthText = m.group(1);

                if(lengthText != null && lengthText.length() > 0) {
                    responseLength = Integer.valueOf(lengthText);
                } else {
                    responseLength = 0;
                }
            }

            response = read(responseLength);
            if (response != null) {
                builder = new StringBuilder();
                builder.append("BT-Log In: [");
                for (int idx = 0; idx < response.getBytes().length; ++idx) {
                    byte b = response.getBytes()[idx];
                    if (idx != 0) {
                        builder.append(", ");
                    }
                    builder.append(byteToHex(b));
                }
                builder.append("]");
                Log.i(builder.toString());
            }

            if(m.matches()) {
                // A marker with length 0 accepts a reply of any length.
                if(responseLength > 0 && response.length() != responseLength) {
                    throw new UnexpectedResponseException(String.format(Locale.US,
                            "The command \"%s\" yielded an answer with length %d, but an aswer of length %d was expected!",
                            command, response.length(), responseLength));
                }
                result = response;
            } else if(!response.equals(commandToResponseMap.get(command))) {
                throw new UnexpectedResponseException(String.format("The command \"%s\" yielded the answer \"%s\", when \"%s\" was expected!.",
                        command, response, commandToResponseMap.get(command)));
            }
        }

        return result;
    }

    protected String processQueue(final LinkedHashMap<String, String> commandToResponseMap,
                                  final InputStream in,
                                  final OutputStream out)
            throws IOException, UnexpectedResponseException, TimeoutException {
        mIn = in;
        mOut = out;

        return processQueue(commandToResponseMap);
    }

    protected String read(int n) throws IOException, TimeoutException {
        return read(mIn, READ_COMMAND_TIMEOUT, n);
    }
}
