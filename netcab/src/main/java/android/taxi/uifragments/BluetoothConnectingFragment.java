/*
 * Shows the screen used while Bluetooth connects. Its logout button calls
 * onBluetoothLogoutSelected on the host activity, which onAttach casts to
 * BluetoothFragmentInterface, so the host must implement it.
 */
package android.taxi.uifragments;

import android.app.Activity;
import android.os.Bundle;
import android.taxi.R;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

public class BluetoothConnectingFragment extends Fragment {

	private BluetoothFragmentInterface bluetoothLogoutCallback;
	private Button btnLogout;
	private LinearLayout llBluetoothLogout;
	private static final String TAG = "BTConnectingFragment";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_bluetooth, container, false);
		llBluetoothLogout = (LinearLayout) view.findViewById(R.id.llBluetoothLogout);
		btnLogout = (Button) view.findViewById(R.id.btnLogout);

		// The listener uses the callback set in onAttach, which runs before the view is created.
		btnLogout.setOnClickListener((View v) -> {
			Log.d(TAG, "llLoginChangeTheme onClick");
			bluetoothLogoutCallback.onBluetoothLogoutSelected();
		});

		return view;
	}

	/**
	 * Implemented by the host activity; its one method is called on each logout press.
	 */
	public interface BluetoothFragmentInterface {
		void onBluetoothLogoutSelected();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			bluetoothLogoutCallback = (BluetoothFragmentInterface) activity;
		} catch (ClassCastException e) {
			// A host without the interface fails at attach time, and the activity's name is added
			// to the message.
			throw new ClassCastException(activity.toString() + " must implement BluetoothFragmentInterface");
		}
	}

}
