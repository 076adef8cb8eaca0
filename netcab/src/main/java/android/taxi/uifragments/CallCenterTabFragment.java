/*
 * Shows one of three call-center tabs. The tab is chosen by the integer stored under ARG_OBJECT:
 * tab 0 lists scheduled jobs from Model, tab 1 shows the last orders once an adapter is supplied,
 * and tab 2 is a plain layout. Every tab then runs setAvailableView, which resets the
 * pickup-timing preferences and wires the logout, new-order, pause and manual-hire buttons when
 * the layout contains them. The host must be an AndroidTaxiActivity that implements
 * HandleCallCenterTabFragment, because onAttach stores it as _callback and other methods cast
 * getActivity(). Scheduled-job adapter callbacks go to that activity or to the server as text
 * messages, and job-time events from Model play sounds.
 */
package android.taxi.uifragments;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.taxi.AndroidTaxiActivity;
import android.taxi.R;
import android.taxi.Target;
import android.taxi.dialog.LastOrdersArrayAdapter;
import android.taxi.dialog.ScheduledJobsArrayAdapter;
import android.taxi.dialog.TaxiDialog;
import android.taxi.meterinterface.SetMeterStatus;
import android.taxi.meterinterface.TaxiMeterInterface;
import android.taxi.model.Model;
import android.taxi.util.AudioPlayer;
import android.taxi.util.NetCabSettings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

/**
 * Call-center tab. The layout and setup depend on the ARG_OBJECT tab index. Creating the first
 * tab's view registers this fragment with Model for call-center events.
 */
public class CallCenterTabFragment extends Fragment implements ScheduledJobsArrayAdapter.ScheduledJobsArrayInterface, Model.ModelMobileCallCenterInterface {

    /**
     * Argument key for the tab index read in onCreateView. Values 0, 1 and 2 each pick a layout;
     * any other value falls back to the first tab's layout without that tab's setup.
     */
    public static final String ARG_OBJECT = "object";

    private ListView scheduledJobsListView;
    private ScheduledJobsArrayAdapter scheduledJobsArray;

    private ListView lastOrdersListView;
    private LastOrdersArrayAdapter lastOrdersArray;
    /**
     * Stays visible until a last-orders adapter is attached, then is hidden by onResume or
     * setLastOrdersArrayAdapter.
     */
    private ProgressBar lastOrdersProgressBar;

    public static final String TAG = "CallCenterTabFragment";

    String PREFS_NAME = AndroidTaxiActivity.PREFS_NAME;


    /**
     * Looked up in setAvailableView; each one is null when the inflated layout has no view with
     * the matching id.
     */
    LinearLayout llDTCCabOrder, llAvailableManual, llOnPause;
    Button btnCabOrder,btnPause,btnManual,btnLogout;

    /**
     * Only the tab-1 view sets lastOrdersListView. If Model already holds the shared last-orders
     * adapter, it is attached here and the progress bar is hidden; otherwise the bar stays
     * visible.
     */
    @Override
	public void onResume(){

		super.onResume();
        if(Model.lastOrdersArray != null && lastOrdersListView != null){
            lastOrdersListView.setAdapter(Model.lastOrdersArray);
            lastOrdersProgressBar.setVisibility(View.GONE);
        } 
	}

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        // The last two arguments ensure LayoutParams are inflated
        // properly.
        Bundle args = getArguments();
        View rootView = null;

        Log.d(TAG, "Fragment: " + args.getInt(ARG_OBJECT));
        // Only a first-tab instance registers with Model, so only that instance receives
        // call-center callbacks such as onScheduledJobs and onJobTimeEvent.
        if (args.getInt(ARG_OBJECT) == 0) Model.initializeMobileCallCenter(this);

        switch(args.getInt(ARG_OBJECT)){
            case 0:
                // When the predefined target list setting is on, the manual variant of the
                // first-tab layout is used.
                if(NetCabSettings.getEnablePredifinedTargetList()){
                    rootView = inflater.inflate(
                            R.layout.fragment_call_center_tab1manual, container, false);
                }else{
                    rootView = inflater.inflate(
                            R.layout.fragment_call_center_tab1, container, false);
                }
                ((AndroidTaxiActivity) getActivity()).sendMessageToServer("$BS*");
                setUpFragment1(rootView);
                break;
            case 1:
                rootView = inflater.inflate(
                        R.layout.fragment_call_center_tab2, container, false);
                // Kept so that onResume and setLastOrdersArrayAdapter can fill the list later; the
                // adapter comes from outside this fragment.
                lastOrdersListView = rootView.findViewById(R.id.lvCCLastOrders);
                lastOrdersProgressBar = rootView.findViewById(R.id.pbCCLastOrderInProgress);
                break;
            case 2:
                rootView = inflater.inflate(
                        R.layout.fragment_call_center_tab3, container, false);
                break;
            // Uses the same layout choice as tab 0, but without registering with Model, sending
            // the server message or setting up scheduled jobs.
            default:
                if(NetCabSettings.getEnablePredifinedTargetList()){
                    rootView = inflater.inflate(
                            R.layout.fragment_call_center_tab1manual, container, false);
                }else{
                    rootView = inflater.inflate(
                            R.layout.fragment_call_center_tab1, container, false);
                }
        }

        // Runs for every tab. Layouts without llDTCCabOrder return right after the preference
        // reset.
        setAvailableView(rootView);

        return rootView;
    }

    /**
     * Each time a tab view is created, sets saveTimeReceived and resets the estimated pickup and
     * delay times to 0, then shows or hides each action row according to NetCabSettings. Past the
     * null check, the code expects a layout that has llDTCCabOrder to also contain the other rows
     * and buttons.
     */
    private  void setAvailableView(@NonNull View fragmentView){
        SharedPreferences settings = getActivity().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("saveTimeReceived",true);
        editor.putInt("estimatedPickupTime", 0);
        editor.putInt("estimatedDelayTime",0);
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background, so this call does not block the UI thread.
        editor.apply();

        llAvailableManual = fragmentView.findViewById(R.id.llAvailableManual);
        llDTCCabOrder = fragmentView.findViewById(R.id.llDTCCabOrder);
        llOnPause = fragmentView.findViewById(R.id.llOnPause);
        btnLogout = fragmentView.findViewById(R.id.btnLogout);
        btnCabOrder = fragmentView.findViewById(R.id.btnOrderNewCab);
        btnPause = fragmentView.findViewById(R.id.btnPause);
        btnManual = fragmentView.findViewById(R.id.btnManual);

        if(llDTCCabOrder == null){
            return;
        }

        if(NetCabSettings.getEnableNewCabOrder()){
            llDTCCabOrder.setVisibility(View.VISIBLE);
            // onAttach runs before onCreateView, so _callback is already set by the time any of
            // these listeners can fire.
            btnCabOrder.setOnClickListener(view -> _callback.onOrderNewCab());
        }
        else{
            llDTCCabOrder.setVisibility(View.GONE);
        }

        if(NetCabSettings.getEnablePauseState()){
            llOnPause.setVisibility(View.VISIBLE);
            btnPause.setOnClickListener(view -> _callback.onStartPause());
        }
        else{
            llOnPause.setVisibility(View.GONE);
        }



        btnLogout.setOnClickListener((l)-> {
            Log.d(TAG, "llLoginChangeTheme onClick");
            _callback.onLogoutSelected();

        });


        // The manual-hire row is hidden only when the connection mode is not manual and either the
        // manual switch setting is off or the meter status is automated. For example, a manual
        // connection mode always shows the row; a non-manual mode with the switch on and a
        // non-automated meter also shows it.
        if(NetCabSettings.getConnectionMode() != TaxiMeterInterface.CONNECTION_MANUAL && (!NetCabSettings.getEnableTaximeterManualSwitch() || TaxiMeterInterface.taximeterStatusAutomatized)){

            llAvailableManual.setVisibility(View.GONE);
        }else{
            llAvailableManual.setVisibility(View.VISIBLE);
            // Marks the ride as a street pickup before switching the meter status to HiredManual.
            btnManual.setOnClickListener(view1 -> {
                AndroidTaxiActivity.setStreetPickup(true);
                TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.HiredManual);
            });
        }
    }
    
    /**
     * The adapter's count comes directly from Model.getScheduledJobsCount, so a redraw of the list
     * reflects Model's current jobs. The getView override only delegates to the superclass.
     */
    private void setUpFragment1(View fragmentView){

        scheduledJobsArray = new ScheduledJobsArrayAdapter(getActivity(), R.layout.scheduled_jobs_list_item, this){
            @Override
            public View getView(int position, View cachedView, ViewGroup parentView) {
                return super.getView(position, cachedView, parentView);
            }
            
            @Override
            public int getCount() {
                  return Model.getScheduledJobsCount();
            }
        };
		scheduledJobsListView = fragmentView.findViewById(R.id.lvScheduledJobsList);
		if(scheduledJobsListView != null) {
			if(scheduledJobsListView.getAdapter() == null){
				scheduledJobsListView.setAdapter(scheduledJobsArray);
			}else{
				scheduledJobsArray.notifyDataSetChanged();
			}
			
			// Tapping a row shows its position in a toast and then redraws all visible rows.
			scheduledJobsListView.setOnItemClickListener((parent, view, position, id) -> {

				Toast.makeText(getActivity(), "Clicked item number " + position, Toast.LENGTH_LONG).show();

				scheduledJobsListView.invalidateViews();
			});
		}
    }
    
    /**
     * Joins the device id, target id and dispatcher id with "||", prefixes "$BD" and appends "*".
     * For example, device A with ids T1 and D2 sends "$BDA||T1||D2*".
     */
    @Override
    public void onScheduledJobDispatched(String idTarget, String idDispatcher) {
    	((AndroidTaxiActivity) getActivity()).sendMessageToServer("$BD" + ((AndroidTaxiActivity) getActivity()).getAndroidId() + "||" + idTarget + "||" + idDispatcher + "*");
    	
    }
    
    /**
     * Accept, cancel and edit requests are passed to the host activity unchanged.
     */
    @Override
    public void onScheduledJobAccept(String idTarget, String idDispatcher, String address) {
    	((AndroidTaxiActivity) getActivity()).onScheduledJobAccept(idTarget, idDispatcher, address);
    	
    }
    
    @Override
    public void onScheduledJobCancelled(String address) {
    	((AndroidTaxiActivity) getActivity()).onScheduledJobCancelled(address);
    	
    }
    
    /**
     * Called through the Model registration; redraws the rows so they show Model's current
     * scheduled-job data.
     */
    @Override
    public void onScheduledJobs() {
    	scheduledJobsListView.invalidateViews();
    }
    
    @Override
    public void onScheduledJobEdit(String idTarget) {
    	((AndroidTaxiActivity) getActivity()).onScheduledJobEdit(idTarget);
    	
    }
    
    /**
     * Fills a job-info dialog with the target's address, remark, preorder time and dispatcher, and
     * lets a touch outside the dialog cancel it.
     */
    @Override
    public void onScheduledJobDetail(Target target) {
    	TaxiDialog jobInfoDialog = new TaxiDialog(getActivity(), ((AndroidTaxiActivity) getActivity()).selectedTheme, R.layout.popup_job_info, true, null);
    	TextView tv = ((TextView) jobInfoDialog.findViewById(R.id.tvJobInfoDialogAddress));
    	tv.setText(target.getAddress());
		tv = ((TextView) jobInfoDialog.findViewById(R.id.tvJobInfoDialogRemark));
		tv.setText(target.getRemark());
		tv = ((TextView) jobInfoDialog.findViewById(R.id.tvJobInfoDialogPreorderOn));
		tv.setText(target.getPreorder());
    	tv = ((TextView) jobInfoDialog.findViewById(R.id.tvJobInfoDialogDispatcher));
    	tv.setText(target.getDispatcher());

        

        jobInfoDialog.setCanceledOnTouchOutside(true);
        jobInfoDialog.setOnCancelListener(dialog -> {


        });
    }
    
    /**
     * Stores the adapter and attaches it to the tab-1 list. On other tabs the list is null; the
     * resulting exception is caught and printed, and the field stays set.
     */
    public void setLastOrdersArrayAdapter(LastOrdersArrayAdapter lastOrdersArray) {
		this.lastOrdersArray = lastOrdersArray;
        try {
            lastOrdersListView.setAdapter(lastOrdersArray);
            lastOrdersProgressBar.setVisibility(View.GONE);
        }catch (Exception e){
            e.printStackTrace();
        }
    	
	}
    

    /**
     * Type 0 plays target_second, types 1 and 2 both play licitation_won, and any other type plays
     * nothing. A new AudioPlayer is created for each event.
     */
    @Override
    public void onJobTimeEvent(int type) {
        AudioPlayer mp = new AudioPlayer();

        switch (type) {
            case 0:
                mp.play(getActivity(), R.raw.target_second);

                break;
            case 1:
                mp.play(getActivity(), R.raw.licitation_won);
            break;

            case 2:
                mp.play(getActivity(), R.raw.licitation_won);
                break;
        }
    }

    /**
     * Stores the activity as the callback used by the button listeners. An activity that does not
     * implement HandleCallCenterTabFragment makes attachment fail with a ClassCastException.
     */
    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);

        try {
            _callback = (HandleCallCenterTabFragment) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement HandlePhonecallInterface");
        }


    }

    private HandleCallCenterTabFragment  _callback;

    /**
     * Actions handed up to the host activity; logout, new cab order and pause are triggered by the
     * buttons wired in setAvailableView.
     */
    public interface HandleCallCenterTabFragment {
        void showStandRegisterPopup(boolean show);
        void onLogoutSelected();
        void onOrderNewCab();
        void onStartPause();
    }

}
