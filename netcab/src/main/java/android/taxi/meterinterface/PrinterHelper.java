/*
 * Receives connect and close events from a HaleDevice, forwards each one to the matching static
 * handler in BluetoothConnection, and tracks the result in the connected flag.
 */
package android.taxi.meterinterface;

import android.content.Context;
import android.util.Log;

import at.hale.toolkit.HaleDevice;

public class PrinterHelper implements HaleDevice.OnConnectListener, HaleDevice.OnCloseListener {

	
	protected boolean connected = false;

	public PrinterHelper(Context context) {
	
	}

	@Override
	public void onConnect (HaleDevice device) {
		Log.i("Listen", "Printer connected");
		BluetoothConnection.PrinterConnected();
		// The flag changes only after the forwarded call returns, so that call still sees the
		// previous value.
		connected = true;
	}

	@Override
	public void onClose (HaleDevice device) {
		Log.i("Listen", "Printer disconnected");
		BluetoothConnection.PrinterDisconnected();
		connected = false;
	}

}
