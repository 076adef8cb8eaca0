package at.hale.toolkit.exceptions;

/**
 * Checked exception: because it extends Exception, every caller must catch or declare it.
 */
public class IncompleteTripException extends Exception
{
	/**
	 * Keep this value unchanged, or previously serialized instances will fail to deserialize.
	 */
	private static final long serialVersionUID = -6235471819504127630L;
	
	/**
	 * Creates a new instance of {@link IncompleteTripException}.
	 * 
	 * @param detailMessage exception detail message
	 */
	public IncompleteTripException(String detailMessage)
	{
		super(detailMessage);
	}
}
