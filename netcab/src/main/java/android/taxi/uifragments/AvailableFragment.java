/*
 * Runs the screen for a vehicle that is available, and sends each button press to the host
 * activity through _callback, which onAttach sets. onCreateView reads NetCabSettings once to show
 * or hide the optional sections, so later changes to those settings take effect only when the view
 * is created again. Zone, stand and queue position are stored in fields and drawn by private
 * methods. setZoneOrder, setStandOrder and showRegisterToStandButton touch their views with no
 * null check, so they need onCreateView to have run. Queue position reads the zone adapter's item
 * count, so set the zone order before the position to get the total count.
 */
package android.taxi.uifragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.taxi.AndroidTaxiActivity;
import android.taxi.R;
import android.taxi.Target;
import android.taxi.adapter.StandOrderAdapter;
import android.taxi.adapter.ZoneOrderAdapter;
import android.taxi.meterinterface.SetMeterStatus;
import android.taxi.meterinterface.TaxiMeterInterface;
import android.taxi.model.Model;
import android.taxi.model.VehicleData;
import android.taxi.taxilibrary.StandUnitOrder;
import android.taxi.taxilibrary.ZoneUnitOrder;
import android.taxi.util.NetCabSettings;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Screen shown while the vehicle is available. The host activity must implement
 * AvailableFragmentInterface. The setters may be called before the view exists; those that check
 * for null views just store the value, and onStart applies the zone and queue position, and the
 * driver and vehicle codes the model holds.
 */
public class AvailableFragment extends Fragment {

	private final Logger log = LoggerFactory.getLogger(AvailableFragment.class);
	private AvailableFragmentInterface _callback;
	private String zoneName;
	private TextView tvZoneAvailable;
	private TextView tvStandAvailable;
	private TextView tvZoneDelimeter;
	private TextView tvZonePosition;
	private String standName;
	private Button btnManual, btnLogout, btnOnPause, btnOrderNewCab;
	private String queuePosition;
	String PREFS_NAME = AndroidTaxiActivity.PREFS_NAME;
	private RecyclerView rvStandUnitOrder, rvZoneUnitOrder;
	private StandOrderAdapter mStandAdapter;
	private ZoneOrderAdapter mZoneAdapter;
	private ConstraintLayout availableFragmentDriverAndVehicleCodeParent;
	private TextView availableFragmentVehicleCode, availableFragmentDriverCode;
	private static final String TAG = "AvailableFragment";
	private ImageButton btnStandRegister;
	private LinearLayout layoutStandRegister;
	private View llAvailableManual;
	private View llDTCCabOrder;
	private View llOnPause;
	private ImageView companyLogoInFragmentAvailable;

	public static int selectedTheme;

	/**
	 * Holds the most recent start-ride dialog; each click on the manual button builds and shows a
	 * new one.
	 */
	private AlertDialog startRideManualDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.fragment_available, container, false);

		Log.d(TAG, "onCreateView()");
		// reset times in case we restared
		SharedPreferences.Editor editor = getActivity().getSharedPreferences(PREFS_NAME, 0).edit();
		// Both values are zeroed every time the view is created; apply() writes them to storage in
		// the background.
		editor.putInt("estimatedPickupTime", 0);
		editor.putInt("estimatedDelayTime", 0);
		editor.apply();

		tvZoneAvailable = (TextView) view.findViewById(R.id.tvZoneAvailable);
		tvStandAvailable = (TextView) view.findViewById(R.id.tvStandAvailable);
		tvZoneDelimeter = (TextView) view.findViewById(R.id.tvZoneDelimeter);
		tvZonePosition = (TextView) view.findViewById(R.id.tvZonePosition);
		btnStandRegister = (ImageButton) view.findViewById(R.id.ibRegisterToStand);
		layoutStandRegister = (LinearLayout) view.findViewById(R.id.llRegisterToStand);
		llAvailableManual = view.findViewById(R.id.llAvailableManual);
		llDTCCabOrder = view.findViewById(R.id.llDTCCabOrder);
		llOnPause = view.findViewById(R.id.llOnPause);
		btnManual = (Button) view.findViewById(R.id.btnManual);
		btnLogout = (Button) view.findViewById(R.id.btnLogout);
		btnOnPause = (Button) view.findViewById(R.id.btnOnPause);
		btnOrderNewCab = (Button) view.findViewById(R.id.btnOrderNewCab);

		rvStandUnitOrder = (RecyclerView) view.findViewById(R.id.rvStandUnitOrder);
		rvZoneUnitOrder = (RecyclerView) view.findViewById(R.id.rvZoneUnitOrder);

		companyLogoInFragmentAvailable = view.findViewById(R.id.companyLogoInFragmentAvailable);
		companyLogoInFragmentAvailable.setVisibility(NetCabSettings.showCompanyLogoInFragmentAvailable() ? View.VISIBLE : View.GONE);

		availableFragmentDriverAndVehicleCodeParent = view.findViewById(R.id.availableFragmentDriverAndVehicleCodeParent);
		availableFragmentVehicleCode = view.findViewById(R.id.availableFragmentVehicleCode);
		availableFragmentDriverCode = view.findViewById(R.id.availableFragmentDriverCode);
		// Relative compound drawables are set only above KitKat, so older devices show the codes
		// with no icons. The vehicle icon goes at the end and the driver icon at the start; the
		// null checks allow a layout that lacks either view.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
			if (availableFragmentVehicleCode != null) {
				availableFragmentVehicleCode.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, R.drawable.ic_local_taxi_black_24dp, 0);
			}
			if (availableFragmentDriverCode != null) {
				availableFragmentDriverCode.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.ic_person_black_24dp, 0, 0, 0);
			}
		}

		// Each listener calls _callback when clicked; by then onAttach has already set it.
		if (NetCabSettings.getEnableNewCabOrder()) {
			llDTCCabOrder.setVisibility(View.VISIBLE);

			btnOrderNewCab.setOnClickListener((View v) -> {
				_callback.onOrderNewCab();
			});
		} else {
			llDTCCabOrder.setVisibility(View.GONE);
		}

		if (NetCabSettings.getEnablePauseState()) {
			llOnPause.setVisibility(View.VISIBLE);

			btnOnPause.setOnClickListener((View v) -> {
				_callback.onStartPause();
			});
		} else {
			llOnPause.setVisibility(View.GONE);
		}

		btnLogout.setOnClickListener((View v) -> {
			Log.d(TAG, "llLoginChangeTheme onClick");
			_callback.onLogoutSelected();
		});

		// The manual section shows only if the start-ride button setting is on and either the
		// connection is manual or the manual switch is enabled while the meter status is not
		// automatized. For example, with a non-manual connection, the switch enabled and
		// taximeterStatusAutomatized true, the section is hidden.
		if ((NetCabSettings.getConnectionMode() == TaxiMeterInterface.CONNECTION_MANUAL || (NetCabSettings.getEnableTaximeterManualSwitch() && !TaxiMeterInterface.taximeterStatusAutomatized))
				&& NetCabSettings.getShowStartRideManualButton()) {
			llAvailableManual.setVisibility(View.VISIBLE);

			btnManual.setOnClickListener((View v) -> {
				log.debug("CLICKED START RIDE BUTTON");
				// There are three outcomes, with or without the confirm dialog: the
				// request-street-pickup setting hands off to the activity; otherwise the
				// multiple-customer setting hands off to a different callback; otherwise the
				// pickup starts here.
				if (!NetCabSettings.getEnableStartRideManualDialog()) {
					if (!NetCabSettings.getEnableRequestStreetPickup()) {
						if (!NetCabSettings.getEnableMultipleCustomerPerVehicle()) {
							// The street-pickup flag is set and a placeholder job exists in the
							// model before the meter status changes to HiredManual.
							AndroidTaxiActivity.setStreetPickup(true);
							Target targ = new Target("Street pickup");
							targ.setManualPickup(true);
							// Just make me have a job!
							Model.addMyJob(targ, -1);
							// this is a manual pickup
							TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.HiredManual);
						} else {
							_callback.onStreetPickupMultipleCustomers();
						}
					} else {
						_callback.onRequestStreetPickup();
					}
				} else {
					String overMsg = getResources().getString(R.string.startRideManualDialogMessage);
					// With no arguments, format only processes escape sequences in the resource
					// text; for example "%%" becomes "%".
					String startRideManualDialogMessage = String.format(Locale.UK, overMsg);

					// The accept handler repeats the same decision tree as the no-dialog branch,
					// so a change to one must be copied to the other.
					startRideManualDialog = new AlertDialog.Builder(getContext(), AndroidTaxiActivity.getAppTheme()).setPositiveButton(getResources().getString(R.string.acceptText),
							(dialog, which) -> {
								if (!NetCabSettings.getEnableRequestStreetPickup()) {
									if (!NetCabSettings.getEnableMultipleCustomerPerVehicle()) {
										AndroidTaxiActivity.setStreetPickup(true);
										Target targ = new Target("Street pickup");
										targ.setManualPickup(true);
										// Just make me have a job!
										Model.addMyJob(targ, -1);
										// this is a manual pickup
										TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.HiredManual);
									} else {
										_callback.onStreetPickupMultipleCustomers();
									}
								} else {
									_callback.onRequestStreetPickup();
								}
							})
							.setNegativeButton(getResources().getString(R.string.refuseText),
									(dialog, which) -> {
									})
							.setMessage(Html.fromHtml("" + startRideManualDialogMessage))
							.setTitle(getResources().getString(R.string.startRideManualDialogTitle)).create();

					startRideManualDialog.show();
				}
			});
		} else {
			llAvailableManual.setVisibility(View.GONE);
		}

		// With simple stand registration on, the press registers at the current stand directly;
		// otherwise the activity shows the registration popup with false.
		btnStandRegister.setOnClickListener((View v) -> {
			if (!NetCabSettings.getSimpleStandRegistration()) {
				_callback.showStandRegisterPopup(false);
			} else {
				_callback.registerToCurrentStand();
			}
		});

		return view;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			_callback = (AvailableFragmentInterface) activity;
		} catch (ClassCastException e) {
			// Rethrows the failed cast with the activity's name, so a host that lacks the
			// interface fails at attach time and not at the first click.
			throw new ClassCastException(activity.toString()
					+ " must implement AvailableFragmentInterface");
		}

	}

	public void setZone(String newZone) {
		Log.d(TAG, "setZone(" + newZone + ")");
		zoneName = newZone;
		setZone();
	}

	/**
	 * Returns without drawing while the view does not exist; onStart calls this again once it
	 * does. An empty or null zone also hides the zone order list, through setZoneOrder(null).
	 */
	private void setZone() {
		Log.d(TAG, "Setting zone");
		if (tvZoneAvailable == null)
			return;
		if (zoneName == null || zoneName.length() <= 0) {
			tvZoneAvailable.setVisibility(View.GONE);
			setZoneOrder(null);
		} else {
			tvZoneAvailable.setText(zoneName);
			tvZoneAvailable.setVisibility(View.VISIBLE);
		}
	}

	public void setZoneOrder(ArrayList<ZoneUnitOrder> unitOrders) {
		if (unitOrders != null) {
			// mZoneAdapter outlives the view, but a recreated RecyclerView has no adapter. The
			// getAdapter() check therefore makes a new adapter for the new list and does not
			// refresh one that is no longer shown.
			if (mZoneAdapter != null && rvZoneUnitOrder.getAdapter() != null) {
				mZoneAdapter.refreshZoneOrder(unitOrders);
			} else {
				mZoneAdapter = new ZoneOrderAdapter(unitOrders);
				rvZoneUnitOrder.setAdapter(mZoneAdapter);
			}

			rvZoneUnitOrder.setVisibility(View.VISIBLE);
		} else {
			rvZoneUnitOrder.setVisibility(View.GONE);
		}
	}

	/**
	 * isRegistered is not stored, so onStart does not redraw the stand; the caller must call this
	 * again after the view is recreated.
	 */
	public void setStand(String newStand, boolean isRegistered) {
		standName = newStand;
		setStand(isRegistered);
	}

	private void setStand(boolean isRegistered) {
		Log.d(TAG, "Setting stand");
		if (tvStandAvailable == null)
			return;
		// A stand that is named but not registered is hidden like an empty one, and its order list
		// is hidden too.
		if (standName == null || standName.length() <= 0 || !isRegistered) {
			tvStandAvailable.setVisibility(View.GONE);
			setStandOrder(null);
		} else {
			tvStandAvailable.setText(standName);
			tvStandAvailable.setVisibility(View.VISIBLE);
		}
	}

	public void setStandOrder(ArrayList<StandUnitOrder> unitOrders) {
		if (unitOrders != null) {
			// Uses the same adapter reuse rule as setZoneOrder: refresh only when the adapter
			// still belongs to the current RecyclerView.
			if (mStandAdapter != null && rvStandUnitOrder.getAdapter() != null) {
				mStandAdapter.refreshStandOrder(unitOrders);
			} else {
				mStandAdapter = new StandOrderAdapter(unitOrders);
				rvStandUnitOrder.setAdapter(mStandAdapter);
			}

			rvStandUnitOrder.setVisibility(View.VISIBLE);
		} else {
			rvStandUnitOrder.setVisibility(View.GONE);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Refresh zone and queue position views
		setZone();
		setPosition();
		setDriverAndVehicleCodes(Model.getUnitId(), Model.getVehicleData());
	}

	public void setPosition(String queuePosition) {
		this.queuePosition = queuePosition;
		setPosition();
	}

	/**
	 * Both position views are hidden first, so an empty or null position leaves them hidden. They
	 * are shown again only after text has been chosen.
	 */
	public void setPosition() {
		if (tvZonePosition == null || tvZoneDelimeter == null)
			return;
		// Hide everything
		tvZoneDelimeter.setVisibility(View.GONE);
		tvZonePosition.setVisibility(View.GONE);

		if (queuePosition == null || queuePosition.length() <= 0)
			return;


		// With total count enabled and a zone adapter attached, the format string receives the
		// position and the item count, for example "3" and 7. If the adapter has no items, the
		// text is left as it was.
		if (NetCabSettings.showQueuePositionWithTotalCount() && mZoneAdapter != null && rvZoneUnitOrder.getAdapter() != null) {
			if (mZoneAdapter.getItemCount() > 0) {
				String text = String.format(getString(R.string.queuePositionWithTotalCountFormat), queuePosition, mZoneAdapter.getItemCount());
				tvZonePosition.setText(text);
			}
		} else {
			tvZonePosition.setText(queuePosition);
		}

		tvZoneDelimeter.setVisibility(View.VISIBLE);
		tvZonePosition.setVisibility(View.VISIBLE);
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	/**
	 * Has no null check, so it must be called only after onCreateView.
	 */
	public void showRegisterToStandButton(boolean isRequired) {
		if (isRequired)
			layoutStandRegister.setVisibility(View.VISIBLE);
		else
			layoutStandRegister.setVisibility(View.GONE);

	}


	public void setDriverAndVehicleCodes(String driverCode, VehicleData vehicle) {
		// Does nothing until all three views exist; onStart calls it again with the model's
		// values.
		if (availableFragmentDriverAndVehicleCodeParent != null && availableFragmentDriverCode != null && availableFragmentVehicleCode != null) {
			if (NetCabSettings.showDriverAndVehicleCodesInAvailableFragment()) {
				// The whole row is hidden when there is neither a driver code nor a vehicle. If
				// either one exists, the row is shown and each part shows or hides on its own.
				if ((driverCode == null || driverCode.isEmpty()) && vehicle == null) {
					availableFragmentDriverAndVehicleCodeParent.setVisibility(View.GONE);
				} else {
					// Driver code
					if (driverCode != null && !driverCode.isEmpty()) {
						availableFragmentDriverCode.setText(driverCode);
						availableFragmentDriverCode.setVisibility(View.VISIBLE);
					} else {
						availableFragmentDriverCode.setVisibility(View.GONE);
					}

					// Vehicle code
					if (vehicle != null) {
						// Null and empty fields are both treated as "", so the checks below need
						// only isEmpty().
						String vehicleNumberToUse = "";
						String registrationPlateNumberToUse = "";
						if (vehicle.VehicleNumber != null && !vehicle.VehicleNumber.isEmpty()) {
							vehicleNumberToUse = vehicle.VehicleNumber;
						}
						if (vehicle.RegistrationPlateNumber != null && !vehicle.RegistrationPlateNumber.isEmpty()) {
							registrationPlateNumberToUse = vehicle.RegistrationPlateNumber;
						}

						String textToShow = "";
						// The plate wins when both are set; otherwise whichever one is set is
						// used. For example, number "12" with plate "AB123" shows "AB123", and
						// number "12" with no plate shows "12". If neither is set, the vehicle
						// code is hidden but the row stays visible.
						if (!vehicleNumberToUse.isEmpty() && !registrationPlateNumberToUse.isEmpty()) {
							textToShow = registrationPlateNumberToUse;
						} else if (!vehicleNumberToUse.isEmpty()) {
							textToShow = vehicleNumberToUse;
						} else if (!registrationPlateNumberToUse.isEmpty()) {
							textToShow = registrationPlateNumberToUse;
						}

						if (!textToShow.isEmpty()) {
							availableFragmentVehicleCode.setText(textToShow);
							availableFragmentVehicleCode.setVisibility(View.VISIBLE);
						} else {
							availableFragmentVehicleCode.setVisibility(View.GONE);
						}
					} else {
						availableFragmentVehicleCode.setVisibility(View.GONE);
					}

					availableFragmentDriverAndVehicleCodeParent.setVisibility(View.VISIBLE);
				}
			} else {
				availableFragmentDriverAndVehicleCodeParent.setVisibility(View.GONE);
			}
		}
	}
}
