/*
 * Lists nearby Bluetooth devices of the two recognised kinds and returns the chosen one to the
 * caller. A scan first asks to enable the adapter if needed, then clears the list, adds bonded
 * devices and starts discovery; the broadcast receiver adds each found device and stops the
 * spinner when discovery ends. Devices whose names match neither pattern are dropped, and a
 * repeated MAC updates its row instead of adding one. Tapping a row finishes with the MAC, name
 * and type as result extras.
 */
package at.hale.fiscalslovenia;

import android.app.ActionBar;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import at.hale.appcommon.Bluetooth;

import com.netzarchitekten.tools.AnimatedMenuItem;
import com.netzarchitekten.tools.ListAdapterHelper;

import java.util.HashMap;
import java.util.Map;

public class BluetoothScanActivity extends ListActivity {
  /**
   * Keys shared by the list rows and the extras of the result intent.
   */
  public static final String MAC = "MAC";
  public static final String DEVICE_NAME = "DEVICE_NAME";
  public static final String DEVICE_TYPE = "DEVICE_TYPE";
  /**
   * Row-only key; the signal text is shown but never returned.
   */
  private static final String SIGNAL_STRENGTH = "SIGNAL_STRENGTH";

  private TextView mEmptyTv;
  
  private ListAdapterHelper mLah;

  private AnimatedMenuItem mScanAmi;

  private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      
      // When discovery finds a device
      if (BluetoothDevice.ACTION_FOUND.equals(action)) {
        // Get the BluetoothDevice object from the Intent
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        // RSSI is read as a short only when the extra exists; without it the row shows no signal
        // text.
        final Integer rssi = intent.hasExtra(BluetoothDevice.EXTRA_RSSI)?Integer.valueOf(intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE)):null;
        
        addDevice(device, rssi);
        
      // When discovery is finished, stop the scan indication
      } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
        finishDiscovery();
      }
    }
  };

  private void addDevice(BluetoothDevice device, Integer rssi) {
    final String name = device.getName();
    // Unnamed devices cannot be matched against the name patterns, so they are skipped.
    if (name == null) return;
  
    Bluetooth.Type type = null;
    // The Bixolon pattern is tested first, so a name matching both patterns is typed BIXOLON.
    if (Bluetooth.sBixolonPattern.matcher(name).matches()) {
      type = Bluetooth.Type.BIXOLON;
    } else if (Bluetooth.sTpdPattern.matcher(name).matches()) {
      type = Bluetooth.Type.HALE;
    }
    if (type == null) return;
    
    // Bonded devices passed in from startDiscovery have no RSSI and get an empty string here.
    final String rssiS = (rssi == null)?"":getString(R.string.RSSI_dBm, rssi);
    final String mac = device.getAddress();
    
    // Update an already listed device, otherwise add it.
    boolean found = false;
    for (HashMap<String, String> item: mLah.data) {
      // Rows are matched by MAC; for example a bonded device later found by discovery keeps its
      // single row and gains signal text.
      if (!item.get(MAC).equals(mac)) continue;
      item.put(DEVICE_NAME, name);
      item.put(SIGNAL_STRENGTH, rssiS);
      item.put(DEVICE_TYPE, type.name());
      found = true;
      break;
    }
    
    if (!found) {
      // Values follow the key order given to the adapter in onCreate: name, MAC, signal, type.
      mLah.add(new String[] {name, mac, rssiS, type.name()});
    }

    // Apply the changes.
    mLah.commit();
  }

  private void finishDiscovery() {
    if (mScanAmi != null) {
      mScanAmi.stopAnimation();
    }

    // The empty view now reports that nothing was found; it is only visible while the list has no
    // rows.
    mEmptyTv.setText(R.string.No_printer_found_);
  }
  
  private void startDiscovery() {
    // Without a Bluetooth adapter nothing happens.
    if (Bluetooth.adapter == null)  return;
    
    if (!Bluetooth.adapter.isEnabled()) {
      // The scan stops here; onActivityResult starts it again for a REQUEST_ENABLE result with
      // RESULT_OK.
      Bluetooth.enable(this);
      return;
    }
    
    if (mScanAmi != null) {
      mScanAmi.startAnimation();
    }
    mEmptyTv.setText(R.string.Scanning_for_HALE_printers_);
  
    // Clearing first drops rows from a previous scan before the bonded devices are added again.
    mLah.clear();
    mLah.commit();

    for (BluetoothDevice device: Bluetooth.adapter.getBondedDevices()) {
      addDevice(device, null);
    }
      
    // A discovery already running is left alone; its found events still reach addDevice.
    if (!Bluetooth.adapter.isDiscovering()) {
      // Request discover from BluetoothAdapter
      Bluetooth.adapter.startDiscovery();
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only the result for request code Bluetooth.REQUEST_ENABLE with RESULT_OK starts a scan.
    if (requestCode != Bluetooth.REQUEST_ENABLE) return;
    if (resultCode != RESULT_OK) return;
    
    startDiscovery();
  }


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_bluetooth_scan);

    final ActionBar actionBar = getActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
    }

    // Initialize the list adapter for found devices
    mLah = 
        new ListAdapterHelper(this, R.layout.list_item_bluetooth_device, new String[] {DEVICE_NAME, MAC, SIGNAL_STRENGTH, DEVICE_TYPE}, new int[]{R.id.device_name, R.id.device_mac, R.id.device_signal});
    setListAdapter(mLah.adapter);

    // Register for broadcasts when a device is discovered
    final IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
    filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
    // Registered before the first scan so no found or finished broadcast is missed; onDestroy
    // unregisters it.
    registerReceiver(mReceiver, filter);

    // Must be assigned before startDiscovery, which writes the scanning text into it.
    mEmptyTv = (TextView)findViewById(android.R.id.empty);

    startDiscovery();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflates only once; a repeated call with the item present keeps the existing
    // AnimatedMenuItem.
    if (menu.findItem(R.id.action_scan) == null) {
      getMenuInflater().inflate(R.menu.bluetooth_scan, menu);
      mScanAmi = new AnimatedMenuItem(this, menu, R.id.action_scan);
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // Unregister broadcast listeners
    unregisterReceiver(mReceiver);

    // Stop a scan that is still running
    if (Bluetooth.adapter != null) {
      // Discovery runs on the shared adapter, so it is cancelled here instead of outliving the
      // screen.
      Bluetooth.adapter.cancelDiscovery();
    }
  }
  
  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    super.onListItemClick(l, v, position, id);

    final Map<String,?> item = mLah.getItem(position);
    final String mac = (String)item.get(MAC);
    // A row without a MAC returns RESULT_CANCELED instead of partial data.
    if (mac == null) {
      setResult(RESULT_CANCELED);
    } else {
      final Intent data = new Intent();
      data.putExtra(MAC, mac);
      data.putExtra(DEVICE_NAME, (String)item.get(DEVICE_NAME));
      data.putExtra(DEVICE_TYPE, (String)item.get(DEVICE_TYPE));
      setResult(RESULT_OK, data);
    }
    
    finish();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // Up navigation closes the screen without setting a result, so the caller sees
      // RESULT_CANCELED.
      case android.R.id.home:
        finish();
        return true;

      case R.id.action_scan:
        startDiscovery();
        return true;

      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // The scan action is disabled without an adapter; a discovery still running restarts the
    // spinner, for example after the menu is rebuilt.
    mScanAmi.get().setEnabled(Bluetooth.adapter != null);
    
    if (Bluetooth.adapter != null && Bluetooth.adapter.isDiscovering()) {
      if (mScanAmi != null) {
        mScanAmi.startAnimation();
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }
}
