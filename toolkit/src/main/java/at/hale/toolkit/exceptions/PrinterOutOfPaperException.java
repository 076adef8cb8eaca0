package at.hale.toolkit.exceptions;

/**
 * Checked exception: because it extends Exception, every caller must catch or declare it.
 */
public class PrinterOutOfPaperException extends Exception
{
	/**
	 * Keep this value unchanged, or previously serialized instances will fail to deserialize.
	 */
	private static final long serialVersionUID = -1508832640719337154L;
	
	/**
	 * Creates a new instance of {@link PrinterOutOfPaperException}.
	 */
	public PrinterOutOfPaperException()
	{
		super();
	}
}
