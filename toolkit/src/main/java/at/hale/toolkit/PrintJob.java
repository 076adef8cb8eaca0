/*
 * Collects printable items in order and turns them into the flat list of code units that Print
 * writes to the printer. The append methods only queue Printable objects, and appendLine builds a
 * formatted Text line out of the escape-sequence constants. getQueue encodes Text with the
 * printer's charset and QrCode with its pixel width, appends mSpacingLines carriage returns, then
 * runs filter. Print.execute reads the result and recognises HALE and ESCAPE and the second byte
 * of HEADER, FOOTER and GRAPHICS_LINE, so those constants and filter's output must agree. toString
 * renders the same queue as readable text.
 */
package at.hale.toolkit;

import at.hale.toolkit.print.Data;
import at.hale.toolkit.print.Graphics;
import at.hale.toolkit.print.Printable;
import at.hale.toolkit.print.QrCode;
import at.hale.toolkit.print.Text;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.nio.charset.Charset;
import java.util.LinkedList;

/**
 * Please note:<br>
 * You MUST do your own character encoding to UTF-8 or whatever charset you
 * want, if you are going to send binary data to the printer! You can format
 * your String by using {@link String#getBytes(Charset)}.<br>
 * <br>
 * Example Java: String.getBytes(Charset.forName("ASCII")) <br>
 * becomes: new String("DATA".getBytes(), Charset.forName("ASCII"))<br>
 */
public class PrintJob {

    public enum Align {
        LEFT, CENTER, RIGHT
    }

    public static final String DRAFT_OFF;
    public static final String DRAFT_ON;
    public static final String DOUBLE_WIDTH;
    public static final String DOUBLE_HEIGHT;
    public static final String ITALIC;
    public static final String LINE_FEED_OFF;
    public static final String LINE_FEED_ON;
    static final int CR = 0x0D;
    private static final int DOUBLE_WIDTH_INT = 0x0E;
    static final int ESCAPE = 0x1B;
    public static final String FOOTER;
    public static final String GRAPHICS_LINE;
    private static final int LF = 0x0A;
    public static final String HEADER;
    /**
     * Prefix byte of the header, footer and graphics-line commands; Print compares the byte after
     * it with HEADER.codePointAt(1) and similar.
     */
    static final int HALE = 0x04;
    public static final int SPACE = 0x20;
    public static final int TPD01_LINE_WIDTH = 28;

    static {

        DRAFT_OFF = new String(new byte[]{ESCAPE, 0x71, 0x00});
        DRAFT_ON = new String(new byte[]{ESCAPE, 0x71, 0x08});
        DOUBLE_HEIGHT = new String(new byte[]{ESCAPE, 0x77});
        DOUBLE_WIDTH = new String(new byte[]{DOUBLE_WIDTH_INT});
        ITALIC = new String(new byte[]{ESCAPE, 0x76});
        LINE_FEED_OFF = new String(new byte[]{ESCAPE, 0x30});
        LINE_FEED_ON = new String(new byte[]{ESCAPE, 0x31});
        FOOTER = new String(new byte[]{HALE, 0x31});
        GRAPHICS_LINE = new String(new byte[]{HALE, 0x18});
        HEADER = new String(new byte[]{HALE, 0x30});
    }

    /**
     * Walks the queue as a state machine, passing recognised commands through and replacing
     * unknown ones with spaces of equal length, so an invalid ESC x becomes two spaces and an
     * invalid ESC 0x71 x becomes three. A lone HALE or ESC at the very end emits nothing.
     */
    private static LinkedList<Integer> filter(final LinkedList<Integer> input) {
        final LinkedList<Integer> out = new LinkedList<Integer>();

        int current;

        boolean startGraphicsLine = false;
        boolean escape = false;
        boolean hale = false;
        boolean draft = false;

        // Counts the bytes of a graphics line still to pass through unfiltered; null means the
        // length byte has not been seen yet.
        Integer linesLeftToBeSkipped = null;

        for (final int value : input) {
            current = value;

            if (startGraphicsLine) {
                // Graphics line bytes are passed through unfiltered...
                if (linesLeftToBeSkipped == null) {
                    // The length byte plus the remaining header bytes...
                    linesLeftToBeSkipped = current + 3;
                } else if (linesLeftToBeSkipped > 1) {
                    linesLeftToBeSkipped--;
                } else {
                    // Reset counters...
                    startGraphicsLine = false;
                    linesLeftToBeSkipped = null;
                }
            } else if (hale) {
                switch (current) {
                    case '0':
                    case '1':
                        // The HALE is re-emitted here and the '0' or '1' itself is added at the
                        // end of the loop, giving HEADER or FOOTER intact.
                        out.add(HALE);
                        break;

                    case 0x18:
                        out.add(HALE);
                        startGraphicsLine = true;
                        break;

                    default:
                        // Adds one space here and another at the loop end, replacing both bytes of
                        // the unknown HALE command.
                        current = SPACE;
                        out.add(current);
                        break;
                }

                hale = false;
            } else if (escape) {
                if (draft) {
                    // Only the two draft bytes used by DRAFT_ON and DRAFT_OFF are kept; ESC and
                    // 0x71 were held back until this third byte was known.
                    if ((current == 0x00) || (current == 0x08)) {
                        out.add(ESCAPE);
                        out.add(0x71);
                    } else {
                        current = SPACE;

                        out.add(current);
                        out.add(current);
                    }

                    escape = false;
                    draft = false;
                } else {
                    switch (current) {
                        // The ESC has not been emitted yet; it is decided by the byte after 0x71.
                        case 0x71:
                            draft = true;
                            continue;

                        case '0':
                        case '1':
                        case 0x76:
                        case 0x77:
                            out.add(ESCAPE);
                            break;

                        default:
                            current = SPACE;
                            out.add(current);
                            break;
                    }

                    escape = false;
                }
            } else {
                // If it´s a control character...
                if ((current < SPACE) && (current > 0)) {
                    // Header / Footer / GraphicsLine
                    if (current == HALE) {
                        hale = true;
                        continue;
                    }

                    // CRLF->CR
                    else if (current == LF) {
                        // Line feeds are printed as carriage returns, the same line end appendLine
                        // uses.
                        current = CR;
                    }

                    // ESC
                    else if (current == ESCAPE) {
                        escape = true;
                        continue;
                    }

                    // CR / Double Width
                    else if ((current != CR) && (current != DOUBLE_WIDTH_INT)) {
                        // Any other byte from 1 to 31 becomes a space; 0 and values of 32 and
                        // above are never changed here.
                        current = SPACE;
                    }
                }
            }

            out.add(current);
        }

        return out;
    }

    private final LinkedList<Printable> mQueue = new LinkedList<Printable>();
    private final String mId;

    /**
     * Number of carriage returns appended after the content in getQueue and toString; a value of
     * zero or less adds none.
     */
    private int mSpacingLines = 4;

    /**
     * Leaves the id null, which Print.execute then returns as the job's result.
     */
    public PrintJob() {
        this(null);
    }

    public PrintJob(final String id) {
        mId = id;
    }

    public PrintJob append(final char data) {
        return append(new Text(data));
    }

    public PrintJob append(final Printable printable) {
        mQueue.add(printable);
        return this;
    }

    public PrintJob append(final String data) {
        return append(new Text(data));
    }

    public PrintJob append(final byte[] data) {
        return append(new Data(data));
    }

    public PrintJob append(final int[] data) {
        return append(new Data(data));
    }

    public PrintJob appendGfx(final byte[] data, final int width, final int height, final int speed) {
        return append(new Graphics(data, width, height, speed));
    }

    public PrintJob appendLine(final String data, final Align a, final boolean isItalic, final boolean isDoubleWidth, final boolean isDoubleHeight, boolean isDraft) {
        final String text = ((data == null) ? "" : data);

        // Draft mode can´t be combined with double width or height...
        if (isDoubleWidth || isDoubleHeight) {
            // Only the local flag changes, so DRAFT_ON is left out of lines that use double width
            // or height.
            isDraft = false;
        }

        // Double width halves the number of characters per line...
        int width = TPD01_LINE_WIDTH;

        if (isDoubleWidth) {
            width /= 2;
        }

        // Split overlong text into several lines...
        if (text.length() > width) {
            // Each chunk is at most width characters, so the recursive call always takes the else
            // branch; 30 characters at width 28 become lines of 28 and 2.
            int offset = 0;

            // Take as much bytes as possible for each
            // line...
            while (offset < text.length()) {
                final int limit = text.length();
                appendLine(text.substring(offset, Math.min(limit, offset + width)), a, isItalic, isDoubleWidth, isDoubleHeight, isDraft);
                offset += width;
            }

            return this;
        } else {
            final StringBuilder sb = new StringBuilder();

            if (isItalic) {
                sb.append(PrintJob.ITALIC);
            }

            if (isDoubleWidth) {
                sb.append(PrintJob.DOUBLE_WIDTH);
            }

            if (isDoubleHeight) {
                sb.append(PrintJob.DOUBLE_HEIGHT);
            }

            if (isDraft) {
                sb.append(PrintJob.DRAFT_ON);
            }

            // A line that fills the whole width has no room for padding, so alignment is ignored.
            final Align align = ((text.length() == width) ? Align.LEFT : a);
            String spacing;

            switch (align) {
                case CENTER:
                    // Pads with half the free space rounded to nearest; 5 characters at width 28
                    // give round(11.5) = 12 spaces.
                    spacing = new String(new char[Math.max(0, Math.round((width - text.length()) / 2f))]);
                    sb.append(spacing.replace('\0', ' '));
                    break;

                case RIGHT:
                    // Pads with all the free space, so 5 characters at width 28 get 23 leading
                    // spaces.
                    spacing = new String(new char[Math.max(0, width - text.length())]);
                    sb.append(spacing.replace('\0', ' '));
                    break;

                case LEFT:
                default:
                    // Do nothing - already left aligned...
                    break;
            }

            // The modifier sequences come first, then padding and text, and '\r' ends the line.
            return append(sb.append(text).append('\r').toString());
        }
    }

    public PrintJob appendQr(final String data, final double size, final Align a, final ErrorCorrectionLevel level) {
        return append(new QrCode(data, size, a, level));
    }

    public String getId() {
        return mId;
    }

    /**
     * Encoding mutates the queued Text and QrCode objects before their contents are read, so the
     * charset and width must be those of the target printer.
     */
    LinkedList<Integer> getQueue(final Charset charset, final int maxWidth) {
        LinkedList<Integer> aggQueue = new LinkedList<Integer>();

        for (final Printable printable : mQueue) {
            // Format data as selected by the charset...
            if (printable instanceof Text) {
                ((Text) printable).encode(charset);
            }

            // Encode QR codes to pixel graphics...
            else if (printable instanceof QrCode) {
                ((QrCode) printable).encode(maxWidth);
            }

            // Items are concatenated in the order they were appended.
            aggQueue.addAll(printable.get());
        }

        // Append linefeeds...
        final LinkedList<Integer> queue = new LinkedList<Integer>();

        // The spacing is appended before filtering, so these CRs pass through unchanged.
        for (int i = 0; i < mSpacingLines; i++) {
            queue.add(CR);
        }

        aggQueue.addAll(queue);

        // Replace or neutralise control codes the printer can´t handle...
        aggQueue = filter(aggQueue);

        return aggQueue;
    }

    public PrintJob setSpacingLines(final int lineFeeds) {
        mSpacingLines = lineFeeds;
        return this;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();

        for (final Printable printable : mQueue) {
            sb.append(printable.toString());
        }

        for (int i = 0; i < mSpacingLines; i++) {
            sb.append('\r');
        }

        // Produces a readable preview by swapping each command sequence for a short token and
        // carriage returns for newlines; it does not run filter, so unknown control bytes stay in
        // the text.
        return sb.toString().replace(HEADER, "\\h").replace(FOOTER, "\\f").replace(ITALIC, "\\i").replace(DOUBLE_WIDTH, "\\dw").replace(DOUBLE_HEIGHT, "\\dh").replace(DRAFT_ON, "\\d1").replace(DRAFT_OFF, "\\d0").replace("\r", "\n");
    }
}
