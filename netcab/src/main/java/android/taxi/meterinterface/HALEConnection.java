/*
 * Keeps one shared HALE Printer connection in static fields and reads the taximeter status from
 * it. initializeAndRun must come first: it stores the Context and reply Messenger that the other
 * methods use. It then either schedules a status read on an existing connection, or turns
 * Bluetooth on and runs connectToHALE. connectToHALE picks the first paired device whose name
 * starts with the first configured printer prefix and builds a Printer for its address.
 * getTpdTaximeterStatus turns the device's status into a localized text and prints it on the same
 * device through print, and onHALEDestroy closes the link.
 */
package android.taxi.meterinterface;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.taxi.AndroidTaxiActivity;
import android.taxi.R;
import android.taxi.model.Model;
import android.taxi.util.NetCabSettings;

import at.hale.toolkit.HaleDevice;
import at.hale.toolkit.PrintJob;
import at.hale.toolkit.Printer;
import at.hale.toolkit.exceptions.NotYetConnectedException;

import java.util.Set;

public class HALEConnection {
	
	private static Printer haletpd;
	static Context service;

	private static Messenger mServiceResponse;

	/**
	 * Volatile because the status is written by whichever thread runs getTpdTaximeterStatus,
	 * including the delayed Handler callback.
	 */
	private static volatile HaleDevice.Status m_tpdStatus;
	
	public static void initializeAndRun(Context context, Messenger messenger) {

		service = context;
		mServiceResponse = messenger;
		if (haletpd != null && haletpd.isConnected()) {			
			// new Handler() binds to the calling thread's Looper, so this must be called on a
			// thread that has one; the status read then runs on that thread 3000 ms later.
			Handler handler = new Handler();
			handler.postDelayed(() -> getTpdTaximeterStatus(), 3000);
		} else {
			if(!getBluetoothAdapter().isEnabled()){
				getBluetoothAdapter().enable(); // Turn the bluetooth on
			}
			// Clearing the old instance lets connectToHALEBluetooth build a fresh Printer, since
			// it does nothing while one is set.
			haletpd = null;
			connectToHALE();
		}
	}

	public static void connectToHALE () {
		BluetoothDevice dev = getBluetoothDevice(getBluetoothAdapter());
		if (dev != null)
			connectToHALEBluetooth(dev.getAddress());
	}

	public static void connectToHALEBluetooth(String bluetoothAddress){

        // A null address or an existing Printer leaves the state as it is. If the constructor
        // rejects the address, haletpd stays null and the next initializeAndRun tries again.
        if(bluetoothAddress != null && haletpd == null){
            try {
                haletpd = new Printer(service, bluetoothAddress);
			} catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
	}
	
	public  static void getTpdTaximeterStatus () {

		if (haletpd != null && haletpd.isConnected()) {
			 m_tpdStatus = haletpd.getTaxiStatus();
			
			if (m_tpdStatus != null) {
				// FOR_HIRE, STOPPED and HIRED map to their own strings; any other non-null status
				// prints the unknown text, and a null status prints nothing.
				if (m_tpdStatus == HaleDevice.Status.FOR_HIRE)
					print(service.getString(R.string.status_free)); 
				else if (m_tpdStatus == HaleDevice.Status.STOPPED)
					print(service.getString(R.string.status_stopped));
				else if(m_tpdStatus == HaleDevice.Status.HIRED){
					print(service.getString(R.string.status_busy));
				}
				else
					print(service.getString(R.string.status_unknown));
			}

		}

	}
	// Private static methods for BT connectivity

	private static BluetoothDevice getBluetoothDevice(BluetoothAdapter btAdapter) {
		Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();
		BluetoothDevice btPrinter = null;
		// The iteration order of the bonded-device set decides which device is picked when several
		// names match; null comes back when none does.
		if (pairedDevices.size() > 0) {
			for (BluetoothDevice dev : pairedDevices) {
				if(isDeviceValid(dev)) 
					return dev;
			}
		}

		return btPrinter;
	}
	
	private static BluetoothAdapter getBluetoothAdapter() {
		BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
		if(btAdapter == null) {
			return null;
		}
		if(!btAdapter.isEnabled()) {
			// Bluetooth is switched on here only while the driver is neither logged out nor
			// unavailable, or when the force-connection setting is on; otherwise the adapter is
			// returned still disabled.
			if(Model.getDriverState() != Model.DriverState.LoggedOut &&
					Model.getDriverState() != Model.DriverState.Unavailable)
				btAdapter.enable(); // Turn the bluetooth on
			else if(NetCabSettings.getForceBluetoothConnection())
				// If the force bluetooth connectivity config is set
				// turn the bluetooth on.
				btAdapter.enable();
		}
		return btAdapter;
	}


	private static boolean isDeviceValid(BluetoothDevice device) {
		String btDeviceName = device.getName();
		if(btDeviceName == null)
			return false;
		btDeviceName = btDeviceName.toUpperCase();
    	// Only the first entry of PRINTER_NAMES is checked against the upper-cased name, and a
    	// match shows a toast that relies on service already being set.
    	if(btDeviceName.startsWith(NetCabSettings.PRINTER_NAMES[0])) {
			AndroidTaxiActivity.toast("Connecting to: "+ btDeviceName, service);
			return true;
		}

		return false;
	}

	

	public static void PrinterConnected() {
		getTpdTripData();
	}
	
	public static void PrinterDisconnected() {
	}

	public static void getTpdTripData() {
		if (haletpd != null) {
			haletpd.isConnected();
		}

	}

	private static void print(String text) {
		Message mess = Message.obtain(null,
					22);
		mess.replyTo = mServiceResponse;

		Bundle bundle = new Bundle();
		bundle.putParcelable("IssuerDetails",
				Model.getIssuerDetails());
		mess.setData(bundle);


		// The text reaches the device only while a connected Printer exists; otherwise the call
		// sends nothing to it.
		if (haletpd != null && haletpd.isConnected() == true) {
			PrintJob job = new PrintJob();
			job.append(text);
			try {
				haletpd.print(job);
			} catch (NotYetConnectedException e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * The Printer reference is kept after closing, and initializeAndRun replaces it whenever
	 * isConnected reports false.
	 */
	public static void onHALEDestroy(){
		//Closing hale connection if already connected.
		if (haletpd != null && haletpd.isConnected())
			haletpd.close();
	}
}
