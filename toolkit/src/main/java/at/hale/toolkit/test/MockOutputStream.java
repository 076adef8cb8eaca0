package at.hale.toolkit.test;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;

@SuppressWarnings("javadoc")
/**
 * The sending side of the simulated socket: every write becomes one entry
 * of the command queue that the simulated device, MockInputStream, answers.
 *
 */
public class MockOutputStream extends OutputStream
{
	private final LinkedList<String> mCommandQueue;
	
	public MockOutputStream(final LinkedList<String> commandQueue)
	{
		mCommandQueue = commandQueue;
	}

	@Override
	public void write(final int oneByte)
	{
		write(new byte[] { (byte) oneByte }, 0, 1);
	}

	@Override
	public void write(final byte[] buffer, final int offset, final int count)
	{
		// ISO-8859-1 keeps each byte as one character of the same value.
		synchronized (mCommandQueue)
		{
			mCommandQueue.add(new String(buffer, offset, count, StandardCharsets.ISO_8859_1));
		}
	}
}
