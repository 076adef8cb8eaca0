package at.hale.toolkit.exceptions;

/**
 * Checked exception: because it extends Exception, every caller must catch or declare it.
 */
public class UnexpectedResponseException extends Exception
{
	/**
	 * Keep this value unchanged, or previously serialized instances will fail to deserialize.
	 */
	private static final long serialVersionUID = 4407915502736268373L;
	
	/**
	 * Creates a new instance of {@link UnexpectedResponseException}.
	 * 
	 * @param detailMessage exception detail message
	 */
	public UnexpectedResponseException(String detailMessage)
	{
		super(detailMessage);
	}
}
