package android.taxi.uifragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.taxi.R;
import android.taxi.model.Model;
import android.taxi.util.NetCabSettings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class OnPauseFragment extends Fragment 
{
	// The callback interface that all activities containing this fragment must implement
    public interface OnPauseFragmentInterface
    {
        public void onEndPause();
        public void onLogoutSelected(); 
      }
    
    private OnPauseFragmentInterface _callback; 
    
    private static final String TAG = "OnPauseFragment";
	
	private LinearLayout llOnPauseEnd;
	private LinearLayout llOnPauseLogout; 
	private Button btnLogout; 
	private Button btnEndPause; 
	private TextView tvAvailable;
	
	private TextView tvPauseTimer;
	/**
	 * Remaining pause time in milliseconds. The default 3600000 is one hour, and setTimerTime can
	 * overwrite it.
	 */
	public int timer = 3600000;
	private boolean tick = false;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tickRunnable = this::displayTime;
	
	public OnPauseFragment()
	{
	}
	

	//Changes time left from setTimerTime
	public void setTimerTime(int millis){
		timer = millis;
	}

	//Writes to pause timer text box time left
	public void displayTime(){

		timer = Math.max(0, timer);
		// Example: 125000 ms is 125 s, shown as "2:05".
		int seconds = timer/1000;
		int minutes = seconds/60;
		seconds = seconds%60;

		//Sets text to that
		if (seconds<10) {
			tvPauseTimer.setText(minutes + ":0" + seconds);
		}
		else{
			tvPauseTimer.setText(minutes + ":" + seconds);
		}

		//Decrements by 1 second, stopping at zero
		if (timer <= 0) {
			return;
		}
		timer = Math.max(0, timer - 1000);

		//If still ticking
		if(tick){
			// The next tick is posted to the main looper after 1000 ms. Rescheduling
			// stops once tick is false.

			//Schedules the next update in one second
			handler.postDelayed(tickRunnable, 1000);
		}
	}


	/**
	 * On create view
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		View rootView = inflater.inflate(R.layout.fragment_on_pause, container, false);
	        
		Log.d(TAG, "onCreateView()");
		
		llOnPauseEnd = (LinearLayout)rootView.findViewById(R.id.llEndPause);
		llOnPauseLogout = (LinearLayout)rootView.findViewById(R.id.llOnPauseLogout); 
		btnLogout = (Button)rootView.findViewById(R.id.btnLogout);
		btnEndPause = (Button)rootView.findViewById(R.id.btnEndPause);
		tvAvailable = (TextView)rootView.findViewById(R.id.tvAvailable);
		tvPauseTimer = rootView.findViewById(R.id.tvPauseTimer);

		if (!NetCabSettings.getEnablePauseTimer()){
			tvPauseTimer.setVisibility(View.GONE);
		}

		// Values 1 to 4 select a pause reason text. Other positive values keep the generic pause
		// text, and zero or below leaves the layout's own text.
		if (Model.LastDriverRequestedState > 0)
		{
			String status = getResources().getString(R.string.on_pause_fragment_text);
		
			switch (Model.LastDriverRequestedState)
			{
				case 1:
					status = getResources().getString(R.string.pause_reason_one);
					break;
				case 2:
					status = getResources().getString(R.string.pause_reason_two);
					break;
				case 3:
					status = getResources().getString(R.string.pause_reason_three);
					break;
				case 4:
					status = getResources().getString(R.string.pause_reason_four);
					break;
				default:
					break;										
			}
			
			tvAvailable.setText(status);
		}

		llOnPauseEnd.setVisibility(View.VISIBLE);

		// set the button logic, e.g. which fragment is called if that button is pressed
		btnEndPause.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				_callback.onEndPause(); 
			}
		});

		btnLogout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Log.d(TAG, "llLoginChangeTheme onClick"); 
				_callback.onLogoutSelected();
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
            _callback = (OnPauseFragmentInterface)activity;
        } 
        catch (ClassCastException e) 
        {
            throw new ClassCastException(activity.toString() + " must implement OnPauseFragmentInterface");
        }
    }


    /*
    Sets the tick boolean to true and starts the timer display
     */
	@Override
	public void onStart() {
		super.onStart();
		// Each onStart continues the countdown from the current timer value and does not reset it.
		tick = true;

		displayTime();
	}

	@Override
	public void onResume() {
		super.onResume();
	}


	/*
    Sets the tick boolean to false which ends timer
     */
	@Override
	public void onStop(){
		super.onStop();
		// Stops rescheduling and removes a tick that is already posted.
		tick = false;
		handler.removeCallbacks(tickRunnable);
	}
}
