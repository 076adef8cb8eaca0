/*
 * Builds receipt text as a fluent chain of calls, each of which returns this, over a
 * PrintInterface that does the actual output. The one- and two-letter helpers wrap appendLine with
 * fixed alignment and styles, and int overloads resolve a string resource first. A null draft flag
 * falls back to the subclass's getDraftDefault(). The interface's width() sizes rules and
 * two-column lines, and finishJob() ends the job.
 */
package at.hale.appcommon;

import android.content.Context;

import at.hale.toolkit.HaleDevice;
import at.hale.toolkit.Printer;

import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.netzarchitekten.tools.Resources;

import java.util.Arrays;
import java.util.Calendar;

public abstract class BasePrintout {

	public enum Align {
		left, center, right
	}

	protected final PrintInterface mPrintInterface;

	protected final Resources mResources;

	protected Context mContext;

	protected BasePrintout(final Context context, final PrintInterface printInterface) {
		mContext = context;
		mResources = new Resources(mContext);
		mPrintInterface = printInterface;
	}

	/**
	 * A toolkit Printer gets a PrintTpd01 wrapper, and a BixPrinter is used directly because it
	 * implements PrintInterface itself. Any other device, or null, gives null.
	 */
	protected static PrintInterface getInterface(final HaleDevice device, final String mac) {
		if (device instanceof Printer) {
			return new PrintTpd01((Printer) device, mac);
		} else {
			if (device instanceof BixPrinter) {
				return (BixPrinter) device;
			}
		}

		return null;
	}

	/**
	 * Compares only year, month and day as each Calendar reports them, ignoring the time of day.
	 * It is false if either calendar is null.
	 */
	protected static boolean isSameDay(final Calendar c1, final Calendar c2) {
		return c1 != null && c2 != null
				&& c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
				&& c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH)
				&& c1.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH);
	}

	protected BasePrintout appendFooter() {
		mPrintInterface.appendFooter();

		return this;
	}

	protected BasePrintout appendHeader() {
		mPrintInterface.appendHeader();

		return this;
	}

	protected BasePrintout appendLine(final String line, final Align align, final boolean bold,
									  final boolean doubleHeight, final boolean underline, final Boolean draft) {
		// Passing null for draft means the subclass's default is used, so callers only give a
		// value to override it.
		mPrintInterface.appendLine(line, align, bold, doubleHeight, underline, draft != null ? draft : getDraftDefault());

		return this;
	}

	protected BasePrintout appendQr(final String text, final double mm) {
		// Centred and with a null error correction level, which BixPrinter maps to its highest
		// level.
		return appendQr(text, mm, Align.center, null);
	}

	protected BasePrintout appendQr(final String text, final double mm,
									final Align align, final ErrorCorrectionLevel ecl) {
		mPrintInterface.appendQr(text, mm, align, ecl);

		return this;
	}

	protected BasePrintout c(final int text) {
		return c(getString(text));
	}

	protected BasePrintout c(final String line) {
		// Centred plain text.
		return appendLine(line, Align.center, false, false, false, null);
	}

	protected BasePrintout e(final int heading) {
		return e(getString(heading));
	}

	protected BasePrintout e(final String heading) {
		// A left-aligned bold heading.
		return appendLine(heading, Align.left, true, false, false, null);
	}

	protected boolean finishJob() {
		return mPrintInterface.finishJob();
	}

	/**
	 * Whether the printed receipt should be a written as a 'draft' or not.
	 *
	 * @return true if draft should be used, false if not.
	 */
	protected abstract boolean getDraftDefault();

	protected String getString(final int resId, final Object... args) {
		return mContext.getString(resId, args);
	}

	protected BasePrintout hr() {
		return hr('-');
	}

	protected BasePrintout hr(final char c) {
		// Fills a whole printer line with the character, e.g. a width of 32 gives 32 dashes.
		final char[] d = new char[width()];

		Arrays.fill(d, c);
		l(String.valueOf(d));

		return this;
	}

	protected BasePrintout l() {
		// Prints an empty line as spacing.
		return l("");
	}

	protected BasePrintout l(final int line) {
		return l(getString(line));
	}

	protected BasePrintout l(final String line) {
		return appendLine(line, Align.left, false, false, false, null);
	}

	protected BasePrintout r(final String line) {
		return appendLine(line, Align.right, false, false, false, null);
	}

	protected BasePrintout t(final int left, final String right) {
		return t(getString(left), right);
	}

	/**
	 * Prints a "two column" line,
	 * that is, left-aligned {@code left} with right-aligned {@code right}
	 * (possibly padded with spaces).
	 *
	 * @param left  The text to appear at the left-hand-side of the line
	 * @param right The text to appear at the right-hand-side of the line
	 *
	 * @return this
	 */
	protected BasePrintout t(String left, String right) {
		if (left == null) {
			left = "";
		}
		if (right == null) {
			right = "";
		}

		// Example with width 32: left "Total" and right "12,50" give length 10, so 22 spaces go
		// between them on one line. A combined length of exactly 32 is not below the width, so it
		// goes to the else branch.
		int length = left.length() + right.length();

		if (length < width()) {
			l(left + ws(width() - length) + right);
		} else {
			// If both texts do not fit with a space between, they are split into a left line
			// followed by a right-aligned line.
			l(left);
			r(right);
		}

		return this;
	}

	protected int width() {
		return mPrintInterface.width();
	}

	protected String ws(final int n) {
		// Negative counts are clamped, so ws(-3) returns an empty string instead of throwing.
		final int m = Math.max(0, n);
		final char[] d = new char[m];

		Arrays.fill(d, ' ');

		return new String(d);
	}
}
