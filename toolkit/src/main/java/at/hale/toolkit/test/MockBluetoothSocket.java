package at.hale.toolkit.test;

import at.hale.toolkit.BluetoothSocketProvider;
import at.hale.toolkit.HaleDevice;
import at.hale.toolkit.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;

@SuppressWarnings("javadoc")
/**
 * A socket is the actual connection from the mobile device to the
 * Bluetooth printer. Here, it's some kind of half-way thing between
 * a communication interface and a simulator for the printer.
 *
 */
public class MockBluetoothSocket implements BluetoothSocketProvider
{
	/**
	 * Static, so the streams of every socket in the process share this one queue, including the
	 * streams of sockets created earlier.
	 */
	private static final LinkedList<String> sCommandQueue = new LinkedList<String>();
	/**
	 * These streams belong to each instance, whatever the prefix suggests; only the queue is
	 * shared.
	 */
	private final MockInputStream sMis;
	private final MockOutputStream sMos;
	private boolean mConnected = false;
	
	public MockBluetoothSocket(final MockInputStream.OnEchoChangeListener elistener,
			final MockInputStream.OnPowerChangeListener plistener)
	{
		sMis = new MockInputStream(sCommandQueue);
		sMis.elistener = elistener;
		sMis.pListener = plistener;
		
		sMos = new MockOutputStream(sCommandQueue);
	}

	@Override
	public void close() throws IOException
	{
		Log.d("Bluetooth socket closed.");
		
		// Only the flag changes; the streams stay available whether the socket is connected or
		// not.
		mConnected = false;
	}

	@Override
	public void connect() throws IOException
	{
		Log.d("Bluetooth socket connected.");
		
		mConnected = true;
	}

	@Override
	protected void finalize()
	{
		try
		{
			super.finalize();
		}
		catch (Throwable e)
		{
			// NOP
		}
		
		// Drops the echo listener so a collected socket's stream stops calling back into the
		// device.
		sMis.elistener = null;
	}

	@Override
	public InputStream getInputStream() throws IOException
	{
		return sMis;
	}

	@Override
	public OutputStream getOutputStream() throws IOException
	{
		return sMos;
	}

	@Override
	public boolean isConnected()
	{
		Log.d("Bluetooth socket connection check: "
				+ (mConnected ? "connected" : "disconnected"));
		
		return mConnected;
	}
	
	/**
	 * Queues raw data to be delivered through the input stream.
	 * 
	 * @param rawData the raw data to send
	 */
	public void mockData(final String rawData)
	{
		// Characters outside 0x20 to 0x7F appear as dots in the log only, and rawData passes on
		// unchanged. A null rawData throws here.
		Log.d("Send \"%s\".", rawData.replaceAll("[^\\x20-\\x7f]" , "."));
		
		// The data is set before its marker is queued, so it is in place when the marker is read.
		// A second call before then overwrites the first data.
		sMis.rawData = rawData;
		sCommandQueue.add("test-SEND_DATA");
	}

	/**
	 * Sets the response echo mode of the simulated printer.
	 * 
	 * @param enabled enable or disable echo
	 */
	public void setEcho(final boolean enabled)
	{
		sMis.setEcho(enabled);
	}
	
	/**
	 * Sets the firmware generation of the simulated printer.
	 * 
	 * @param enabled if true, simulates old firmware
	 */
	public void setOldFirmware(final boolean enabled)
	{
		sMis.setOldFirmware(enabled);
	}

	/**
	 * Simulates the printer out of paper state.
	 * 
	 * @param enabled status
	 */
	public void setOutOfPaper(final boolean enabled)
	{
		sMis.setOutOfPaper(enabled);
	}

	/**
	 * Sets the power data reported by the simulated printer.
	 * 
	 * @param power power data
	 */
	public void setPower(final String power)
	{
		sMis.setPower(power);
	}
	
	/**
	 * Sets the character set of the simulated printer.
	 * 
	 * @param charset charset name
	 */
	public void setPrinterCharset(final String charset)
	{
		sMis.setPrinterCharset(charset);
	}

	/**
	 * Sets the "last stored trip" of the simulated device.
	 * 
	 * @param trip text of last stored trip
	 */
	public void setStoredTrip(final String trip)
	{
		sMis.setStoredTrip(trip);
	}

	/**
	 * Sets the {@link HaleDevice.Status} of the simulated device.
	 * 
	 * @param status the status
	 */
	public void setTaxiStatus(final HaleDevice.Status status)
	{
		sMis.setTaxiStatus(status);
	}
}
