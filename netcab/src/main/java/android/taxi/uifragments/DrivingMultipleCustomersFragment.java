/*
 * Shows the driver's list of multiple customers in a themed layout and refreshes it every 15
 * seconds. A Timer task posts a message to a Handler, so refreshView runs on the handler's Looper
 * thread rather than on the timer thread. When Model reports no jobs, the availability info and
 * the logout/pause row are shown; otherwise both are hidden. Row actions from the list adapter and
 * the manual, logout and pause buttons all go to a DrivingMultipleCustomersInterface set through
 * setCallBack. The injected DAO is wrapped in a SoftwareTaximeterDataRepository that the list
 * adapter reads from.
 */
package android.taxi.uifragments;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.taxi.AndroidTaxiActivity;
import android.taxi.R;
import android.taxi.Target;
import android.taxi.db.dao.SoftwareTaximeterTargetDataDao;
import android.taxi.model.Model;
import android.taxi.repository.SoftwareTaximeterDataRepository;
import android.taxi.service.NetCabService;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.Timer;
import java.util.TimerTask;

import androidx.fragment.app.Fragment;

import javax.inject.Inject;

import dagger.hilt.android.AndroidEntryPoint;

/**
 * Hilt injects softwareTaximeterTargetDataDao through the Hilt_DrivingMultipleCustomersFragment
 * base class before onCreateView reads it.
 */
@AndroidEntryPoint(Fragment.class)
public class DrivingMultipleCustomersFragment extends Hilt_DrivingMultipleCustomersFragment implements DrivingMultipleTargetsListView.MultipleCustomerInterface {
    private DrivingMultipleCustomersInterface _callback;
    private String zoneName = null;
    private String queuePosition = null;
    private Timer viewUpdateTimer;
    /**
     * 15 000 ms, used both as the first delay and as the period of the refresh timer.
     */
    private static final int viewUpdateInterval = 15*1000;
    private DrivingMultipleTargetsListView adapter;

    /**
     * Rebuilt on every onCreateView from the injected DAO with a null second argument, and shared
     * with the list adapter.
     */
    private SoftwareTaximeterDataRepository taximeterDataRepository;

    private  LinearLayout llDMCAvailableLogoutHolder, llAvailableInfo, llAvailableLogout,llAvailableManual;
    private Button btnManual,btnLogout,btnPause;

    /**
     * Package-visible so that the members injector can assign it.
     */
    @Inject
    SoftwareTaximeterTargetDataDao softwareTaximeterTargetDataDao;


    /**
     * Reapplies the activity theme. A cancelled Timer cannot be scheduled again, so an existing
     * timer is cancelled and replaced by a new one with the same schedule; the first refresh after
     * resuming therefore comes 15 s later.
     */
    @Override
    public void onResume(){

        super.onResume();

        getActivity().setTheme(AndroidTaxiActivity.selectedTheme);
        if(viewUpdateTimer != null)
        {
            viewUpdateTimer.cancel();
            viewUpdateTimer = new Timer();
            viewUpdateTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    viewUpdateHandler.obtainMessage().sendToTarget();
                }
            }, viewUpdateInterval, viewUpdateInterval);
        }
    }

    /**
     * Cancelling stops the refresh ticks while paused. The reference stays non-null so that
     * onResume knows to start a new timer.
     */
    @Override
    public void onPause(){
        super.onPause();
        if(viewUpdateTimer != null) viewUpdateTimer.cancel();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {

        taximeterDataRepository = new SoftwareTaximeterDataRepository(softwareTaximeterTargetDataDao, null);

        // Clones the inflater with a theme wrapper so the layout uses
        // AndroidTaxiActivity.selectedTheme regardless of the container's theme.
        LayoutInflater contextThemeInflater = inflater.cloneInContext(new ContextThemeWrapper(getActivity(), AndroidTaxiActivity.selectedTheme));
        View rootView = contextThemeInflater.inflate(
                R.layout.fragment_driving_multiple_customers, container, false);

        ListView lv = (ListView) rootView.findViewById(R.id.lvMultipleCustomers);
        adapter = new DrivingMultipleTargetsListView(getActivity(), this, taximeterDataRepository);




        llDMCAvailableLogoutHolder = rootView.findViewById(R.id.llDMCAvailableLogoutPauseHolder);
        llAvailableInfo = rootView.findViewById(R.id.llAvailableInfo);
        llAvailableLogout = rootView.findViewById(R.id.llDMCAvailableLogout);
        btnManual = rootView.findViewById(R.id.btnManual);
        btnLogout = rootView.findViewById(R.id.btnDMCLogout);
        btnPause = rootView.findViewById(R.id.btnDMCOnPause);

        lv.setAdapter(adapter);

        // Only the first view creation starts a timer; after that, onResume replaces it.
        if(viewUpdateTimer == null){
            //set update Timer
            viewUpdateTimer = new Timer();
            viewUpdateTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    viewUpdateHandler.obtainMessage().sendToTarget();
                }
            }, viewUpdateInterval, viewUpdateInterval);
        }


        llAvailableManual = rootView.findViewById(R.id.llAvailableManual);
        // _callback is read when a button is clicked, so setCallBack only has to run before the
        // first press.
        btnManual.setOnClickListener(view -> _callback.onStreetPickupMultipleCustomers());
        btnLogout.setOnClickListener(view -> _callback.onLogoutSelected());
        btnPause.setOnClickListener(view -> _callback.onStartPause());

        // Sets the initial visibility right away instead of waiting 15 s for the first timer tick.
        refreshView();

        return rootView;
    }

    /**
     * Must run after onCreateView because it uses the views found there. It tells the adapter to
     * redraw and shows the availability info and logout/pause holder only when Model has zero
     * jobs; for example, one active job hides both.
     */
    public void refreshView(){
        Log.d("DrivingMultipleCustomer", "refreshViews()");

        if(adapter != null){
            adapter.notifyDataSetChanged();
        }


        if(Model.getMyJobsCount() == 0){
            llAvailableInfo.setVisibility(View.VISIBLE);
            llDMCAvailableLogoutHolder.setVisibility(View.VISIBLE);
        }else{
            llAvailableInfo.setVisibility(View.GONE);
            llDMCAvailableLogoutHolder.setVisibility(View.GONE);
        }
    }

    /**
     * Built with the no-argument Handler constructor, so its messages run on the Looper of the
     * thread that constructed the fragment. Every message triggers one refreshView, whatever its
     * content.
     */
    private Handler viewUpdateHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            refreshView();
        }
    };

    public void setCallBack(DrivingMultipleCustomersInterface callback)
    {
        _callback = callback;
    }

    /**
     * Each list callback below logs the target id and forwards the same target to _callback
     * unchanged.
     */
    @Override
    public void onMultipleCustomersEndRide(Target target) {
        NetCabService.log.debug("DrivingMultipleCustomersFragment onMultipleCustomersEndRide Target ID: " + target.getIdTarget());

        _callback.onMultipleCustomersEndRide(target);
    }

    @Override
    public void onMultipleCustomersNoCustomer(Target target) {
        NetCabService.log.debug("DrivingMultipleCustomersFragment onMultipleCustomersNoCustomer Target ID: " + target.getIdTarget());

        _callback.onMultipleCustomersNoCustomer(target);
    }

    @Override
    public void onMultipleCustomerStartRide(Target target) {
        NetCabService.log.debug("DrivingMultipleCustomersFragment onMultipleCustomersStartRide Target ID: " + target.getIdTarget());

        _callback.onMultipleCustomersStartRide(target);
    }

    @Override
    public void onMultipleCustomerChangeDestination(Target target) {
        NetCabService.log.debug("DrivingMultipleCustomersFragment onMultipleCustomerChangeDestination Target ID: " + target.getIdTarget());

        _callback.onMultipleCustomerChangeDestination(target);
    }

    @Override
    public void onMultipleCustomerNavigation(Target target) {
        NetCabService.log.debug("DrivingMultipleCustomersFragment onMultipleCustomerNavigation Target ID: " + target.getIdTarget());

        _callback.onMultipleCustomerNavigation(target);
    }

    /**
     * Passes the adapter's call intent and phone number to the owner without changing them.
     */
    @Override
    public void onCallCustomer(Intent intent, String phoneNumber) {
        NetCabService.log.debug("DrivingMultipleCustomersFragment onCallCustomer");

        _callback.onCallCustomer(intent, phoneNumber);
    }

    /**
     * Implemented by the owner passed to setCallBack; it receives every button action and every
     * row action from the list.
     */
    public interface DrivingMultipleCustomersInterface{
        void onLogoutSelected();
        void onMultipleCustomersEndRide(Target target);
        void onMultipleCustomersNoCustomer(Target target);
        void onMultipleCustomersStartRide(Target target);
        void onMultipleCustomerChangeDestination(Target target);
        void onMultipleCustomerNavigation(Target target);
        void onCallCustomer(Intent callIntent, String phoneNumber);
        void onZoneAnnounceForMultipleCustomers();
        void onStreetPickupMultipleCustomers();
        void onStartPause();
    }

    /**
     * Forwards the list's zone announcement request unchanged.
     */
    @Override
    public void onZoneAnnounceForMultipleCustomers() {
        _callback.onZoneAnnounceForMultipleCustomers();
    }
}
