package at.hale.toolkit.exceptions;

/**
 * Checked exception: because it extends Exception, every caller must catch or declare it.
 */
public class NotYetConnectedException extends Exception
{
	/**
	 * Keep this value unchanged, or previously serialized instances will fail to deserialize.
	 */
	private static final long serialVersionUID = 1725163117254419950L;

	/**
	 * Creates a new instance of {@link NotYetConnectedException}.
	 */
	public NotYetConnectedException()
	{
		super();
	}
	
	/**
	 * Creates a new instance of {@link NotYetConnectedException}.
	 * 
	 * @param detailMessage exception detail message
	 */
	public NotYetConnectedException(String detailMessage)
	{
		super(detailMessage);
	}
	
	/**
	 * Creates a new instance of {@link NotYetConnectedException}.
	 * 
	 * @param detailMessage exception detail message
	 * @param throwable cause
	 */
	public NotYetConnectedException(String detailMessage, Throwable throwable)
	{
		super(detailMessage, throwable);
	}
	
	/**
	 * Creates a new instance of {@link NotYetConnectedException}.
	 * 
	 * @param throwable cause
	 */
	public NotYetConnectedException(Throwable throwable)
	{
		super(throwable);
	}
}
