/*
 * Shows the screen used while GPS is off, with a logout button and an optional manual button, and
 * passes both actions to the host activity through GPSOffInterface, which onAttach requires.
 * Whether the manual button appears, and what it does, is decided from NetCabSettings and
 * TaxiMeterInterface. It can set the taximeter straight to HiredManual or leave street pickup
 * handling to the activity.
 */
package android.taxi.uifragments;

import android.app.Activity;
import android.os.Bundle;
import android.taxi.R;
import android.taxi.meterinterface.SetMeterStatus;
import android.taxi.meterinterface.TaxiMeterInterface;
import android.taxi.util.NetCabSettings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

public class GpsOffFragment extends Fragment {
    private static final String TAG = "GpsOffFragment";

    private LinearLayout llGPSLogout;
    private Button btnLogout;
    private LinearLayout llGPSManual;
    private Button btnManual;

    // GPS off screen callback
    private GPSOffInterface gpsLogoutCallback;



    public interface GPSOffInterface {
        void onGPSLogoutSelected();
        void onStreetPickupMultipleCustomers();
        void onRequestStreetPickup();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_gps_off, container, false);

        llGPSLogout = (LinearLayout) view.findViewById(R.id.llGPSLogout);
        btnLogout = (Button) view.findViewById(R.id.btnLogout);
        btnLogout.setOnClickListener((View v) -> {
            Log.d(TAG, "llLoginChangeTheme onClick");
            gpsLogoutCallback.onGPSLogoutSelected();
        });

        llGPSManual = (LinearLayout) view.findViewById(R.id.llGPSManual);
        btnManual = (Button) view.findViewById(R.id.btnManual);
        // manual switch is offered in connection mode 2 or when the taximeter can be switched by hand
        if(NetCabSettings.getConnectionMode() != TaxiMeterInterface.CONNECTION_MANUAL
                && (!NetCabSettings.getEnableTaximeterManualSwitch() || TaxiMeterInterface.taximeterStatusAutomatized)) {
            llGPSManual.setVisibility(View.GONE);
        } else {
            llGPSManual.setVisibility(View.VISIBLE);
            btnManual.setOnClickListener((View v) -> {

                    // An enabled street-pickup request setting takes priority; otherwise a single
                    // customer per vehicle sets the meter here, and multiple customers go to the
                    // activity.
                    if (!NetCabSettings.getEnableRequestStreetPickup()) {
                        if (!NetCabSettings.getEnableMultipleCustomerPerVehicle()) {
                            TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.HiredManual);
                        } else {
                            gpsLogoutCallback.onStreetPickupMultipleCustomers();
                        }
                    } else {
                        gpsLogoutCallback.onRequestStreetPickup();
                    }


            });
        }

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Throws at attach time if the activity does not implement GPSOffInterface, so the
            // click handlers can call the callback without checks.
            gpsLogoutCallback = (GPSOffInterface) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement GPSOffInterface");
        }
    }
}
