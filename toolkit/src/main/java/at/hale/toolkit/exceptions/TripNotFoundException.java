package at.hale.toolkit.exceptions;

/**
 * Checked exception: because it extends Exception, every caller must catch or declare it.
 */
public class TripNotFoundException extends Exception
{
	/**
	 * Keep this value unchanged, or previously serialized instances will fail to deserialize.
	 */
	private static final long serialVersionUID = 5548721638241598156L;
	
	/**
	 * Creates a new instance of {@link TripNotFoundException}.
	 */
	public TripNotFoundException()
	{
		super();
	}
	
	/**
	 * Creates a new instance of {@link TripNotFoundException}.
	 * 
	 * @param detailMessage exception detail message
	 */
	public TripNotFoundException(String detailMessage)
	{
		super(detailMessage);
	}
	
	/**
	 * Creates a new instance of {@link TripNotFoundException}.
	 * 
	 * @param detailMessage exception detail message
	 * @param throwable cause
	 */
	public TripNotFoundException(String detailMessage, Throwable throwable)
	{
		super(detailMessage, throwable);
	}
	
	/**
	 * Creates a new instance of {@link TripNotFoundException}.
	 * 
	 * @param throwable cause
	 */
	public TripNotFoundException(Throwable throwable)
	{
		super(throwable);
	}
}
