/*
 * Builds and runs the driver login dialog: onCreate picks one of three layouts from the distance
 * settings, fills the title and button text from optional shift data, and wires both buttons to
 * the host activity, which must implement LoginDialogListener. The login button reports the
 * password alone, or the password plus a distance, matching the layout choice, and both buttons
 * then dismiss the dialog. A delayed task focuses the password field and opens the keyboard, and
 * dismiss hides the keyboard again. Both constructors call onCreate themselves, so the dialog is
 * fully built once constructed.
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

public class LoginDialog extends TaxiDialog
{
	private TextView title;

	private EditText etPassword;
	private EditText etDistance;

	private Button login;
	private Button cancel;

	/**
	 * Holds the Activity argument cast to the listener; an activity that does not implement
	 * LoginDialogListener makes the constructor throw ClassCastException.
	 */
	LoginDialogListener mListener;

	private Context mCtx;
	private Activity activity;
	View view;
	private int mSelectedTheme;
	/**
	 * Shift state for the vehicle, read by onCreate only when the end-shift distance setting is
	 * enabled; it stays null when the first constructor is used.
	 */
	ShiftReportDriverExistsOnVehicle _shiftData;
	public interface LoginDialogListener
	{
		void onLoginDialogPositiveClick(String password);
		void onLoginDialogPositiveClick(String password, String distance);
		void onLoginDialogNegativeClick();
	}
	
	/**
	 * Leaves _shiftData null, while onCreate dereferences it whenever the end-shift distance
	 * setting is enabled, so this constructor fits only the case where that setting is off.
	 */
	public LoginDialog(Context context, int themeResId, int layout, boolean hasLoginMethod, Activity a)
	{
		super(context, themeResId, layout, hasLoginMethod, TaxiDialogType.LogIn);
		this.mCtx = context;
		this.mListener = (LoginDialogListener) a;
		this.activity = a;
		this.view = findViewById(layout);
		this.mSelectedTheme = themeResId;

		onCreate();
	}

	public LoginDialog(Context context, int themeResId, int layout, boolean hasLoginMethod, Activity a, ShiftReportDriverExistsOnVehicle shift)
	{
		super(context, themeResId, layout, hasLoginMethod, TaxiDialogType.LogIn);
		this.mCtx = context;
		this.mListener = (LoginDialogListener) a;
		this.activity = a;
		this.view = findViewById(layout);
		this.mSelectedTheme = themeResId;
		this._shiftData = shift;
		onCreate();
	}
	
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
        
        LayoutInflater inflater = activity.getLayoutInflater();	
	
        view = inflater.inflate(R.layout.dialog_login, null);

        // The vehicle distance report takes priority over the end-shift setting; when neither is
        // on, the plain dialog_login inflated above is kept.
        if (NetCabSettings.getEnableVehicleDistanceReport())
        {
        	view = inflater.inflate(R.layout.dialog_login_distance, null);
        }
        else if (NetCabSettings.getEnableEndShiftDialogDistance())
        {
        	view = inflater.inflate(R.layout.dialog_login_shift, null);
        }
        
        
       this.setContentView(view);
       
		login = (Button) this.findViewById(R.id.btnLogin);
		cancel = (Button) this.findViewById(R.id.btnLoginCancel);
		
		etPassword = (EditText) this.findViewById(R.id.etPassword);
		etDistance = (EditText) this.findViewById(R.id.etDistance);
		
		title = (TextView) this.findViewById(R.id.tvLoginTitle);
		title.setText(R.string.loginText);
		if (NetCabSettings.getEnableEndShiftDialogDistance())
		{
			// Example: with ShiftExists true the title shows shift_continue with the vehicle
			// number, the distance is preset to "0", the mileage row is hidden and the button
			// reads as continuing the shift; otherwise the title offers a shift start and the text
			// shows the previous shift's end km.
			if (_shiftData.ShiftExists)
			{				
				// Locale.UK fixes number and date formatting so the text does not change with the
				// device locale.
				title.setText(String.format(	Locale.UK,
												activity.getResources().getString(R.string.shift_continue),
												_shiftData.VehicleNumber)
				);
				String msg = "";
				msg += String.format(	Locale.UK,								
										activity.getResources().getString(R.string.shift_active_start_time),
										_shiftData.ActiveShiftStartDateTime);
					((EditText)view.findViewById(R.id.etDistance)).setText("0");
					
				((TextView)view.findViewById(R.id.tvShiftTitle)).setText(msg);
			}
			else
			{
				title.setText(String.format(	Locale.UK,
												activity.getResources().getString(R.string.shift_start),
												_shiftData.VehicleNumber)
				);
				String msg = "";
				msg += String.format(	Locale.UK,								
										activity.getResources().getString(R.string.shift_previous_end_km),
										_shiftData.PreviousShiftEndKm);
				((TextView)view.findViewById(R.id.tvShiftTitle)).setText(msg);
			}
			
			view.findViewById(R.id.llMileage).setVisibility(_shiftData.ShiftExists ? View.GONE : View.VISIBLE);
		}
		
		int toBeShown = R.string.loginDialogLoginText;
		
		if (NetCabSettings.getEnableEndShiftDialogDistance())
		{
			if (_shiftData.ShiftExists)
				toBeShown = R.string.loginDialogContinueShiftText;
		}
		
		login.setText(toBeShown);
		
		cancel.setOnClickListener(new View.OnClickListener() 		
		{
			@Override
			public void onClick(View v) 
			{
				mListener.onLoginDialogNegativeClick();
				LoginDialog.this.dismiss();
			}
		});
		
		login.setOnClickListener(new View.OnClickListener() 		
		{			
			@Override
			public void onClick(View v) 
			{							
				// Uses the same two settings as the layout choice, so the one-argument callback
				// goes with the plain layout and etDistance is read only when a distance layout
				// was inflated.
				if (!NetCabSettings.getEnableVehicleDistanceReport() && !NetCabSettings.getEnableEndShiftDialogDistance())
				{
					mListener.onLoginDialogPositiveClick(LoginDialog.this.etPassword.getText().toString());
				}
				else
				{
					mListener.onLoginDialogPositiveClick(LoginDialog.this.etPassword.getText().toString(), LoginDialog.this.etDistance.getText().toString());
				}
				LoginDialog.this.dismiss();
			}
		});
		
		// new Handler() binds to the current thread's Looper, so onCreate must run on a thread
		// that has one, normally the UI thread.
		Handler h = new Handler();
		
		// Focus the password field and show the keyboard shortly after the dialog is built
		h.postDelayed( ()->
					{
						InputMethodManager imm = (InputMethodManager) activity.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						if (view.findViewById(R.id.etPassword).requestFocus())
						{
						  if(imm!=null)
						    imm.toggleSoftInput(2, 0);
						}
					},
				200);
	}
	
	@Override
	public void dismiss() 
	{	
		super.dismiss();
		// With no listener set, only the window is dismissed and the keyboard is left as it is.
		if (mListener == null)
			return;
		
		 InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		
		if(getWindow().getDecorView().getRootView()!=null && imm!=null){
		 etPassword.clearFocus();
		 
		    imm.hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(),0);
		}
	}
}
