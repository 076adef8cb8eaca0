/*
 * Simulates a Bluetooth device for tests by holding printer settings (firmware generation, power,
 * echo, out-of-paper, taxi status and stored trip) and copying them into each new
 * MockBluetoothSocket that either socket factory method creates. Each setter stores its value and
 * forwards it to the current socket if one exists, so settings carry over to later connections.
 * The socket's input stream calls onEchoChange and onPowerChange to write changes back into that
 * state. Only the address and the failure flag go through a Parcel.
 */
package at.hale.toolkit.test;

import android.os.Parcel;
import android.os.Parcelable;

import at.hale.toolkit.BluetoothDeviceProvider;
import at.hale.toolkit.BluetoothSocketProvider;
import at.hale.toolkit.HaleDevice;
import at.hale.toolkit.Log;

import java.io.IOException;
import java.util.UUID;

@SuppressWarnings("javadoc")
/**
 * Simulate the device and when connected, the socket.
 *
 */
public class MockBluetoothDevice implements BluetoothDeviceProvider,
	Parcelable, MockInputStream.OnEchoChangeListener, MockInputStream.OnPowerChangeListener
{
	/**
	 * Rebuilds a device by reading the address string and then the failure flag (1 means true), in
	 * the order writeToParcel writes them; every other setting starts at its default.
	 */
	public final static Parcelable.Creator<MockBluetoothDevice> CREATOR
		= new Parcelable.Creator<MockBluetoothDevice>()
	{
		@Override
		public MockBluetoothDevice createFromParcel(final Parcel source)
		{
			MockBluetoothDevice mbd = new MockBluetoothDevice(source.readString());
			mbd.failSocketConnection = source.readInt() == 1 ? true : false;
			
			return mbd;
		}

		@Override
		public MockBluetoothDevice[] newArray(final int size)
		{
			return new MockBluetoothDevice[size];
		}
	};

	private final String mAddress;
	private MockBluetoothSocket mMbs;
	private String mStoredTrip;
	
	/**
	 * When true, both socket factory methods throw IOException instead of creating a socket;
	 * MockBluetoothAdapter assigns this field directly.
	 */
	public boolean failSocketConnection = false;

	private boolean mHasOldFirmware = true;
	/**
	 * Power value given to each new socket, replaced whenever the input stream reports a change
	 * through onPowerChange.
	 */
	private String mPower = "4";
	private boolean mEcho = false;
	private boolean mOutOfPaper = false;
	private HaleDevice.Status mStatus = HaleDevice.Status.FOR_HIRE;

	public MockBluetoothDevice(final String address)
	{
		mAddress = address;
		
		Log.d("Bluetooth device with address \"%s\" created.", address);
	}

	@Override
	public BluetoothSocketProvider createInsecureRfcommSocketToServiceRecord(
			final UUID uuid) throws IOException
	{
		if (failSocketConnection)
		{
			throw new IOException("Simulated connection failure on insecure socket.");
		}
		
		Log.d("Insecure RF communcation socket for bluetooth device \"%s\" with %s firmware created.",
				mAddress, mHasOldFirmware ? "old" : "new");
		
		// Replaces any earlier socket, so only the newest one receives later setter calls and mock
		// data.
		mMbs = new MockBluetoothSocket(this, this);
		
		mMbs.setOldFirmware(mHasOldFirmware);
		mMbs.setPower(mPower);
		mMbs.setTaxiStatus(mStatus);
		
		// The stored trip is only pushed once set, leaving the socket's own default otherwise.
		if (mStoredTrip != null)
		{
			mMbs.setStoredTrip(mStoredTrip);
		}

		mMbs.setEcho(mEcho);
		mMbs.setOutOfPaper(mOutOfPaper);
		
		return mMbs;
	}

	@Override
	public BluetoothSocketProvider createRfcommSocketToServiceRecord(
			final UUID uuid) throws IOException
	{
		if (failSocketConnection)
		{
			throw new IOException("Simulated connection failure on secure socket.");
		}
		
		Log.d("RF communcation socket for bluetooth device \"%s\" with %s firmware created.",
				mAddress, mHasOldFirmware ? "old" : "new");
		
		mMbs = new MockBluetoothSocket(this, this);
		
		mMbs.setOldFirmware(mHasOldFirmware);
		mMbs.setPower(mPower);
		mMbs.setTaxiStatus(mStatus);
		
		if (mStoredTrip != null)
		{
			mMbs.setStoredTrip(mStoredTrip);
		}

		mMbs.setEcho(mEcho);
		mMbs.setOutOfPaper(mOutOfPaper);
		
		return mMbs;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public String getAddress()
	{
		return mAddress;
	}

	public void mockData(String rawData)
	{
		// Data sent before any socket has been created is dropped.
		if (mMbs != null)
		{
			mMbs.mockData(rawData);
		}
	}
	
	@Override
	public void onEchoChange(final boolean enabled)
	{
		mEcho = enabled;
	}

	@Override
	public void onPowerChange(final String voltage)
	{
		mPower = voltage;
	}
	
	public void setEcho(boolean enabled)
	{
		mEcho = enabled;
		
		if (mMbs != null)
		{
			mMbs.setEcho(enabled);
		}
	}

	public void setOldFirmware(boolean enabled)
	{
		mHasOldFirmware = enabled;
		
		if (mMbs != null)
		{
			mMbs.setOldFirmware(enabled);
		}
	}
	
	public void setOutOfPaper(boolean enabled)
	{
		mOutOfPaper = enabled;
		
		if (mMbs != null)
		{
			mMbs.setOutOfPaper(enabled);
		}
	}
	
	/**
	 * The charset is not kept on the device, so it reaches only an existing socket and not one
	 * created later.
	 */
	public void setPrinterCharset(final String charset)
	{
		if (mMbs != null)
		{
			mMbs.setPrinterCharset(charset);
		}
	}
		
	public void setStoredTrip(final String simulatedData)
	{
		mStoredTrip = simulatedData;
		
		if (mMbs != null)
		{
			mMbs.setStoredTrip(mStoredTrip);
		}
	}

	public void setTaxiStatus(final HaleDevice.Status status)
	{
		mStatus = status;
		
		if (mMbs != null)
		{
			mMbs.setTaxiStatus(status);
		}
	}

	@Override
	public void writeToParcel(final Parcel dest,final int flags)
	{
		dest.writeString(mAddress);
		dest.writeInt(failSocketConnection ? 1 :0);
	}
}
