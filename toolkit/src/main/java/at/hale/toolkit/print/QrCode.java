package at.hale.toolkit.print;

import at.hale.toolkit.PrintJob;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitArray;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates a QR code image from the given content string for printing.
 * 
 * @see Graphics
 * @see PrintJob
 */
public class QrCode extends Graphics
{
	/**
	 * List of possible stretch factors.
	 */
	private static final int[] STRETCHES = new int[]{1,2,4,8,16};
	
	/**
	 * Content string of the QR code.
	 */
	protected final String mContent;
	
	/**
	 * Size of the image relative to the
	 * printable area.
	 */
	protected final double mSize; 
	
	/**
	 * Horizontal alignment (left, centered, right)
	 * of the image.
	 */
	protected final PrintJob.Align mAlign;
	
	/**
	 * Correction level of QR image. Higher levels make
	 * it more robust against damages, but makes it less
	 * scannable.
	 */
	protected final ErrorCorrectionLevel mEcLevel;
	
	/**
	 * Creates a new instance of {@link QrCode}.
	 * 
	 * @param content contents of the QR code
	 * @param size size relative to the printable area
	 * @param align horizontal alignment of the image
	 * @param ecLevel correction level of the QR code
	 */
	public QrCode(
			String content, double size,
			PrintJob.Align align, ErrorCorrectionLevel ecLevel)
	{
		mContent = content;
		mSize = size;
		mAlign = align;
		mEcLevel = ecLevel;
	}
	
	/**
	 * Scans rows bottom-up, each row right to left, and returns the rightmost set column and the
	 * lowest set row. Returns {-1, -1} if no bit is set.
	 */
	private static final int[] findEndXY(BitMatrix matrix)
	{
		int px = -1;
		int py = -1;
		
		for (int y = matrix.getHeight()-1; y > -1; y--)
		{
			BitArray row = matrix.getRow(y, null);
			
			for (int x = row.getSize()-1; x > -1; x--)
			{
				if (row.get(x))
				{
					py = Math.max(py, y);
					px = Math.max(px, x);
					
					break;
				}
			}
			
			// Stop once a set bit reaches the right edge of the row
			if (px > row.getSize()-2)
			{
				break;
			}
		}

		return new int[]{px, py};
	}
	
	/**
	 * Returns the padding before the code as {whole bytes, leftover bits}, both in unstretched
	 * units. LEFT needs none, and RIGHT puts all free space first. Example: printWidth 384,
	 * codeWidth 25, stretch x8, CENTER: space (384-200)/2=92, offset 92/8/8=1, rem (92-64)/8=3.
	 */
	private static final int[] findOffset(int codeWidth, int stretch, PrintJob.Align align, int printWidth)
	{
		if (align == PrintJob.Align.LEFT)
		{
			return new int[]{0, 0};
		}
		
		int factor = align == PrintJob.Align.CENTER ? 2 : 1;

		// Free space before the code
		int space = (printWidth - codeWidth * STRETCHES[stretch]) / factor;
		
		// Offset in whole bytes
		int offset = space / STRETCHES[stretch] / 8;
		
		// Remainder in bits
		int rem = (space - offset * STRETCHES[stretch] * 8) / STRETCHES[stretch];
		
		return new int[]{offset, rem};
	}
	
	/**
	 * Returns the leftmost set column and the topmost set row, or {width, height} when no bit is
	 * set.
	 */
	private static final int[] findStartXY(BitMatrix matrix)
	{
		int px = matrix.getWidth();
		int py = matrix.getHeight();
		
		for (int y = 0; y < matrix.getHeight(); y++)
		{
			BitArray row = matrix.getRow(y, null);
			
			for (int x = 0; x < row.getSize(); x++)
			{
				if (row.get(x))
				{
					py = Math.min(py, y);
					px = Math.min(px, x);
					
					break;
				}
			}
			
			// Stop once a set bit reaches the left edge of the row
			if (px < 1)
			{
				break;
			}
		}
		
		return new int[]{px, py};
	}
	
	/**
	 * Returns an index into STRETCHES, not the factor itself. Example: codeWidth 25, size 0.5,
	 * printWidth 384 gives maxWidth 192, upper x4 (100) and lower x8 (200). 200-192 <= 192-100, so
	 * the result is index 3.
	 */
	private static final int findStretch(int codeWidth, double imageSize, int printWidth)
	{
		// Maximum image width, capped by the printer width
		int maxWidth = Math.min((int)(imageSize * printWidth), printWidth);
		int upper = 0;
		int lower = STRETCHES.length-1;
		
		for (int index = 0; index < STRETCHES.length; index++)
		{
			if (STRETCHES[index] * codeWidth < maxWidth)
			{
				upper = index;
			}
			else break;
		}
		
		for (int index = STRETCHES.length-1; index > -1; index--)
		{
			if (STRETCHES[index] * codeWidth > maxWidth)
			{
				lower = index;
			}
			else break;
		}
		
		// Elect object width closest to max width,
		// which will not exceed the maximum width
		// of the printer
		if (STRETCHES[lower] * codeWidth - maxWidth <= maxWidth - STRETCHES[upper] * codeWidth
				&& codeWidth * STRETCHES[lower] <= printWidth)
		{
			return lower;
		}
		
		return upper;
	}
	
	/**
	 * Rebuilds mData for a print width in dots. Null content or a failed encoding leaves mData
	 * empty.
	 */
	public void encode(int printWidth)
	{
		mData.clear();
		
		// Encode data structure
		BitMatrix matrix = null;
		
		if (mContent != null)
		{
			QRCodeWriter writer = new QRCodeWriter();
			Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();

			hints.put(EncodeHintType.ERROR_CORRECTION, mEcLevel == null ? ErrorCorrectionLevel.H : mEcLevel);
			
			try 
			{
				// The matrix carries a blank margin around the symbol, which the start and end
				// scans below locate so it can be trimmed.
				matrix = writer.encode(mContent, BarcodeFormat.QR_CODE, 64, 64, hints);
			}
			catch (WriterException exception)
			{
				exception.printStackTrace();
			}
		}
		
		if (matrix != null)
		{
			int[] start = findStartXY(matrix);
			int[] end = findEndXY(matrix);

			// Counts the blank columns left and right of the symbol. Example: width 64, start 11,
			// end 52 gives 22 blank columns and codeWidth 42.
			int actualWidth = matrix.getWidth() - 1 - end[0] + start[0];
			int codeWidth = matrix.getWidth() - actualWidth;
			int stretch = findStretch(codeWidth, mSize, printWidth);
			int[] offset = findOffset(codeWidth, stretch, mAlign, printWidth);
			
			// Keeps up to offset[1] leading blank columns, limited by the left margin actually
			// present, so the bit remainder of the alignment comes from the margin itself.
			int shift = Math.min(start[0], offset[1]);

			int actualSkip = (actualWidth - shift) / 8;

			// Only rows from the top to the bottom of the symbol are emitted.
			for (int index = start[1]; index <= end[1]; index++)
			{
				BitArray row = matrix.getRow(index, null);

				byte[] segment = new byte[row.getSizeInBytes() - actualSkip];
				row.toBytes(start[0] - shift, segment, 0, row.getSizeInBytes() - actualSkip);

				encode(segment, offset[0], stretch, STRETCHES[stretch]);
			}
		}
	}
}
