package at.hale.toolkit.print;

/**
 * List of ESC/POS printer commands.
 */
public class Data extends Printable
{
	/**
	 * Creates a new instance of {@link Data}.
	 * 
	 * @param data raw data bytes
	 */
	public Data(byte[] data)
	{
		// Bytes are sign-extended, so 0xFF is stored as -1, while the int constructor keeps 255.
		for (byte item : data)
		{
			mData.add(Integer.valueOf(item));
		}
	}
	
	/**
	 * Creates a new instance of {@link Data}.
	 * 
	 * @param data raw data values
	 */
	public Data(int[] data)
	{
		for (int item : data)
		{
			mData.add(Integer.valueOf(item));
		}
	}
}
