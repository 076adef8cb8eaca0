package at.hale.toolkit;

import at.hale.toolkit.exceptions.UnexpectedResponseException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeoutException;

/**
 * Returns the current taximeter software version.
 */
class TaximeterVersion extends CommandSequence {

	private final LinkedHashMap<String, String> mQueue = new LinkedHashMap<String, String>();

	TaximeterVersion() {
	}

	/**
	 * Executes this TaximeterVersion and returns the raw software version response of the taximeter.
	 * 
	 * @param in Input stream opened from the bluetooth socket
	 * @param out Output stream opened from the bluetooth socket
	 * @param brief No effect in this class
	 * @return Current software version of the taximeter as String
	 * @throws IOException Thrown with original IOException as cause.
	 */
	@Override
	String execute(final InputStream in, final OutputStream out, final boolean brief) throws IOException,
			UnexpectedResponseException, TimeoutException {

		// Cleared on each run so repeated executions send only this one command.
		mQueue.clear();
		mQueue.put(Commands.GET_TAXIMETER_VERSION, "**RESPONSE**");

		// Returns whatever processQueue yields for this single command; brief is ignored.
		return processQueue(mQueue, in, out);
	}
}
