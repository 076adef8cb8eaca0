package at.hale.toolkit.print;

import at.hale.toolkit.PrintJob;

/**
 * Pixel graphics for the printer, made of graphics lines. Each line is the
 * {@link PrintJob#GRAPHICS_LINE} prefix, the number L of row bytes, three
 * parameter bytes, then the L row bytes (1 bit per pixel). Print and
 * PrintJob pass the L + 4 bytes after the prefix through unchanged.
 * 
 * @see QrCode
 * @see PrintJob#appendGfx(byte[], int, int, int)
 */
public class Graphics extends Printable
{
	/**
	 * Creates an empty instance, for subclasses that add their lines later.
	 */
	protected Graphics()
	{
	}
	
	/**
	 * Creates a new instance of {@link Graphics} holding one graphics line.
	 * The three values are sent as the line's parameter bytes, in this order.
	 * 
	 * @param data row bytes, at most 255
	 * @param width first parameter byte
	 * @param height second parameter byte
	 * @param speed third parameter byte
	 */
	public Graphics(byte[] data, int width, int height, int speed)
	{
		encode(data, width, height, speed);
	}
	
	/**
	 * Appends one graphics line. The three values are sent as the line's
	 * parameter bytes, in this order.
	 * 
	 * @param row row bytes, at most 255
	 * @param byteOffset first parameter byte
	 * @param stretchIndex second parameter byte
	 * @param stretchFactor third parameter byte
	 */
	protected void encode(byte[] row, int byteOffset, int stretchIndex, int stretchFactor)
	{
		for (int i = 0; i < PrintJob.GRAPHICS_LINE.length(); i++)
		{
			mData.add(Integer.valueOf(PrintJob.GRAPHICS_LINE.charAt(i)));
		}
		
		mData.add(Integer.valueOf(row.length & 0xFF));
		mData.add(Integer.valueOf(byteOffset & 0xFF));
		mData.add(Integer.valueOf(stretchIndex & 0xFF));
		mData.add(Integer.valueOf(stretchFactor & 0xFF));
		
		// Unsigned, so the bytes stay valid code points for toString.
		for (byte item : row)
		{
			mData.add(Integer.valueOf(item & 0xFF));
		}
	}
}
