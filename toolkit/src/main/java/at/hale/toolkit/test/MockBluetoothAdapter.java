package at.hale.toolkit.test;

import at.hale.toolkit.BluetoothAdapterProvider;
import at.hale.toolkit.BluetoothDeviceProvider;
import at.hale.toolkit.HaleDevice;
import at.hale.toolkit.Log;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("javadoc")
/**
 * This Adapter represents the access point to the mocked (simulated)
 * Bluetooth device.
 *
 */
public class MockBluetoothAdapter implements BluetoothAdapterProvider
{
	/**
	 * Devices are kept per address so that repeated lookups return the same instance together with
	 * its simulated state.
	 */
	private final Map<String, MockBluetoothDevice> mMbds = new HashMap<String, MockBluetoothDevice>(); 
	
	public MockBluetoothAdapter()
	{
		// Nothing to do			
	}

	@Override
	public boolean cancelDiscovery()
	{
		Log.d("Bluetooth discovery canceled.");
		
		// Always reports success, because no discovery state is tracked.
		return true;
	}
	
	@Override
	public BluetoothDeviceProvider getRemoteDevice(final String address)
	{
		// The device is created on the first request, and later calls with the same address return
		// that instance.
		if (!mMbds.containsKey(address))
		{
			mMbds.put(address, new MockBluetoothDevice(address));
		}
		
		return mMbds.get(address);
	}
	
	/**
	 * Simulates the sending of taxi response data the mobile device has received.
	 * 
	 * @param address device address
	 * @param rawData the raw data to send
	 */
	public void mockData(final String address, final String rawData)
	{
		// getRemoteDevice must have been called for this address first, otherwise the lookup
		// yields null and a NullPointerException follows. The same applies to every setter below.
		mMbds.get(address).mockData(rawData);
	}
	
	/**
	 * Sets the response echo mode of the simulated device.
	 * 
	 * @param address device address
	 * @param enabled enable or disable echo
	 */
	public void setEcho(final String address, final boolean enabled)
	{
		mMbds.get(address).setEcho(enabled);
	}
	
	/**
	 * Force the device to refuse connection.
	 * 
	 * @param address device address
	 * @param flag if true, fails the connection
	 */
	public void setFailSocketConnection(final String address, final boolean flag)
	{
		// The device reads this flag on each socket creation, so it affects the next connection
		// attempt, not an existing socket.
		mMbds.get(address).failSocketConnection = flag;
	}
	
	/**
	 * Sets the firmware generation of the simulated device.
	 * 
	 * @param address device address
	 * @param enabled if true, simulates old firmware
	 */
	public void setOldFirmware(final String address, final boolean enabled)
	{
		mMbds.get(address).setOldFirmware(enabled);
	}
	
	/**
	 * Simulates the printer out of paper state.
	 * 
	 * @param address device address
	 * @param enabled status
	 */
	public void setOutOfPaper(final String address, final boolean enabled)
	{
		mMbds.get(address).setOutOfPaper(enabled);
	}

	/**
	 * Sets the character set of the simulated printer.
	 * 
	 * @param address device address
	 * @param charset charset name
	 */
	public void setPrinterCharset(final String address, final String charset)
	{
		mMbds.get(address).setPrinterCharset(charset);
	}

	/**
	 * Sets the "last stored trip" of the simulated device.
	 * 
	 * @param address device address
	 * @param trip text of last stored trip
	 */
	public void setStoredTrip(final String address, final String trip)
	{
		mMbds.get(address).setStoredTrip(trip);
	}

	/**
	 * Set the taxi status for the simulation taxi.
	 * 
	 * @param address device address
	 * @param status taxi status
	 */
	public void setTaxiStatus(final String address, final HaleDevice.Status status)
	{
		mMbds.get(address).setTaxiStatus(status);
	}
}
