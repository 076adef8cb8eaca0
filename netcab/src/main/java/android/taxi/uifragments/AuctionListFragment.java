/*
 * Lists open auctions under a selector of the five nearest stands; picking a stand filters the
 * auction list through AuctionAdapter. Every 15 seconds a Timer posts to a Handler, which reads
 * the current location from NetCabService and refreshes the stands in both adapters. Settings
 * decide which of the new-cab, pause and manual-start rows are shown, and their buttons forward to
 * AvailableFragmentInterface. setContext and bindListeners must be called before onCreateView,
 * because setUpAdapters reads mContext and hands the listeners to the adapters. The IAuctionDialog
 * callbacks rebuild both lists from Model.auctions.
 */
package android.taxi.uifragments;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.taxi.AndroidTaxiActivity;
import android.taxi.R;
import android.taxi.Target;
import android.taxi.adapter.AuctionAdapter;
import android.taxi.adapter.StandAdapter;
import android.taxi.dialog.IAuctionDialog;
import android.taxi.meterinterface.SetMeterStatus;
import android.taxi.meterinterface.TaxiMeterInterface;
import android.taxi.model.AuctionAcceptanceInterface;
import android.taxi.model.AuctionArrayInterface;
import android.taxi.model.Model;
import android.taxi.service.NetCabService;
import android.taxi.taxilibrary.Stand;
import android.taxi.util.NetCabSettings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class AuctionListFragment extends Fragment implements IAuctionDialog
{
	private static final String TAG = "AuctionListFragment";

	/**
	 * In milliseconds; used both as the first delay and as the period of the refresh timer.
	 */
	private final static int viewUpdateInterval = 15000;

	/**
	 * A cancelled Timer cannot take new tasks, so onResume builds a new one after cancelling, and
	 * onPause only cancels.
	 */
	private Timer		viewUpdateTimer;
	private Context		mContext;
	/**
	 * Null until the first location arrives; the adapters are first filled with stands chosen for
	 * a null location.
	 */
	private Location	mMyLocation;

	private RecyclerView	rvAuctionTypeSelect;
	private RecyclerView	rvAuctions;
	private Button			btnClose;

	private AuctionAdapter					auctionAdapter;
	private StandAdapter					standAdapter;
	private AuctionArrayInterface			mArrayInterface;
	private AuctionAcceptanceInterface		mAcceptanceInterface;
	private AvailableFragmentInterface		mAvailableInterface;

	private Button		btnOrderNewCab;
	private View		llDTCCabOrder;
	private Button		btnOnPause;
	private View		llOnPause;
	private View		llAvailableManual;
	private Button		btnManual;
	private Button		btnLogout;

	/**
	 * Created on the thread that builds the fragment and bound to its Looper; timer threads send
	 * it messages so the location refresh runs there.
	 */
	private Handler viewUpdateHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);

			Log.d(TAG, "updateLocation()");
			updateLocation(NetCabService.getCurrentLocation());
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		View view = inflater.inflate(R.layout.fragment_available_auction_list, container, false);
		Log.d(TAG, "onCreateView()");

		btnClose = view.findViewById(R.id.btnClose);
		btnClose.setVisibility(View.GONE);

		rvAuctionTypeSelect = view.findViewById(R.id.rvAuctionTypeSelect);
		rvAuctions = view.findViewById(R.id.rvAuctions);

		llAvailableManual = view.findViewById(R.id.llAvailableManual);
		llDTCCabOrder = view.findViewById(R.id.llDTCCabOrder);
		llOnPause = view.findViewById(R.id.llOnPause);
		btnManual = view.findViewById(R.id.btnManual);
		btnLogout = view.findViewById(R.id.btnLogout);
		btnOnPause = view.findViewById(R.id.btnOnPause);
		btnOrderNewCab = view.findViewById(R.id.btnOrderNewCab);

		setUpAdapters();

		// Starts the timer on first creation only; onResume then replaces it with a fresh one.
		if ( viewUpdateTimer == null )
		{
			viewUpdateTimer = new Timer();
			viewUpdateTimer.scheduleAtFixedRate(new TimerTask()
			{
				@Override
				public void run()
				{
					viewUpdateHandler.obtainMessage().sendToTarget();
				}
			}, viewUpdateInterval, viewUpdateInterval);
		}

		if ( NetCabSettings.getEnableNewCabOrder() )
		{
			llDTCCabOrder.setVisibility(View.VISIBLE);
			btnOrderNewCab.setOnClickListener(v -> mAvailableInterface.onOrderNewCab());
		}
		else
		{
			llDTCCabOrder.setVisibility(View.GONE);
		}

		if ( NetCabSettings.getEnablePauseState() )
		{
			llOnPause.setVisibility(View.VISIBLE);
			btnOnPause.setOnClickListener(v -> mAvailableInterface.onStartPause());
		}
		else
		{
			llOnPause.setVisibility(View.GONE);
		}

		btnLogout.setOnClickListener(v -> {
			Log.d(TAG, "llLoginChangeTheme onClick");
			mAvailableInterface.onLogoutSelected();
		});

		// The manual row is hidden when the start-ride button setting is off. It is also hidden
		// when the connection is not manual and either the manual switch is disabled or meter
		// status is automated.
		if ( NetCabSettings.getConnectionMode() != TaxiMeterInterface.CONNECTION_MANUAL && (
				!NetCabSettings.getEnableTaximeterManualSwitch() || TaxiMeterInterface.taximeterStatusAutomatized
		) || !NetCabSettings.getShowStartRideManualButton() )
		{
			llAvailableManual.setVisibility(View.GONE);
		}
		else
		{
			llAvailableManual.setVisibility(View.VISIBLE);
			btnManual.setOnClickListener(v -> {
				// Three paths. If street-pickup requests are on, the interface handles it. For
				// single-customer mode, a "Street pickup" job is added and the meter is set to
				// HiredManual. For multi-customer mode, the interface handles it.
				if ( !NetCabSettings.getEnableRequestStreetPickup() )
				{
					if ( !NetCabSettings.getEnableMultipleCustomerPerVehicle() )
					{
						AndroidTaxiActivity.setStreetPickup(true);
						Model.addMyJob(new Target("Street pickup"), -1);
						TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.HiredManual);
					}
					else
					{
						mAvailableInterface.onStreetPickupMultipleCustomers();
					}
				}
				else
				{
					mAvailableInterface.onRequestStreetPickup();
				}
			});
		}

		return view;
	}

	public void setContext(Context context)
	{
		mContext = context;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		if ( viewUpdateTimer != null )
		{
			viewUpdateTimer.cancel();
			viewUpdateTimer = new Timer();
			viewUpdateTimer.scheduleAtFixedRate(new TimerTask()
			{
				@Override
				public void run()
				{
					viewUpdateHandler.obtainMessage().sendToTarget();
				}
			}, viewUpdateInterval, viewUpdateInterval);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		if ( viewUpdateTimer != null )
		{
			viewUpdateTimer.cancel();
		}
	}

	private void setUpAdapters()
	{
		rvAuctionTypeSelect.setLayoutManager(new LinearLayoutManager(rvAuctionTypeSelect.getContext()));
		rvAuctions.setLayoutManager(new LinearLayoutManager(rvAuctions.getContext()));

		// mContext must already be set through setContext, or this lookup fails.
		String standHeaderName = this.mContext.getResources().getString(R.string.position);
		// Returns at most five stands near mMyLocation, using the header name given.
		ArrayList<Stand> closestStands = Stand.getNearestStands(mMyLocation, standHeaderName, 5);

		standAdapter = new StandAdapter(closestStands, standHeaderName,
                (Stand selectedStand) -> {
					Log.d(TAG, "onStandSelected " + selectedStand.toString());
					auctionAdapter.setSelectedStand(Model.auctions, selectedStand);
					auctionAdapter.notifyDataSetChanged();
				}
		);
		rvAuctionTypeSelect.setAdapter(standAdapter);

		auctionAdapter = new AuctionAdapter(Model.auctions, closestStands, mAcceptanceInterface, mArrayInterface);
		rvAuctions.setAdapter(auctionAdapter);
	}

	public void bindListeners(AuctionArrayInterface callback, AuctionAcceptanceInterface acceptanceInterface, AvailableFragmentInterface availableInterface)
	{
		mArrayInterface = callback;
		mAcceptanceInterface = acceptanceInterface;
		mAvailableInterface = availableInterface;
	}

	/**
	 * Called every 15 seconds. A null location is ignored once a location is known, so the last
	 * fix stays in use; before that, null is stored.
	 */
	public void updateLocation(Location location)
	{
		if ( location == null && this.mMyLocation != null )
		{
			return;
		}

		this.mMyLocation = location;

		String standHeaderName = this.mContext.getResources().getString(R.string.position);
		ArrayList<Stand> closestStands = Stand.getNearestStands(this.mMyLocation, standHeaderName, 5);
		// The adapters exist only after onCreateView, so earlier calls just record the location.
		if ( standAdapter != null && auctionAdapter != null )
		{
			standAdapter.refreshStands(closestStands);
			auctionAdapter.refreshStands(closestStands);
		}
	}

	// region AuctionDialog methods
	@Override
	public void auctionRemoved()
	{
		// All three dialog callbacks do the same thing: reload auctions from Model.auctions and
		// refresh the stand list.
		auctionAdapter.refreshDataSet(Model.auctions);
		standAdapter.refreshDataSet();
	}

	@Override
	public void newAuctionPending()
	{
		auctionAdapter.refreshDataSet(Model.auctions);
		standAdapter.refreshDataSet();
	}

	@Override
	public void auctionStatusChanged()
	{
		auctionAdapter.refreshDataSet(Model.auctions);
		standAdapter.refreshDataSet();
	}
	// endregion
}
