package at.hale.toolkit.print;

import java.util.LinkedList;

/**
 * Super class for creating all print job elements.
 * 
 * @see Data
 */
public abstract class Printable
{
	/**
	 * List of ESC/POS commands for this element.
	 */
	protected final LinkedList<Integer> mData = new LinkedList<Integer>();
	
	/**
	 * Returns all ESC/POS commands for this element.
	 * 
	 * @return list of commands
	 */
	public LinkedList<Integer> get()
	{
		// Returns the live list, not a copy, so changes made by the caller alter this element's
		// commands.
		return mData;
	}
	
	/**
	 * For debugging only. Converts the printer commands
	 * into a string representation.
	 */
	@Override
	public String toString()
	{
		final int[] value = new int[mData.size()];
		
		for (int index = 0; index < value.length; index++)
		{
			value[index] = mData.get(index).intValue();
		}

		// Each value is read as a Unicode code point, so a negative value throws
		// IllegalArgumentException.
		return new String(value, 0, value.length);
	}
}
