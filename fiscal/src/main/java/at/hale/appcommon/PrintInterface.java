package at.hale.appcommon;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

/**
 * An Interface to hide basic printer behavior
 */
public interface PrintInterface {
    /**
     * append the footer/trademark line
     */
    void appendFooter();

    /**
     * append the header/trademark line
     */
    void appendHeader();

    /**
     * Add a new text-line to a print-job
     *
     * @param text      text to add
     * @param align     alignment
     * @param bold      format bold
     * @param underline format underline
     * @param bigText   minimum 1 big line
     * @param inverted  whether to make the text black or white
     */
    void appendLine(String text, BasePrintout.Align align, boolean bold,
                    boolean underline, boolean bigText, boolean inverted);

    /**
     * Add a qrc to a print-job
     *
     * @param value to encode
     * @param pitch size of the code
     * @param lane  left, center or right
     */
    void appendQr(String value, double pitch, BasePrintout.Align lane, ErrorCorrectionLevel level);

    /**
     * Finish adding and transfer the job
     *
     * @return whether print succeeded
     */
    boolean finishJob();

    /**
     * Finish adding and transfer the job
     *
     * @param footer footer to add
     * @return whether print succeeded
     */
    boolean finishJob(String footer);

    /**
     * How wide is the printable area
     *
     * @return number of normal-size chars
     */
    int width();
}
