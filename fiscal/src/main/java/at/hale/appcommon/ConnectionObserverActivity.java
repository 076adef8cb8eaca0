/*
 * Keeps a clickable connection-status label and icon in step with the Bluetooth adapter and the
 * printer connection. Updates come from system adapter-state broadcasts and from ClosedEvent and
 * ConnectedEvent on the EventBus. Each update passes through setConnectionStatus, which sets the
 * text and colour and stores the status that onClick later reads. The receiver and the bus
 * subscription live only between onStart and onStop. A subclass supplies the printer MAC and the
 * settings screen.
 */
package at.hale.appcommon;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import at.hale.appcommon.event.CloseEvent;
import at.hale.appcommon.event.ClosedEvent;
import at.hale.appcommon.event.ConnectEvent;
import at.hale.appcommon.event.ConnectedEvent;
import at.hale.appcommon.event.FetchConnectionStatusEvent;

import com.netzarchitekten.tools.Resources;

import de.greenrobot.event.EventBus;

public abstract class ConnectionObserverActivity extends Activity implements View.OnClickListener {
    protected final EventBus mEb = EventBus.getDefault();
    /**
     * Takes no state from the intent extras; on each adapter change it reads the current status
     * again from Bluetooth.getStatus.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                setConnectionStatus(Bluetooth.getStatus());
            }
        }
    };
    private TextView mConnectionStateTv;
    private ImageView mConnectionStateIv;
    protected Resources mResources;
    // colors
    private int mRed;
    private int mGreen;

    /**
     * Holds the already corrected status, so an ON without a MAC is stored as UNCONFIGURED. It is
     * null until setConnectionStatus first runs.
     */
    protected Bluetooth.Status mConnectionStatus;

    /**
     * Only request code Bluetooth.REQUEST_ENABLE is handled here; results for any other code leave
     * the shown status unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // result of the bluetooth enable request
        if (requestCode == Bluetooth.REQUEST_ENABLE) {
            Bluetooth.Status result;
            // OK posts ConnectEvent and shows ON, which becomes UNCONFIGURED without a printer
            // MAC; any other result posts CloseEvent and shows OFF.
            if (resultCode == Activity.RESULT_OK) {
                mEb.post(new ConnectEvent());
                result = Bluetooth.Status.ON;
            } else {
                mEb.post(new CloseEvent());
                result = Bluetooth.Status.OFF;
            }
            setConnectionStatus(result);
        }
    }

    @Override
    public void onClick(View v) {
        // Both views act the same. OFF asks to turn Bluetooth on, UNCONFIGURED opens the
        // subclass's settings, and every other status is ignored.
        if (mConnectionStateTv.equals(v) || mConnectionStateIv.equals(v)) {
            switch (mConnectionStatus) {
                case OFF:
                    Bluetooth.enable(this);
                    break;
                case UNCONFIGURED:
                    gotoSettings();
                    break;
                default:
                    //connecting, connected, no bluetooth
                    // nothing to do
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both colours are resolved once here and reused by each setConnectionStatus call.
        mResources = new Resources(this);
        // colors
        mRed = mResources.getColor(R.color.red);
        mGreen = mResources.getColor(R.color.green);

        // listen on clicks
        mConnectionStateTv = findViewById(R.id.connection_state);
        // The subclass must set a content view holding both ids before this runs; otherwise
        // findViewById yields null and setOnClickListener fails.
        mConnectionStateTv.setOnClickListener(this);
        mConnectionStateIv = findViewById(R.id.connection_state_image);
        mConnectionStateIv.setOnClickListener(this);

        // auto-enable bluetooth if off.
        if (Bluetooth.getStatus() == Bluetooth.Status.OFF) {
            // Checked once per creation, not on every resume.
            Bluetooth.enable(this);
        }
    }

    /**
     * A closed connection can leave the adapter on or off, so the status is read again rather than
     * assumed.
     */
    public void onEvent(ClosedEvent event) {
        setConnectionStatus(Bluetooth.getStatus());
    }

    /**
     * CONNECTED bypasses the MAC check, because the correction applies only to ON.
     */
    public void onEvent(ConnectedEvent event) {
        setConnectionStatus(Bluetooth.Status.CONNECTED);
    }

    @Override
    protected void onResume() {
        // The status fetch is posted before the connect request on every resume, so the views are
        // refreshed first.
        super.onResume();
        // ask for current connection status ...
        mEb.post(new FetchConnectionStatusEvent());

        // ... and request a connection
        mEb.post(new ConnectEvent());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with onStop, so events posted while the activity is stopped do not reach it.
        this.registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        mEb.register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        this.unregisterReceiver(mReceiver);
        mEb.unregister(this);
    }

    protected abstract void gotoSettings();

    /**
     * ON with getTpdMac() null becomes UNCONFIGURED, red, "Set up printer". ON with a MAC falls to
     * the default branch, red, "disconnected". Only CONNECTED is green. Returns the corrected
     * status.
     */
    protected Bluetooth.Status setConnectionStatus(final Bluetooth.Status status) {
        Bluetooth.Status correctedStatus = status;
        if (status == Bluetooth.Status.ON && getTpdMac() == null) {
            correctedStatus = Bluetooth.Status.UNCONFIGURED;
        }
        mConnectionStatus = correctedStatus;

        int color, text;
        if (mConnectionStatus != Bluetooth.Status.CONNECTED) {
            color = mRed;
            switch (mConnectionStatus) {
                case OFF:
                    text = R.string.Turn_on_Bluetooth_;
                    break;
                case UNCONFIGURED:
                    text = R.string.Set_up_printer_;
                    break;
                case NONE:
                    text = R.string.Need_Bluetooth_;
                    break;
                default:
                    text = R.string.disconnected;
                    break;
            }
        } else {
            color = mGreen;
            text = R.string.connected;
        }
        mConnectionStateTv.setText(text);
        mConnectionStateTv.setTextColor(color);
        mConnectionStateIv.setColorFilter(color);

        return mConnectionStatus;
    }

    /**
     * can be used to differ between a connected printer and configured printer.
     *
     * @return the printer's bluetooth/MAC address - or null if not configured.
     */
    protected abstract String getTpdMac();
}
