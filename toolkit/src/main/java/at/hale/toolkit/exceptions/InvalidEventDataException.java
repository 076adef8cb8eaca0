package at.hale.toolkit.exceptions;

/**
 * Checked exception: because it extends Exception, every caller must catch or declare it.
 */
public class InvalidEventDataException extends Exception
{
	/**
	 * Keep this value unchanged, or previously serialized instances will fail to deserialize.
	 */
	private static final long serialVersionUID = -4174453388429822351L;

	/**
	 * Creates a new instance of {@link InvalidEventDataException}.
	 */
	public InvalidEventDataException()
	{
		super();
	}
	
	/**
	 * Creates a new instance of {@link InvalidEventDataException}.
	 * 
	 * @param detailMessage exception detail message
	 */
	public InvalidEventDataException(String detailMessage)
	{
		super(detailMessage);
	}
	
	/**
	 * Creates a new instance of {@link InvalidEventDataException}.
	 * 
	 * @param detailMessage exception detail message
	 * @param throwable cause
	 */
	public InvalidEventDataException(String detailMessage, Throwable throwable)
	{
		super(detailMessage,throwable);
	}
	
	/**
	 * Creates a new instance of {@link InvalidEventDataException}.
	 * 
	 * @param throwable cause
	 */
	public InvalidEventDataException(Throwable throwable)
	{
		super(throwable);
	}
}
