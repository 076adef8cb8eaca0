/*
 * Shows the meter-off screen with only a logout button, wired through the hosting activity.
 * Instead of its own interface, it reuses GpsOffFragment's GPSOffInterface, which onAttach
 * requires the activity to implement, and a logout press calls onGPSLogoutSelected on it.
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

import androidx.fragment.app.Fragment;

public class MeterOffFragment extends Fragment
{
	/**
	 * Set in onAttach. onCreateView's click handler relies on it, so the fragment must be attached
	 * before the button is pressed.
	 */
	private GpsOffFragment.GPSOffInterface callback; 
	private static final String TAG = "MeterOffFragment";

	
	
	public MeterOffFragment()
	{
	}


	/**
	 * On create view
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		View 	rootView = inflater.inflate(R.layout.fragment_meter_off, container, false);

		Log.d(TAG, "onCreateView()");

        

		Button btnLogout = rootView.findViewById(R.id.btnLogout);
		
		btnLogout.setOnClickListener(new View.OnClickListener()			
		{
			@Override
			public void onClick(View view)
			{
				callback.onGPSLogoutSelected();
			}
		});
		
		return rootView;
	}

	
    @Override
    public void onAttach(Activity activity) 
    {
        super.onAttach(activity);

        // check if the containing Activity has implemented the Callback interface
        try 
        {
            // A host without the interface fails here at attach time rather than on the logout
            // press.
            callback = (GpsOffFragment.GPSOffInterface)activity;
        } 
        catch (ClassCastException e) 
        {
            throw new ClassCastException(activity.toString() + " must implement GPSOffInterface");
        }
    }

}
