/*
 * Shows the driver's screen during a ride. It picks a background or an order-details panel from
 * settings and the company id, and wires buttons that change the taximeter status, run the
 * end-of-ride flow, open announce dialogs and the map, and block new rides. The host stores order
 * data through the setters and calls bindInterfaces; refreshView, run on every onResume, copies
 * the stored values into the views and works out again which manual meter buttons are visible.
 * While resumed, one Timer refreshes fare and tariff each second and a second Timer counts the
 * reservation clock when more than one job is held; onPause cancels both.
 */
package android.taxi.uifragments;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.taxi.ActivityInterface;
import android.taxi.AndroidTaxiActivity;
import android.taxi.R;
import android.taxi.Target;
import android.taxi.db.dao.SoftwareTaximeterTargetDataDao;
import android.taxi.fiscal.FiscalRegister;
import android.taxi.meterinterface.SetMeterStatus;
import android.taxi.meterinterface.TaxiMeterInterface;
import android.taxi.model.AddressSuggestion;
import android.taxi.model.Model;
import android.taxi.payment.PaymentType;
import android.taxi.repository.SoftwareTaximeterDataRepository;
import android.taxi.service.NetCabService;
import android.taxi.softwaretaximeter.SoftwareTaximeter;
import android.taxi.util.GoogleMapHandler;
import android.taxi.util.HelperMethods;
import android.taxi.util.NetCabSettings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import javax.inject.Inject;

import dagger.hilt.android.AndroidEntryPoint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hilt injects softwareTaximeterTargetDataDao before the view is created, and onCreateView wraps
 * it in taximeterDataRepository, so the DAO must be present by then.
 */
@AndroidEntryPoint(Fragment.class)
public class DrivingFragment extends Hilt_DrivingFragment implements View.OnClickListener {

    @Inject
    SoftwareTaximeterTargetDataDao softwareTaximeterTargetDataDao;
    /**
     * Rebuilt on each onCreateView from the injected DAO; only updateFareFromSoftwareTaximeter
     * reads it.
     */
    private SoftwareTaximeterDataRepository taximeterDataRepository;

    private LinearLayout llDResumeManual;
    private LinearLayout btnCancelCustomer;
    private LinearLayout llDStopManual;
    private LinearLayout llDCabOrder;
    /**
     * Current ride. setTarget sets it, but when fixed price routes are enabled, onCreateView and
     * refreshView overwrite it with job 0 from Model. Status 18 on it blocks zone signup, takes
     * the end-ride button to the fixed-price path, and forces the end-ride row visible.
     */
    private Target target;
    private Button btnOrderCab;
    private ImageButton ibTimeEstimation;
    private ImageButton ibDrivingFragmentOpenMap;
    private ImageButton ibZoneAnnounce;
    private ImageButton ibAddressAnnounce;
    private ImageButton ibQrScan;
    private TextView tvTPComment;
    private LinearLayout llTPComment;
    private RelativeLayout rlDriving;
    private LinearLayout llDAvailableManual;
    private Button btnManual;
    private LinearLayout llDrivingHolder;
    private Button btnResumeManual;
    private Button btnStopManual;
    private RelativeLayout rlCustomerInReservation;
    private LinearLayout drivingFragmentBlockNewRidesLinearLayout;
    private ImageButton drivingFragmentBlockNewRidesImageButton;
    /**
     * Kept so a second tap on the block button can dismiss the previous dialog first, and so the
     * negative button can close it.
     */
    private AlertDialog rideRefusalAlertDialog;


    private final Logger log = LoggerFactory.getLogger(DrivingFragment.class);


    private TextView customerInReservationTimer;
    private TextView tvDrivingTariffValue;
    private TextView tvDrivingFareValue;
    private LinearLayout llDrivingTximeter;

    public DrivingFragment() {
    }

    /**
     * Both stay null until bindInterfaces. Click handlers and the forced dialogs in refreshView
     * call through them, so binding must come before user input and before a refreshView with
     * extras pending.
     */
    private DrivingFragmentInterface drivingCallback;
    private ActivityInterface mActivityInterface;

    /**
     * These order fields are only held here by the setters and are written into the views in
     * refreshView; setDestination alone also updates its views at once.
     */
    private String address;
    private String company;
    private String preorder;
    private String destination;
    private LatLng destinationLocation;
    private String timeReceived;
    private String remark;
    private String customer;
    private String passenger;
    private String typeOfPayment;
    private String preferedTariff;
    private String category;
    private String comment;
    private String comapnyOrderNote;
    private String tripRemark;

    private TextView tvDTargetAddress;
    private TextView tvDOrderCompany;
    private TextView tvDPreorderTime;
    private TextView tvDCustomer;
    private TextView tvDPassenger;
    private TextView tvDTypeOfPayment;
    private TextView tvDPreferedTariff;
    private TextView tvDCategory;
    private TextView tvDComapnyOrderNote;


    private TextView tvDDestinationAddress;
    private TextView tvDTimer;
    private TextView tvDPanCustomAddress;
    private TextView tvDRemark;
    private TextView tvDTripRemark;

    private LinearLayout llDOrderCompany;
    private LinearLayout llDPreorderTime;
    private LinearLayout llDDestinationAddress;
    private LinearLayout llDRemark;
    private LinearLayout llDCustomer;
    private LinearLayout llDPassenger;
    private LinearLayout llDTypeOfPayment;
    private LinearLayout llDPreferedTariff;
    private LinearLayout llDCategory;
    private LinearLayout llDComapnyOrderNote;
    private LinearLayout llDPanCustomAddress;
    private LinearLayout llDTripRemark;

    private RelativeLayout rlDTargetDetails;
    /**
     * One-shot flag: resetExtras raises it, and the next refreshView opens the forced dialogs and
     * clears it, so later resumes don't open them again.
     */
    private boolean displayExtrasOnce = false;


    /**
     * Fare refresh timer; refreshView creates it and onPause cancels it and sets it to null.
     */
    private Timer timer;
    /**
     * Reservation clock timer, created in refreshView only when more than one job is held and the
     * reservation view is enabled.
     */
    private Timer reservationTimer;

    private ImageView centralImageView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        log.debug("onCreateView");

        // Built here rather than at field declaration because the injected DAO is needed and is
        // only present once Hilt has injected the fragment.
        taximeterDataRepository = new SoftwareTaximeterDataRepository(softwareTaximeterTargetDataDao, log);

        View view = inflater.inflate(R.layout.fragment_driving, container, false);

        rlDriving = (RelativeLayout) view.findViewById(R.id.rlDriving);
        centralImageView = view.findViewById(R.id.centralImageView);
        centralImageView.setVisibility(View.GONE);

        // The branded background is applied only when order details are not shown while driving;
        // otherwise refreshView shows the details panel over the layout instead.
        if (!NetCabSettings.getDataWhenDriving()) {
            switch (NetCabSettings.getCompanyId()) {
                case 100:
                    rlDriving.setBackgroundResource(R.drawable.taxi_pan);
                    break;
                case 101:
                    rlDriving.setBackgroundResource(R.drawable.taxi_pan);
                    break;
                case 120:
                case 121:
                    rlDriving.setBackgroundResource(R.drawable.taxi_int);
                    break;
                case 130:
                    // Company id 130 keeps whatever background the layout defines.
                    break;
                case 140:
                    rlDriving.setBackgroundResource(R.drawable.taxi_tr);
                    break;
                case 200:
                    //if SW taximeter is active, don't set BG
                    if (!NetCabSettings.getEnableSoftwareTaximeter()) {
                        rlDriving.setBackgroundResource(R.drawable.taxi);
                    }
                    break;
                case 230:
                    rlDriving.setBackgroundResource(R.drawable.taxi_mbtaxi);
                    break;
                case 240:
                    rlDriving.setBackgroundResource(R.drawable.taxi_delta);
                    break;
                case 280:
                    rlDriving.setBackgroundResource(R.drawable.taxi);
                    break;
                case 290:
                    rlDriving.setBackgroundResource(R.drawable.sos_adv);
                    break;
                case 390:
                    rlDriving.setBackgroundResource(R.drawable.taxi_taxi_sos);
                    break;
                case 780:
                    rlDriving.setBackgroundResource(R.drawable.alotaxi);
                    break;
                case 815:
                    rlDriving.setBackgroundResource(R.drawable.pinkbeograd);
                    break;
                case 816:
                    rlDriving.setBackgroundResource(R.drawable.banattaxi);
                    break;
                case 830:
                    rlDriving.setBackgroundResource(R.drawable.taxi_pele);
                    break;
                case 866:
                    rlDriving.setBackgroundResource(R.drawable.luxtaxi);
                    break;
                case 874:
                    // Company id 874 shows a central image on a solid colour, and uses the same
                    // colour for the root, instead of a drawable background.
                    centralImageView.setVisibility(View.VISIBLE);
                    centralImageView.setBackgroundColor(getResources().getColor(R.color.driving_fragment_parent_view_background_color));
                    centralImageView.setImageResource(R.drawable.driving_fragment_central_image);
                    rlDriving.setBackgroundColor(getResources().getColor(R.color.driving_fragment_parent_view_background_color));
                    break;
                default:
                    rlDriving.setBackgroundResource(R.drawable.taxi);
                    break;
            }
        }

        rlDTargetDetails = view.findViewById(R.id.rlDTargetDetails);

        llDOrderCompany = view.findViewById(R.id.llDOrderCompany);
        llDPreorderTime = view.findViewById(R.id.llDPreorderTime);
        llDRemark = view.findViewById(R.id.llDRemark);
        llDTripRemark = view.findViewById(R.id.llDTripRemark);

        llDPanCustomAddress = view.findViewById(R.id.llDPanCustomAddress);
        llDCategory = view.findViewById(R.id.llDCategory);
        llDDestinationAddress = view.findViewById(R.id.llDDestinationAddress);
        llDCustomer = view.findViewById(R.id.llDCustomer);
        llDPassenger = view.findViewById(R.id.llDPassenger);
        llDTypeOfPayment = view.findViewById(R.id.llDTypeOfPayment);
        llDPreferedTariff = view.findViewById(R.id.llDPreferedTariff);
        llDComapnyOrderNote = view.findViewById(R.id.llDComapnyOrderNote);

        tvDTargetAddress = view.findViewById(R.id.tvDTargetAddress);
        tvDOrderCompany = view.findViewById(R.id.tvDOrderCompany);
        tvDPreorderTime = view.findViewById(R.id.tvDPreorderTime);
        tvDTimer = view.findViewById(R.id.tvDTimer);
        tvDDestinationAddress = view.findViewById(R.id.tvDDestinationAddress);
        tvDRemark = view.findViewById(R.id.tvDRemark);
        tvDTripRemark = view.findViewById(R.id.tvDTripRemark);
        tvDPanCustomAddress = view.findViewById(R.id.tvDPanCustomAddress);
        tvDCustomer = view.findViewById(R.id.tvDCustomer);
        tvDPassenger = view.findViewById(R.id.tvDPassenger);
        tvDTypeOfPayment = view.findViewById(R.id.tvDTypeOfPayment);
        tvDPreferedTariff = view.findViewById(R.id.tvDPreferedTariff);
        tvDComapnyOrderNote = view.findViewById(R.id.tvDComapnyOrderNote);
        tvDCategory = view.findViewById(R.id.tvDCategory);
        tvTPComment = view.findViewById(R.id.tvTPComment);

        btnCancelCustomer = view.findViewById(R.id.llDrivingDenyCustomer);

        ibTimeEstimation = view.findViewById(R.id.ibTimeEstimation);
        ibZoneAnnounce = view.findViewById(R.id.ibZoneAnnounce);
        ibAddressAnnounce = view.findViewById(R.id.ibAddressAnnounce);
        ibQrScan = view.findViewById(R.id.ibQrScan);
        ibDrivingFragmentOpenMap = view.findViewById(R.id.ibDrivingFragmentOpenMap);

        llDAvailableManual = view.findViewById(R.id.llDAvailableManual);
        llDStopManual = view.findViewById(R.id.llDStopManual);
        llDCabOrder = view.findViewById(R.id.llDTCCabOrder);

        llDResumeManual = view.findViewById(R.id.llDResumeManual);
        llTPComment = view.findViewById(R.id.llTPComment);

        btnResumeManual = view.findViewById(R.id.btnResumeManual);
        btnStopManual = view.findViewById(R.id.btnStopManual);
        btnManual = view.findViewById(R.id.btnManual);
        btnOrderCab = view.findViewById(R.id.btnOrderNewCab);

        llDrivingTximeter = view.findViewById(R.id.llDrivingTximeter);
        tvDrivingTariffValue = view.findViewById(R.id.tvDrivingTariffValue);
        tvDrivingFareValue = view.findViewById(R.id.tvDrivingFareValue);
        llDrivingHolder = view.findViewById(R.id.llDrivingHolder);

        rlCustomerInReservation = view.findViewById(R.id.rlCustomerInReservation);
        // Opens details for the last job in Model; with two jobs that is position 1. displayTimer
        // counts down the same job.
        rlCustomerInReservation.setOnClickListener(v -> mActivityInterface.showTargetInformation(Model.getMyJobsAtPosition(Model.getMyJobsCount()-1)));
        customerInReservationTimer = rlCustomerInReservation.findViewById(R.id.tvCustomerInReservationTimer);
        // The reservation row stays clickable even when its timer text is hidden.
        if(!NetCabSettings.getEnableCustomerInReservationTimer()){
            customerInReservationTimer.setVisibility(View.GONE);
        }

        // The fare and tariff panel only appears with the software taximeter; the timers in
        // refreshView still write into its text views either way.
        if (!NetCabSettings.getEnableSoftwareTaximeter())
            llDrivingTximeter.setVisibility(View.GONE);
        else
            llDrivingTximeter.setVisibility(View.VISIBLE);

        btnCancelCustomer.setOnClickListener(v -> {

        });

        // A tap anywhere on the background goes to the host.
        rlDriving.setOnClickListener(v -> drivingCallback.onDrivingScreenSelected());

        if (NetCabSettings.getEnableTimeEstimation())
            ibTimeEstimation.setOnClickListener(v -> {
                // change the mode to settings for time estimation
                drivingCallback.onTimeEstimationSelected();
            });
        else
            view.findViewById(R.id.llBtnTimeEstimation).setVisibility(View.GONE);

        if (NetCabSettings.getEnableZoneAnnounce()) {
            ibZoneAnnounce.setOnClickListener(v -> {
                log.debug("btnZoneSignup onClick");

                // Zone signup is ignored while the ride has status 18, the same rule refreshView
                // applies to the forced zone announce.
                if (target == null || target.getStatus() != 18) {
                    drivingCallback.onZoneSignupSelected();
                }
            });
        } else {
            ibZoneAnnounce.setVisibility(View.GONE);
            view.findViewById(R.id.llZoneAnnounce).setVisibility(View.GONE);
        }

        if (NetCabSettings.getEnableAddressAnnounce()) {
            ibAddressAnnounce.setOnClickListener(v -> {
                log.debug("ibAddressAnnounce onClick");

                drivingCallback.onAddressSignupSelected();
            });
        } else {
            ibAddressAnnounce.setVisibility(View.GONE);
            view.findViewById(R.id.llAddressAnnounce).setVisibility(View.GONE);
        }

        if (!NetCabSettings.getEnableQrScan()) {
            LinearLayout llBtnQrScan = view.findViewById(R.id.llBtnQrScan);
            llBtnQrScan.setVisibility(View.GONE);
        } else {
            ibQrScan.setOnClickListener(v -> startQrScan());
        }

        // The map button needs the map setting, an attached context and Google Play services;
        // showMapWithDestination applies the same three checks.
        if (NetCabSettings.googleMapIsEnabled() && getContext() != null && HelperMethods.isGooglePlayServicesAvailable(getContext())) {
            view.findViewById(R.id.llDrivingFragmentOpenMap).setVisibility(View.VISIBLE);
            ibDrivingFragmentOpenMap.setVisibility(View.VISIBLE);
            ibDrivingFragmentOpenMap.setOnClickListener(this);
        } else {
            view.findViewById(R.id.llDrivingFragmentOpenMap).setVisibility(View.GONE);
            ibDrivingFragmentOpenMap.setVisibility(View.GONE);
        }

        //stop button should always set the status to STOP REGARDLESS of what's set in the settings
        btnStopManual.setOnClickListener(v -> {
            // After stopping, the end-ride and resume rows appear and the stop row hides, so the
            // driver can either finish or resume.
            TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.StoppedManual);
            llDAvailableManual.setVisibility(View.VISIBLE);
            llDStopManual.setVisibility(View.GONE);
            llDResumeManual.setVisibility(View.VISIBLE);
        });

        //resume button should always set the status to HIRED REGARDLESS of what's set in the settings
        btnResumeManual.setOnClickListener(v -> {
            // Resuming hides end-ride and resume, but brings the stop row back only in manual
            // connection mode; in other modes no manual button is left visible.
            TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.HiredManual);
            llDAvailableManual.setVisibility(View.GONE);
            if (NetCabSettings.getConnectionMode() == TaxiMeterInterface.CONNECTION_MANUAL)
                llDStopManual.setVisibility(View.VISIBLE);
            llDResumeManual.setVisibility(View.GONE);
        });

        // end ride button
        btnManual.setOnClickListener(v -> {
            log.debug("CLICKED END RIDE BUTTON");
            // End-ride decision order: a confirmation step first, then a fixed-price route for
            // status 18, then the fiscal-register path, then the plain path. Each path either asks
            // the host for the fare report or sets the meter straight back to ForHireManual.
            if (NetCabSettings.getEnableEndRideConfirmation()) {
                drivingCallback.onEndRide();
            } else {
                if (NetCabSettings.getEnableFixedPriceRoutes() && target != null && target.getStatus() == 18)
                    drivingCallback.onFixedPriceRoute();
                else if (NetCabSettings.getEnableFiscalRegister()) {

                    // The fiscal register and product list are only needed when no fare report is
                    // configured; they decide whether a receipt can be issued.
                    FiscalRegister mFiscalRegister = Model.getFiscalRegister();
                    List mProductList = Model.getProductList();

                    if (NetCabSettings.getEnableTaxiFareReport()) {
                        drivingCallback.onDrivingFareReport();
                    } else {
                        // With no register or no products a receipt can't be issued. The ride ends
                        // directly, unless the card payment option is enabled and the ride is a
                        // client ride paid by one of the two card types; that case falls through
                        // to the fare report.
                        if (mFiscalRegister == null || mProductList == null || mProductList.size() <= 0) {
                            // FISCAL REGISTER ERROR
                            if (NetCabSettings.getEnableMonriPayment()) {
                                // A client id of 0 or below counts as no client ride, as does any
                                // payment type other than the two checked here.
                                if (target == null || target.getIdClient() <= 0
                                        || (target.getTypeOfPaymentNumber() != PaymentType.PaymentTypes.I_PAY.getValue() &&
                                            target.getTypeOfPaymentNumber() != PaymentType.PaymentTypes.MONRI.getValue())) {
                                    // no client ride or not paying with card, so no receipt is needed
                                    TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.ForHireManual);
                                    return;
                                }
                            } else {
                                TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.ForHireManual);
                                return;
                            }
                        }
                        drivingCallback.onDrivingFareReport();
                    }
                } else {
                    // For company id 808, ending outside the zone that
                    // SoftwareTaximeter.inZandraZone tests sets the charge-for-come-back flag
                    // before any report or status change.
                    if (NetCabSettings.getCompanyId() == 808 &&
                            !SoftwareTaximeter.inZandraZone())
                        SoftwareTaximeter.setChargeForComeBack(true);

                    if (NetCabSettings.getEnableTaxiFareReport())
                        drivingCallback.onDrivingFareReport();
                    else {
                        // With neither card payment option enabled the ride ends directly.
                        // Otherwise only a client ride paid by one of the two card types goes
                        // through the fare report.
                        if (!NetCabSettings.getEnableIPayRs() && !NetCabSettings.getEnableMonriPayment()) {
                            TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.ForHireManual);
                        } else {
                            if (target != null && target.getIdClient() > 0 &&
                                    (target.getTypeOfPaymentNumber() == PaymentType.PaymentTypes.I_PAY.getValue() ||
                                            target.getTypeOfPaymentNumber() == PaymentType.PaymentTypes.MONRI.getValue()))
                                drivingCallback.onDrivingFareReport();
                            else
                                TaxiMeterInterface.taxiMeterStatusChanged(SetMeterStatus.MeterStatus.ForHireManual);
                        }
                    }
                }
            }
        });

        // set the button visibility depending on the preference (setting) for the first time
        if (NetCabSettings.getConnectionMode() == TaxiMeterInterface.CONNECTION_MANUAL) {
            // Initial state for a new view; refreshView works the same rows out again on every
            // resume, including the software taximeter and meter status checks.
            llDStopManual.setVisibility(View.VISIBLE);
            llDAvailableManual.setVisibility(View.GONE);
            llDResumeManual.setVisibility(View.GONE);
        } else if (NetCabSettings.getEnableTaximeterManualSwitch() && !TaxiMeterInterface.taximeterStatusAutomatized) {
            llDStopManual.setVisibility(View.GONE);
            llDAvailableManual.setVisibility(View.VISIBLE);
            llDResumeManual.setVisibility(View.GONE);
        } else {
            llDStopManual.setVisibility(View.GONE);
            llDAvailableManual.setVisibility(View.GONE);
            llDResumeManual.setVisibility(View.GONE);
        }

        if (NetCabSettings.getEnableNewCabOrder() && NetCabSettings.getEnableNewCabOrderWhenDriving()) {
            llDCabOrder.setVisibility(View.VISIBLE);
            btnOrderCab.setOnClickListener(v -> drivingCallback.onOrderNewCab());
        } else llDCabOrder.setVisibility(View.GONE);

        // More than one job means a further ride is waiting; the row shows it, and refreshView
        // starts its clock.
        if (Model.getMyJobsCount() > 1 && NetCabSettings.getEnableCustomerInReservation()) {
            rlCustomerInReservation.setVisibility(View.VISIBLE);
        } else {
            rlCustomerInReservation.setVisibility(View.GONE);
        }

        // This runs after the connection-mode choice above, so a status 18 ride shows the end-ride
        // row even when that choice hid it.
        if (NetCabSettings.getEnableFixedPriceRoutes()) {
            target = Model.getMyJobsAtPosition(0);
            if (target != null && target.getStatus() == 18)
                llDAvailableManual.setVisibility(View.VISIBLE);
        }

        drivingFragmentBlockNewRidesLinearLayout = view.findViewById(R.id.drivingFragmentBlockNewRidesLinearLayout);
        drivingFragmentBlockNewRidesImageButton = view.findViewById(R.id.drivingFragmentBlockNewRidesImageButton);
        if (NetCabSettings.newRidesCanBeBlockedInDrivingFragment()) {
            drivingFragmentBlockNewRidesLinearLayout.setVisibility(View.VISIBLE);
            drivingFragmentBlockNewRidesImageButton.setVisibility(View.VISIBLE);
            // The red icon marks that blocking of new rides is currently on;
            // changeRideRefusalStatus repaints it after each toggle.
            drivingFragmentBlockNewRidesImageButton.setImageResource(NetCabService.isRefuseAllNewRidesActive() ? R.drawable.ic_stop_circle_red_24 : R.drawable.ic_stop_circle_24);
            drivingFragmentBlockNewRidesImageButton.setOnClickListener(v -> showAlertForRideRefusal());
        } else {
            drivingFragmentBlockNewRidesLinearLayout.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshView();
    }

    /**
     * Called from onResume and open to the host. It opens any pending forced dialogs, fills the
     * detail rows from the stored fields, sets the manual meter buttons, and starts the fare timer
     * and, if needed, the reservation timer.
     */
    public void refreshView() {
        // make this operations only here, so that they are performed only on the first displaying of the fragment
        if (displayExtrasOnce) {
            // The forced dialogs open in this order: time estimation, zone, address, tariff. Each
            // goes through drivingCallback, so bindInterfaces must already have run.
            if (NetCabSettings.getForceTimeEstimation())
                drivingCallback.onTimeEstimationSelected();

            // Skipped for a status 18 ride, matching the zone button's own rule.
            if (NetCabSettings.getForceZoneAnnounce()) {
                if (target == null || target.getStatus() != 18) {
                    drivingCallback.onZoneSignupSelected();
                }
            }

            // only do this if address has not been set for the ride
            if (NetCabSettings.getForceAddressAnnounce() &&
                    target != null &&
                    target.getDestination() != null &&
                    target.getDestination().equals("") &&
                    target.getDestinationLatitude() == 0 &&
                    target.getDestinationLongitude() == 0)
                drivingCallback.onAddressSignupSelected();

            // With the software taximeter on and manual tariff change set, the driver is asked for
            // a tariff at the start of the ride.
            if (NetCabSettings.getEnableSoftwareTaximeter() && NetCabSettings.getSoftwareTaximeterChangeTariffManual())
                drivingCallback.onChangeTariff();
        }
        // Cleared even when the flag was already false, so only the first refreshView after
        // resetExtras opens the dialogs.
        displayExtrasOnce = false;

        // Each detail row below is shown only when its value is non-null and non-empty, and hidden
        // otherwise, so stale values from an earlier ride don't stay visible.
        if (NetCabSettings.getDataWhenDriving()) {

            if (rlDTargetDetails != null)
                rlDTargetDetails.setVisibility(View.VISIBLE);

            if (NetCabSettings.getEnablePredifinedTargetList() && rlDTargetDetails != null)
                rlDTargetDetails.setPadding(0, 0, 0, 0);

            // The remark is appended with no separator: address "A" and remark "B" show as "AB".
            String shownAddress = address;
            if (NetCabSettings.getPanCustomAddress() && remark != null && remark.length() > 0) {
                shownAddress = address + remark;
            }

            tvDTargetAddress.setText(shownAddress);

            // The timer text comes from the target's dispatch time, not from the value
            // setTimeReceived stored.
            if (target != null)
                timeReceived = target.getDispatchAt();
            else timeReceived = null;

            // Company id 864 never shows the time, whatever the target holds.
            if (NetCabSettings.getCompanyId() == 864)
                tvDTimer.setVisibility(View.GONE);
            else if (timeReceived != null && timeReceived.length() > 0) {
                tvDTimer.setText(timeReceived);
                tvDTimer.setVisibility(View.VISIBLE);
            } else
                tvDTimer.setVisibility(View.GONE);

            if (company != null && company.length() > 0) {
                tvDOrderCompany.setText(company);
                llDOrderCompany.setVisibility(View.VISIBLE);
            } else
                llDOrderCompany.setVisibility(View.GONE);

            // Besides a non-empty preorder string, the target itself must be flagged as a
            // preorder.
            if (preorder != null && preorder.length() > 0 && target.getIsPreorder()) {
                tvDPreorderTime.setText(preorder);
                llDPreorderTime.setVisibility(View.VISIBLE);
            } else
                llDPreorderTime.setVisibility(View.GONE);

            if (destination != null && destination.length() > 0) {
                tvDDestinationAddress.setText(destination);
                llDDestinationAddress.setVisibility(View.VISIBLE);
            } else {
                llDDestinationAddress.setVisibility(View.GONE);
            }

            // The customer string is read as "first,second". The second part becomes cPhone and
            // the first cLocation; for "a,b", cLocation is "a" and cPhone is "b".
            if (NetCabSettings.getEnableCustomerDisplay() && customer != null && customer.length() > 0) {

                String cLocation = "";
                String cPhone = "";
                // Index 1 is read first, so a string with no comma throws before cLocation is set,
                // and the catch decides which single field gets the whole string.
                try {
                    cPhone = customer.split(",")[1];
                    cLocation = customer.split(",")[0];
                } catch (Exception e) {
                    // With no comma, a string that matches isPhoneRegex goes to cLocation and any
                    // other string goes to cPhone.
                    if (isPhoneRegex(customer))
                        cLocation = customer;
                    else
                        cPhone = customer;
                }

                // With phone display off only cPhone is shown. With the last-three-digits option,
                // cLocation is cut to its last three characters when longer than three, so "12345"
                // becomes "345".
                if (!NetCabSettings.getEnableCustomerPhoneDisplay())
                    tvDCustomer.setText(cPhone);
                else if (NetCabSettings.getCustomerPhoneDisplayOnlyLastThreeDigits() && cLocation.length() > 3) {
                    cLocation = cLocation.substring(cLocation.length() - 3);
                    tvDCustomer.setText(String.format("%s %s", cPhone, cLocation));
                } else
                    tvDCustomer.setText(String.format("%s %s", cPhone, cLocation));

                llDCustomer.setVisibility(View.VISIBLE);
            } else
                llDCustomer.setVisibility(View.GONE);

            // The passenger string is split the same way, but here the first part is the location
            // and the second the phone: "Home,0641234567" gives pLocation "Home" and pPhone
            // "0641234567".
            if (NetCabSettings.getEnablePassengerDisplay() && passenger != null && passenger.length() > 0) {

                String pLocation = "";
                String pPhone = "";
                try {
                    pLocation = passenger.split(",")[0];
                    pPhone = passenger.split(",")[1];
                } catch (Exception e) {
                    // With no comma, a phone-like string becomes pPhone with an empty location,
                    // and any other string becomes pLocation.
                    if (isPhoneRegex(passenger)) {
                        pPhone = passenger;
                        pLocation = "";
                    } else
                        pLocation = passenger;
                }

                // With phone display off only the location is shown. With the last-three option,
                // "0641234567" shows as "Home 567".
                if (!NetCabSettings.getEnablePassengerPhoneDisplay())
                    tvDPassenger.setText(pLocation);
                else if (NetCabSettings.getPassengerPhoneDisplayOnlyLastThreeDigits() && pPhone.length() > 3) {
                    pPhone = pPhone.substring(pPhone.length() - 3);
                    tvDPassenger.setText(String.format("%s %s", pLocation, pPhone));
                } else
                    tvDPassenger.setText(String.format("%s %s", pLocation, pPhone));

                llDPassenger.setVisibility(View.VISIBLE);
            } else
                llDPassenger.setVisibility(View.GONE);

            if (NetCabSettings.getEnableTypeOfPayment() && typeOfPayment != null && typeOfPayment.length() > 0) {
                tvDTypeOfPayment.setText(typeOfPayment);
                llDTypeOfPayment.setVisibility(View.VISIBLE);
            } else
                llDTypeOfPayment.setVisibility(View.GONE);

            if (NetCabSettings.getEnablePreferedTariff() && preferedTariff != null && preferedTariff.length() > 0) {
                tvDPreferedTariff.setText(preferedTariff);
                llDPreferedTariff.setVisibility(View.VISIBLE);
            } else
                llDPreferedTariff.setVisibility(View.GONE);

            if (comapnyOrderNote != null && comapnyOrderNote.length() > 0) {
                tvDComapnyOrderNote.setText(comapnyOrderNote);
                llDComapnyOrderNote.setVisibility(View.VISIBLE);
            } else
                llDComapnyOrderNote.setVisibility(View.GONE);

            if (tripRemark != null && tripRemark.length() > 0) {
                tvDTripRemark.setText(tripRemark);
                llDTripRemark.setVisibility(View.VISIBLE);
            } else
                llDTripRemark.setVisibility(View.GONE);

            if (remark != null && remark.length() > 0) {
                tvDRemark.setText(remark);
                llDRemark.setVisibility(View.VISIBLE);
            } else
                llDRemark.setVisibility(View.GONE);

            // The custom-address row is always hidden here, because the remark is already joined
            // onto the main address above when that mode is on.
            llDPanCustomAddress.setVisibility(View.GONE);

            if (category != null && category.length() > 0) {
                tvDCategory.setText(category);
                llDCategory.setVisibility(View.VISIBLE);
            } else
                llDCategory.setVisibility(View.GONE);

            if (comment != null && comment.length() > 0) {
                tvTPComment.setText(comment);
                llTPComment.setVisibility(View.VISIBLE);

                log.debug("comment VISIBLE " +comment);
            } else {
                llTPComment.setVisibility(View.GONE);

                log.debug("comment GONE");
            }

        } else
            rlDTargetDetails.setVisibility(View.GONE);

        // set the button visibility depending on the preference (setting) for the recurring visible status
        if (NetCabSettings.getConnectionMode() == TaxiMeterInterface.CONNECTION_MANUAL) {
            // In manual connection mode with the software taximeter, the rows follow the meter
            // status: stopped shows resume and end-ride, and any other status shows only stop.
            // Without the software taximeter only the end-ride row is offered.
            if (NetCabSettings.getEnableSoftwareTaximeter()) {
                if (TaxiMeterInterface.getMeterStatus() != SetMeterStatus.MeterStatus.StoppedManual) {
                    llDStopManual.setVisibility(View.VISIBLE);
                    llDResumeManual.setVisibility(View.GONE);
                    llDAvailableManual.setVisibility(View.GONE);
                } else {
                    llDStopManual.setVisibility(View.GONE);
                    llDResumeManual.setVisibility(View.VISIBLE);
                    llDAvailableManual.setVisibility(View.VISIBLE);
                }
            } else {
                llDStopManual.setVisibility(View.GONE);
                llDResumeManual.setVisibility(View.GONE);
                llDAvailableManual.setVisibility(View.VISIBLE);
            }
        } else if (NetCabSettings.getEnableTaximeterManualSwitch() && !TaxiMeterInterface.taximeterStatusAutomatized) {
            llDStopManual.setVisibility(View.GONE);
            llDResumeManual.setVisibility(View.GONE);
            llDAvailableManual.setVisibility(View.VISIBLE);
        } else {
            // taximeterManualSwitch is off or the status is automatized, so keep the buttons hidden
            llDStopManual.setVisibility(View.GONE);
            llDResumeManual.setVisibility(View.GONE);
            llDAvailableManual.setVisibility(View.GONE);
        }

        // no manual taximeter, so the end ride button is not displayed
        if (!NetCabService.manualTaximeter)
            llDAvailableManual.setVisibility(View.GONE);

        // A new timer starts on each refreshView, firing at once and then every 1000 ms. Its task
        // runs off the UI thread, so view updates are posted through runOnUiThread and skipped
        // while no activity is attached.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // With tariffs from the backend, updateFareFromSoftwareTaximeter does its own UI
                // posting after the repository replies.
                if (NetCabSettings.softwareTaximeterShouldUseTariffsFromBackend())
                    updateFareFromSoftwareTaximeter();
                else
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                            float f = SoftwareTaximeter.GetFare();
                            // Locale.UK fixes the decimal point, so a fare of 12.5 shows as
                            // "12.50" whatever the device locale.
                            tvDrivingFareValue.setText(String.format(Locale.UK, "%.2f", f));

                            // A fixed fare shows a text label in place of the tariff number.
                            if (SoftwareTaximeter.usingFixedFare())
                                tvDrivingTariffValue.setText(getResources().getString(R.string.tariff_fixed_display));
                            else
                                tvDrivingTariffValue.setText(String.format(Locale.UK, "%d", SoftwareTaximeter.GetTariff()));
                    });
                }
            }
        }, 0, 1000);

        // The reservation timer is started only under the same condition that shows its row.
        if (Model.getMyJobsCount() > 1 && NetCabSettings.getEnableCustomerInReservation()) {
            rlCustomerInReservation.setVisibility(View.VISIBLE);
            reservationTimer = new Timer();
            reservationTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    displayTimer();
                }
            }, 0, 1000);
        } else {
            rlCustomerInReservation.setVisibility(View.GONE);
        }

        // Runs last for the same reason as in onCreateView: a status 18 ride must keep the
        // end-ride row after the meter-button logic and the manualTaximeter check hid it.
        if (NetCabSettings.getEnableFixedPriceRoutes()) {
            target = Model.getMyJobsAtPosition(0);
            if (target != null && target.getStatus() == 18)
                llDAvailableManual.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Fetches the stored fare and tariff for the current target by its integer id and writes them
     * into the fare panel on the UI thread.
     */
    private void updateFareFromSoftwareTaximeter() {
        if (NetCabSettings.softwareTaximeterShouldUseTariffsFromBackend()) {
            // No target, or an id of 0 or below, means there is nothing to look up, so the panel
            // keeps its last values.
            if (target == null || target.getIdTargetInt() <= 0)
                return;

            // The repository replies through a callback; null data leaves the panel unchanged, and
            // the UI update runs only while an activity is attached.
            taximeterDataRepository.getDataForTarget(target.getIdTargetInt(), data -> {
                if (data == null)
                    return;

                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                           tvDrivingFareValue.setText(String.format(Locale.UK, "%.2f", data.getTaxiFare()));
                           tvDrivingTariffValue.setText(String.format(Locale.UK, "%d", data.getTariffId()));
                    });
                }
            });
        }
    }

    /**
     * Writes the reservation clock each second for the last job in Model. It counts down towards
     * pickup when the descending-timer setting is on, and counts up otherwise.
     */
    private void displayTimer() {
        if (getActivity() == null) return;

        getActivity().runOnUiThread(() -> {
            try {
                Target mTarget = Model.getMyJobsAtPosition(Model.getMyJobsCount()-1);
                long targetReceivedTime = System.currentTimeMillis();
                int driverAnnouncedPickupMin = 0;
                int secondsToTarget = 0;
                // With no job, the received time is now and the other inputs default, so the
                // elapsed time starts at 0.
                int cancelTime = NetCabSettings.getNoCustomerButtonDelayTime();

                if (mTarget != null){
                    targetReceivedTime = mTarget.getMillisTargetReceived();
                    secondsToTarget = mTarget.getSecondsToTarget();
                    cancelTime = mTarget.getTargetCancelTime();
                    driverAnnouncedPickupMin = mTarget.getDriverAnnouncedPickupMin();
                }

                long mCurrentTime = System.currentTimeMillis();
                long remainingTime = 0;


                // Count-down formulas, all in ms. Default: secondsToTarget 300, 120 s elapsed,
                // cancel time 60 gives 300000-120000-60000 = 120000, shown as "2:00". Company id
                // 815: 5 announced minutes after 90 s gives 300000-90000 = 210000, shown as
                // "3:30". Company id 150 subtracts the announced minutes instead of the cancel
                // time.
                if(NetCabSettings.getEnableTimerDesc()){
                    if (NetCabSettings.getCompanyId() == 150) {
                        remainingTime = (secondsToTarget * 1000) - (mCurrentTime - targetReceivedTime) - (driverAnnouncedPickupMin * 60 * 1000);
                    }else if( NetCabSettings.getCompanyId() == 815){
                        remainingTime = (driverAnnouncedPickupMin * 60 * 1000) - (mCurrentTime - targetReceivedTime);
                    }else {
                        remainingTime = (secondsToTarget * 1000) - (mCurrentTime - targetReceivedTime) - (cancelTime *1000);

                    }
                }else{
                    // Count-up: the elapsed time, minus the travel estimate, plus the announced
                    // minutes. With 400 s elapsed, secondsToTarget 300 and 0 announced minutes it
                    // gives 100000, shown as "1:40".
                    remainingTime = (mCurrentTime - targetReceivedTime) - (secondsToTarget * 1000) + (driverAnnouncedPickupMin * 60 * 1000);
                }

                if(NetCabSettings.getEnableTimerDesc()) {
                    if (remainingTime < 0) {
                        // Negative values are pushed one more second away from zero, so -500 ms
                        // becomes -1500 and shows "- 0:01" rather than "- 0:00".
                        remainingTime = remainingTime - 1000;
                    }
                    // Minutes and seconds come from the absolute value; the sign is added back as
                    // a "- " prefix below.
                    int minutes = (int) ((Math.abs(remainingTime) / 1000) / 60);
                    int seconds = (int) ((Math.abs(remainingTime) - (minutes * 60000)) / 1000);

                    if (isAdded()) {
                        // Red marks an overdue count-down, except for company ids 100 and 101.
                        // Otherwise the colour follows the app theme, dark red for theme 0 and
                        // gray for the rest. isAdded guards getResources, which needs an attached
                        // fragment.
                        if (remainingTime < 0 && NetCabSettings.getCompanyId() != 100
                                && NetCabSettings.getCompanyId() != 101)
                            customerInReservationTimer.setTextColor(getResources().getColor(R.color.red));
                        else if (AndroidTaxiActivity.getAppTheme() == 0)
                            customerInReservationTimer.setTextColor(getResources().getColor(R.color.dark_red));
                        else
                            customerInReservationTimer.setTextColor(getResources().getColor(R.color.gray));
                    }

                    String time;
                    // Seconds below 10 get a leading zero, so 125000 ms shows as "2:05".
                    if (seconds > 9) {
                        // Company ids 100 and 101 never get the minus sign, so an overdue clock
                        // looks the same as a positive one.
                        if (remainingTime > 0 || NetCabSettings.getCompanyId() == 100
                                || NetCabSettings.getCompanyId() == 101) {
                            time = "" + minutes + ":" + seconds;
                        } else {
                            time = "- " + minutes + ":" + seconds;
                        }
                    } else {
                        if (remainingTime > 0 || NetCabSettings.getCompanyId() == 100
                                || NetCabSettings.getCompanyId() == 101) {
                            time = "" + minutes + ":0" + seconds;
                        } else {
                            time = "- " + minutes + ":0" + seconds;
                        }
                    }

                    customerInReservationTimer.setText(time);

                }else{
                    int minutes = (int) ((Math.abs(remainingTime) / 1000) / 60);
                    int seconds = (int) ((Math.abs(remainingTime) - (minutes * 60000)) / 1000);

                    if (isAdded()) {
                        if (AndroidTaxiActivity.getAppTheme() == 0)
                            customerInReservationTimer.setTextColor(getResources().getColor(R.color.dark_red));
                        else
                            customerInReservationTimer.setTextColor(getResources().getColor(R.color.gray));
                    }

                    String time;
                    if (seconds > 9) {
                        time = "" + minutes + ":" + seconds;
                    } else {
                        time = "" + minutes + ":0" + seconds;
                    }

                    customerInReservationTimer.setText(time);
                }
            }catch (NullPointerException exception){
                exception.printStackTrace();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        // Both timers are cancelled and set to null here, because refreshView on the next resume
        // creates new ones.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (reservationTimer != null) {
            reservationTimer.cancel();
            reservationTimer = null;
        }
    }

    @Override
    public void onClick(View v) {
        log.debug("onClick()");
        // Only the map button is registered with this listener.
        if (v.getId() == R.id.ibDrivingFragmentOpenMap) {
            mActivityInterface.showGoogleMap();
            // A destination of exactly 0,0 counts as unset, so the map is cleared instead of
            // pointed at it.
            if (target != null && target.getDestinationLatitude() != 0 && target.getDestinationLongitude() != 0) {
                mActivityInterface.updateDestinationOnGoogleMap(new LatLng(target.getDestinationLatitude(), target.getDestinationLongitude()), GoogleMapHandler.GoogleMapType.DRIVING);
            } else {
                mActivityInterface.clearGoogleMap();
            }
        }
    }


    /**
     * Must be called before the view takes input or refreshView runs with extras pending, since
     * both callbacks are used without null checks.
     */
    public void bindInterfaces(DrivingFragmentInterface drivingCallback, ActivityInterface activityInterface) {
        this.drivingCallback = drivingCallback;
        this.mActivityInterface = activityInterface;
    }


    /**
     * Arms the one-shot forced dialogs for the next refreshView.
     */
    public void resetExtras() {
        displayExtrasOnce = true;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public void setPreorder(String preorder) {
        this.preorder = preorder;
    }

    /**
     * Unlike the other setters, this also updates the live views when they already exist. Before
     * onCreateView the view fields are null, so only the field is stored and refreshView shows it
     * later.
     */
    public void setDestination(String destination) {
        this.destination = destination;

        if (destination != null && destination.length() > 0) {
            if (tvDDestinationAddress != null && llDDestinationAddress != null) {
                tvDDestinationAddress.setText(destination);
                llDDestinationAddress.setVisibility(View.VISIBLE);
            }
        } else {
            if (llDDestinationAddress != null)
                llDDestinationAddress.setVisibility(View.GONE);
        }
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * Formats the epoch millis in the device's default time zone with the pattern dd.MM.yyyy
     * HH:mm:ss; Locale.UK keeps the digits ASCII.
     */
    public void setTimeReceived(long timeReceved) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeReceved);
        timeReceived = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.UK).format(cal.getTime());
    }

    public void setCustomer(String customer) {
        this.customer = customer;
    }

    public void setPassenger(String pass) {
        this.passenger = pass;
    }

    public void setTypeOfPayment(String pass) {
        this.typeOfPayment = pass;
    }

    public void setPreferedTariff(String pass) {
        this.preferedTariff = pass;
    }

    public void setCategory(String pass) {
        this.category = pass;
    }

    public void setComment(String commentt) {
        this.comment = commentt;
    }

    public void setCompanyOrderNote(String comapnyOrderNote) {
        this.comapnyOrderNote = comapnyOrderNote;
    }

    public void setTarget(Target ta) {
        target = ta;
    }

    public void setTripRemark(String remark) {
        tripRemark = remark;
    }

    public void showUITargetDetails(boolean show) {

    }

    public void startQrScan() {
        // maybe it will be overriden
    }

    /**
     * Accepts optional leading plus signs, then 1–4 digits optionally in parentheses, then more
     * digits, with no spaces. "+(12)3456" and "0641234" match; "12 34", "Home" and the empty
     * string don't.
     */
    public static boolean isPhoneRegex(String s) {
        return s.matches("^[+]*[(]{0,1}[0-9]{1,4}[)]{0,1}[0-9]*$");
    }

    /**
     * Moves the map to a newly chosen destination, but only when the map can be shown and the
     * driver enabled the automatic-map preference.
     */
    public void showMapWithDestination(AddressSuggestion destinationAddress) {
        if (NetCabSettings.googleMapIsEnabled() && getContext() != null && HelperMethods.isGooglePlayServicesAvailable(getContext())) {

            // This preference is off unless the user has set it.
            boolean automaticallyShowMap = PreferenceManager
                    .getDefaultSharedPreferences(getContext())
                    .getBoolean("show_map_after_setting_destination_address", false);

            if (automaticallyShowMap) {
                mActivityInterface.showGoogleMap();
                mActivityInterface.updateDestinationOnGoogleMap(new LatLng(destinationAddress.latitude, destinationAddress.longitude), GoogleMapHandler.GoogleMapType.DRIVING);
            }
        }
    }

    /**
     * Asks for confirmation before toggling the block on new rides; any dialog already open is
     * dismissed first, so at most one exists.
     */
    private void showAlertForRideRefusal() {
        if (rideRefusalAlertDialog != null) {
            rideRefusalAlertDialog.dismiss();
            rideRefusalAlertDialog = null;
        }

        Context context = getContext();
        if (context == null)
            return;

        // The title follows the current state, offering to turn blocking off when it is on and on
        // when it is off.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context)
            .setTitle(NetCabService.isRefuseAllNewRidesActive() ?
                context.getString(R.string.turn_off_blocking_of_all_rides_confirmation_title) :
                context.getString(R.string.turn_on_blocking_of_all_rides_confirmation_title))
            .setPositiveButton(context.getString(R.string.confirm_payment_dialog_positive), (di, i) -> changeRideRefusalStatus())
            .setNegativeButton(context.getString(R.string.confirm_payment_dialog_negative), (di, i) -> {
                // The builder's lambda reads the field when the button is pressed, after show()
                // below has assigned it.
                rideRefusalAlertDialog.dismiss();
                rideRefusalAlertDialog = null;
            })
            .setCancelable(false);

        // The explanatory message is added only when turning blocking on.
        if (!NetCabService.isRefuseAllNewRidesActive())
            alertDialogBuilder.setMessage(context.getString(R.string.turn_on_blocking_of_all_rides_confirmation_message));

        alertDialogBuilder.create();

        // show() creates and displays the dialog; the returned instance is kept for later
        // dismissal.
        rideRefusalAlertDialog = alertDialogBuilder.show();
    }

    /**
     * Toggles the service-wide flag, then repaints the icon from the new state; the null check
     * covers a call before the view exists.
     */
    private void changeRideRefusalStatus() {
        NetCabService.changeRefuseAllNewRidesStatus();
        if (drivingFragmentBlockNewRidesImageButton != null) {
            drivingFragmentBlockNewRidesImageButton.setImageResource(NetCabService.isRefuseAllNewRidesActive() ? R.drawable.ic_stop_circle_red_24 : R.drawable.ic_stop_circle_24);
        }
    }

}
