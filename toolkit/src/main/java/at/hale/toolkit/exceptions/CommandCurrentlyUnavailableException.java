package at.hale.toolkit.exceptions;

/**
 * Checked exception: because it extends Exception, every caller must catch or declare it.
 */
public class CommandCurrentlyUnavailableException extends Exception
{
	/**
	 * Keep this value unchanged, or previously serialized instances will fail to deserialize.
	 */
	private static final long serialVersionUID = 3920476181125316917L;
	
	/**
	 * Creates a new instance of {@link CommandCurrentlyUnavailableException}.
	 */
	public CommandCurrentlyUnavailableException()
	{
		super();
	}
}
