/*
 * Holds the app's configuration as public static fields grouped by feature: connection hosts,
 * dispatch and auction toggles, display options, payment and fiscal options, and software
 * taximeter tariffs. Every field is static, so all instances and callers share one copy, and a
 * value written anywhere is seen everywhere in the process. The one instance method, initialize,
 * has an empty body, so creating or initializing an instance changes nothing. Values keep their
 * declared defaults until other code assigns them, and fields without an initializer start at Java
 * defaults: false for booleans, 0 for numbers, null for Strings and arrays.
 */
package android.taxi.util.settings;

/**
 * Meets the ISettingsRepository contract with a no-op initialize and keeps no instance state, so
 * any number of instances all read the same static values.
 */
public class BaseSettings implements ISettingsRepository {

    //IMR preference
    public static String imrHost;
    /**
     * Until assigned, imrPort is 0 and imrHost is null, and a caller that reads them earlier gets
     * exactly those values.
     */
    public static int imrPort;
    public static String imrPass;
    public static int imrMode;
    public static boolean hideImrPttButton;

    //PTT preference
    public static int pttTimeout = 120000;
    public static boolean muteButtonVisible;

    public static boolean oldAdvertisementFragment;
    public static boolean pttBottom;

    //IPay preferences
    public static boolean enableUniversalIPayPayment;

    public static boolean enableTypeOfPayment;

    public static String ipsPaymentAppId;

    /**
     * Calling initialize sets no field. The static initializers such as pttTimeout and
     * updateCycleTime already ran when the class loaded, before any instance existed, so this call
     * neither resets nor fills in anything.
     */
    @Override
    public void initialize() {

    }

    /**
     * port is a String, unlike the int imrPort, so any numeric use has to parse it; a null or
     * non-numeric value fails at that parse, not when it is stored here.
     */
    public static String host;
    public static String port;
    public static String updateHost;

    /**
     * companyId starts at 0 and serviceHost at null, so an unconfigured read cannot be told apart
     * from a configured zero without other state.
     */
    public static int companyId;
    public static String serviceHost;

    public static String googleApiKeys;

    /**
     * Unlike host, updateHost and serviceHost, this host has a declared value, so it is non-null
     * even if nothing ever configures it.
     */
    public static String fiscalRegisterHost = "http://fiscal.vendor.example/";
    /**
     * Also non-null by default. Because it is static and non-final, one later assignment replaces
     * it for the whole process.
     */
    public static String fursHost = "https://blagajne-test.fu.gov.si:9002/";


    public static boolean forceSoundToMax;
    public static boolean swapUsbMode;
    public static boolean appStartAtBoot;

    /**
     * One of the few numeric fields with a non-zero initializer; as an int it can hold at most
     * 2147483647.
     */
    public static int updateCycleTime = 600000;

    /**
     * A long starting at 0, unlike the int timeouts elsewhere in this class, so it can hold values
     * past the int range.
     */
    public static long targetAcceptanceTimer;
    public static boolean enableRejectTargetWithLongPress;
    public static boolean enablePauseState;
    public static boolean enableMultiplePauseStates;
    public static boolean enablePauseTimer;
    public static boolean enableDriverCategoriesSettings;
    public static boolean enableDriverDispatchTypeChanging;
    public static boolean enableStandRegistration;
    public static boolean enableZoneInfoList;
    public static boolean useShortZoneInfoList;
    public static boolean enableStandInfoList;
    public static boolean usePushDataForStandInformation;
    public static boolean enableTimeEstimation;
    /**
     * Nothing here ties the enable and force flags together, and the same holds for the address
     * and zone announce pairs below. Any combination can be stored, for example
     * forceTimeEstimation true while enableTimeEstimation is false.
     */
    public static boolean forceTimeEstimation;
    public static boolean enableDelayTimeEstimation;
    public static boolean targetPendingTimeEstimation;
    public static boolean enablePickupTimeEstimation;
    public static boolean enableStockDispatchTimes;
    public static boolean showMapAfterAcceptingTheRide;
    public static boolean showMapWhileDrivingToTarget;
    public static boolean enableDialogsFragmentsDuringRide;
    public static boolean enableNewCabOrder;
    public static boolean enableCustomerInReservation;
    public static boolean enableCall;
    public static boolean enableTripInfo;
    public static boolean enableNavigation;
    public static boolean enableMessaging;
    public static boolean enableBattery;
    public static boolean enableUnitId;
    public static boolean enableTimerDesc;
    public static boolean enableQueuePositionDisplay;
    public static boolean showQueuePositionWithTotalCount;
    public static boolean enableDriverList;
    public static boolean enableMobileDispatch;
    public static boolean enableAddressAnnounce;
    public static boolean forceAddressAnnounce;
    public static boolean enableZoneAnnounce;
    public static boolean forceZoneAnnounce;
    public static boolean enableAuction;
    public static boolean enableAuctionRejectable;
    public static boolean enableNewAuctionDisplay;
    public static boolean disableVoucherAndOrderFormSelection;
    public static boolean stayInBackgroundIfMposOpened;
    public static boolean displayDispatchTypeColorForPendingTarget;
    public static boolean displayNumberOfCustomersDrivingToTarget;
    /**
     * The tracking flag and its URL, username and password are assigned separately, so the flag
     * can be true while the three Strings are still null.
     */
    public static boolean sendingTomTomTrackingDataEnabled;
    public static String tomTomTrackingUrl;
    public static String tomTomTrackingUsername;
    public static String tomTomTrackingPassword;


    public static boolean enableCustomerPhoneDisplay;
    /**
     * Separate from customerPhoneDisplayOnlyLastThreeDigits below: the passenger and customer
     * variants each have their own flag and change independently.
     */
    public static boolean passengerPhoneDisplayOnlyLastThreeDigits;
    public static boolean customerPhoneDisplayOnlyLastThreeDigits;
    public static boolean customerPhoneNumberCallEnabled;


    /////////////
    //ADVERT
    /////////////
    public static int advertisementTimeout = 7000;
    /**
     * Has its own default of 10000, while advertisementTimeout just above starts at 7000; setting
     * one does not touch the other.
     */
    public static int advertDisplayTimeout = 10000;
    /**
     * A separate field from oldAdvertisementFragment near the top, so the two can hold different
     * values.
     */
    public static boolean useOldAdvertisements;
    public static String advertisementHost;
    public static String advertisementHostIprom;


    public static boolean enableCustomerHandled;
    public static boolean persistentPanicButton;
    public static boolean enableAdverts;
    public static boolean hideRefuseButton;
    public static boolean enablePredifinedTargetList;
    public static boolean enableEndRideConfirmation;
    public static boolean showPreorderTimeInAuctionDetails;
    public static boolean hideAuctionTick;
    public static boolean enableActionBarIcon;
    public static boolean enableActionBarIconPanicRequest;
    public static boolean enablePanicButton;
    public static boolean enablePanicRequestDialog;
    public static boolean enableRequestPause;
    public static boolean enableSipClient;
    /**
     * useThreeTariffSystem and useOneTariffSystem are independent booleans. Both may be true or
     * both false at once, and nothing in this class chooses between them.
     */
    public static boolean useThreeTariffSystem;
    public static boolean useOneTariffSystem;
    public static boolean enableCustomerDisplay;
    public static boolean enablePassengerDisplay;
    public static boolean enablePassengerPhoneDisplay;
    public static boolean enableCustomerInReservationTimer;
    public static boolean enableDestinationInAuction;
    public static boolean enableMultipleCustomerPerVehicle;
    public static boolean showLastOrdersStatusText;
    public static boolean forceBluetoothConnection;
    public static boolean hideCompanyOrderLabel;
    public static boolean enablePaymentFinishedConfirmationDialog;
    public static boolean useHaleTaximeterWithoutFiscalRegister;
    public static boolean useCommunicationBuffering;


    /**
     * An int starting at 0, paired with the enableNoCustomerButtonDelay flag below; either can be
     * set without the other.
     */
    public static int noCustomerButtonDelayTime;
    public static boolean enableNoCustomerButtonDelay;
    public static boolean hideAtLocationButton;


    //cancel customer button in new auction feature
    public static boolean enableCancelCustomerInReservation;
    /**
     * A long, while noCustomerButtonDelayTime above is an int. Its enable flag,
     * enableCancelCustomerButtonDelay, is declared much further down.
     */
    public static long cancelCustomerButtonDelay;
    public static boolean enableCancelCustomerReason;
    public static boolean enableAtLocationDialog;
    public static boolean showZoneInAuctionDetails;
    public static boolean showStandInAuctionDetails;
    public static boolean showDestinationInAuctionDetails;
    public static boolean notifyDriverWhenCloseToTarget;
    /**
     * An int starting at 0 until assigned.
     */
    public static int distanceFromTargetForWhichTheDriverIsAskedAboutAtLocationState;
    /**
     * Both intervals are longs with non-zero defaults, 3000 here and 7000 for
     * reconnectionInterval; other code may replace them at any time.
     */
    public static long locationUpdateInterval = 3000;
    public static long reconnectionInterval = 7000;
    /**
     * An int that stays 0 until configured.
     */
    public static int keepGpsAfterNoSignal;
    public static boolean disableTimerWhenDriverAtLocation;
    public static boolean hideNoCustomerButton;
    public static boolean hideCancelCustomerButton;
    public static boolean disableAuctionListOpeningIfStandSignUpIsOpen;
    public static boolean disableAuctionListOpeningIfStandInfoIsOpen;
    public static boolean disableAuctionListOpeningIfSelectingZones;
    public static boolean disableAuctionListOpeningIfTargetHistoryIsOpen;
    public static boolean disableAuctionListOpeningIfTaxiFareDialogIsOpen;
    public static boolean disableAuctionListOpeningIfInvoiceDialogIsOpen;
    public static boolean closeAllDialogsOnConnectionOrLocationLost;
    public static boolean enableMoneta;
    public static boolean enableMonriPayment;
    public static boolean enableFixedPriceRoutes;


    public static boolean enableAutomaticAccessPoint;
    public static boolean enableAutomaticAccessPointEncryption;
    public static boolean enableAccessPointDisabledNotification;
    public static String automaticAccessPointCompanyName;

    public static boolean enableGoogleLocationServices;
    public static boolean enableHereAddressSearch;

    public static boolean enablePriceEditing;
    public static boolean dataWhenDriving;
    public static boolean useCustomActionBarTitleText;

    public static boolean multipleAuctionBiddingEnabled;

    public static boolean enableStandLoggedUnitsDisplay;
    public static boolean enableStandNumberOfVehiclesInNewAuctionDisplay;


    public static boolean enableTestingOnWiFi;

    public static boolean enableGoogleMap;


    public static boolean showCompanyLogoInFragmentAvailable;


    /**
     * A count stored as an int. It starts at 0, and nothing here keeps it non-negative.
     */
    public static int targetAcceptTimesCount;


    public static boolean showCategoriesInAuctionDetails;
    public static boolean showNumberOfCustomersInAuctionDetails;

    public static boolean keepLastOrdersDialogOpenedOnNewPendingTarget;
    public static boolean keepAuctionDialogOpenedOnNewPendingTarget;
    public static boolean keepStandInfoDialogOpenedOnNewPendingTarget;
    public static boolean keepStandSignUpDialogOpenedOnNewPendingTarget;

    public static boolean loginDriverWithSelectedVehicle;
    public static boolean checkForIncompatibleApps;


    public static boolean reopenAuctionDialogOnTargetRefused;

    //call-center location search coordinates
    public static String callCenterLocationSearchLat;
    /**
     * Latitude, longitude and radius are all Strings, so storing them performs no range or number
     * check, and each numeric use needs parsing.
     */
    public static String callCenterLocationSearchLon;
    public static String callCenterLocationSearchRadius;

    public static boolean enableIPayPayoutToTaxiCompanyAccount;
    /**
     * Kept apart from enableIPayPayoutToTaxiCompanyAccount, so the flag can be true while this
     * account String is still null.
     */
    public static String taxiCompanyAccountForIPayPayout;

    public static String googleSearchLanguage;
    public static String voiceSearchLocale;


    //software taximeter settings

    public static boolean enableSoftwareTaximeter;
    /**
     * Each of the three tariffs has a starting fee, a per-kilometer fee and a waiting-per-hour
     * fee, all longs starting at 0. Only tariffs 2 and 3 get start and end hour fields below.
     */
    public static long softwareTaximeterFeeStartingTariff1;
    public static long softwareTaximeterFeePerKilometerTariff1;
    public static long softwareTaximeterFeeWaitingPerHourTariff1;

    public static long softwareTaximeterFeeStartingTariff2;
    public static long softwareTaximeterFeePerKilometerTariff2;
    public static long softwareTaximeterFeeWaitingPerHourTariff2;

    public static long softwareTaximeterFeeStartingTariff3;
    public static long softwareTaximeterFeePerKilometerTariff3;
    public static long softwareTaximeterFeeWaitingPerHourTariff3;

    /**
     * Start and end hours are plain ints, both 0 until assigned. This class enforces no range or
     * ordering between start and end.
     */
    public static int softwareTaximeterFeeTariff2StartHour;
    public static int softwareTaximeterFeeTariff2EndHour;

    public static int softwareTaximeterFeeTariff3StartHour;
    public static int softwareTaximeterFeeTariff3EndHour;


    /**
     * A second distance value paired with its own per-kilometer fee; both are longs and start at
     * 0.
     */
    public static long softwareTaximeterKilometer2Distance;
    public static long softwareTaximeterFeePerKilometer2;

    public static long softwareTaximeterFeeSlowPerHour;

    /**
     * A long increase value stored next to a String list, which is held as text with no parsing
     * here.
     */
    public static long softwareTaximeterFeeTariff2Increase;
    public static String softwareTaximeterFeeTariff2WholeDayList;

    public static boolean softwareTaximeterShouldUseTariffsFromBackend;
    public static boolean softwareTaximeterTripReport;
    public static boolean softwareTaximeterEnableFixedFare;

    /**
     * unpluggedMaxTime is a long starting at 0, set independently of the manual switch and
     * unplugged notification flags around it.
     */
    public static boolean softwareTaximeterChangeTariffManual;
    public static long unpluggedMaxTime;
    public static boolean enableTaximeterManualSwitch;
    public static boolean enableTaxiMeterUnpluggedNotification;

    public static String gsmPredefinedNumber;

    public static boolean editableSms;
    public static boolean predefinedSms;
    public static boolean enableSmsToCallCenter;
    public static boolean enableSmsToClient;

    /**
     * An int starting at 0 until configured.
     */
    public static int minimumSpeedInKmhToTriggerDistanceFeeCalculationInSoftwareTaximeter;


    /**
     * An int delay paired with the boolean enableMessagingAutoCloseAfterDelay below; each holds
     * its value no matter what the other holds.
     */
    public static int messagingAutoCloseDelay;
    public static boolean enableMessagingAutoCloseAfterDelay;

    public static boolean enablePreferedTariff;

    //FISCAL SETTINGS
    public static boolean enableFiscalRegister;
    /**
     * The fiscal flags are independent booleans, so the offline and NetShuttle modes can both be
     * true while enableFiscalRegister is false.
     */
    public static boolean enableFiscalOfflineMode;
    public static boolean enableNetShuttleFiscalMode;
    public static boolean fursProductionEnvironment;
    /**
     * A String that stays null until assigned.
     */
    public static String loggingFolder;
    public static boolean enableAllFiscalDuplicatesPrinting;


    public static boolean enableFuelReport;
    public static boolean enableLocalLogging;

    public static boolean useWebHelp;
    public static boolean enableHelp;
    public static boolean enableTaxiFareReport;
    public static boolean enableVehicleDistanceReport;
    public static boolean enableVehicleDistanceReportAtLogout;


    //transport price report
    public static int tripFareDelay;
    /**
     * tripFareDelay and tripFareDiscount are ints starting at 0; enableTripFareDisplay is stored
     * separately from both.
     */
    public static int tripFareDiscount;
    public static boolean enableTripFareDisplay;


    public static boolean enableZoneAnnounceForMultipleCustomersPerVehicle;
    /**
     * An int amount starting at 0 until assigned.
     */
    public static int fareMinimumAmountForMultipleCustomersPerVehicle;
    public static boolean useAddressOnlyAuctionList;

    public static boolean checkCustomerDetailsBeforePrinting;

    public static boolean enableTTSSettings;

    public static boolean extendedOrderFormPrint;

    public static boolean enableStartRideManualDialog;

    public static boolean enableImr;
    public static boolean enableIntervention;


    public static boolean enableDebug;


    public static boolean enablePrintingPartialCustomerDataForFiscalRegister;
    public static boolean extendZoneAnnounceWithEstimatedTime;


    /**
     * The enable flag for the long cancelCustomerButtonDelay declared earlier; the two are
     * assigned separately.
     */
    public static boolean enableCancelCustomerButtonDelay;
    public static boolean startNoCustomerTimerWhenArrivedAtLocationWhileDrivingToTarget;

    public static boolean useSimpleAscendingTimerOnDrivingToCustomer;


    public static boolean enableIPayRs;
    public static boolean enableLockFiscalManualInput;


    public static boolean showDriverAndVehicleCodesInAvailableFragment;
    public static boolean simpleStandRegistration;
    public static boolean enableDriverInfoMap;
    public static boolean enableDriverInfoMapNumbers;
    public static boolean largeButtonsEnabledByDefault;
    public static boolean enableLocationUpdate;
    public static boolean enableNewCabOrderWhenDriving;
    public static boolean enableEndShiftDialogDistance;
    public static boolean enableLastOrdersList;
    public static boolean enableNoteInPendingTargetFragment;
    public static boolean enableNoteInAuction;
    public static boolean enableNewRideBlockingInDrivingFragment;
    /**
     * A plain int with no named constants in this class, 0 until assigned.
     */
    public static int deviceIdType;

    public static boolean enableReady2Wash;
    public static boolean ordersListShowDeletedOrders;
    public static boolean showRemarkInAuctionDetails;
    public static boolean stopBluetoothConnectionOnConnectionTimeout;
    /**
     * These service URLs, the signing key and the currency are Strings that stay null until
     * configured; enableAlt4cPaymentReports can be true while they are still null.
     */
    public static String osrmRoadManagerServiceUrl;
    public static String alt4cReportSigningKey;
    public static String alt4cReportBaseUrl;
    public static String currency;
    public static boolean enableAlt4cPaymentReports;
    public static boolean openTaxiFareDialogFromTaximeter;
    public static boolean openTaxiFareDialogOnTaximeterForHireSignal;
    public static boolean showStartRideManualButton;
    public static boolean enableThemeChange;
    public static boolean enableQrScan;
    public static boolean requestFocusOnEnterTaxiFare;
    public static boolean panCustomAddress;
    public static boolean enableIpsPaymentApp;
    public static boolean enableIpsPaymentAppDownload;
    public static boolean useSpeedForCalculatingSoftwareTaximeterWaitingHourFee;
    public static boolean enable_cancel_invoice_button;
    public static boolean enableSearchForCompanyDataByVatNumberInInvoiceDialog;



    //driver delay times
    public static boolean useCustomDriverDelayTimes;
    /**
     * Arrays start as null, not empty. Everyone holding the reference shares the same array, so
     * writing one element is seen by every reader.
     */
    public static String[] driverDelayTimes;
    /**
     * An int with no named constants in this class, 0 until assigned.
     */
    public static int connectionMode;

    public static boolean enableRequestStreetPickup;

    public static boolean enableRequestLogout;
    public static boolean auctionViewIsAlwaysExpanded;
    public static boolean showCompanyInAuctionDetails;
    public static boolean auctionTimeSelectable;
    public static boolean enableAuctionTimeDefaultSelection;
    /**
     * Also null until assigned. It is independent of auctionDistanceSettingsEnabled, so the flag
     * can be true while the array is still null.
     */
    public static int[] auctionDistanceSettingValues;
    public static boolean auctionDistanceSettingsEnabled;
    public static boolean enableAcceptTargetDialog;
    public static boolean confirmJobAcceptDialog;
    public static boolean hideTargetPendingData;
    public static boolean forceScreenOn;
    /**
     * An int that defaults to 0 until assigned.
     */
    public static int screenOrientation;
}
