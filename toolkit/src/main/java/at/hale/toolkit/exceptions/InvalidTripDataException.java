package at.hale.toolkit.exceptions;

/**
 * Checked exception: because it extends Exception, every caller must catch or declare it.
 */
public class InvalidTripDataException extends Exception
{
	/**
	 * Keep this value unchanged, or previously serialized instances will fail to deserialize.
	 */
	private static final long serialVersionUID = 8816323579290651247L;
	
	/**
	 * Creates a new instance of {@link InvalidTripDataException}.
	 * 
	 * @param detailMessage exception detail message
	 */
	public InvalidTripDataException(String detailMessage)
	{
		super(detailMessage);
	}
}
