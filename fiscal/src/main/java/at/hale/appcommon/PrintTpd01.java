/*
 * Implements PrintInterface on the toolkit's PrintJob and Printer. The constructor starts one job
 * with the given header, and the append methods add to it, translating alignments. finishJob sends
 * the whole accumulated job. The job is never reset, so a second finishJob prints everything
 * again.
 */
package at.hale.appcommon;

import at.hale.toolkit.PrintJob;
import at.hale.toolkit.Printer;
import at.hale.toolkit.exceptions.NotYetConnectedException;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

public class PrintTpd01 implements PrintInterface {
    private final PrintJob mJob;
    private final Printer mPrinter;

    public PrintTpd01(Printer printer, final String header) {
        mPrinter = printer;
        mJob = new PrintJob(header);
    }

    /**
     * center and right map directly; left and any other value become LEFT.
     */
    private static PrintJob.Align getAlign(BasePrintout.Align align) {
        switch (align) {
            case center:
                return PrintJob.Align.CENTER;
            case right:
                return PrintJob.Align.RIGHT;
            default:
                return PrintJob.Align.LEFT;
        }
    }

    @Override
    public void appendFooter() {
        mJob.append(PrintJob.FOOTER);
    }

    @Override
    public void appendHeader() {
        mJob.append(PrintJob.HEADER);
    }

    @Override
    public void appendLine(String line, BasePrintout.Align align, boolean bold, boolean underline, boolean bigText, boolean inverted) {
        mJob.appendLine(line, getAlign(align), bold, underline, bigText, inverted);
    }

    @Override
    public void appendQr(String value, double pitch, BasePrintout.Align lane, ErrorCorrectionLevel level) {
        mJob.appendQr(value, pitch, getAlign(lane), level);
    }

    @Override
    public boolean finishJob() {
        // Only NotYetConnectedException becomes false; any other exception thrown by print passes
        // to the caller.
        try {
            mPrinter.print(mJob);
            return true;
        } catch (NotYetConnectedException e) {
            return false;
        }
    }

    @Override
    public boolean finishJob(String footer) {
        // The footer is appended before printing and stays in the job even if printing fails, so a
        // retry adds it again.
        mJob.append(footer);
        try {
            mPrinter.print(mJob);
            return true;
        } catch (NotYetConnectedException e) {
            return false;
        }
    }

    @Override
    public String toString() {
        return mJob.toString();
    }

    @Override
    public int width() {
        // Always the fixed TPD01 line width, whatever printer was passed in.
        return PrintJob.TPD01_LINE_WIDTH;
    }
}
