package at.hale.toolkit.print;

import java.nio.charset.Charset;

/**
 * Text to be printed, encoded in the printer's charset when the job is sent.
 * 
 * @see at.hale.toolkit.PrintJob
 */
public class Text extends Printable
{
	/**
	 * The text as given.
	 */
	protected final String mText;
	
	/**
	 * Creates a new instance of {@link Text}.
	 * 
	 * @param data a single character
	 */
	public Text(char data)
	{
		this(String.valueOf(data));
	}
	
	/**
	 * Creates a new instance of {@link Text}.
	 * 
	 * @param data text
	 */
	public Text(String data)
	{
		mText = data;
	}
	
	/**
	 * Rebuilds the bytes of this text in the given charset. With no charset
	 * (unknown printer), each character is sent as its own value, which
	 * suits text already decoded byte for byte as PrintJob advises. Values
	 * are kept to one byte, so PrintJob's filter sees what reaches the
	 * printer.
	 * 
	 * @param charset printer charset, or null
	 */
	public void encode(Charset charset)
	{
		mData.clear();
		
		if (charset == null)
		{
			for (int index = 0; index < mText.length(); index++)
			{
				mData.add(Integer.valueOf(mText.charAt(index) & 0xFF));
			}
		}
		else
		{
			for (byte item : mText.getBytes(charset))
			{
				mData.add(Integer.valueOf(item & 0xFF));
			}
		}
	}
	
	/**
	 * Returns the text as given.
	 */
	@Override
	public String toString()
	{
		return mText;
	}
}
