/*
 * Builds a job record from a form of address, remark, date and time, and hands it to the hosting
 * activity as one string whose fields are separated by "||" and ended by "*". The fragment has two
 * panels: an options panel (dispatch now, schedule, no job) and an edit panel (save edit, cancel)
 * for an existing scheduled job. setJobId or setPhoneNumber choose the panel by setting editMode,
 * and setFragment, run from onCreateView and onResume, applies that choice once and clears the
 * flag. Every button ends by calling Model.stopDispatching and then resetFragment, which empties
 * the form and moves the pickers to the current date and time.
 */
package android.taxi.uifragments;

import android.app.Activity;
import android.os.Bundle;
import android.taxi.R;
import android.taxi.Target;
import android.taxi.model.Model;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class HandlePhonecall extends Fragment implements AdapterView.OnItemClickListener, DatePicker.OnDateChangedListener {

	/**
	 * The hosting activity, set in onAttach; the buttons deliver their records through it, and a
	 * click on the address field uses it to request an address.
	 */
	private HandlePhonecallInterface _callback;

	 private static final String LOG_TAG = "ExampleApp";

	 protected static final String TAG = "HandlePhonecall";
	 /**
	  * Starts empty, so until setPhoneNumber runs the records carry "-" in the phone field.
	  */
	 private String phoneNumber="";

	 private ArrayList<String> resultListId=null;
	 /**
	  * lat and lng go into the scheduled record only when non-empty; otherwise each of those
	  * fields is sent as "-".
	  */
	 private String lat="";
	 private String lng="";
	 private Button btnJobDispatched,btnJobScheduled,btnJobEdited,btnJobEditCancel,btnNoJob;
	 private TextView tvPhoneNumber;
	 private LinearLayout llHandleCallEditList;
	 /**
	  * Static so that receive_text can set the address without an instance. It points at the
	  * field of the most recently created view while that view exists.
	  */
	 private static AutoCompleteTextView autoCompView;
	 private EditText etRemark;
	 private TimePicker timePicker;
	 private DatePicker datePicker;
	 private LinearLayout llHandleCallOptions;
	 /**
	  * Id of the scheduled job being edited; setFragment matches it against Target ids, and the
	  * edit record sends it first.
	  */
	 private String jobId;
	 /**
	  * True only between setJobId and the next call to setFragment, setPhoneNumber or
	  * resetFragment; it decides which panel setFragment shows.
	  */
	 private boolean editMode=false;



	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_handle_call_manual, container, false);

		llHandleCallOptions = (LinearLayout) view.findViewById(R.id.llHandleCallOptions);
		llHandleCallEditList = (LinearLayout)view.findViewById(R.id.llHandleCallEditList);

		btnJobEdited = (Button)view.findViewById(R.id.btnJobEdited);
		// Save edit: with a non-blank address it sends jobId||address||time||-||-||remark||1
		// followed by "*" through onDispatchEditFinished; with a blank address it sends nothing
		// and only stops and resets.
		btnJobEdited.setOnClickListener(v->{
			String params=jobId.trim()+"||";
			// Text is trimmed and newlines become spaces, so each field stays on one line and a
			// whitespace-only field counts as empty.
			if (autoCompView.getText().toString().trim().replace("\n"," ").length()>0) {
				params+=autoCompView.getText().toString().trim().replace("\n"," ");
				params+="||";
				// A fixed locale keeps the formatted output the same whatever the device locale
				// is.
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK);
				// DatePicker months are zero-based like Calendar's, so they pass straight through;
				// seconds stay at zero, so the time always formats as HH:mm:00.
				Date date=new GregorianCalendar(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),timePicker.getCurrentHour(),timePicker.getCurrentMinute()).getTime();
				params+=formatter.format(date);
				params+="||";
				params+="-||";
				params+="-||";
				if (etRemark.getText().toString().trim().replace("\n"," ").length()>0)
					params+=etRemark.getText().toString().trim().replace("\n"," ")+"||";
				else
					params+="-||";
				params+="1";
				_callback.onDispatchEditFinished(params+"*");
				Model.stopDispatching();
				resetFragment();
			}
			else
			{
				Model.stopDispatching();
				resetFragment();
			}
		});
		btnJobEditCancel = (Button)view.findViewById(R.id.btnJobEditCancel);
		btnJobEditCancel.setOnClickListener(v->{
				 Model.stopDispatching();
				 resetFragment();
		 });


		// Replaces the static reference so that receive_text fills this view's field; a click on
		// the field asks the activity for an address with type 1.
		autoCompView = (AutoCompleteTextView) view.findViewById(R.id.autoCompleteTv);
		autoCompView.setOnClickListener(v->_callback.onAddressSignupSelected(1));
		etRemark = (EditText) view.findViewById(R.id.etRemark);
		Calendar calendar = Calendar.getInstance();
		datePicker = (DatePicker) view.findViewById(R.id.datePicker);
		// Starts the date at today; the listener is this fragment, whose onDateChanged does
		// nothing.
		datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), this);
		timePicker = (TimePicker)view.findViewById(R.id.timePicker);
		timePicker.setIs24HourView(true);
		tvPhoneNumber=(TextView)view.findViewById(R.id.tvPhoneNumber);
		// Shows a number that setPhoneNumber stored before this view existed.
		if (null!=phoneNumber && phoneNumber.length()>0)
			tvPhoneNumber.setText(phoneNumber);
		btnJobDispatched = (Button)view.findViewById(R.id.btnJobDispatched);
		btnJobScheduled = (Button)view.findViewById(R.id.btnJobScheduled);
		btnNoJob=(Button)view.findViewById(R.id.btnNoJob);

		// Dispatch now: the address may be blank. With a blank address, remark and phone the
		// record is "-||T||-||-||-||-||1||false*", where T is the picked date and time.
		btnJobDispatched.setOnClickListener(v->{
			 String params="";
			 if (autoCompView.getText().toString().trim().replace("\n"," ").length()>0)
				 params+=autoCompView.getText().toString().trim().replace("\n"," ")+"||";
			 else
				 params+="-||";
			 SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK);
			 Date date=new GregorianCalendar(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),timePicker.getCurrentHour(),timePicker.getCurrentMinute()).getTime();
			 params+=formatter.format(date);
			 params+="||";
			 params+="-||";
			 params+="-||";
			 if (etRemark.getText().toString().trim().replace("\n"," ").length()>0)
				 params+=etRemark.getText().toString().trim().replace("\n"," ")+"||";
			 else
				 params+="-||";
			 if (phoneNumber.length()<1)
				 params+="-||"+"1";
			 else
				 params+=phoneNumber+"||"+"1";
			 _callback.onDispatchFinished(params+"||false"+"*");
			Model.stopDispatching();
			resetFragment();
		 });

		// Schedule: needs a non-blank address, otherwise it only stops and resets. The record is
		// address||T||lat||lng||remark||phone||1||true*, with each empty value sent as "-"; the
		// final flag is true here and false in the dispatch record.
		btnJobScheduled.setOnClickListener(v->{
			String params="";
			if (autoCompView.getText().toString().trim().replace("\n"," ").length()>0) {
				params += "";
				params += autoCompView.getText().toString().trim().replace("\n", " ");
				params += "||";
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK);
				Date date = new GregorianCalendar(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), timePicker.getCurrentHour(), timePicker.getCurrentMinute()).getTime();
				params += formatter.format(date);
				params += "||";
				if (lat.length() > 0)
					params += lat + "||";
				else
					params += "-||";
				if (lng.length() > 0)
					params += lng + "||";
				else
					params += "-||";
				if (etRemark.getText().toString().trim().replace("\n", " ").length() > 0)
					params += etRemark.getText().toString().trim().replace("\n", " ") + "||";
				else
					params += "-||";
				if (phoneNumber.length() < 1)
					params += "-||" + "1";
				else
					params += phoneNumber + "||" + "1";
				_callback.onDispatchFinished(params + "||true" + "*");
				Model.stopDispatching();
				resetFragment();
			}
			else
			{
				 Model.stopDispatching();
				 resetFragment();
			}
		 });

		// No job: sends nothing and only clears the form.
		btnNoJob.setOnClickListener(v->{
			 Model.stopDispatching();
			 resetFragment();
		 });

		// Applies the panel chosen before the view existed, for example by an earlier setJobId.
		setFragment();

		return view;
	}



	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Fails at attach, with a message naming the activity, when the host does not
			// implement the interface, instead of failing later at the first callback.
			_callback = (HandlePhonecallInterface) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement HandlePhonecallInterface");
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		setFragment();
		// Recolours the picker text on each resume, after setFragment has set the picker values.
		setDatePickerTextColor(datePicker);
		setTimePickerTextColor(timePicker);
	}

	@Override
	public void onDestroyView() {
		View root = getView();
		// Clears the static only if it still refers to this view's field; a newer view may already
		// have replaced it, and that reference must be kept.
		if (root != null && autoCompView == root.findViewById(R.id.autoCompleteTv))
			autoCompView = null;
		super.onDestroyView();
	}

	/**
	 * Walks the picker's children three LinearLayout levels deep to reach its NumberPicker columns
	 * and turns each column's EditText black. NumberPicker extends LinearLayout, so the cast
	 * holds. If the picker nests its views differently, nothing matches and the colours stay as
	 * they are; an IllegalArgumentException raised while colouring is printed and skipped.
	 */
	private void setDatePickerTextColor(DatePicker datePicker){
		for (int i = 0; i < datePicker.getChildCount(); i++) {
			View child = datePicker.getChildAt(i);
			if (child instanceof LinearLayout) {
				LinearLayout mainViewLayout = (LinearLayout) child;
				for (int j = 0; j < mainViewLayout.getChildCount(); j++) {
					View mainViewChild = mainViewLayout.getChildAt(j);
					if (mainViewChild instanceof LinearLayout) {
						LinearLayout buttonLayout = (LinearLayout) mainViewChild;
						for (int k = 0; k < buttonLayout.getChildCount(); k++) {
							View numberPicker = buttonLayout.getChildAt(k);
							if (numberPicker instanceof NumberPicker) {
								LinearLayout numberPickerV = (LinearLayout) numberPicker;
								for (int l = 0; l < numberPickerV.getChildCount(); l++) {
									View EditT = numberPickerV.getChildAt(l);
									if (EditT instanceof EditText) {
										try {
											((EditText)EditT).setTextColor(getResources().getColor(R.color.black));
											datePicker.invalidate();
										}catch (IllegalArgumentException e){
											e.printStackTrace();
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Same walk as setDatePickerTextColor, applied to the time picker.
	 */
	private void setTimePickerTextColor(TimePicker timePickerV){
		for (int i = 0; i < timePickerV.getChildCount(); i++) {
			View child = timePickerV.getChildAt(i);
			if (child instanceof LinearLayout) {
				LinearLayout mainViewLayout = (LinearLayout) child;
				for (int j = 0; j < mainViewLayout.getChildCount(); j++) {
					View mainViewChild = mainViewLayout.getChildAt(j);
					if (mainViewChild instanceof LinearLayout) {
						LinearLayout buttonLayout = (LinearLayout) mainViewChild;
						for (int k = 0; k < buttonLayout.getChildCount(); k++) {
							View numberPicker = buttonLayout.getChildAt(k);
							if (numberPicker instanceof NumberPicker) {
								LinearLayout numberPickerV = (LinearLayout) numberPicker;
								for (int l = 0; l < numberPickerV.getChildCount(); l++) {
									View EditT = numberPickerV.getChildAt(l);
									if (EditT instanceof EditText) {
										try{
												((EditText)EditT).setTextColor(getResources().getColor(R.color.black));
												timePickerV.invalidate();
											}
										catch (IllegalArgumentException e){
											e.printStackTrace();
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}





	/**
	 * Clears editMode first, then empties the address and remark and moves the pickers to now. The
	 * view part is skipped while any of these views is null, so this can be called before
	 * onCreateView.
	 */
	public void resetFragment()
	{
		editMode=false;
		if (null!=etRemark && null!=autoCompView && null!=datePicker && null!=timePicker) {
			etRemark.setText("");
			autoCompView.setText("");
			Calendar calendar = Calendar.getInstance();
			datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
			timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
			timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
		}
	}
	
	/**
	 * Selects the options panel for the next setFragment and shows the number at once if the view
	 * exists; otherwise onCreateView shows it.
	 */
	public void setPhoneNumber(String number)
	{
		editMode=false;
		phoneNumber=number;
		if (null!=tvPhoneNumber)
		  tvPhoneNumber.setText(phoneNumber);
	}

	/**
	 * Only stores the id; the edit panel and the job's values appear at the next setFragment,
	 * called from onCreateView or onResume.
	 */
	public void setJobId(String _jobId)
	{
		editMode=true;
		jobId=_jobId;
	}


	 @Override
	 public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) 
	 {

	 }
	 
	 /**
	  * In edit mode it copies the address, remark and preorder time ("yyyy-MM-dd HH:mm:ss") of the
	  * scheduled job whose id equals jobId into the form and shows the edit panel. If several jobs
	  * match, the last one wins; with no match the form keeps its values. Otherwise it shows the
	  * options panel and sets the time picker to now. Any exception, such as a null view before
	  * onCreateView, is printed and swallowed.
	  */
	 public void setFragment()
	 {
		 try
		 {
			if (editMode)
			{
				// With no scheduled jobs it returns here, before the panels change and before
				// editMode is cleared.
				if (Model.getScheduledJobsCount()==0)
				{
					return;
				}
				for (Target scheduledJob:Model.getScheduledJobs())
				{
					if (scheduledJob.getIdTarget().equals(jobId)) {
						autoCompView.setText(scheduledJob.getAddress());
						etRemark.setText(scheduledJob.getRemark());
						SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK);
						try {
							// A preorder that fails to parse leaves the pickers unchanged, while
							// the address and remark are still filled in.
							Date date = formatter.parse(scheduledJob.getPreorder());
							Calendar calendar = Calendar.getInstance();
							calendar.setTime(date);
							int year = calendar.get(Calendar.YEAR);
							int month = calendar.get(Calendar.MONTH);
							int day = calendar.get(Calendar.DAY_OF_MONTH);
							int hour = calendar.get(Calendar.HOUR_OF_DAY);
							int minute = calendar.get(Calendar.MINUTE);
							datePicker.updateDate(year, month, day);
							timePicker.setCurrentHour(hour);
							timePicker.setCurrentMinute(minute);
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}
				}
				llHandleCallOptions.setVisibility(View.GONE);
				llHandleCallEditList.setVisibility(View.VISIBLE);
			}
			else
			{
				llHandleCallOptions.setVisibility(View.VISIBLE);
				llHandleCallEditList.setVisibility(View.GONE);
				Calendar calendar = Calendar.getInstance();
				int hour = calendar.get(Calendar.HOUR_OF_DAY);
				int minute = calendar.get(Calendar.MINUTE);
				timePicker.setCurrentHour(hour);
				timePicker.setCurrentMinute(minute);
			}
			// editMode is used up by this call, so the next setFragment shows the options panel
			// unless setJobId runs again.
			editMode=false;
		 }
		 catch (Exception e){e.printStackTrace();}
	 }

	/**
	 * Does nothing if no view currently exists, since the static field is then null.
	 */
	public static void receive_text(String loc)
	 {
		 if (autoCompView != null)
			 autoCompView.setText(loc);
	 }


	@Override
	public void onDateChanged(DatePicker arg0, int arg1, int arg2, int arg3) {
		
	}




/**
 * The hosting activity must implement this, as onAttach enforces. This fragment calls
 * onAddressSignupSelected, onDispatchFinished and onDispatchEditFinished.
 */
public interface HandlePhonecallInterface
{
	public void onAddressSignupSelected(int type);
	public void onLogoutSelected();
	public void onOrderNewCab();
	public void onStartPause();
	public void onDispatchFinished(String params);
	public void onDispatchEditFinished(String params);
	public void showStandRegisterPopup(boolean register);
}
}
