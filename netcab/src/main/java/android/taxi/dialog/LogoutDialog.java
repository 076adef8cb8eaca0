/*
 * Builds the logout dialog and, in end-shift mode, the end-shift dialog: onCreate picks a layout
 * from the distance settings and _isEndShift, sets the title and wires the buttons. A normal
 * logout reports to the LogoutDialogListener, with or without a distance, while end-shift mode
 * sends the distance text to the EndShiftListener instead. The constructor builds the normal
 * dialog; calling setIsShiftEndDialog afterwards switches modes by rebuilding the whole view. A
 * shared handler schedules focusing the distance field, and dismiss hides the keyboard.
 */
package android.taxi.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.taxi.R;
import android.taxi.service.webservice.request.ShiftReportDriverExistsOnVehicle;
import android.taxi.util.NetCabSettings;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Locale;

public class LogoutDialog extends TaxiDialog
{
	EditText etDistance;
	Button logout;
	Button cancel;
	
	TextView title;
	
	LogoutDialogListener mListener;
	EndShiftListener endShiftListener;
	/**
	 * Switches both onCreate and the logout click between normal logout and end-shift behaviour;
	 * only setIsShiftEndDialog sets it.
	 */
	boolean _isEndShift = false;
	
	public interface LogoutDialogListener
	{
		void onLogoutPositiveClick();
		void onLogoutPositiveClick(String distance);
		void onLogoutNegativeClick();
	}
	
	public interface EndShiftListener
	{
		void onEndShiftClick(String cmt);
	}
	
	ShiftReportDriverExistsOnVehicle _shift;
	
	private Context mCtx;
	private int mSelectedTheme;
	Activity activity;
	/**
	 * A single handler for the dialog's lifetime, so a later onCreate can cancel the focus task
	 * posted by an earlier one.
	 */
	private final Handler mFocusHandler = new Handler();
	
	public LogoutDialog(Context context, int themeResId, int layout, boolean hasLogoutMethod, Activity a)
	{
		super(context, themeResId, layout, hasLogoutMethod, TaxiDialogType.LogOut);
		mCtx = context;
		this.view = findViewById(layout);
		this.mSelectedTheme = themeResId;
		// The listener comes from the context, not from the Activity argument; a context that does
		// not implement LogoutDialogListener makes this cast throw ClassCastException.
		this.mListener = (LogoutDialogListener) context;
		this.activity = a;
		
		onCreate();
	}
	
	/**
	 * Must be called after construction; the second onCreate replaces the content view and click
	 * listeners built in normal mode, and shiftReportData must be non-null because onCreate reads
	 * its fields.
	 */
	public void setIsShiftEndDialog(EndShiftListener listnr, ShiftReportDriverExistsOnVehicle shiftReportData)
	{
		endShiftListener = listnr;
		_isEndShift = true;
		_shift = shiftReportData;
		
		onCreate();		
	}
	
	View view;
 	
    public void onCreate()
	{
		// The dialog is as wide as the smaller screen dimension
		DisplayMetrics metricsB = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metricsB);
		int width = metricsB.widthPixels;
		int height = metricsB.heightPixels;
		int smallerDimension = width < height ? width : height;
		WindowManager.LayoutParams params = new WindowManager.LayoutParams();
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		this.getWindow().setLayout(smallerDimension, params.height);
		LayoutInflater inflator = activity.getLayoutInflater();
		

		
      view = inflator.inflate(R.layout.dialog_logout, null);
      
        // Either distance setting takes priority, so the end-shift layout is used only when both
        // of them are off.
        if (NetCabSettings.getEnableVehicleDistanceReport() || NetCabSettings.getEnableVehicleDistanceReportAtLogout())
        {
        	view= inflator.inflate(R.layout.dialog_logout_distance, null);
        } 
        else
        {
        	if (_isEndShift)
        	{
        		 view= inflator.inflate(R.layout.dialog_logout_shift, null);
        	}
        	

        }
       this.setContentView(view);
       logout = (Button) this.findViewById(R.id.btnLogout);
		cancel = (Button) this.findViewById(R.id.btnLogoutCancel);
		
		etDistance = (EditText) this.findViewById(R.id.etDistance);
				
		title = (TextView) this.findViewById(R.id.tvLogoutTitle);
		title.setText(R.string.dialogLOTitle);
				
		cancel.setOnClickListener(new View.OnClickListener() 		
		{
			@Override
			public void onClick(View v) 
			{
				mListener.onLogoutNegativeClick();
				LogoutDialog.this.dismiss();
			}
		});
		
		logout.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				if (!_isEndShift)
				{
					if (!NetCabSettings.getEnableVehicleDistanceReport() && !NetCabSettings.getEnableVehicleDistanceReportAtLogout())
						mListener.onLogoutPositiveClick();
					else
						mListener.onLogoutPositiveClick(((EditText)view.findViewById(R.id.etDistance)).getText().toString());
				}
				else
				{
					// End-shift mode bypasses mListener and always reads the distance field,
					// whichever layout was inflated.
					endShiftListener.onEndShiftClick(((EditText)view.findViewById(R.id.etDistance)).getText().toString());
				}
				LogoutDialog.this.dismiss();
			}
		});
		
		if (_isEndShift)
		{
			// Example: the title becomes the dialogLOShiftTitle text followed by a space and the
			// vehicle number, such as the title plus " 12" for vehicle 12.
			String driverName = " " + _shift.VehicleNumber;
			String dialogTitle = mCtx.getResources().getString(R.string.dialogLOShiftTitle) + driverName;
			title.setText(dialogTitle);
			String startKm = String.format(	Locale.UK,								
											mCtx.getResources().getString(R.string.shift_active_start_km),
											_shift.ActiveShiftStartKm);			
			((TextView)view.findViewById(R.id.tvEndShiftTitle)).setText(startKm);
		}
		
		// Each onCreate call drops a focus task still pending from an earlier call before posting its own.
		Handler h = mFocusHandler;
		h.removeCallbacksAndMessages(null);
		// Focus the distance field and show the keyboard shortly after the dialog is built
		h.postDelayed( ()->{
			InputMethodManager imm = (InputMethodManager) activity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			
			try
			{
				// findViewById returns null when the inflated layout has no distance field, and
				// the task then does nothing.
				if (view.findViewById(R.id.etDistance) != null)
				{
					if (view.findViewById(R.id.etDistance).requestFocus())
					{
					   if(imm!=null)
						  imm.toggleSoftInput(2, 0);
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		},
		200);
		
		
				
	}	
    
    @Override
	public void dismiss() 
	{	
    	super.dismiss();
    	// Without an activity there is no input method service to ask, so only the window is
    	// dismissed.
    	if (activity == null)
 			return;
    	
		 InputMethodManager imm = (InputMethodManager) activity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (view != null && imm!=null)
		{
			try 
			{
				// Inside the try because the distance field may be missing from the current
				// layout, which would make this lookup null.
				view.findViewById(R.id.etDistance).clearFocus();
				imm.hideSoftInputFromWindow(view.getWindowToken(),0);
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
