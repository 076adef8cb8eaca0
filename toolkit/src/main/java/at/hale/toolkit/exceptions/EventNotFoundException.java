package at.hale.toolkit.exceptions;

/**
 * Checked exception: because it extends Exception, every caller must catch or declare it.
 */
public class EventNotFoundException extends Exception
{
	/**
	 * Keep this value unchanged, or previously serialized instances will fail to deserialize.
	 */
	private static final long serialVersionUID = -55193872462285566L;

	/**
	 * Creates a new instance of {@link EventNotFoundException}.
	 */
	public EventNotFoundException()
	{
		super();
	}
	
	/**
	 * Creates a new instance of {@link EventNotFoundException}.
	 * 
	 * @param detailMessage exception detail message
	 */
	public EventNotFoundException(String detailMessage)
	{
		super(detailMessage);
	}
	
	/**
	 * Creates a new instance of {@link EventNotFoundException}.
	 * 
	 * @param detailMessage exception detail message
	 * @param throwable cause
	 */
	public EventNotFoundException(String detailMessage, Throwable throwable)
	{
		super(detailMessage, throwable);
	}
	
	/**
	 * Creates a new instance of {@link EventNotFoundException}.
	 * 
	 * @param throwable cause
	 */
	public EventNotFoundException(Throwable throwable)
	{
		super(throwable);
	}
}
