/*
 * Shows the five stands nearest the driver and a list of auctions that can be filtered by the
 * selected stand. The constructor looks up both lists and builds their adapters; onCreate wires
 * the buttons and starts a timer. Every 15 seconds the timer posts a message to a handler, which
 * recomputes the nearest stands from NetCabService and refreshes both adapters only when the list
 * has changed. onStop cancels that timer. The three IAuctionDialog callbacks reload both adapters
 * from Model.auctions.
 */
package android.taxi.dialog;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.taxi.ActivityInterface;
import android.taxi.R;
import android.taxi.adapter.AuctionAdapter;
import android.taxi.adapter.StandAdapter;
import android.taxi.model.AuctionAcceptanceInterface;
import android.taxi.model.AuctionArrayInterface;
import android.taxi.model.Model;
import android.taxi.service.NetCabService;
import android.taxi.taxilibrary.Stand;
import android.util.Log;
import android.widget.Button;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class AuctionListDialog extends TaxiDialog implements IAuctionDialog {

    private static final String TAG = "AuctionListDialog";

    private Button btnClose;
    private Button btnShowStands;

    private RecyclerView rvAuctionTypeSelect;
    private RecyclerView rvAuctions;

    private StandAdapter standAdapter;
    private AuctionAdapter auctionAdapter;

    private Location mMyLocation;

    private AuctionArrayInterface mArrayInterface;
    private AuctionAcceptanceInterface mAcceptanceInterface;

    private ActivityInterface mActvityInterface;

    private Timer viewUpdateTimer;
    /**
     * Milliseconds: 15000 is 15 s, used both as the first delay and as the period.
     */
    private static final int viewUpdateInterval = 15000;

    /**
     * Handler(Callback) binds to the looper of the thread that constructs the dialog. The Timer
     * thread only sends an empty message, so updateLocation and the adapter changes run on that
     * looper's thread and not on the Timer thread.
     */
    private final Handler viewUpdateHandler = new Handler(msg -> {

        updateLocation(NetCabService.getCurrentLocation());
        return true;

    });

    public AuctionListDialog(Context context, int themeResId,
                             AuctionArrayInterface iAuctionArray,
                             AuctionAcceptanceInterface iAuctionAcceptance,
                             Location myLocation) {
        super(context, themeResId, R.layout.dialog_auction_list, true, TaxiDialog.TaxiDialogType.AuctionList);
        setCanceledOnTouchOutside(true);
        setCancelable(true);
        mArrayInterface = iAuctionArray;
        mAcceptanceInterface = iAuctionAcceptance;
        mMyLocation = myLocation;

        // Both fields are still null at this point, so the lookup always runs; it is needed
        // because setUpAdapters dereferences both lists immediately.
        if(rvAuctionTypeSelect == null || rvAuctions == null) {
            rvAuctionTypeSelect = findViewById(R.id.rvAuctionTypeSelect);
            rvAuctions = findViewById(R.id.rvAuctions);
        }

        setUpAdapters();
    }

    public void setActivityListener(ActivityInterface activityInterface) {
        mActvityInterface = activityInterface;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        btnClose = findViewById(R.id.btnClose);
        btnClose.setOnClickListener(view -> {
                // setActivityListener must have been called before either button is tapped, since
                // mActvityInterface is used without a null check.
                mActvityInterface.setKeepAuctionDialogOpen(false);
                dismiss();
        });

        btnShowStands = findViewById(R.id.btnShowStands);
        btnShowStands.setOnClickListener(view -> {
            mActvityInterface.showStandInfoDialog();
        });

        rvAuctionTypeSelect = findViewById(R.id.rvAuctionTypeSelect);
        rvAuctions = findViewById(R.id.rvAuctions);

        // Keeps a second timer from being scheduled while one is running. onStop nulls the field
        // so that a later onCreate starts a fresh one.
        if(viewUpdateTimer == null)
        {
            viewUpdateTimer = new Timer();
            viewUpdateTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    viewUpdateHandler.obtainMessage().sendToTarget();
                }
            }, viewUpdateInterval, viewUpdateInterval);
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        if(viewUpdateTimer != null)
        {
            // A cancelled java.util.Timer cannot schedule again, so the field is cleared instead
            // of reused.
            viewUpdateTimer.cancel();
            viewUpdateTimer = null;
        }
    }

    private void setUpAdapters() {
        rvAuctionTypeSelect.setLayoutManager(new LinearLayoutManager(rvAuctionTypeSelect.getContext()));
        rvAuctions.setLayoutManager(new LinearLayoutManager(rvAuctions.getContext()));

        // Both adapters receive this same list of up to five stands nearest mMyLocation, keeping
        // the stand bar and the auction filter in step.
        ArrayList<Stand> standToSet = Stand.getNearestStands(mMyLocation, getContext().getResources().getString(R.string.position), 5);
        boolean displayAuctionWithNoStand = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("display_auction_with_no_stand_in_stand_view",false);

        // A tap on a stand, possibly null, re-filters the auctions by that stand and redraws the
        // list.
        standAdapter = new StandAdapter(standToSet, getContext().getResources().getString(R.string.position), selectedStand -> {
            if(selectedStand != null)
                Log.d(TAG, "onStandSelected " + selectedStand.toString());
            auctionAdapter.setSelectedStand(Model.auctions, selectedStand);
            auctionAdapter.notifyDataSetChanged();
        });
        rvAuctionTypeSelect.setAdapter(standAdapter);

        auctionAdapter = new AuctionAdapter(Model.auctions, standToSet, mAcceptanceInterface, mArrayInterface, displayAuctionWithNoStand);
        rvAuctions.setAdapter(auctionAdapter);
    }

    private void updateLocation(Location currentLocation)
    {
        // A null reading is ignored while a location is known; if both are null, the refresh still
        // runs with a null location.
        if(currentLocation == null && mMyLocation != null)
            return;

        mMyLocation = currentLocation;

        ArrayList<Stand> standToSet = Stand.getNearestStands(mMyLocation, getContext().getResources().getString(R.string.position), 5);

        // Counts the indexes where Model.getStands() has the same IdStand as the new list. For
        // example, five new stands that all match in order give lv 5, and the refresh is skipped.
        // Fewer than five nearby stands can never reach 5, so in that case both adapters refresh
        // on every tick.
        int i = 0;
        int lv = 0;
        while (i < standToSet.size())
        {
            if (Model.getStands().size() > 0 && Model.getStands().size() >= i + 1 && Model.getStands().get(i).IdStand == standToSet.get(i).IdStand)
                lv++;
            i++;
        }
        if(lv == 5)
            return;

        standAdapter.refreshStands(standToSet);

        auctionAdapter.refreshStands(standToSet);
    }

    @Override
    public void auctionRemoved() {
        // All three callbacks perform the same full reload.
        auctionAdapter.refreshDataSet(Model.auctions);
        standAdapter.refreshDataSet();
    }

    @Override
    public void newAuctionPending() {
        auctionAdapter.refreshDataSet(Model.auctions);
        standAdapter.refreshDataSet();
    }

    @Override
    public void auctionStatusChanged() {
        auctionAdapter.refreshDataSet(Model.auctions);
        standAdapter.refreshDataSet();
    }
}
