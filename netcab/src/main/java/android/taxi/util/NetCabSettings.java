/*
 * Loads the app's build-time configuration from Android resources into shared static fields and
 * serves it back through static getters. A caller creates an instance with a Context and then
 * calls initialize. initialize first derives the logging folder from the external storage state,
 * then reads boolean, integer, string and array resources in a fixed sequence and logs each one
 * with Log.d. Most getters return one field directly, while a handful also test a second flag, so
 * initialize reads those base flags before the combined getters are logged. initialize also edits
 * the shared DEVICE_NAMES array in place when two fiscal-related flags are both false.
 */
package android.taxi.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.taxi.R;
import android.taxi.util.settings.BaseSettings;
import android.util.Log;

import java.io.File;
import java.util.Arrays;

/**
 * Read-only access to the build-time settings. initialize copies each value from Android resources
 * into static fields inherited from BaseSettings. Every getter is static and returns one of those
 * fields, so all instances and all callers share a single set of values. A few getters combine two
 * flags instead of returning one field: getSwapUsbMode, getForceZoneAnnounce,
 * getForceTimeEstimation, getAuctionTimeSelectable and getPersistentPanicButton.
 */
public class NetCabSettings extends BaseSettings {

    /**
     * Tag for the settings dump that initialize writes, one line per setting.
     */
    private static final String TAG = "NetCabSettings";
    /**
     * Private and used only for the enable_debug line, so that line can be filtered on its own.
     */
    private static final String TAG_FORCE_BY_DEBUG = "SetSettingsWithBuildCfg";

    /**
     * Used only by initialize, which dereferences it for every resource read, so it must be
     * non-null by the time initialize runs. The reference is kept for the life of this object.
     */
    private Context baseContext;

    /**
     * Only stores the context and reads nothing. Settings stay unloaded until initialize is
     * called.
     */
    public NetCabSettings(Context baseContext) {
        // No null check is made here, so a null context only fails later, inside initialize, as a
        // NullPointerException at the first use of baseContext. That first use is getFilesDir when
        // external storage is not mounted, and the screen_orientation read otherwise. The Context
        // is held strongly, so whatever object is passed in stays reachable for as long as this
        // instance does.
        this.baseContext = baseContext;
    }

    /**
     * Returns the field filled from enable_pause_timer, one of the last resources initialize
     * reads. It is separate from getEnablePauseState and getEnableMultiplePauseStates: each of the
     * three comes from its own resource, and none is combined with another here.
     */
    public static boolean getEnablePauseTimer() {
        return enablePauseTimer;
    }

    /**
     * Filled from old_advertisement_fragment. getUseOldAdvertisements comes from a different
     * resource, use_old_advertisements. Neither getter consults the other, so the two can
     * disagree.
     */
    public static boolean getOldAdvertisementFragment() {
        return oldAdvertisementFragment;
    }

    /**
     * Unlike getForceZoneAnnounce, this is not combined with enableAddressAnnounce; it returns
     * force_address_announce as read. Callers that need both conditions must also check
     * getEnableAddressAnnounce.
     */
    public static boolean getForceAddressAnnounce() {
        return forceAddressAnnounce;
    }

    /**
     * Filled from enable_ipay_rs with getBoolean. This getter and the payment getters after it
     * each return one resource as read, and none of them is gated on another payment flag.
     */
    public static boolean getEnableIPayRs() {
        return enableIPayRs;
    }

    public static boolean getEnableUniversalIPayPayment() {
        return enableUniversalIPayPayment;
    }

    /**
     * Only reports the flag. The payout account is a separate string from
     * getTaxiCompanyAccountForIPayPayout, and nothing here checks that the account is non-empty
     * when this returns true.
     */
    public static boolean getEnableIPayPayoutToTaxiCompanyAccount() {
        return enableIPayPayoutToTaxiCompanyAccount;
    }

    /**
     * Raw string from taxi_company_account_for_ipay_payout. Unlike the masked values, initialize
     * writes it to the log in full.
     */
    public static String getTaxiCompanyAccountForIPayPayout() {
        return taxiCompanyAccountForIPayPayout;
    }

    /**
     * Filled from enable_monri_payment, which is read after the other payment flags and is not
     * tied to any of them.
     */
    public static boolean getEnableMonriPayment() {
        return enableMonriPayment;
    }

    /*
     *****************************************************
     * CONFIGURATION SETTINGS
     *****************************************************
     */
    public static String getHost() {
        // Raw string from the host resource, with no scheme or port check here. Nothing in this
        // class joins it with getPort.
        return host;
    }

    public static String getPort() {
        // A String, because initialize stores the port resource with getString. A caller that
        // needs a number parses it: a resource of "8080" comes back as that four-character string,
        // and Integer.parseInt of it gives 8080.
        return port;
    }

    public static String getGoogleApiKeys() {
        // Returns the complete google_api_keys string, even though initialize masks it in the log.
        // It is a single string; nothing here splits it into separate keys.
        return googleApiKeys;
    }

    public static String getGoogleSearchLanguage() {
        // Raw string from google_search_language. Nothing here checks that it is a valid language
        // tag.
        return googleSearchLanguage;
    }

    public static boolean getEnableTestingOnWiFi() {
        // Filled from enable_testing_on_wifi. The capital F in WiFi exists only in the Java names;
        // the resource key is all lower case, which matters when searching the resource files for
        // it.
        return enableTestingOnWiFi;
    }

    public static boolean getEnableNavigation() {
        // Filled from enable_navigation with getBoolean and returned as read. None of the combined
        // getters in this class tests it, so it gates nothing here.
        return enableNavigation;
    }

    public static boolean getEnableStandInfoList() {
        // Filled from enable_stand_info_list. It is independent of getEnableStandRegistration and
        // getEnableStandLoggedUnitsDisplay, which come from their own resources.
        return enableStandInfoList;
    }

    public static boolean getEnableZoneInfoList() {
        return enableZoneInfoList;
    }

    public static boolean getUseShortZoneInfoList() {
        // Returned whether or not getEnableZoneInfoList is true. The short form is not gated on
        // the list being enabled, so a caller that needs both checks both.
        return useShortZoneInfoList;
    }

    public static boolean getEnableMessaging() {
        return enableMessaging;
    }

    public static boolean getEnableTaxiMeterUnpluggedNotification() {
        // Filled from enable_taxi_meter_unplugged_notification. The matching time limit,
        // getUnpluggedMaxTime, is read separately and returned regardless of this flag.
        return enableTaxiMeterUnpluggedNotification;
    }

    public static boolean getEnableTaxiFareReport() {
        return enableTaxiFareReport;
    }

    public static boolean getEnableQueuePositionDisplay() {
        // Filled from enable_queue_position_display. showQueuePositionWithTotalCount comes from a
        // separate resource and is not gated on this flag, so a caller checks both.
        return enableQueuePositionDisplay;
    }

    /**
     * The getter has the same name as the field it returns. Java keeps methods and fields in
     * separate namespaces, so a call with parentheses always reaches the method. The same pattern
     * appears in several getters further down.
     */
    public static boolean showQueuePositionWithTotalCount() {
        return showQueuePositionWithTotalCount;
    }

    public static boolean getEnableNoCustomerButtonDelay() {
        // Filled from enable_no_customer_button_delay. The delay value itself is
        // getNoCustomerButtonDelayTime, which initialize reads right after this flag.
        return enableNoCustomerButtonDelay;
    }

    public static int getNoCustomerButtonDelayTime() {
        // Read with getInteger from no_customer_button_delay_time and returned whether or not
        // getEnableNoCustomerButtonDelay is true, so a caller that honours the flag checks it
        // first. No unit conversion happens here.
        return noCustomerButtonDelayTime;
    }

    public static int getTargetAcceptTimesCount() {
        // Integer from target_accept_times_count, returned as read. Zero or a negative value is
        // not rejected here, so any bound on it is left to the code that uses the count.
        return targetAcceptTimesCount;
    }

    public static boolean getShowLastOrdersStatusText() {
        // Filled from show_last_orders_status_text. It is not gated on getEnableLastOrdersList, so
        // it can be true while the list itself is off.
        return showLastOrdersStatusText;
    }

    public static boolean getDisableAuctionListOpeningIfSelectingZones() {
        // The six disableAuctionListOpeningIf getters each return their own resource, and
        // initialize reads them one after another. None is combined with getEnableAuction, so any
        // of them can be true in a build where the auction is off.
        return disableAuctionListOpeningIfSelectingZones;
    }

    public static boolean getDisableAuctionListOpeningIfTargetHistoryIsOpen() {
        return disableAuctionListOpeningIfTargetHistoryIsOpen;
    }

    public static boolean getDisableAuctionListOpeningIfStandInfoIsOpen() {
        return disableAuctionListOpeningIfStandInfoIsOpen;
    }

    /**
     * Backed by the disable_auction_list_opening_if_stand_sign_up_is_open resource; the getter
     * name leaves out "Is".
     */
    public static boolean getDisableAuctionListOpeningIfStandSignUpOpen() {
        return disableAuctionListOpeningIfStandSignUpIsOpen;
    }

    public static boolean getDisableAuctionListOpeningIfTaxiFareDialogIsOpen() {
        return disableAuctionListOpeningIfTaxiFareDialogIsOpen;
    }

    public static boolean getDisableAuctionListOpeningIfInvoiceDialogIsOpen() {
        return disableAuctionListOpeningIfInvoiceDialogIsOpen;
    }

    public static boolean getKeepLastOrdersDialogOpenedOnNewPendingTarget() {
        // The four keep...DialogOpenedOnNewPendingTarget getters are likewise separate booleans.
        // initialize reads them in the order last orders, stand info, stand sign-up, auction, and
        // no getter here combines them with the flag that enables the matching dialog.
        return keepLastOrdersDialogOpenedOnNewPendingTarget;
    }

    public static boolean getKeepStandInfoDialogOpenedOnNewPendingTarget() {
        return keepStandInfoDialogOpenedOnNewPendingTarget;
    }

    public static boolean getKeepStandSignUpDialogOpenedOnNewPendingTarget() {
        return keepStandSignUpDialogOpenedOnNewPendingTarget;
    }

    public static boolean getKeepAuctionDialogOpenedOnNewPendingTarget() {
        return keepAuctionDialogOpenedOnNewPendingTarget;
    }

    /**
     * @return The predefined GSM phone number.
     */
    public static String getGsmPredefinedNumber() {
        return gsmPredefinedNumber;
    }

    public static boolean getEnableQrScan() {
        // Filled from enable_qr_scan, which is read directly after the predefined GSM number and
        // does not depend on any earlier value.
        return enableQrScan;
    }

    public static String getImrHost() {
        // Raw string from imr_host. initialize logs it in full, unlike the IMR password read two
        // settings later.
        return imrHost;
    }

    public static int getImrPort() {
        // Already an int, unlike getPort, so callers need no parsing step. Example: an integer
        // resource of 5000 is returned as 5000.
        return imrPort;
    }

    public static String getImrPass() {
        // Returns the complete imr_pass string to any caller. Only the log line in initialize
        // replaces it with a placeholder.
        return imrPass;
    }

    public static boolean getMuteButtonVisible() {
        // Filled from mute_button_visible. The getter only reports the flag; it does not show or
        // hide anything itself.
        return muteButtonVisible;
    }

    public static boolean getEnableStandLoggedUnitsDisplay() {
        return enableStandLoggedUnitsDisplay;
    }

    public static boolean getEnableAllFiscalDuplicatesPrinting() {
        // Filled from enable_all_fiscal_duplicates_printing and returned as read. It is not gated
        // on getEnableFiscalRegister.
        return enableAllFiscalDuplicatesPrinting;
    }

    public static boolean getEnableAccessPointDisabledNotification() {
        return enableAccessPointDisabledNotification;
    }

    public static boolean getEnableLockFiscalManualInput() {
        return enableLockFiscalManualInput;
    }

    public static int getDeviceIdType() {
        // Integer code from device_id_type, returned unchanged. Which identifier each code selects
        // is decided by the callers, not here.
        return deviceIdType;
    }

    /**
     * @return True if automatic wifi discovery and connection feature is enabled.
     */
    public static boolean getEnableAutomaticAccessPoint() {
        return enableAutomaticAccessPoint;
    }

    /**
     * @return Name of the company to be matched on automatic wifi discovery.
     */
    public static String getAutomaticAccessPointCompanyName() {
        // Raw string from automatic_access_point_company_name. No case folding or comparison
        // happens here, so any matching rule belongs to the code that compares it.
        return automaticAccessPointCompanyName;
    }

    /**
     * @return True if encryption for the automatic access point is enabled.
     */
    public static boolean getEnableAutomaticAccessPointEncryption() {
        // Backed by enable_access_point_encryption. The resource key has no "automatic" in it,
        // unlike the field and this getter.
        return enableAutomaticAccessPointEncryption;
    }

    public static boolean getEnableDriverInfoMap() {
        return enableDriverInfoMap;
    }

    public static boolean getEnableDriverInfoMapNumbers() {
        // Filled from enable_driver_info_map_numbers and not gated on getEnableDriverInfoMap, so
        // it can be true while the map itself is disabled.
        return enableDriverInfoMapNumbers;
    }

    public static boolean getEnableFiscalOfflineMode() {
        // Filled from enable_fiscal_offline_mode and returned as read. It is not combined with
        // getEnableFiscalRegister.
        return enableFiscalOfflineMode;
    }

    public static boolean getHideCompanyOrderLabel() {
        return hideCompanyOrderLabel;
    }

    public static boolean getDisableTimerWhenDriverAtLocation() {
        return disableTimerWhenDriverAtLocation;
    }

    public static boolean getShowStartRideManualButton() {
        return showStartRideManualButton;
    }

    public static boolean getHideAtLocationButton() {
        return hideAtLocationButton;
    }

    public static int getCompanyId() {
        // Read with getInteger from company_id, so the configured id is limited to the int range,
        // at most 2147483647.
        return companyId;
    }

    public static String getAdvertisementHost() {
        // Raw string from advertisement_host. The second advertisement host below is a separate
        // resource, and neither host falls back to the other.
        return advertisementHost;
    }

    public static String getAdvertisementHostIProm() {
        // The field is spelled advertisementHostIprom while this getter uses IProm. Both stand for
        // the advertisement_host_iprom resource.
        return advertisementHostIprom;
    }

    public static boolean getEnableFuelReport() {
        // Filled from enable_fuel_report. initialize reads it in the debugging group, although the
        // getter sits with the configuration settings.
        return enableFuelReport;
    }

    /*
     *****************************************************
     * DEBUGGING SETTINGS
     *****************************************************
     */

    public static int getConnectionMode() {
        // Parsed from the string resource taximeter_connection_mode with Integer.parseInt. The
        // integer codes are returned as they are and not interpreted here.
        return connectionMode;
    }

    /**
     * Parsed from a string resource with Long.parseLong. Unlike the long getters backed by
     * getInteger, it can hold values outside the int range.
     */
    public static long getUnpluggedMaxTime() {
        return unpluggedMaxTime;
    }

    /**
     * Swap mode is only honoured if the build is debug enabled (see getEnableDebug).
     *
     * @return True if swap mode is enabled, otherwise false.
     */
    public static boolean getSwapUsbMode() {
        // initialize assigns enableDebug = false and reads no resource for it. After initialize
        // this therefore returns false, whatever swap_usb_mode_and_power_connection holds. The
        // resource value is still stored in swapUsbMode, but it only matters when enableDebug is
        // true.
        return getEnableDebug() && swapUsbMode;
    }

    /**
     * After initialize this is false, because initialize sets the field directly instead of
     * reading a resource.
     */
    public static boolean getEnableDebug() {
        return enableDebug;
    }

    public static int getUpdateCycleTime() {
        return updateCycleTime;
    }

    /**
     * @return The folder where the application stores log files.
     */
    public static String getLoggingfolder() {
        return loggingFolder;
    }

    public static boolean getEnableLocalLogging() {
        // Read after the logging folder is computed. initialize sets the folder path on every
        // call, whether this flag is true or false.
        return enableLocalLogging;
    }

    public static boolean getEnablePanicButton() {
        // Besides being returned here, this value gates getPersistentPanicButton. It is
        // independent of getEnableActionBarIconPanicRequest and getEnablePanicRequestDialog, which
        // are read from their own resources.
        return enablePanicButton;
    }

    public static boolean getEnableStandRegistration() {
        // Filled from enable_stand_registration. getSimpleStandRegistration comes from a different
        // resource and is not gated on this flag.
        return enableStandRegistration;
    }

    public static boolean getEnableZoneAnnounce() {
        // Also the gate for getForceZoneAnnounce. It does not gate
        // zoneAnnouncingForMultipleCustomersPerVehicleIsEnabled or
        // getExtendZoneAnnounceWithEstimatedTime, which return their own resources.
        return enableZoneAnnounce;
    }

    /**
     * Not combined with enableZoneAnnounce; it returns
     * enable_zone_announce_for_multiple_customers_per_vehicle as read, even when zone announcement
     * is off.
     */
    public static boolean zoneAnnouncingForMultipleCustomersPerVehicleIsEnabled() {
        return enableZoneAnnounceForMultipleCustomersPerVehicle;
    }

    public static boolean getEnableAddressAnnounce() {
        return enableAddressAnnounce;
    }

    public static boolean getForceZoneAnnounce() {
        // A forced zone announcement only counts when zone announcement itself is enabled. With
        // enableZoneAnnounce false, this returns false even if force_zone_announce is true.
        return enableZoneAnnounce && forceZoneAnnounce;
    }

    public static boolean getEnableTimeEstimation() {
        // The gate for getForceTimeEstimation only. The pickup, delay and pending-target
        // estimation getters come from their own resources and ignore this flag.
        return enableTimeEstimation;
    }

    public static boolean getForceTimeEstimation() {
        // Gated the same way as getForceZoneAnnounce: force_time_estimation has no effect unless
        // enableTimeEstimation is true.
        return enableTimeEstimation && forceTimeEstimation;
    }

    public static boolean getUseCommunicationBuffering() {
        return useCommunicationBuffering;
    }

    public static long getLocationUpdateInterval() {
        // Widened from an int resource to long; for example, 5000 is returned as 5000L. No unit
        // conversion happens here.
        return locationUpdateInterval;
    }

    public static long getReconnectionInterval() {
        // initialize reads this a few settings after the location interval and stores it the same
        // way, as an int widened to long with no unit conversion.
        return reconnectionInterval;
    }

    public static boolean getEnableLastOrdersList() {
        return enableLastOrdersList;
    }

    public static boolean getOrdersListShowDeletedOrders() {
        // Filled from orders_list_show_deleted_orders and not gated on getEnableLastOrdersList. A
        // caller that wants deleted orders only in an enabled list checks both getters.
        return ordersListShowDeletedOrders;
    }

    public static boolean getForceBluetoothConnection() {
        return forceBluetoothConnection;
    }

    public static boolean getPanCustomAddress() {
        return panCustomAddress;
    }

    public static boolean getEnableNoteInAuction() {
        // Filled from enable_note_in_auction. Like getEnableDestinationInAuction, it is not
        // combined with getEnableAuction.
        return enableNoteInAuction;
    }

    /**
     * @return True when showing destination addresses in automatically or manually opened auction list is enabled,
     * otherwise false.
     */
    public static boolean getEnableDestinationInAuction() {
        return enableDestinationInAuction;
    }

    public static boolean getEnableNoteInPendingTargetFragment() {
        return enableNoteInPendingTargetFragment;
    }

    public static boolean getEnableAuction() {
        // Gates getAuctionTimeSelectable only. Other auction getters, such as the note,
        // destination and rejectable flags, return their resources even when this is false.
        return enableAuction;
    }

    public static boolean getEnableThemeChange() {
        return enableThemeChange;
    }

    public static boolean getAuctionTimeSelectable() {
        // True only when both the auction and auction time selection are enabled.
        // getEnableAuctionTimeDefaultSelection is not gated this way and returns its resource as
        // read.
        return enableAuction && auctionTimeSelectable;
    }

    public static boolean getEnableAuctionTimeDefaultSelection() {
        return enableAuctionTimeDefaultSelection;
    }

    public static boolean getEnableEndRideConfirmation() {
        return enableEndRideConfirmation;
    }

    /**
     * @return True if help text display is enabled, otherwise false.
     */
    public static boolean getEnableHelp() {
        return enableHelp;
    }

    /**
     * @return True if unit ID display is enabled, otherwise false.
     */
    public static boolean getEnableUnitIdDisplay() {
        return enableUnitId;
    }

    /**
     * @return True if battery display is enabled, otherwise false.
     */
    public static boolean getEnableBatteryDisplay() {
        return enableBattery;
    }

    /**
     * @return True if call button display is enabled, otherwise false.
     */
    public static boolean getEnableCallButton() {
        return enableCall;
    }

    public static boolean getEnableCancelCustomerReason() {
        return enableCancelCustomerReason;
    }

    public static boolean getEnableTaximeterManualSwitch() {
        return enableTaximeterManualSwitch;
    }

    public static boolean getMobileDispatch() {
        return enableMobileDispatch;
    }

    public static boolean getEnablePickupTimeEstimation() {
        // Backed by pickup_time_estimation, a resource key without the enable_ prefix. It is not
        // gated on getEnableTimeEstimation.
        return enablePickupTimeEstimation;
    }

    public static boolean getEnableDelayTimeEstimation() {
        // Backed by delay_time_estimation. It follows the same naming pattern as the pickup flag
        // above and, like it, is not gated.
        return enableDelayTimeEstimation;
    }

    public static boolean getEnableCustomerHandled() {
        // Backed by enable_customer_handled_button; the getter name drops "Button".
        return enableCustomerHandled;
    }

    public static boolean getPersistentPanicButton() {
        // A persistent panic button requires the panic button itself. With enable_panic_button
        // false, this returns false whatever persistent_panic_button says.
        return enablePanicButton && persistentPanicButton;
    }

    public static boolean getEnableNewCabOrder() {
        return enableNewCabOrder;
    }

    public static boolean getEnableNewCabOrderWhenDriving() {
        // Filled from enable_new_cab_order_when_driving and not gated on getEnableNewCabOrder, so
        // a caller that needs both conditions tests both getters.
        return enableNewCabOrderWhenDriving;
    }

    public static boolean getEnableDriverList() {
        return enableDriverList;
    }

    public static boolean getEnableTypeOfPayment() {
        return enableTypeOfPayment;
    }

    public static boolean getEnablePreferedTariff() {
        return enablePreferedTariff;
    }

    public static boolean getEnableImr() {
        // Only reports the flag. getImrHost, getImrPort, getImrPass, getImrMode and
        // getHideImrPttButton are all returned whether this is true or false.
        return enableImr;
    }

    public static int getImrMode() {
        // Integer code from imr_mode, returned unchanged. The meaning of each code is not defined
        // here.
        return imrMode;
    }

    public static boolean getHideImrPttButton() {
        return hideImrPttButton;
    }

    /**
     * @return The folder where the application stores log files for frontend.
     */
    public static String getLoggingfolderFrontend() {
        // The suffix is appended with no separator. A logging folder of
        // /storage/emulated/0/AndroidTaxi/log therefore gives
        // /storage/emulated/0/AndroidTaxi/logui, a sibling of the log folder rather than a folder
        // inside it. The result depends on initialize having set the logging folder first.
        return getLoggingfolder() + "ui";
    }

    public static boolean getEnableCustomerDisplay() {
        return enableCustomerDisplay;
    }

    public static boolean getEnableCustomerPhoneDisplay() {
        // Customer phone display and its last-three-digits variant come from separate resources.
        // getCustomerPhoneDisplayOnlyLastThreeDigits is not gated on this flag, and the passenger
        // pair below follows the same pattern.
        return enableCustomerPhoneDisplay;
    }

    public static boolean getCustomerPhoneDisplayOnlyLastThreeDigits() {
        // Only reports the flag; no phone number is shortened anywhere in this class.
        return customerPhoneDisplayOnlyLastThreeDigits;
    }

    public static boolean getEnablePassengerDisplay() {
        return enablePassengerDisplay;
    }

    public static boolean getEnablePassengerPhoneDisplay() {
        return enablePassengerPhoneDisplay;
    }

    public static boolean getPassengerPhoneDisplayOnlyLastThreeDigits() {
        return passengerPhoneDisplayOnlyLastThreeDigits;
    }

    public static boolean getEnableCancelCustomerButtonDelay() {
        // Filled from enable_cancel_customer_button_delay. The delay value below is returned
        // whether or not this is true.
        return enableCancelCustomerButtonDelay;
    }

    public static long getCancelCustomerButtonDelay() {
        // Read with getInteger from cancel_customer_button_delay_time and widened to long. The
        // resource key ends in _time, while this getter ends in Delay.
        return cancelCustomerButtonDelay;
    }

    public static boolean getHideTargetPendingData() {
        return hideTargetPendingData;
    }

    /**
     * @return True if advertising is enabled.
     */
    public static boolean getEnableAdverts() {
        return enableAdverts;
    }

    /**
     * @return True if software taximeter is enabled.
     */
    public static boolean getEnableSoftwareTaximeter() {
        return enableSoftwareTaximeter;
    }

    /**
     * @return True if taximeter should load tariffs from backend.
     */
    public static boolean softwareTaximeterShouldUseTariffsFromBackend() {
        return softwareTaximeterShouldUseTariffsFromBackend;
    }

    public static boolean getEnableSipClient() {
        return enableSipClient;
    }

    public static boolean getEnableTripInfo() {
        return enableTripInfo;
    }

    public static String getCurrency() {
        // Raw string from the currency resource. It is not checked against any list of currency
        // codes, so whatever text the build defines is returned.
        return currency;
    }

    public static long getTargetAcceptanceTimer() {
        // Read with getInteger from target_acceptance_timer and widened to long. No unit
        // conversion happens here.
        return targetAcceptanceTimer;
    }

    public static boolean getSoftwareTaximeterChangeTariffManual() {
        return softwareTaximeterChangeTariffManual;
    }

    public static boolean getSoftwareTaximeterEnableFixedFare() {
        return softwareTaximeterEnableFixedFare;
    }

    public static long getSoftwareTaximeterFeeStartingTariff1() {
        // Tariffs 1 to 3 each have a starting fee, a per-kilometre fee and an hourly waiting fee,
        // nine getters in all. Each returns its own integer resource widened to long, and none
        // derives its value from another tariff.
        return softwareTaximeterFeeStartingTariff1;
    }

    public static long getSoftwareTaximeterFeeStartingTariff2() {
        return softwareTaximeterFeeStartingTariff2;
    }

    public static long getSoftwareTaximeterFeeStartingTariff3() {
        return softwareTaximeterFeeStartingTariff3;
    }

    public static long getSoftwareTaximeterFeePerKilometerTariff1() {
        return softwareTaximeterFeePerKilometerTariff1;
    }

    public static long getSoftwareTaximeterFeePerKilometerTariff2() {
        return softwareTaximeterFeePerKilometerTariff2;
    }

    public static long getSoftwareTaximeterFeePerKilometerTariff3() {
        return softwareTaximeterFeePerKilometerTariff3;
    }

    public static long getSoftwareTaximeterFeeWaitingPerHourTariff1() {
        return softwareTaximeterFeeWaitingPerHourTariff1;
    }

    public static long getSoftwareTaximeterFeeWaitingPerHourTariff2() {
        return softwareTaximeterFeeWaitingPerHourTariff2;
    }

    public static long getSoftwareTaximeterFeeWaitingPerHourTariff3() {
        return softwareTaximeterFeeWaitingPerHourTariff3;
    }

    public static long getSoftwareTaximeterFeeTariff2Increase() {
        // Returned as the raw number. Nothing in this class applies it to the other fees; for
        // example, a value of 20 does not turn a starting fee of 100 into 120 here.
        return softwareTaximeterFeeTariff2Increase;
    }

    public static long getSoftwareTaximeterFeeTariff2StartHour() {
        // The tariff 2 and tariff 3 start and end hours are stored as read. Nothing checks that
        // they lie between 0 and 23 or that the start comes before the end, so a window such as 22
        // to 6 is kept as those two numbers.
        return softwareTaximeterFeeTariff2StartHour;
    }

    public static long getSoftwareTaximeterFeeTariff2EndHour() {
        return softwareTaximeterFeeTariff2EndHour;
    }

    public static long getSoftwareTaximeterFeeTariff3StartHour() {
        return softwareTaximeterFeeTariff3StartHour;
    }

    public static long getSoftwareTaximeterFeeTariff3EndHour() {
        return softwareTaximeterFeeTariff3EndHour;
    }

    public static String getSoftwareTaximeterFeeTariff2WholeDayList() {
        return softwareTaximeterFeeTariff2WholeDayList;
    }

    /**
     * Returns the screen_orientation integer resource unchanged. No mapping to orientation
     * constants happens here.
     */
    public static int getAllowedScreenOrientation() {
        return screenOrientation;
    }

    public static long getSoftwareTaximeterFeePerKilometer2() {
        // Read with getInteger from software_taximeter_fee_per_kilometer_2 and widened to long. It
        // is independent of the three per-tariff kilometre fees above.
        return softwareTaximeterFeePerKilometer2;
    }

    public static long getSoftwareTaximeterKilometer2Distance() {
        // Distance from software_taximeter_kilometer_2_distance, an int widened to long. The unit
        // is whatever the resource uses.
        return softwareTaximeterKilometer2Distance;
    }

    public static long getSoftwareTaximeterFeeSlowPerHour() {
        // Read with getInteger from software_taximeter_fee_slow_per_hour and widened to long, like
        // the other taximeter fees.
        return softwareTaximeterFeeSlowPerHour;
    }

    public static boolean getEnablePauseState() {
        // Filled from enable_pause_state. It is not combined with getEnableMultiplePauseStates or
        // getEnablePauseTimer.
        return enablePauseState;
    }

    public static boolean getConfirmJobAcceptDialog() {
        return confirmJobAcceptDialog;
    }

    public static boolean getEnableMoneta() {
        return enableMoneta;
    }

    public static int getKeepGpsAfterNoSignal() {
        // Integer from keep_gps_after_no_signal, returned as read with no unit conversion.
        return keepGpsAfterNoSignal;
    }

    public static boolean getEnablePredifinedTargetList() {
        // Backed by enable_predifined_target_list. The resource key uses the same spelling as this
        // getter, so a search for either name finds the other.
        return enablePredifinedTargetList;
    }

    public static boolean getDataWhenDriving() {
        return dataWhenDriving;
    }

    /**
     * @return The latitude coordinate of the call center location search.
     */
    public static String getCallCenterLocationSearchLat() {
        // Kept as a string, so a caller that needs a number parses it itself; for example, "46.05"
        // parses to the double 46.05.
        return callCenterLocationSearchLat;
    }

    /**
     * @return The longitude coordinate of the call center location search.
     */
    public static String getCallCenterLocationSearchLon() {
        return callCenterLocationSearchLon;
    }

    /**
     * @return The radius of the call center location search (integer as string).
     */
    public static String getCallCenterLocationSearchRadius() {
        return callCenterLocationSearchRadius;
    }

    public static boolean getPttBottom() {
        return pttBottom;
    }

    public static int getPttTimeout() {
        // Integer from ptt_timeout, read with getInteger and returned unchanged.
        return pttTimeout;
    }

    public static boolean getEnableFiscalRegister() {
        // Besides being returned here, the value in enableFiscalRegister, together with
        // useHaleTaximeterWithoutFiscalRegister, decides in initialize whether the HALE entry of
        // DEVICE_NAMES is replaced.
        return enableFiscalRegister;
    }

    public static String getFiscalRegisterHost() {
        // Raw string from fiscal_register_host. It is not combined with getFursHost.
        return fiscalRegisterHost;
    }

    public static String getFursHost() {
        return fursHost;
    }

    public static boolean getFursProductionEnvironment() {
        // Read from furs_production_environment. getFursHost is not switched on this flag here;
        // both values are returned as read.
        return fursProductionEnvironment;
    }

    public static boolean getEnableVehicleDistanceReport() {
        return enableVehicleDistanceReport;
    }

    public static boolean getEnableVehicleDistanceReportAtLogout() {
        return enableVehicleDistanceReportAtLogout;
    }

    /**
     * Package-private, so only classes in android.taxi.util can call it.
     */
    static boolean getAppStartAtBoot() {
        return appStartAtBoot;
    }

    public static boolean getUseOldAdvertisements() {
        return useOldAdvertisements;
    }

    public static int getAdvertisementTimeout() {
        // advertisement_timeout and advert_display_timeout are separate integers returned
        // unchanged, and neither is derived from the other.
        return advertisementTimeout;
    }

    public static int getAdvertDisplayTimeout() {
        return advertDisplayTimeout;
    }

    public static boolean getTargetPendingTimeEstimation() {
        // Filled from target_pending_time_estimation and not gated on getEnableTimeEstimation.
        return targetPendingTimeEstimation;
    }

    public static boolean getEnableSmsToCallCenter() {
        return enableSmsToCallCenter;
    }

    public static boolean getEnableSmsToClient() {
        return enableSmsToClient;
    }

    /**
     * Specifies if editing SMS text is enabled.
     *
     * @return True if editing SMS text is enabled, otherwise false.
     */
    public static boolean getEditableSms() {
        return editableSms;
    }

    public static boolean getPredefinedSms() {
        // Filled from predefined_sms. It is independent of getEditableSms, so both can be true at
        // once.
        return predefinedSms;
    }

    public static boolean getEnableTripFareDisplay() {
        return enableTripFareDisplay;
    }

    public static int getTripFareDiscount() {
        // Integer from trip_fare_discount, returned as read. Nothing in this class applies it to a
        // fare.
        return tripFareDiscount;
    }

    public static int getTripFareDelay() {
        // Integer from trip_fare_delay, returned unchanged with no unit conversion.
        return tripFareDelay;
    }

    public static boolean getHideNoCustomerButton() {
        return hideNoCustomerButton;
    }

    public static boolean getHideCancelCustomerButton() {
        return hideCancelCustomerButton;
    }

    public static boolean getEnableCustomerInReservation() {
        return enableCustomerInReservation;
    }

    public static boolean getEnableCustomerInReservationTimer() {
        // Filled from enable_customer_in_reservation_timer and not gated on
        // getEnableCustomerInReservation.
        return enableCustomerInReservationTimer;
    }

    public static boolean getSoftwareTaximeterTripReport() {
        return softwareTaximeterTripReport;
    }

    public static boolean getExtendedOrderFormPrintEnabled() {
        // Backed by the field extendedOrderFormPrint and the extended_order_form_print resource.
        // Only the getter name adds Enabled.
        return extendedOrderFormPrint;
    }

    public static boolean getEnableTimerDesc() {
        return enableTimerDesc;
    }

    public static boolean getForceScreenOn() {
        return forceScreenOn;
    }

    public static boolean getDisableVoucherAndOrderFormSelection() {
        // Backed by disable_voucher_order_form_selection; the resource key has no "and" between
        // voucher and order.
        return disableVoucherAndOrderFormSelection;
    }

    /*
     *****************************************************
     * UPDATE SETTINGS
     *****************************************************
     */
    public static String getUpdateHost() {
        // Raw string from update_host. initialize logs it in full.
        return updateHost;
    }

    public static boolean getDisplayDispatchTypeColorForPendingTarget() {
        return displayDispatchTypeColorForPendingTarget;
    }

    public static boolean getForceSoundToMax() {
        return forceSoundToMax;
    }

    public static boolean getCustomerPhoneNumberCallEnabled() {
        return customerPhoneNumberCallEnabled;
    }

    public static boolean getEnableMultiplePauseStates() {
        return enableMultiplePauseStates;
    }

    public static boolean getEnableLocationUpdate() {
        return enableLocationUpdate;
    }

    public static boolean getEnableDialogsFragmentsDuringRide() {
        return enableDialogsFragmentsDuringRide;
    }

    public static boolean getEnableMultipleCustomerPerVehicle() {
        // Filled from enable_multiple_customers_per_vehicle, whose key uses plural customers.
        // getMinimumFareAmountForMultipleCustomersPerVehicle is returned whether or not this is
        // true.
        return enableMultipleCustomerPerVehicle;
    }

    /**
     * @return Minimum fare amount required when multiple customers per vehicle are enabled.
     */
    public static int getMinimumFareAmountForMultipleCustomersPerVehicle() {
        return fareMinimumAmountForMultipleCustomersPerVehicle;
    }

    /*
     *****************************************************
     * Rejecting auctions
     *****************************************************
     */
    public static boolean getEnableAuctionRejectable() {
        return enableAuctionRejectable;
    }

    public static boolean getEnableMessagingAutoCloseAfterDelay() {
        return enableMessagingAutoCloseAfterDelay;
    }

    public static int getMessagingAutoCloseDelay() {
        // Integer from messaging_auto_close_delay, returned whether or not
        // getEnableMessagingAutoCloseAfterDelay is true.
        return messagingAutoCloseDelay;
    }

    public static boolean getEnableRejectTargetWithLongPress() {
        return enableRejectTargetWithLongPress;
    }

    /**
     * @return True if extended zone info is enabled.
     */
    public static boolean getExtendZoneAnnounceWithEstimatedTime() {
        return extendZoneAnnounceWithEstimatedTime;
    }

    public static boolean getEnableRequestStreetPickup() {
        // getEnableRequestStreetPickup, getEnableRequestLogout and getEnableRequestPause each
        // return their own resource. initialize reads them in the order logout, street pickup,
        // pause.
        return enableRequestStreetPickup;
    }

    public static boolean getEnableRequestLogout() {
        return enableRequestLogout;
    }

    public static boolean getEnableRequestPause() {
        return enableRequestPause;
    }

    public static boolean getEnableGoogleLocationServices() {
        return enableGoogleLocationServices;
    }

    public static boolean getEnableEndShiftDialogDistance() {
        return enableEndShiftDialogDistance;
    }

    public static boolean getHideRefuseButton() {
        return hideRefuseButton;
    }

    public static boolean getHideAuctionTick() {
        return hideAuctionTick;
    }

    public static boolean getUseOneTariffSystem() {
        // getUseOneTariffSystem and getUseThreeTariffSystem are read independently. Nothing here
        // stops both from being true, or both false, so a caller decides which one takes effect.
        return useOneTariffSystem;
    }

    public static boolean getUseThreeTariffSystem() {
        return useThreeTariffSystem;
    }

    public static String getServiceHost() {
        // Raw string from service_host. initialize reads it together with the other hosts at the
        // start of the configuration group.
        return serviceHost;
    }

    public static boolean getDisplayNumberOfCustomersDrivingToTarget() {
        return displayNumberOfCustomersDrivingToTarget;
    }

    public static boolean getEnablePriceEditing() {
        return enablePriceEditing;
    }

    public static boolean getRequestFocusOnEnterTaxiFare() {
        return requestFocusOnEnterTaxiFare;
    }

    public static boolean getEnablePaymentFinishedConfirmationDialog() {
        return enablePaymentFinishedConfirmationDialog;
    }

    public static boolean getStayInBackgroundIfMposOpened() {
        return stayInBackgroundIfMposOpened;
    }

    public static boolean getEnableActionBarIcon() {
        return enableActionBarIcon;
    }

    public static boolean getEnableActionBarIconPanicRequest() {
        // Filled from enable_action_bar_icon_panic_request. It is not gated on
        // getEnablePanicButton or getEnableActionBarIcon.
        return enableActionBarIconPanicRequest;
    }

    public static boolean getEnablePanicRequestDialog() {
        return enablePanicRequestDialog;
    }

    /**
     * @return True if intervention is enabled.
     */
    public static boolean getEnableIntervention() {
        return enableIntervention;
    }

    public static boolean getEnableDriverCategoriesSettings() {
        return enableDriverCategoriesSettings;
    }

    public static boolean getUseCustomActionBarTitleText() {
        return useCustomActionBarTitleText;
    }

    public static boolean getEnableDriverDispatchTypeChanging() {
        return enableDriverDispatchTypeChanging;
    }

    /**
     * @return True if web based help should be used.
     */
    public static boolean getUseWebHelp() {
        return useWebHelp;
    }

    public static boolean getEnableNewAuctionDisplay() {
        return enableNewAuctionDisplay;
    }

    public static boolean getEnableStandNumberOfVehiclesInNewAuctionDisplay() {
        // Filled from enable_stand_number_of_vehicles_in_new_auction_display and not gated on
        // getEnableNewAuctionDisplay.
        return enableStandNumberOfVehiclesInNewAuctionDisplay;
    }

    public static boolean getSimpleStandRegistration() {
        return simpleStandRegistration;
    }

    public static boolean getReopenAuctionDialogOnTargetRefused() {
        return reopenAuctionDialogOnTargetRefused;
    }

    public static boolean getOpenTaxiFareDialogFromTaximeter() {
        // The two taxi fare dialog getters read separate resources. The for-hire variant is not
        // gated on getOpenTaxiFareDialogFromTaximeter.
        return openTaxiFareDialogFromTaximeter;
    }

    public static boolean getOpenTaxiFareDialogOnTaximeterForHireSignal() {
        return openTaxiFareDialogOnTaximeterForHireSignal;
    }

    public static boolean getEnableCancelCustomerInReservation() {
        return enableCancelCustomerInReservation;
    }

    public static boolean getEnableAcceptTargetDialog() {
        return enableAcceptTargetDialog;
    }

    public static boolean getEnableAtLocationDialog() {
        return enableAtLocationDialog;
    }

    public static boolean getEnableStartRideManualDialog() {
        return enableStartRideManualDialog;
    }

    public static boolean getEnableReady2Wash() {
        return enableReady2Wash;
    }

    /**
     * Returns the stored array itself, not a copy. A caller that changes an element changes it for
     * every other caller until initialize reads the resource again. The entries are the raw
     * strings from the array resource and are not parsed here.
     */
    public static String[] getDriverDelayTimes() {
        return driverDelayTimes;
    }

    public static boolean getUseCustomDriverDelayTimes() {
        // Only reports the flag. getDriverDelayTimes returns the array whether this is true or
        // false.
        return useCustomDriverDelayTimes;
    }

    public static boolean getEnableCancelInvoiceButton() {
        // The field keeps the snake_case name of its enable_cancel_invoice_button resource; only
        // the getter uses camel case.
        return enable_cancel_invoice_button;
    }

    public static boolean getCheckForIncompatibleApps() {
        return checkForIncompatibleApps;
    }

    public static boolean getSendingTomTomTrackingDataEnabled() {
        return sendingTomTomTrackingDataEnabled;
    }

    /**
     * @return where TomTom tracking data is posted
     */
    public static String getTomTomTrackingUrl() {
        return tomTomTrackingUrl;
    }

    public static String getTomTomTrackingUsername() {
        return tomTomTrackingUsername;
    }

    public static String getTomTomTrackingPassword() {
        // Returns the stored password string exactly as read from tomtom_tracking_password. No
        // masking applies to this value anywhere in this class.
        return tomTomTrackingPassword;
    }

    public static boolean getUseAddressOnlyAuctionList() {
        return useAddressOnlyAuctionList;
    }

    public static boolean getUsePushDataForStandInformation() {
        return usePushDataForStandInformation;
    }

    public static boolean getAuctionDistanceSettingsEnabled() {
        // Only reports the flag. getAuctionDistanceSettingValues returns its array whether this is
        // true or false.
        return auctionDistanceSettingsEnabled;
    }

    /**
     * Like getDriverDelayTimes, this hands out the shared int array, so a caller's writes are seen
     * by everyone. Its length and values come from the auction_distance_setting_values resource;
     * an empty resource array gives an empty array.
     */
    public static int[] getAuctionDistanceSettingValues() {
        return auctionDistanceSettingValues;
    }

    public static boolean getMultipleAuctionBiddingEnabled() {
        return multipleAuctionBiddingEnabled;
    }

    public static boolean getEnableTTSSettings() {
        return enableTTSSettings;
    }

    public static boolean getEnableFixedPriceRoutes() {
        return enableFixedPriceRoutes;
    }

    public static boolean getEnableNetShuttleFiscalMode() {
        return enableNetShuttleFiscalMode;
    }

    /**
     * @return OSRM RouteService host
     */
    public static String getOsrmRoadManagerServiceUrl() {
        return osrmRoadManagerServiceUrl;
    }

    public static boolean driverShouldLoginWithSelectedVehicle() {
        return loginDriverWithSelectedVehicle;
    }

    /**
     * @return Locale to be used when performing voice search.
     */
    public static String getVoiceSearchLocale() {
        return voiceSearchLocale;
    }

    public static boolean hereAddressSearchEnabled() {
        return enableHereAddressSearch;
    }

    public static boolean googleMapIsEnabled() {
        return enableGoogleMap;
    }

    public static boolean newRidesCanBeBlockedInDrivingFragment() {
        return enableNewRideBlockingInDrivingFragment;
    }

    public static boolean closeAllDialogsOnConnectionOrLocationLost() {
        return closeAllDialogsOnConnectionOrLocationLost;
    }

    public static boolean largeButtonsAreEnabledByDefault() {
        return largeButtonsEnabledByDefault;
    }

    public static boolean ipsAppPaymentIsEnabled() {
        return enableIpsPaymentApp;
    }

    public static boolean ipsPaymentAppCanBeDownloaded() {
        // Not gated on ipsAppPaymentIsEnabled; both flags are read from their own resources.
        return enableIpsPaymentAppDownload;
    }

    public static String getIpsPaymentAppId() {
        // Raw string from ips_payment_app_id. initialize logs it in full.
        return ipsPaymentAppId;
    }

    public static boolean isSearchForCompanyDataByVatNumberInInvoiceDialogEnabled() {
        return enableSearchForCompanyDataByVatNumberInInvoiceDialog;
    }

    public static boolean alt4cPaymentReportsEnabled() {
        return enableAlt4cPaymentReports;
    }

    public static String getAlt4cBaseUrl() {
        // Raw string from alt4c_base_url. It is not gated on alt4cPaymentReportsEnabled.
        return alt4cReportBaseUrl;
    }

    public static String getAlt4cSigningKey() {
        // Returns the complete alt4c_signing_key string. The masking in initialize covers only the
        // log.
        return alt4cReportSigningKey;
    }

    public static boolean startNoCustomerTimerWhenArrivedAtLocationWhileDrivingToTarget() {
        return startNoCustomerTimerWhenArrivedAtLocationWhileDrivingToTarget;
    }

    public static boolean useSimpleAscendingTimerOnDrivingToCustomer() {
        return useSimpleAscendingTimerOnDrivingToCustomer;
    }

    public static boolean checkCustomerDetailsBeforePrinting() {
        return checkCustomerDetailsBeforePrinting;
    }

    public static boolean showCompanyLogoInFragmentAvailable() {
        return showCompanyLogoInFragmentAvailable;
    }

    public static boolean printingPartialCustomerDataForFiscalRegisterIsEnabled() {
        return enablePrintingPartialCustomerDataForFiscalRegister;
    }

    public static boolean useSpeedForCalculatingSoftwareTaximeterWaitingHourFee() {
        return useSpeedForCalculatingSoftwareTaximeterWaitingHourFee;
    }

    public static int getMinimumSpeedInKmhToTriggerDistanceFeeCalculationInSoftwareTaximeter() {
        // Integer read with getInteger and returned unchanged. It is not gated on
        // getEnableSoftwareTaximeter or on useSpeedForCalculatingSoftwareTaximeterWaitingHourFee.
        return minimumSpeedInKmhToTriggerDistanceFeeCalculationInSoftwareTaximeter;
    }

    public static boolean showDriverAndVehicleCodesInAvailableFragment() {
        return showDriverAndVehicleCodesInAvailableFragment;
    }

    public static boolean auctionViewIsAlwaysExpanded() {
        return auctionViewIsAlwaysExpanded;
    }

    public static boolean showDestinationInAuctionDetails() {
        // The eight show...InAuctionDetails getters each return their own resource. None is gated
        // on getEnableAuction or on auctionViewIsAlwaysExpanded.
        return showDestinationInAuctionDetails;
    }

    public static boolean showStandInAuctionDetails() {
        return showStandInAuctionDetails;
    }

    public static boolean showZoneInAuctionDetails() {
        return showZoneInAuctionDetails;
    }

    public static boolean showRemarkInAuctionDetails() {
        return showRemarkInAuctionDetails;
    }

    public static boolean showPreorderTimeInAuctionDetails() {
        return showPreorderTimeInAuctionDetails;
    }

    public static boolean showCompanyInAuctionDetails() {
        return showCompanyInAuctionDetails;
    }

    public static boolean showCategoriesInAuctionDetails() {
        return showCategoriesInAuctionDetails;
    }

    public static boolean showNumberOfCustomersInAuctionDetails() {
        return showNumberOfCustomersInAuctionDetails;
    }

    public static int getDistanceFromTargetForWhichTheDriverIsAskedAboutAtLocationState() {
        // Integer read with getInteger and returned unchanged. The unit is whatever the resource
        // uses.
        return distanceFromTargetForWhichTheDriverIsAskedAboutAtLocationState;
    }

    /**
     * False on API 19 and below regardless of the resource, because initialize combines the
     * resource with an SDK level check.
     */
    public static boolean notifyDriverWhenCloseToTarget() {
        return notifyDriverWhenCloseToTarget;
    }

    public static boolean stopBluetoothConnectionOnConnectionTimeout() {
        return stopBluetoothConnectionOnConnectionTimeout;
    }

    public static boolean showMapWhileDrivingToTarget() {
        // The two map getters come from separate resources, show_map_while_driving_to_target and
        // show_map_after_accepting_the_ride. Neither gates the other.
        return showMapWhileDrivingToTarget;
    }

    public static boolean showMapAfterAcceptingTheRide() {
        return showMapAfterAcceptingTheRide;
    }

    /**
     * Loads every setting from the resources of baseContext into static fields and writes each one
     * to the debug log. Until this has run, the static getters return whatever those fields held
     * before, not the configured values. Resource lookups resolve against the device configuration
     * at the time of the call, so qualified resource folders (locale, orientation and so on) can
     * give different values. Calling this again re-reads and overwrites every field, but the HALE
     * change to DEVICE_NAMES is not undone. A resource that cannot be found, or a non-numeric
     * value in either of the two parsed strings, throws and leaves the remaining settings unread.
     */
    @Override
    public void initialize() {

        // Opens the dump. Every later line is logged under TAG except enable_debug, so filtering
        // on TAG shows the settings in read order. If initialize throws part way, the last line
        // present marks the last setting that was read.
        Log.d(TAG, "Init settings:");

        File sharedFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
        // External storage is used only when its state is exactly MEDIA_MOUNTED. A read-only
        // mount, removed media or any other state falls back to the app's internal files
        // directory. Putting the constant first in equals means the comparison cannot throw if the
        // state string is null. sharedFolder is built on every call but used only on the mounted
        // branch.
        File logFolder = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ?
                sharedFolder : baseContext.getFilesDir();
        // Example: with external storage at /storage/emulated/0, the result is
        // /storage/emulated/0/AndroidTaxi/log. The path has no trailing separator, which matters
        // to any code that appends to it. Because this is set before any other setting, the folder
        // is known even if a later resource read throws.
        loggingFolder = logFolder.getAbsolutePath() + "/AndroidTaxi/log";
        // The value is logged back through its getter, as most settings below are. Each line
        // therefore shows what callers will see, including any gating the getter applies.
        Log.d(TAG, "logging folder: " + getLoggingfolder());

        /*
         *****************************************************
         * CONFIGURATION SETTINGS
         *****************************************************
         */
        screenOrientation = baseContext.getResources().getInteger(R.integer.screen_orientation);
        // The first read through getResources. A missing or non-integer screen_orientation throws
        // here, before any host or flag is set, leaving only the logging folder updated.
        Log.d(TAG, "Screen orientation: " + getAllowedScreenOrientation());

        // Host and port are kept as strings exactly as written in the resources. Nothing here
        // checks that the port is numeric or within range, whereas the IMR port below is read with
        // getInteger.
        host = baseContext.getResources().getString(R.string.host);
        port = baseContext.getResources().getString(R.string.port);
        // service_host, fiscal_register_host and furs_host are stored as the resource system
        // returns them. No scheme check or URL parsing happens here.
        serviceHost = baseContext.getResources().getString(R.string.service_host);
        fiscalRegisterHost = baseContext.getResources().getString(R.string.fiscal_register_host);
        fursHost = baseContext.getResources().getString(R.string.furs_host);
        // A boolean read with getBoolean. It is stored next to the host strings, but nothing here
        // picks a host based on it.
        fursProductionEnvironment = baseContext.getResources().getBoolean(R.bool.furs_production_environment);
        // All six values of this group are read before any of them is logged, so a failed read
        // inside the group leaves the whole group unlogged.
        Log.d(TAG, "host: " + getHost());
        Log.d(TAG, "port: " + getPort());
        Log.d(TAG, "serviceHost:" + getServiceHost());
        Log.d(TAG, "fiscalRegisterHost: " + getFiscalRegisterHost());
        Log.d(TAG, "fursHost: " + getFursHost());
        Log.d(TAG, "fursProductionEnvironment: " + getFursProductionEnvironment());

        googleApiKeys = baseContext.getResources().getString(R.string.google_api_keys);
        // This method writes only a placeholder to the log, never the key value, unlike the plain
        // settings around it.
        Log.d(TAG, "googleApiKeys: <hidden>");

        googleSearchLanguage = baseContext.getResources().getString(R.string.google_search_language);
        Log.d(TAG, "googleSearchLanguage: " + getGoogleSearchLanguage());

        // From here to the keep-dialog flags, every setting except the two integers below is a
        // boolean read with getBoolean. A resource of the wrong type throws at its line.
        enableTestingOnWiFi = baseContext.getResources().getBoolean(R.bool.enable_testing_on_wifi);
        Log.d(TAG, "enableTestingOnWiFi: " + getEnableTestingOnWiFi());

        enableNavigation = baseContext.getResources().getBoolean(R.bool.enable_navigation);
        Log.d(TAG, "enableNavigation: " + getEnableNavigation());

        enableStandInfoList = baseContext.getResources().getBoolean(R.bool.enable_stand_info_list);
        Log.d(TAG, "enableStandInfoList: " + getEnableStandInfoList());

        enableZoneInfoList = baseContext.getResources().getBoolean(R.bool.enable_zone_info_list);
        Log.d(TAG, "enableZoneInfoList: " + getEnableZoneInfoList());

        useShortZoneInfoList = baseContext.getResources().getBoolean(R.bool.use_short_zone_info_list);
        Log.d(TAG, "useShortZoneInfoList: " + getUseShortZoneInfoList());

        enableMessaging = baseContext.getResources().getBoolean(R.bool.enable_messaging);
        Log.d(TAG, "enableMessaging: " + getEnableMessaging());

        enableTaxiMeterUnpluggedNotification = baseContext.getResources().getBoolean(R.bool.enable_taxi_meter_unplugged_notification);
        Log.d(TAG, "enableTaxiMeterUnpluggedNotification: " + getEnableTaxiMeterUnpluggedNotification());

        enableTaxiFareReport = baseContext.getResources().getBoolean(R.bool.enable_taxi_fare_report);
        Log.d(TAG, "enableTaxiFareReport: " + getEnableTaxiFareReport());

        enableQueuePositionDisplay = baseContext.getResources().getBoolean(R.bool.enable_queue_position_display);
        Log.d(TAG, "enableQueuePositionDisplay: " + getEnableQueuePositionDisplay());

        showQueuePositionWithTotalCount = baseContext.getResources().getBoolean(R.bool.show_queue_position_with_total_count);
        Log.d(TAG, "showQueuePositionWithTotalCount: " + showQueuePositionWithTotalCount());

        enableNoCustomerButtonDelay = baseContext.getResources().getBoolean(R.bool.enable_no_customer_button_delay);
        Log.d(TAG, "enableNoCustomerButtonDelay: " + getEnableNoCustomerButtonDelay());

        // An int with no unit conversion. initialize reads it straight after the matching enable
        // flag, so both appear together in the log.
        noCustomerButtonDelayTime = baseContext.getResources().getInteger(R.integer.no_customer_button_delay_time);
        Log.d(TAG, "noCustomerButtonDelayTime: " + getNoCustomerButtonDelayTime());

        targetAcceptTimesCount = baseContext.getResources().getInteger(R.integer.target_accept_times_count);
        Log.d(TAG, "targetAcceptTimesCount: " + getTargetAcceptTimesCount());

        showLastOrdersStatusText = baseContext.getResources().getBoolean(R.bool.show_last_orders_status_text);
        Log.d(TAG, "showLastOrdersStatusText: " + getShowLastOrdersStatusText());

        disableAuctionListOpeningIfSelectingZones = baseContext.getResources().getBoolean(R.bool.disable_auction_list_opening_if_selecting_zones);
        Log.d(TAG, "disableAuctionListOpeningIfSelectingZones: " + getDisableAuctionListOpeningIfSelectingZones());

        disableAuctionListOpeningIfTargetHistoryIsOpen = baseContext.getResources().getBoolean(R.bool.disable_auction_list_opening_if_target_history_is_open);
        Log.d(TAG, "disableAuctionListOpeningIfTargetHistoryIsOpen: " + getDisableAuctionListOpeningIfTargetHistoryIsOpen());

        disableAuctionListOpeningIfStandInfoIsOpen = baseContext.getResources().getBoolean(R.bool.disable_auction_list_opening_if_stand_info_is_open);
        Log.d(TAG, "disableAuctionListOpeningIfTargetHistoryIsOpen: " + getDisableAuctionListOpeningIfStandInfoIsOpen());

        disableAuctionListOpeningIfStandSignUpIsOpen = baseContext.getResources().getBoolean(R.bool.disable_auction_list_opening_if_stand_sign_up_is_open);
        Log.d(TAG, "disableAuctionListOpeningIfStandSignUpIsOpen: " + getDisableAuctionListOpeningIfStandSignUpOpen());

        disableAuctionListOpeningIfTaxiFareDialogIsOpen = baseContext.getResources().getBoolean(R.bool.disable_auction_list_opening_if_taxi_fare_dialog_is_open);
        Log.d(TAG, "disableAuctionListOpeningIfTaxiFareDialogIsOpen: " + getDisableAuctionListOpeningIfTaxiFareDialogIsOpen());

        disableAuctionListOpeningIfInvoiceDialogIsOpen = baseContext.getResources().getBoolean(R.bool.disable_auction_list_opening_if_invoice_dialog_is_open);
        Log.d(TAG, "disableAuctionListOpeningIfInvoiceDialogIsOpen: " + getDisableAuctionListOpeningIfInvoiceDialogIsOpen());

        keepLastOrdersDialogOpenedOnNewPendingTarget = baseContext.getResources().getBoolean(R.bool.keep_last_orders_dialog_opened_on_new_pending_target);
        Log.d(TAG, "keepLastOrdersDialogOpenedOnNewPendingTarget: " + getKeepLastOrdersDialogOpenedOnNewPendingTarget());

        keepStandInfoDialogOpenedOnNewPendingTarget = baseContext.getResources().getBoolean(R.bool.keep_stand_info_dialog_opened_on_new_pending_target);
        Log.d(TAG, "keepStandInfoDialogOpenedOnNewPendingTarget: " + getKeepStandInfoDialogOpenedOnNewPendingTarget());

        keepStandSignUpDialogOpenedOnNewPendingTarget = baseContext.getResources().getBoolean(R.bool.keep_stand_sign_up_dialog_opened_on_new_pending_target);
        Log.d(TAG, "keepStandSignUpDialogOpenedOnNewPendingTarget: " + getKeepStandSignUpDialogOpenedOnNewPendingTarget());

        keepAuctionDialogOpenedOnNewPendingTarget = baseContext.getResources().getBoolean(R.bool.keep_auction_dialog_opened_on_new_pending_target);
        Log.d(TAG, "keepAuctionDialogOpenedOnNewPendingTarget: " + getKeepAuctionDialogOpenedOnNewPendingTarget());

        // Kept as a string, which keeps a leading zero or plus sign that an integer read would
        // lose.
        gsmPredefinedNumber = baseContext.getResources().getString(R.string.gsm_predefined_number);
        Log.d(TAG, "gsmPredefinedNumber: " + getGsmPredefinedNumber());

        enableQrScan = baseContext.getResources().getBoolean(R.bool.enable_qr_scan);
        Log.d(TAG, "enableQrScan: " + getEnableQrScan());

        // The IMR host, port and password are each logged right after their own read. A failed
        // port read therefore leaves the host already logged but imrPass and every later setting
        // unread.
        imrHost = baseContext.getResources().getString(R.string.imr_host);
        Log.d(TAG, "imrHost: " + getImrHost());

        imrPort = baseContext.getResources().getInteger(R.integer.imr_port);
        Log.d(TAG, "imrPort: " + getImrPort());

        imrPass = baseContext.getResources().getString(R.string.imr_pass);
        // As with the API keys, only a placeholder is logged, not the password value.
        Log.d(TAG, "imrPass: <hidden>");

        muteButtonVisible = baseContext.getResources().getBoolean(R.bool.mute_button_visible);
        Log.d(TAG, "muteButtonVisible: " + getMuteButtonVisible());

        // Both advertisement hosts are stored as raw strings and logged in full.
        advertisementHost = baseContext.getResources().getString(R.string.advertisement_host);
        Log.d(TAG, "advertisement host: " + getAdvertisementHost());

        advertisementHostIprom = baseContext.getResources().getString(R.string.advertisement_host_iprom);
        Log.d(TAG, "advertisement host iProm: " + getAdvertisementHostIProm());

        // company_id is the last configuration value. The debugging group that follows starts by
        // fixing enableDebug.
        companyId = baseContext.getResources().getInteger(R.integer.company_id);
        Log.d(TAG, "company_id: " + getCompanyId());

        /*
         *****************************************************
         * DEBUGGING SETTINGS
         */
        enableDebug = false;
        // enable_debug is fixed to false here instead of being read from a resource. This turns
        // off every setting gated by getEnableDebug, such as getSwapUsbMode. It has to be assigned
        // before swapUsbMode is logged further down, because that log line calls the gated getter.
        // The separate tag lets this one line be filtered apart from the rest of the settings
        // dump.
        Log.d(TAG_FORCE_BY_DEBUG, "enable_debug: " + getEnableDebug());

        // The connection mode is kept as a string resource and parsed here. Any value that is not
        // a plain decimal int (empty, padded with spaces, or "1.0") throws NumberFormatException.
        // Nothing here catches it, so initialize stops at this line and every setting read after
        // it keeps its earlier value.
        connectionMode = Integer.parseInt(baseContext.getResources().getString(R.string.taximeter_connection_mode));
        // Logged only after parsing succeeds. If the string fails to parse, this line never runs,
        // and the last line of the dump is the enable_debug line.
        Log.d(TAG, "taximeter_connection_mode: " + getConnectionMode());

        // locationUpdateInterval, reconnectionInterval, cancelCustomerButtonDelay and
        // targetAcceptanceTimer are read with getInteger, even though their getters return long.
        // None of them can exceed the int range; only unpluggedMaxTime is parsed as a long.
        locationUpdateInterval = baseContext.getResources().getInteger(R.integer.location_update_interval);
        Log.d(TAG, "Location update interval: " + getLocationUpdateInterval());

        // Read between two numeric settings. Its position depends on nothing else, because no
        // gated getter tests it.
        enableGoogleLocationServices = baseContext.getResources().getBoolean(R.bool.enable_google_location_services);
        Log.d(TAG, "enableGoogleLocationServices: " + getEnableGoogleLocationServices());

        // Same rule as the connection mode: the string must parse as a long, or
        // NumberFormatException ends the rest of initialize. Unlike the values read with
        // getInteger, this one can go beyond the int range; for example "3000000000" parses to
        // 3000000000.
        unpluggedMaxTime = Long.parseLong(baseContext.getResources().getString(R.string.taxi_meter_unplugged_max_time));
        // If taxi_meter_unplugged_max_time fails to parse, the dump stops after the
        // enableGoogleLocationServices line, which points to this string as the cause.
        Log.d(TAG, "taxi_meter_unplugged_max_time: " + getUnpluggedMaxTime());

        reconnectionInterval = baseContext.getResources().getInteger(R.integer.reconnection_interval);
        Log.d(TAG, "Reconnection interval: " + getReconnectionInterval());

        // The log shows the gated getter, not the raw resource. With enableDebug false, this line
        // logs false even when the resource is true.
        swapUsbMode = baseContext.getResources().getBoolean(R.bool.swap_usb_mode_and_power_connection);
        Log.d(TAG, "swap_usb_mode_and_power_connection: " + getSwapUsbMode());

        updateCycleTime = baseContext.getResources().getInteger(R.integer.update_cycle_time);
        // The log treats this value as milliseconds: a value of 1000 means one update cycle per
        // second.
        Log.d(TAG, "Update cycle triggers every " + getUpdateCycleTime() + " miliseconds.");

        // This log line has no colon, so it appears as "Fuel report true" or "Fuel report false"
        // when searching the dump.
        enableFuelReport = baseContext.getResources().getBoolean(R.bool.enable_fuel_report);
        Log.d(TAG, "Fuel report " + getEnableFuelReport());

        enableLocalLogging = baseContext.getResources().getBoolean(R.bool.enable_local_logging);
        Log.d(TAG, "Local logging enabled: " + getEnableLocalLogging());

        enablePanicButton = baseContext.getResources().getBoolean(R.bool.enable_panic_button);
        Log.d(TAG, "Panic button enabled: " + getEnablePanicButton());

        enableStandRegistration = baseContext.getResources().getBoolean(R.bool.enable_stand_registration);
        Log.d(TAG, "Stand registration enabled: " + getEnableStandRegistration());

        enableZoneAnnounce = baseContext.getResources().getBoolean(R.bool.enable_zone_announce);
        Log.d(TAG, "Zone announce enabled: " + getEnableZoneAnnounce());

        enableZoneAnnounceForMultipleCustomersPerVehicle = baseContext.getResources().getBoolean(R.bool.enable_zone_announce_for_multiple_customers_per_vehicle);
        Log.d(TAG, "enableZoneAnnounceForMultipleCustomersPerVehicle: " + zoneAnnouncingForMultipleCustomersPerVehicleIsEnabled());

        enableAddressAnnounce = baseContext.getResources().getBoolean(R.bool.enable_address_announce);
        Log.d(TAG, "Zone announce enabled: " + getEnableAddressAnnounce());

        // Read after enableAddressAnnounce, but the order does not matter for this log line,
        // because getForceAddressAnnounce tests no other flag.
        forceAddressAnnounce = baseContext.getResources().getBoolean(R.bool.force_address_announce);
        Log.d(TAG, "Zone announce force: " + getForceAddressAnnounce());

        // Has to come after enableZoneAnnounce is read, because the log line calls the gated
        // getter. Moving this block earlier would log a combination built from an old value.
        forceZoneAnnounce = baseContext.getResources().getBoolean(R.bool.force_zone_announce);
        Log.d(TAG, "Force zone announce: " + getForceZoneAnnounce());

        enableTimeEstimation = baseContext.getResources().getBoolean(R.bool.enable_time_estimation);
        Log.d(TAG, "Time estimation enabled: " + getEnableTimeEstimation());

        // Read after enableTimeEstimation for the same reason: the log line calls the gated
        // getForceTimeEstimation.
        forceTimeEstimation = baseContext.getResources().getBoolean(R.bool.force_time_estimation);
        Log.d(TAG, "Force time estimation: " + getForceTimeEstimation());

        // Communication buffering, the two order list flags and the Bluetooth flag below are plain
        // booleans whose log lines call ungated getters. Their order among themselves carries no
        // dependency.
        useCommunicationBuffering = baseContext.getResources().getBoolean(R.bool.use_communication_buffering);
        Log.d(TAG, "Using communication buffering: " + getUseCommunicationBuffering());

        enableLastOrdersList = baseContext.getResources().getBoolean(R.bool.enable_last_orders_list);
        Log.d(TAG, "Enabling last orders list: " + getEnableLastOrdersList());

        ordersListShowDeletedOrders = baseContext.getResources().getBoolean(R.bool.orders_list_show_deleted_orders);
        Log.d(TAG, "Order list show deleted orders: " + getOrdersListShowDeletedOrders());

        forceBluetoothConnection = baseContext.getResources().getBoolean(R.bool.force_bluetooth_connection);
        Log.d(TAG, "Force bluetooth connection: " + getForceBluetoothConnection());

        panCustomAddress = baseContext.getResources().getBoolean(R.bool.pan_custom_address);
        Log.d(TAG, "Pan taxi custom adress: " + getPanCustomAddress());

        // The pending target note is read before the auction note. The two are separate resources,
        // and neither gates the other.
        enableNoteInPendingTargetFragment = baseContext.getResources().getBoolean(R.bool.enable_note_in_pending_target_fragment);
        Log.d(TAG, "Enable note in pending target fragment: " + getEnableNoteInPendingTargetFragment());

        enableNoteInAuction = baseContext.getResources().getBoolean(R.bool.enable_note_in_auction);
        Log.d(TAG, "Enable note in auction: " + getEnableNoteInAuction());

        enableDestinationInAuction = baseContext.getResources().getBoolean(R.bool.enable_destination_in_auction);
        Log.d(TAG, "Enable destination in auction: " + getEnableDestinationInAuction());

        enableAuction = baseContext.getResources().getBoolean(R.bool.enable_auction);
        Log.d(TAG, "Auction enabled: " + getEnableAuction());

        enableThemeChange = baseContext.getResources().getBoolean(R.bool.enable_theme_change);
        Log.d(TAG, "Theme change enabled: " + getEnableThemeChange());

        // Read after enableAuction, because the log line calls getAuctionTimeSelectable, which
        // also tests enableAuction.
        auctionTimeSelectable = baseContext.getResources().getBoolean(R.bool.auction_time_selectable);
        Log.d(TAG, "Auction time selectable: " + getAuctionTimeSelectable());

        enableAuctionTimeDefaultSelection = baseContext.getResources().getBoolean(R.bool.enable_auction_time_default_selection);
        Log.d(TAG, "Auction enable default time selection: " + getEnableAuctionTimeDefaultSelection());

        enableEndRideConfirmation = baseContext.getResources().getBoolean(R.bool.enable_end_ride_confirmation);
        Log.d(TAG, "Enable end ride confirmation: " + getEnableEndRideConfirmation());

        enableCancelCustomerReason = baseContext.getResources().getBoolean(R.bool.enable_cancel_customer_reason);
        Log.d(TAG, "Cancel customer with reason enabled: " + getEnableCancelCustomerReason());

        // The resource key is taximeter_manual_switch, without the enable_ prefix used by the
        // field and getter.
        enableTaximeterManualSwitch = baseContext.getResources().getBoolean(R.bool.taximeter_manual_switch);
        Log.d(TAG, "Taximeter manual switch enabled: " + getEnableTaximeterManualSwitch());

        // The resource key is mobile_dispatch; the matching getter is getMobileDispatch.
        enableMobileDispatch = baseContext.getResources().getBoolean(R.bool.mobile_dispatch);
        Log.d(TAG, "Mobile dispatch enabled: " + getMobileDispatch());

        enablePickupTimeEstimation = baseContext.getResources().getBoolean(R.bool.pickup_time_estimation);
        Log.d(TAG, "Pickup time estimation enabled: " + getEnablePickupTimeEstimation());

        enableDelayTimeEstimation = baseContext.getResources().getBoolean(R.bool.delay_time_estimation);
        Log.d(TAG, "Delay time estimation enabled: " + getEnableDelayTimeEstimation());

        enableCustomerHandled = baseContext.getResources().getBoolean(R.bool.enable_customer_handled_button);
        Log.d(TAG, "Enable customer handled button: " + getEnableCustomerHandled());

        // Read after enablePanicButton, because getPersistentPanicButton in the log line also
        // tests it.
        persistentPanicButton = baseContext.getResources().getBoolean(R.bool.persistent_panic_button);
        Log.d(TAG, "Persistent panic button: " + getPersistentPanicButton());

        enableNewCabOrder = baseContext.getResources().getBoolean(R.bool.enable_new_cab_order);
        Log.d(TAG, "Enable new cab order: " + getEnableNewCabOrder());

        enableNewCabOrderWhenDriving = baseContext.getResources().getBoolean(R.bool.enable_new_cab_order_when_driving);
        Log.d(TAG, "Enable new cab order when driving: " + getEnableNewCabOrderWhenDriving());

        enableDriverList = baseContext.getResources().getBoolean(R.bool.enable_driver_list);
        Log.d(TAG, "Enable driver list: " + getEnableDriverList());

        enableTypeOfPayment = baseContext.getResources().getBoolean(R.bool.enable_type_of_payment);
        Log.d(TAG, "Enable type of payment: " + getEnableTypeOfPayment());

        enablePreferedTariff = baseContext.getResources().getBoolean(R.bool.enable_prefered_tariff);
        Log.d(TAG, "Enable prefered tariff: " + getEnablePreferedTariff());

        // enableImr, imrMode and hideImrPttButton are read together here, well after imrHost,
        // imrPort and imrPass in the configuration group.
        enableImr = baseContext.getResources().getBoolean(R.bool.enable_imr);
        Log.d(TAG, "Enable imr: " + getEnableImr());

        imrMode = baseContext.getResources().getInteger(R.integer.imr_mode);
        Log.d(TAG, "Imr mode: " + getImrMode());

        hideImrPttButton = baseContext.getResources().getBoolean(R.bool.hide_imr_ptt_button);
        Log.d(TAG, "Hide imr ptt button: " + getHideImrPttButton());

        // The six display flags from here are read customer first, then passenger. Each set is
        // read in the order enable, phone display, last three digits.
        enableCustomerDisplay = baseContext.getResources().getBoolean(R.bool.enable_customer_display);
        Log.d(TAG, "Enable customer display: " + getEnableCustomerDisplay());

        enableCustomerPhoneDisplay = baseContext.getResources().getBoolean(R.bool.enable_customer_phone_display);
        Log.d(TAG, "Enable customer phone display: " + getEnableCustomerPhoneDisplay());

        customerPhoneDisplayOnlyLastThreeDigits = baseContext.getResources().getBoolean(R.bool.customer_phone_display_only_last_three_digits);
        Log.d(TAG, "Customer phone display only last three digits: " + getCustomerPhoneDisplayOnlyLastThreeDigits());

        enablePassengerDisplay = baseContext.getResources().getBoolean(R.bool.enable_passenger_display);
        Log.d(TAG, "Enable passenger display: " + getEnablePassengerDisplay());

        enablePassengerPhoneDisplay = baseContext.getResources().getBoolean(R.bool.enable_passenger_phone_display);
        Log.d(TAG, "Enable passenger phone display: " + getEnablePassengerPhoneDisplay());

        passengerPhoneDisplayOnlyLastThreeDigits = baseContext.getResources().getBoolean(R.bool.passenger_phone_display_only_last_three_digits);
        Log.d(TAG, "Passenger phone display only last three digits: " + getPassengerPhoneDisplayOnlyLastThreeDigits());

        enableCancelCustomerButtonDelay = baseContext.getResources().getBoolean(R.bool.enable_cancel_customer_button_delay);
        Log.d(TAG, "Enable cancel customer button delay: " + getEnableCancelCustomerButtonDelay());

        // Read with getInteger and widened to long, right after its enable flag.
        cancelCustomerButtonDelay = baseContext.getResources().getInteger(R.integer.cancel_customer_button_delay_time);
        Log.d(TAG, "Cancel customer button delay: " + getCancelCustomerButtonDelay());

        hideTargetPendingData = baseContext.getResources().getBoolean(R.bool.hide_target_pending_data);
        Log.d(TAG, "Hide target pending data: " + getHideTargetPendingData());

        enableAdverts = baseContext.getResources().getBoolean(R.bool.enable_adverts);
        Log.d(TAG, "Advertising enabled: " + getEnableAdverts());

        // The software taximeter group starts here. The enable flag does not gate any of the fee
        // or tariff values read after it.
        enableSoftwareTaximeter = baseContext.getResources().getBoolean(R.bool.enable_software_taximeter);
        Log.d(TAG, "Software taximeter enabled: " + getEnableSoftwareTaximeter());

        softwareTaximeterShouldUseTariffsFromBackend = baseContext.getResources()
                .getBoolean(R.bool.software_taximeter_should_use_tariffs_from_backend);
        Log.d(TAG, "Software Taximeter Should Use Tariffs From Backend: "
                + softwareTaximeterShouldUseTariffsFromBackend());

        useSpeedForCalculatingSoftwareTaximeterWaitingHourFee =
                baseContext.getResources().getBoolean(R.bool.use_speed_for_calculating_software_taximeter_waiting_hour_fee);
        Log.d(TAG, "useSpeedForCalculatingSoftwareTaximeterWaitingHourFee: " + useSpeedForCalculatingSoftwareTaximeterWaitingHourFee());

        // An int read with getInteger. A value of 0 is stored as 0 and is not rejected.
        minimumSpeedInKmhToTriggerDistanceFeeCalculationInSoftwareTaximeter = baseContext.getResources().getInteger(
                R.integer.minimum_speed_in_kmh_to_trigger_distance_fee_calculation_in_software_taximeter);
        Log.d(TAG, "minimumSpeedInKmhToTriggerWaitingHourFeeCalculationInSoftwareTaximeter: "
                + getMinimumSpeedInKmhToTriggerDistanceFeeCalculationInSoftwareTaximeter());

        enableSipClient = baseContext.getResources().getBoolean(R.bool.enable_sip_client);
        Log.d(TAG, "Sip client enabled: " + getEnableSipClient());

        enableTripInfo = baseContext.getResources().getBoolean(R.bool.enable_trip_info);
        Log.d(TAG, "Trip info enabled: " + getEnableTripInfo());

        currency = baseContext.getResources().getString(R.string.currency);
        Log.d(TAG, "Currency: " + getCurrency());

        targetAcceptanceTimer = baseContext.getResources().getInteger(R.integer.target_acceptance_timer);
        Log.d(TAG, "Target acceptance timer: " + getTargetAcceptanceTimer());

        // Manual tariff change and fixed fare are booleans read before the numeric fee block.
        softwareTaximeterChangeTariffManual = baseContext.getResources().getBoolean(R.bool.software_taximeter_change_tariff_manual);
        Log.d(TAG, "Software taximeter change tariff manual enabled: " + getSoftwareTaximeterChangeTariffManual());

        softwareTaximeterEnableFixedFare = baseContext.getResources().getBoolean(R.bool.software_taximeter_enable_fixed_fare);
        Log.d(TAG, "Software taximeter enable fixed fare enabled: " + getSoftwareTaximeterEnableFixedFare());

        // The taximeter fees are read with getInteger. Although their getters return long, each
        // value is limited to the int range, at most 2147483647. The unit and scale are whatever
        // the resource values use. This holds for every fee, distance and hour value read with
        // getInteger below.
        softwareTaximeterFeeStartingTariff1 = baseContext.getResources().getInteger(R.integer.software_taximeter_fee_starting_tariff1);
        Log.d(TAG, "Software taximeter starting fee (tariff 1): " + getSoftwareTaximeterFeeStartingTariff1());

        softwareTaximeterFeeStartingTariff2 = baseContext.getResources().getInteger(R.integer.software_taximeter_fee_starting_tariff2);
        Log.d(TAG, "Software taximeter starting fee (tariff 2): " + getSoftwareTaximeterFeeStartingTariff2());

        softwareTaximeterFeeStartingTariff3 = baseContext.getResources().getInteger(R.integer.software_taximeter_fee_starting_tariff3);
        Log.d(TAG, "Software taximeter starting fee (tariff 3): " + getSoftwareTaximeterFeeStartingTariff3());

        softwareTaximeterFeePerKilometerTariff1 = baseContext.getResources().getInteger(R.integer.software_taximeter_fee_per_kilometer_tariff1);
        Log.d(TAG, "Software taximeter fee per kilometer (tariff 1): " + getSoftwareTaximeterFeePerKilometerTariff1());

        softwareTaximeterFeePerKilometerTariff2 = baseContext.getResources().getInteger(R.integer.software_taximeter_fee_per_kilometer_tariff2);
        Log.d(TAG, "Software taximeter fee per kilometer (tariff 2): " + getSoftwareTaximeterFeePerKilometerTariff2());

        softwareTaximeterFeePerKilometerTariff3 = baseContext.getResources().getInteger(R.integer.software_taximeter_fee_per_kilometer_tariff3);
        Log.d(TAG, "Software taximeter fee per kilometer (tariff 3): " + getSoftwareTaximeterFeePerKilometerTariff3());

        softwareTaximeterFeeWaitingPerHourTariff1 = baseContext.getResources().getInteger(R.integer.software_taximeter_fee_waiting_per_hour_tariff1);
        Log.d(TAG, "Software taximeter hourly waiting fee (tariff 1): " + getSoftwareTaximeterFeeWaitingPerHourTariff1());

        softwareTaximeterFeeWaitingPerHourTariff2 = baseContext.getResources().getInteger(R.integer.software_taximeter_fee_waiting_per_hour_tariff2);
        Log.d(TAG, "Software taximeter hourly waiting fee (tariff 2): " + getSoftwareTaximeterFeeWaitingPerHourTariff2());

        softwareTaximeterFeeWaitingPerHourTariff3 = baseContext.getResources().getInteger(R.integer.software_taximeter_fee_waiting_per_hour_tariff3);
        Log.d(TAG, "Software taximeter hourly waiting fee (tariff 3): " + getSoftwareTaximeterFeeWaitingPerHourTariff3());

        softwareTaximeterFeeTariff2Increase = baseContext.getResources().getInteger(R.integer.software_taximeter_fee_tariff_2_increase);
        // Logged as a percentage: a resource value of 20 is shown as "20%".
        Log.d(TAG, "Software taximeter fee increase for second tariff: " + getSoftwareTaximeterFeeTariff2Increase() + "%");

        // The four hours are read in the order tariff 2 start, tariff 2 end, tariff 3 start,
        // tariff 3 end, each with getInteger.
        softwareTaximeterFeeTariff2StartHour = baseContext.getResources().getInteger(R.integer.software_taximeter_fee_tariff_2_start_hour);
        Log.d(TAG, "Software taximeter fee tariff 2 start hour: " + getSoftwareTaximeterFeeTariff2StartHour());

        softwareTaximeterFeeTariff2EndHour = baseContext.getResources().getInteger(R.integer.software_taximeter_fee_tariff_2_end_hour);
        Log.d(TAG, "Software taximeter fee tariff 2 end hour: " + getSoftwareTaximeterFeeTariff2EndHour());

        softwareTaximeterFeeTariff3StartHour = baseContext.getResources().getInteger(R.integer.software_taximeter_fee_tariff_3_start_hour);
        Log.d(TAG, "Software taximeter fee tariff 3 start hour: " + getSoftwareTaximeterFeeTariff3StartHour());

        softwareTaximeterFeeTariff3EndHour = baseContext.getResources().getInteger(R.integer.software_taximeter_fee_tariff_3_end_hour);
        Log.d(TAG, "Software taximeter fee tariff 3 end hour: " + getSoftwareTaximeterFeeTariff3EndHour());

        // Kept as the raw string from the resource. No splitting or validation of the day list
        // happens here.
        softwareTaximeterFeeTariff2WholeDayList = baseContext.getResources().getString(R.string.software_taximeter_fee_tariff_2_whole_day_list);
        Log.d(TAG, "Software taximeter fee tariff 2 day: " + getSoftwareTaximeterFeeTariff2WholeDayList());

        // The second kilometre fee and its distance are read as a pair, after the day list.
        softwareTaximeterFeePerKilometer2 = baseContext.getResources().getInteger(R.integer.software_taximeter_fee_per_kilometer_2);
        Log.d(TAG, "Software taximeter fee per kilometer 2: " + getSoftwareTaximeterFeePerKilometer2());

        softwareTaximeterKilometer2Distance = baseContext.getResources().getInteger(R.integer.software_taximeter_kilometer_2_distance);
        Log.d(TAG, "Software taximeter kilometer 2 distance: " + getSoftwareTaximeterKilometer2Distance());

        // software_taximeter_fee_slow_per_hour is the last numeric software taximeter value that
        // initialize reads.
        softwareTaximeterFeeSlowPerHour = baseContext.getResources().getInteger(R.integer.software_taximeter_fee_slow_per_hour);
        Log.d(TAG, "Software taximeter fee less than 15km/h per hour: " + getSoftwareTaximeterFeeSlowPerHour());

        enablePauseState = baseContext.getResources().getBoolean(R.bool.enable_pause_state);
        Log.d(TAG, "Enable pause state: " + getEnablePauseState());

        enableMoneta = baseContext.getResources().getBoolean(R.bool.enable_moneta);
        Log.d(TAG, "Enable moneta: " + getEnableMoneta());

        enablePredifinedTargetList = baseContext.getResources().getBoolean(R.bool.enable_predifined_target_list);
        Log.d(TAG, "Enable predifined target list: " + getEnablePredifinedTargetList());

        dataWhenDriving = baseContext.getResources().getBoolean(R.bool.data_when_driving);
        Log.d(TAG, "Data when driving: " + getDataWhenDriving());

        pttBottom = baseContext.getResources().getBoolean(R.bool.ptt_bottom);
        Log.d(TAG, "Ptt bottom: " + getPttBottom());

        // Read with getInteger between pttBottom and the call center latitude.
        keepGpsAfterNoSignal = baseContext.getResources().getInteger(R.integer.keep_gps_after_no_signal);
        Log.d(TAG, "keepGpsAfterNoSignal: " + getKeepGpsAfterNoSignal());

        // Latitude and longitude stay strings as read. There is no conversion to double and no
        // range check, so a value such as "91" is stored as is.
        callCenterLocationSearchLat = baseContext.getResources().getString(R.string.call_center_location_search_lat);
        Log.d(TAG, "Call center location search lat: " + getCallCenterLocationSearchLat());

        callCenterLocationSearchLon = baseContext.getResources().getString(R.string.call_center_location_search_lon);
        Log.d(TAG, "Call center location search lon: " + getCallCenterLocationSearchLon());

        // The radius stays a string; nothing here checks that it holds an integer.
        callCenterLocationSearchRadius = baseContext.getResources().getString(R.string.call_center_location_search_radius);
        Log.d(TAG, "Call center location search radius: " + getCallCenterLocationSearchRadius());

        pttTimeout = baseContext.getResources().getInteger(R.integer.ptt_timeout);
        Log.d(TAG, "ptt_timeout: " + getPttTimeout());

        // appStartAtBoot has a package-private getter; the log line reaches it from inside the
        // same class.
        appStartAtBoot = baseContext.getResources().getBoolean(R.bool.app_start_at_boot);
        Log.d(TAG, "appStartAtBoot: " + getAppStartAtBoot());

        useOldAdvertisements = baseContext.getResources().getBoolean(R.bool.use_old_advertisements);
        Log.d(TAG, "useOldAdvertisements: " + getUseOldAdvertisements());

        enableFiscalRegister = baseContext.getResources().getBoolean(R.bool.enable_fiscal_register);
        Log.d(TAG, "enableFiscalRegister: " + getEnableFiscalRegister());

        // Must be read before the check below, together with enableFiscalRegister, because the
        // HALE replacement tests both flags. Moving either read after the loop would make it test
        // old values. This flag has no getter, so the log prints the field directly.
        useHaleTaximeterWithoutFiscalRegister =
                baseContext.getResources().getBoolean(R.bool.use_hale_taximeter_without_fiscal_register);
        Log.d(TAG, "useHaleTaximeterWithoutFiscalRegister: " + useHaleTaximeterWithoutFiscalRegister);
        // Without a fiscal register the HALE device is taken out of the device list
        if (!enableFiscalRegister && !useHaleTaximeterWithoutFiscalRegister) {
            // Scans DEVICE_NAMES in order and overwrites only the first entry that equals "HALE".
            // The array is changed in place, not copied, so every later reader of this array sees
            // the new value. A second call to initialize finds no "HALE" and changes nothing, even
            // if the resources now enable the fiscal register. If the list holds no "HALE" entry,
            // the loop runs to the end with no effect.
            for (int i = 0; i < DEVICE_NAMES.length; i++) {
                // compareTo returning 0 means an exact, case-sensitive match, so "Hale" or "hale "
                // is left alone. A null entry in DEVICE_NAMES would throw NullPointerException
                // here before the match is tested.
                if (DEVICE_NAMES[i].compareTo("HALE") == 0) {
                    // The slot is overwritten rather than removed. The array keeps its length and
                    // the indexes of the other entries do not shift. Code that looks entries up by
                    // name no longer finds "HALE".
                    DEVICE_NAMES[i] = "DESTROYED";
                    // Stops at the first match, so any later "HALE" entry stays as it is.
                    break;
                }
            }
        }

        // None of the remaining settings depends on the HALE step above, and none of their getters
        // reads DEVICE_NAMES.
        enableVehicleDistanceReport = baseContext.getResources().getBoolean(R.bool.enable_vehicle_distance_report);
        Log.d(TAG, "enableVehicleDistanceReport: " + getEnableVehicleDistanceReport());

        // The resource key ends in _at_logout_only, while the field and getter names leave out
        // "only".
        enableVehicleDistanceReportAtLogout = baseContext.getResources().getBoolean(R.bool.enable_vehicle_distance_report_at_logout_only);
        Log.d(TAG, "enableVehicleDistanceReportAtLogout: " + getEnableVehicleDistanceReportAtLogout());

        advertisementTimeout = baseContext.getResources().getInteger(R.integer.advertisement_timeout);
        Log.d(TAG, "advertisementTimeout: " + getAdvertisementTimeout());

        advertDisplayTimeout = baseContext.getResources().getInteger(R.integer.advert_display_timeout);
        Log.d(TAG, "advertDisplayTimeout: " + getAdvertDisplayTimeout());

        tripFareDiscount = baseContext.getResources().getInteger(R.integer.trip_fare_discount);
        Log.d(TAG, "tripFareDiscount: " + getTripFareDiscount());

        tripFareDelay = baseContext.getResources().getInteger(R.integer.trip_fare_delay);
        Log.d(TAG, "tripFareDelay: " + getTripFareDelay());

        targetPendingTimeEstimation = baseContext.getResources().getBoolean(R.bool.target_pending_time_estimation);
        Log.d(TAG, "targetPendingTimeEstimation: " + getTargetPendingTimeEstimation());

        // The four SMS flags are read in the order call center, editable, predefined, client. None
        // gates another.
        enableSmsToCallCenter = baseContext.getResources().getBoolean(R.bool.enable_sms_to_call_center);
        Log.d(TAG, "enableSmsToCallCenter: " + getEnableSmsToCallCenter());

        editableSms = baseContext.getResources().getBoolean(R.bool.editable_sms);
        Log.d(TAG, "editableSms: " + getEditableSms());

        predefinedSms = baseContext.getResources().getBoolean(R.bool.predefined_sms);
        Log.d(TAG, "predefinedSms: " + getPredefinedSms());

        enableSmsToClient = baseContext.getResources().getBoolean(R.bool.enable_sms_to_client);
        Log.d(TAG, "enableSmsToClient: " + getEnableSmsToClient());

        enableTripFareDisplay = baseContext.getResources().getBoolean(R.bool.enable_trip_fare_display);
        Log.d(TAG, "enableTripFareDisplay: " + getEnableTripFareDisplay());

        // The hide flags for the no-customer and cancel-customer buttons are independent of the
        // delay flags read earlier.
        hideNoCustomerButton = baseContext.getResources().getBoolean(R.bool.hide_no_customer_button);
        Log.d(TAG, "hideNoCustomerButton: " + getHideNoCustomerButton());

        hideCancelCustomerButton = baseContext.getResources().getBoolean(R.bool.hide_cancel_customer_button);
        Log.d(TAG, "hideCancelCustomerButton: " + getHideCancelCustomerButton());

        enableCustomerInReservation = baseContext.getResources().getBoolean(R.bool.enable_customer_in_reservation);
        Log.d(TAG, "enableCustomerInReservation: " + getEnableCustomerInReservation());

        enableCustomerInReservationTimer = baseContext.getResources().getBoolean(R.bool.enable_customer_in_reservation_timer);
        Log.d(TAG, "enableCustomerInReservationTimer: " + getEnableCustomerInReservationTimer());

        softwareTaximeterTripReport = baseContext.getResources().getBoolean(R.bool.software_taximeter_trip_report);
        Log.d(TAG, "softwareTaximeterTripReport: " + getSoftwareTaximeterTripReport());

        extendedOrderFormPrint = baseContext.getResources().getBoolean(R.bool.extended_order_form_print);
        Log.d(TAG, "extendedOrderFormPrint: " + getExtendedOrderFormPrintEnabled());

        enableTimerDesc = baseContext.getResources().getBoolean(R.bool.enable_timer_desc);
        Log.d(TAG, "enableTimerDesc: " + getEnableTimerDesc());

        forceScreenOn = baseContext.getResources().getBoolean(R.bool.force_screen_on);
        Log.d(TAG, "forceScreenOn: " + getForceScreenOn());

        // Help, unit id, battery and call display flags are read in that order, each with
        // getBoolean.
        enableHelp = baseContext.getResources().getBoolean(R.bool.enable_help);
        Log.d(TAG, "enableHelp: " + getEnableHelp());

        enableUnitId = baseContext.getResources().getBoolean(R.bool.enable_unit_id_display);
        Log.d(TAG, "enableUnitId: " + getEnableUnitIdDisplay());

        enableBattery = baseContext.getResources().getBoolean(R.bool.enable_battery_display);
        Log.d(TAG, "enableBattery: " + getEnableBatteryDisplay());

        // The call button flag comes from the enable_call_display resource and is exposed as
        // getEnableCallButton.
        enableCall = baseContext.getResources().getBoolean(R.bool.enable_call_display);
        Log.d(TAG, "enableCall: " + getEnableCallButton());

        disableVoucherAndOrderFormSelection = baseContext.getResources().getBoolean(R.bool.disable_voucher_order_form_selection);
        Log.d(TAG, "disableVoucherAndOrderFormSelection: " + getDisableVoucherAndOrderFormSelection());

        hideAtLocationButton = baseContext.getResources().getBoolean(R.bool.hide_at_location_button);
        Log.d(TAG, "hideAtLocationButton: " + getHideAtLocationButton());

        showStartRideManualButton = baseContext.getResources().getBoolean(R.bool.show_start_ride_manual_button);
        Log.d(TAG, "showStartRideManualButton: " + getShowStartRideManualButton());

        disableTimerWhenDriverAtLocation = baseContext.getResources().getBoolean(R.bool.disable_timer_when_driver_at_location);
        Log.d(TAG, "disableTimerWhenDriverAtLocation: " + getDisableTimerWhenDriverAtLocation());

        hideCompanyOrderLabel = baseContext.getResources().getBoolean(R.bool.hide_company_order_label);
        Log.d(TAG, "hideCompanyOrderLabel: " + getHideCompanyOrderLabel());

        enableDriverInfoMap = baseContext.getResources().getBoolean(R.bool.enable_driver_info_map);
        Log.d(TAG, "enableDriverInfoMap: " + getEnableDriverInfoMap());

        enableDriverInfoMapNumbers = baseContext.getResources().getBoolean(R.bool.enable_driver_info_map_numbers);
        Log.d(TAG, "enableDriverInfoMapNumbers: " + getEnableDriverInfoMapNumbers());

        enableFiscalOfflineMode = baseContext.getResources().getBoolean(R.bool.enable_fiscal_offline_mode);
        Log.d(TAG, "enableFiscalOfflineMode: " + getEnableFiscalOfflineMode());

        // Integer code read with getInteger. A non-integer resource throws here and leaves the
        // access point settings below unread.
        deviceIdType = baseContext.getResources().getInteger(R.integer.device_id_type);
        Log.d(TAG, "deviceIdType: " + getDeviceIdType());

        // The resource key access_point_disabled_notification has no enable_ prefix, unlike the
        // field.
        enableAccessPointDisabledNotification = baseContext.getResources().getBoolean(R.bool.access_point_disabled_notification);
        Log.d(TAG, "enableAccessPointDisabledNotification: " + getEnableAccessPointDisabledNotification());

        // The automatic access point group is read in the order enable flag, company name string,
        // encryption flag. None of the three is gated on another.
        enableAutomaticAccessPoint = baseContext.getResources().getBoolean(R.bool.enable_automatic_access_point);
        Log.d(TAG, "enableAutomaticAccessPoint: " + getEnableAutomaticAccessPoint());

        automaticAccessPointCompanyName = baseContext.getResources().getString(R.string.automatic_access_point_company_name);
        Log.d(TAG, "automaticAccessPointCompanyName: " + getAutomaticAccessPointCompanyName());

        enableAutomaticAccessPointEncryption = baseContext.getResources().getBoolean(R.bool.enable_access_point_encryption);
        Log.d(TAG, "enableAutomaticAccessPointEncryption: " + getEnableAutomaticAccessPointEncryption());

        // The resource key lock_fiscal_manual_input has no enable_ prefix, unlike the field.
        enableLockFiscalManualInput = baseContext.getResources().getBoolean(R.bool.lock_fiscal_manual_input);
        Log.d(TAG, "enableLockFiscalManualInput: " + getEnableLockFiscalManualInput());

        enableAllFiscalDuplicatesPrinting = baseContext.getResources().getBoolean(R.bool.enable_all_fiscal_duplicates_printing);
        Log.d(TAG, "enableAllFiscalDuplicatesPrinting: " + getEnableAllFiscalDuplicatesPrinting());

        enableStandLoggedUnitsDisplay = baseContext.getResources().getBoolean(R.bool.enable_stand_logged_units_display);
        Log.d(TAG, "enableStandLoggedUnitsDisplay: " + getEnableStandLoggedUnitsDisplay());

        /*
         ****************************************************
         * UPDATE SETTINGS
         ****************************************************
         */
        updateHost = baseContext.getResources().getString(R.string.update_host);
        // The update group begins with its host string, logged in full.
        Log.d(TAG, "updateHost: " + getUpdateHost());

        displayDispatchTypeColorForPendingTarget = baseContext.getResources().getBoolean(R.bool.display_dispatch_type_color_for_pending_target);
        Log.d(TAG, "displayDispatchTypeColorForPendingTarget: " + getDisplayDispatchTypeColorForPendingTarget());

        forceSoundToMax = baseContext.getResources().getBoolean(R.bool.force_sound_to_max);
        Log.d(TAG, "forceSoundToMax: " + getForceSoundToMax());

        customerPhoneNumberCallEnabled = baseContext.getResources().getBoolean(R.bool.customer_phone_number_call_enabled);
        Log.d(TAG, "customerPhoneNumberCallEnabled: " + getCustomerPhoneNumberCallEnabled());

        enableMultiplePauseStates = baseContext.getResources().getBoolean(R.bool.enable_multiple_pause_states);
        Log.d(TAG, "enableMultiplePauseStates: " + getEnableMultiplePauseStates());

        // Filled from enable_location_update. It is not tied to getLocationUpdateInterval, which
        // comes from its own integer resource.
        enableLocationUpdate = baseContext.getResources().getBoolean(R.bool.enable_location_update);
        Log.d(TAG, "enableLocationUpdate: " + getEnableLocationUpdate());

        enableDialogsFragmentsDuringRide = baseContext.getResources().getBoolean(R.bool.enable_dialogs_fragments_during_ride);
        Log.d(TAG, "enableDialogsFragmentsDuringRide: " + getEnableDialogsFragmentsDuringRide());

        enableMultipleCustomerPerVehicle = baseContext.getResources().getBoolean(R.bool.enable_multiple_customers_per_vehicle);
        Log.d(TAG, "enableMultipleCustomerPerVehicle: " + getEnableMultipleCustomerPerVehicle());

        // The resource key puts "fare_minimum_amount" first; the getter is
        // getMinimumFareAmountForMultipleCustomersPerVehicle.
        fareMinimumAmountForMultipleCustomersPerVehicle = baseContext.getResources().getInteger(R.integer.fare_minimum_amount_for_multiple_customers_per_vehicle);
        Log.d(TAG, "fareMinimumAmountForMultipleCustomersPerVehicle: " + getMinimumFareAmountForMultipleCustomersPerVehicle());

        enableAuctionRejectable = baseContext.getResources().getBoolean(R.bool.enable_auction_rejectable);
        Log.d(TAG, "enableAuctionRejectable: " + getEnableAuctionRejectable());

        // The resource key reads "auto_closes", while the field and getter read "AutoClose".
        enableMessagingAutoCloseAfterDelay = baseContext.getResources().getBoolean(R.bool.enable_messaging_auto_closes_after_delay);
        Log.d(TAG, "enableMessagingAutoCloseAfterDelay: " + getEnableMessagingAutoCloseAfterDelay());

        // Integer read after its enable flag. The log shows the number even when auto close is
        // off.
        messagingAutoCloseDelay = baseContext.getResources().getInteger(R.integer.messaging_auto_close_delay);
        Log.d(TAG, "messagingAutoCloseDelay: " + getMessagingAutoCloseDelay());

        enableRejectTargetWithLongPress = baseContext.getResources().getBoolean(R.bool.enable_reject_target_with_long_press);
        Log.d(TAG, "enableRejectTargetWithLongPress: " + getEnableRejectTargetWithLongPress());

        // The resource key is zone_announce_extended_with_times, which the getter exposes as
        // getExtendZoneAnnounceWithEstimatedTime.
        extendZoneAnnounceWithEstimatedTime = baseContext.getResources().getBoolean(R.bool.zone_announce_extended_with_times);
        Log.d(TAG, "extendZoneAnnounceWithEstimatedTime: " + getExtendZoneAnnounceWithEstimatedTime());

        enableRequestLogout = baseContext.getResources().getBoolean(R.bool.enable_request_logout);
        Log.d(TAG, "enableRequestLogout: " + getEnableRequestLogout());

        enableRequestStreetPickup = baseContext.getResources().getBoolean(R.bool.enable_request_street_pickup);
        Log.d(TAG, "enableRequestStreetPickup: " + getEnableRequestStreetPickup());

        enableRequestPause = baseContext.getResources().getBoolean(R.bool.enable_request_pause);
        Log.d(TAG, "enableRequestPause: " + getEnableRequestPause());

        // The resource key enable_end_shift_dialog_enter_distance is exposed as
        // getEnableEndShiftDialogDistance.
        enableEndShiftDialogDistance = baseContext.getResources().getBoolean(R.bool.enable_end_shift_dialog_enter_distance);
        Log.d(TAG, "enableEndShiftDialogDistance: " + getEnableEndShiftDialogDistance());

        hideRefuseButton = baseContext.getResources().getBoolean(R.bool.hide_refuse_button);
        Log.d(TAG, "hide_refuse_button: " + getHideRefuseButton());

        hideAuctionTick = baseContext.getResources().getBoolean(R.bool.hide_auction_tick);
        Log.d(TAG, "hide_auction_tick:" + getHideAuctionTick());

        useOneTariffSystem = baseContext.getResources().getBoolean(R.bool.use_one_tariff_system);
        Log.d(TAG, "use_one_tariff_system:" + getUseOneTariffSystem());

        useThreeTariffSystem = baseContext.getResources().getBoolean(R.bool.use_three_tariff_system);
        Log.d(TAG, "use_three_tariff_system:" + getUseThreeTariffSystem());

        displayNumberOfCustomersDrivingToTarget = baseContext.getResources().getBoolean(R.bool.display_number_of_customers_driving_to_target);
        Log.d(TAG, "display_number_of_customers_driving_to_target" + getDisplayNumberOfCustomersDrivingToTarget());

        enablePriceEditing = baseContext.getResources().getBoolean(R.bool.enable_price_editing);
        Log.d(TAG, "enablePriceEditing: " + getEnablePriceEditing());

        enableDriverDispatchTypeChanging = baseContext.getResources().getBoolean(R.bool.enable_driver_dispatch_type_changing);
        Log.d(TAG, "enableDriverDispatchTypeChanging: " + getEnableDriverDispatchTypeChanging());

        useWebHelp = baseContext.getResources().getBoolean(R.bool.use_web_help);
        Log.d(TAG, "useWebHelp: " + getUseWebHelp());

        requestFocusOnEnterTaxiFare = baseContext.getResources().getBoolean(R.bool.request_focus_on_enter_taxi_fare);
        Log.d(TAG, "requestFocusOnEnterTaxiFare" + getRequestFocusOnEnterTaxiFare());

        enablePaymentFinishedConfirmationDialog = baseContext.getResources().getBoolean(R.bool.enable_payment_finished_confirmation_dialog);
        Log.d(TAG, "enablePaymentFinishedConfirmationDialog" + getEnablePaymentFinishedConfirmationDialog());

        stayInBackgroundIfMposOpened = baseContext.getResources().getBoolean(R.bool.stay_in_background_if_mpos_opened);
        Log.d(TAG, "enablePaymentFinishedConfirmationDialog" + getStayInBackgroundIfMposOpened());

        enableActionBarIcon = baseContext.getResources().getBoolean(R.bool.enable_action_bar_icon);
        Log.d(TAG, "enableActionBarIcon" + getEnableActionBarIcon());

        enableActionBarIconPanicRequest = baseContext.getResources().getBoolean(R.bool.enable_action_bar_icon_panic_request);
        Log.d(TAG, "enableActionBarIconPanicRequest" + getEnableActionBarIconPanicRequest());

        enablePanicRequestDialog = baseContext.getResources().getBoolean(R.bool.enable_panic_request_dialog);
        Log.d(TAG, "enablePanicRequestDialog" + getEnablePanicRequestDialog());

        enableStartRideManualDialog = baseContext.getResources().getBoolean(R.bool.enable_start_ride_manual_dialog);
        Log.d(TAG, "enableStartRideManualDialog: " + getEnableStartRideManualDialog());

        useCustomActionBarTitleText = baseContext.getResources().getBoolean(R.bool.use_custom_action_bar_title_text);
        Log.d(TAG, "useCustomActionBarTitleText" + getUseCustomActionBarTitleText());

        enableIntervention = baseContext.getResources().getBoolean(R.bool.enable_intervention);
        Log.d(TAG, "enableIntervention" + getEnableIntervention());

        enableDriverCategoriesSettings = baseContext.getResources().getBoolean(R.bool.enable_driver_categories_settings);
        Log.d(TAG, "enableDriverCategoriesSettings" + getEnableDriverCategoriesSettings());

        enableNewAuctionDisplay = baseContext.getResources().getBoolean(R.bool.enable_new_auction_display);
        Log.d(TAG, "enableNewAuctionDisplay" + getEnableNewAuctionDisplay());

        enableStandNumberOfVehiclesInNewAuctionDisplay = baseContext.getResources().getBoolean(R.bool.enable_stand_number_of_vehicles_in_new_auction_display);
        Log.d(TAG, "enableStandNumberOfVehiclesInNewAuctionDisplay: " + getEnableStandNumberOfVehiclesInNewAuctionDisplay());

        simpleStandRegistration = baseContext.getResources().getBoolean(R.bool.simple_stand_registration);
        Log.d(TAG, "simpleStandRegistration" + getSimpleStandRegistration());

        // Filled from reopen_auction_dialog_on_target_refused and not gated on getEnableAuction.
        reopenAuctionDialogOnTargetRefused = baseContext.getResources().getBoolean(R.bool.reopen_auction_dialog_on_target_refused);
        Log.d(TAG, "reopenAuctionDialogOnTargetRefused" + getReopenAuctionDialogOnTargetRefused());

        openTaxiFareDialogFromTaximeter = baseContext.getResources().getBoolean(R.bool.open_taxi_fare_dialog_from_taximeter);
        Log.d(TAG, "openTaxiFareDialogFromTaximeter: " + getOpenTaxiFareDialogFromTaximeter());

        // The resource key spells "forhire" as one word, while the getter uses "ForHire".
        openTaxiFareDialogOnTaximeterForHireSignal = baseContext.getResources().getBoolean(R.bool.open_taxi_fare_dialog_on_taximeter_forhire_signal);
        Log.d(TAG, "openTaxiFareDialogOnTaximeterForHireSignal: " + getOpenTaxiFareDialogOnTaximeterForHireSignal());

        enableCancelCustomerInReservation = baseContext.getResources().getBoolean(R.bool.enable_cancel_customer_in_reservation);
        Log.d(TAG, "enableCancelCustomerInReservation: " + getEnableCancelCustomerInReservation());

        enableAcceptTargetDialog = baseContext.getResources().getBoolean(R.bool.enable_accept_target_dialog);
        Log.d(TAG, "enableAcceptTargetDialog: " + getEnableAcceptTargetDialog());

        enableAtLocationDialog = baseContext.getResources().getBoolean(R.bool.enable_at_location_dialog);
        Log.d(TAG, "enableAtLocationDialog: " + getEnableAtLocationDialog());

        enableStartRideManualDialog = baseContext.getResources().getBoolean(R.bool.enable_start_ride_manual_dialog);
        Log.d(TAG, "enableStartRideManualDialog: " + getEnableStartRideManualDialog());

        enableReady2Wash = baseContext.getResources().getBoolean(R.bool.enable_ready2wash);
        Log.d(TAG, "enableReady2Wash: " + getEnableReady2Wash());

        // Stored as the string array from the resource without parsing. getDriverDelayTimes hands
        // out this same array instance.
        driverDelayTimes = baseContext.getResources().getStringArray(R.array.driver_delay_times);
        Log.d(TAG, "driverDelayTimes: " + getDriverDelayTimes());

        useCustomDriverDelayTimes = baseContext.getResources().getBoolean(R.bool.use_custom_driver_delay_times);
        Log.d(TAG, "useCustomDriverDelayTimes: " + getUseCustomDriverDelayTimes());

        enableIPayRs = baseContext.getResources().getBoolean(R.bool.enable_ipay_rs);
        Log.d(TAG, "enableIPayRs: " + getEnableIPayRs());

        enableUniversalIPayPayment = baseContext.getResources().getBoolean(R.bool.enable_universal_ipay_payment);
        Log.d(TAG, "enableUniversalIPayPayment: " + getEnableUniversalIPayPayment());

        enableIPayPayoutToTaxiCompanyAccount = baseContext.getResources().getBoolean(R.bool.enable_ipay_payout_to_taxi_company_account);
        Log.d(TAG, "enableIPayPayoutToTaxiCompanyAccount: " + getEnableIPayPayoutToTaxiCompanyAccount());

        taxiCompanyAccountForIPayPayout = baseContext.getResources().getString(R.string.taxi_company_account_for_ipay_payout);
        Log.d(TAG, "taxiCompanyAccountForIPayPayout: " + getTaxiCompanyAccountForIPayPayout());

        enableMonriPayment = baseContext.getResources().getBoolean(R.bool.enable_monri_payment);
        Log.d(TAG, "enableMonriPayment: " + getEnableMonriPayment());

        enable_cancel_invoice_button = baseContext.getResources().getBoolean(R.bool.enable_cancel_invoice_button);
        Log.d(TAG, "enable_cancel_invoice_button: " + getEnableCancelInvoiceButton());

        checkForIncompatibleApps = baseContext.getResources().getBoolean(R.bool.check_for_incompatible_apps);
        Log.d(TAG, "checkForIncompatibleApps: " + getCheckForIncompatibleApps());

        oldAdvertisementFragment = baseContext.getResources().getBoolean(R.bool.old_advertisement_fragment);
        Log.d(TAG, "oldAdvertismentFragment" + getOldAdvertisementFragment());

        enablePauseTimer = baseContext.getResources().getBoolean(R.bool.enable_pause_timer);
        Log.d(TAG, "enablePauseTimer" + getEnablePauseTimer());

        sendingTomTomTrackingDataEnabled = baseContext.getResources().getBoolean(R.bool.sending_tomtom_tracking_data_enabled);
        Log.d(TAG, "sendingTomTomTrackingDataEnabled: " + getSendingTomTomTrackingDataEnabled());
        // The URL, username and password are stored as read without any log line, so the dump
        // never shows them. Their getters return the full values.
        tomTomTrackingUrl = baseContext.getResources().getString(R.string.tomtom_tracking_url);
        tomTomTrackingUsername = baseContext.getResources().getString(R.string.tomtom_tracking_username);
        tomTomTrackingPassword = baseContext.getResources().getString(R.string.tomtom_tracking_password);

        useAddressOnlyAuctionList = baseContext.getResources().getBoolean(R.bool.use_address_only_auction_list);
        Log.d(TAG, "useAddressOnlyAuctionList: " + getUseAddressOnlyAuctionList());

        usePushDataForStandInformation = baseContext.getResources().getBoolean(R.bool.use_push_data_for_stand_information);
        Log.d(TAG, "usePushDataForStandInformation: " + getUsePushDataForStandInformation());

        auctionDistanceSettingsEnabled = baseContext.getResources().getBoolean(R.bool.auction_distance_settings_enabled);
        Log.d(TAG, "auctionDistanceSettingsEnabled" + getAuctionDistanceSettingsEnabled());

        // getIntArray keeps the order of the resource entries. The array is not sorted or checked
        // for duplicates here.
        auctionDistanceSettingValues = baseContext.getResources().getIntArray(R.array.auction_distance_setting_values);
        // Arrays.toString prints the elements, for example [500, 1000, 2000], instead of the
        // array's type and hash.
        Log.d(TAG, "auctionDistanceSettingValues" + Arrays.toString(getAuctionDistanceSettingValues()));

        multipleAuctionBiddingEnabled = baseContext.getResources().getBoolean(R.bool.multiple_auction_bidding_enabled);
        Log.d(TAG, "multipleAuctionBiddingEnabled" + getMultipleAuctionBiddingEnabled());

        enableTTSSettings = baseContext.getResources().getBoolean(R.bool.enable_tts_settings);
        Log.d(TAG, "enableTTSSettings: " + getEnableTTSSettings());

        enableFixedPriceRoutes = baseContext.getResources().getBoolean(R.bool.enable_fixed_price_routes);
        Log.d(TAG, "enableFixedPriceRoutes: " + getEnableFixedPriceRoutes());

        enableNetShuttleFiscalMode = baseContext.getResources().getBoolean(R.bool.enable_net_shuttle_fiscal_mode);
        Log.d(TAG, "enableNetShuttleFiscalMode: " + getEnableNetShuttleFiscalMode());

        osrmRoadManagerServiceUrl = baseContext.getResources().getString(R.string.osrm_road_manager_service_url);
        Log.d(TAG, "osrmRoadManagerServiceUrl: " + getOsrmRoadManagerServiceUrl());

        // The resource key driver_login_with_selected_vehicle is exposed as
        // driverShouldLoginWithSelectedVehicle.
        loginDriverWithSelectedVehicle = baseContext.getResources().getBoolean(R.bool.driver_login_with_selected_vehicle);
        Log.d(TAG, "loginDriverWithSelectedVehicle: " + driverShouldLoginWithSelectedVehicle());

        // Stored as a raw string. Nothing here turns it into a Locale or checks its format.
        voiceSearchLocale = baseContext.getResources().getString(R.string.voice_search_locale);
        Log.d(TAG, "voiceSearchLocale: " + getVoiceSearchLocale());

        enableHereAddressSearch = baseContext.getResources().getBoolean(R.bool.enable_here_address_search);
        Log.d(TAG, "enableHereAddressSearch: " + hereAddressSearchEnabled());

        enableGoogleMap = baseContext.getResources().getBoolean(R.bool.enable_google_map);
        Log.d(TAG, "enableGoogleMap: " + googleMapIsEnabled());

        enableNewRideBlockingInDrivingFragment = baseContext.getResources().getBoolean(R.bool.enable_new_ride_blocking_in_driving_fragment);
        Log.d(TAG, "enableNewRideBlockingInDrivingFragment: " + newRidesCanBeBlockedInDrivingFragment());

        closeAllDialogsOnConnectionOrLocationLost = baseContext.getResources().getBoolean(R.bool.close_all_dialogs_on_connection_or_location_lost);
        Log.d(TAG, "closeAllDialogsOnConnectionOrLocationLost: " + closeAllDialogsOnConnectionOrLocationLost());

        largeButtonsEnabledByDefault = baseContext.getResources().getBoolean(R.bool.large_buttons_enabled_by_default);
        Log.d(TAG, "largeButtonsEnabledByDefault: " + largeButtonsAreEnabledByDefault());

        enableIpsPaymentApp = baseContext.getResources().getBoolean(R.bool.enable_ips_payment_app);
        Log.d(TAG, "enableIpsPaymentApp: " + ipsAppPaymentIsEnabled());

        enableIpsPaymentAppDownload = baseContext.getResources().getBoolean(R.bool.enable_ips_payment_app_download);
        Log.d(TAG, "enableIpsPaymentAppDownload: " + ipsPaymentAppCanBeDownloaded());

        ipsPaymentAppId = baseContext.getResources().getString(R.string.ips_payment_app_id);
        Log.d(TAG, "ipsPaymentAppId: " + getIpsPaymentAppId());

        enableSearchForCompanyDataByVatNumberInInvoiceDialog = baseContext.getResources().getBoolean(R.bool.enable_search_for_company_data_by_vat_number_in_invoice_dialog);
        Log.d(TAG, "enableSearchForCompanyDataByVatNumberInInvoiceDialog: " + isSearchForCompanyDataByVatNumberInInvoiceDialogEnabled());

        enableAlt4cPaymentReports = baseContext.getResources().getBoolean(R.bool.enable_alt4c_payment_reports);
        Log.d(TAG, "enableAlt4cPaymentReports: " + alt4cPaymentReportsEnabled());
        // The base URL is read between the enable flag and the signing key. Each is stored whether
        // or not the reports are enabled.
        alt4cReportBaseUrl = baseContext.getResources().getString(R.string.alt4c_base_url);
        Log.d(TAG, "alt4cReportBaseUrl: " + getAlt4cBaseUrl());
        alt4cReportSigningKey = baseContext.getResources().getString(R.string.alt4c_signing_key);
        // Only a placeholder is logged for the signing key. The base URL above it is logged in
        // full.
        Log.d(TAG, "alt4cReportSigningKey: <hidden>");

        startNoCustomerTimerWhenArrivedAtLocationWhileDrivingToTarget = baseContext.getResources().getBoolean(R.bool.start_no_customer_timer_when_arrived_at_location_while_driving_to_target);
        Log.d(TAG, "startNoCustomerTimerWhenArrivedAtLocationWhileDrivingToTarget: " + startNoCustomerTimerWhenArrivedAtLocationWhileDrivingToTarget());

        useSimpleAscendingTimerOnDrivingToCustomer = baseContext.getResources().getBoolean(R.bool.use_simple_ascending_timer_on_driving_to_customer);
        Log.d(TAG, "useSimpleAscendingTimerOnDrivingToCustomer: " + useSimpleAscendingTimerOnDrivingToCustomer());

        checkCustomerDetailsBeforePrinting = baseContext.getResources().getBoolean(R.bool.check_customer_details_before_printing);
        Log.d(TAG, "checkCustomerDetailsBeforePrinting: " + checkCustomerDetailsBeforePrinting());

        showCompanyLogoInFragmentAvailable = baseContext.getResources().getBoolean(R.bool.show_company_logo_in_fragment_available);
        Log.d(TAG, "showCompanyLogoInFragmentAvailable: " + showCompanyLogoInFragmentAvailable());

        enablePrintingPartialCustomerDataForFiscalRegister = baseContext.getResources().getBoolean(R.bool.enable_printing_partial_customer_data_for_fiscal_register);
        Log.d(TAG, "printingPartialCustomerDataForFiscalRegisterIsEnabled: " + printingPartialCustomerDataForFiscalRegisterIsEnabled());

        showDriverAndVehicleCodesInAvailableFragment = baseContext.getResources().getBoolean(R.bool.show_driver_and_vehicle_codes_in_available_fragment);
        Log.d(TAG, "showDriverAndVehicleCodesInAvailableFragment: " + showDriverAndVehicleCodesInAvailableFragment());

        auctionViewIsAlwaysExpanded = baseContext.getResources().getBoolean(R.bool.auction_view_is_always_expanded);
        Log.d(TAG, "auctionViewIsAlwaysExpanded: " + auctionViewIsAlwaysExpanded());

        showDestinationInAuctionDetails = baseContext.getResources().getBoolean(R.bool.show_destination_in_auction_details);
        Log.d(TAG, "showDestinationInAuctionDetails: " + showDestinationInAuctionDetails());

        showStandInAuctionDetails = baseContext.getResources().getBoolean(R.bool.show_stand_in_auction_details);
        Log.d(TAG, "showStandInAuctionDetails: " + showStandInAuctionDetails());

        showZoneInAuctionDetails = baseContext.getResources().getBoolean(R.bool.show_zone_in_auction_details);
        Log.d(TAG, "showZoneInAuctionDetails: " + showZoneInAuctionDetails());

        showRemarkInAuctionDetails = baseContext.getResources().getBoolean(R.bool.show_remark_in_auction_details);
        Log.d(TAG, "showRemarkInAuctionDetails: " + showRemarkInAuctionDetails());

        showPreorderTimeInAuctionDetails = baseContext.getResources().getBoolean(R.bool.show_preorder_time_in_auction_details);
        Log.d(TAG, "showPreorderTimeInAuctionDetails: " + showPreorderTimeInAuctionDetails());

        showCompanyInAuctionDetails = baseContext.getResources().getBoolean(R.bool.show_company_in_auction_details);
        Log.d(TAG, "showCompanyInAuctionDetails: " + showCompanyInAuctionDetails());

        showCategoriesInAuctionDetails = baseContext.getResources().getBoolean(R.bool.show_categories_in_auction_details);
        Log.d(TAG, "showCategoriesInAuctionDetails: " + showCategoriesInAuctionDetails());

        showNumberOfCustomersInAuctionDetails = baseContext.getResources().getBoolean(R.bool.show_number_of_customers_in_auction_details);
        Log.d(TAG, "showNumberOfCustomersInAuctionDetails: " + showNumberOfCustomersInAuctionDetails());

        // Integer read with getInteger. A missing or non-integer resource throws here, leaving the
        // last four settings unread.
        distanceFromTargetForWhichTheDriverIsAskedAboutAtLocationState = baseContext.getResources()
                .getInteger(R.integer.distance_from_target_for_which_the_driver_is_asked_about_at_location_state);
        Log.d(TAG, "distanceFromTargetForWhichTheDriverIsAskedAboutAtLocationState: ");

        // The resource is read only when the device runs an SDK level above KITKAT (API 19), that
        // is API 20 or later. On API 19 and below the && short-circuits, the resource is never
        // read and the setting is false. Example: a device on API 19 gets false, while a device on
        // API 21 gets whatever the resource says.
        notifyDriverWhenCloseToTarget = (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT
                && baseContext.getResources().getBoolean(R.bool.notify_driver_when_close_to_target));
        Log.d(TAG, "notifyDriverWhenCloseToTarget: " + notifyDriverWhenCloseToTarget());

        // The last three flags have no ordering dependency, because each log line calls an ungated
        // getter.
        stopBluetoothConnectionOnConnectionTimeout = baseContext.getResources().getBoolean(R.bool.stop_bluetooth_connection_on_connection_timeout);
        Log.d(TAG, "stopBluetoothConnectionOnConnectionTimeout: " + stopBluetoothConnectionOnConnectionTimeout());

        showMapWhileDrivingToTarget = baseContext.getResources().getBoolean(R.bool.show_map_while_driving_to_target);
        Log.d(TAG, "showMapWhileDrivingToTarget: " + showMapWhileDrivingToTarget());

        showMapAfterAcceptingTheRide = baseContext.getResources().getBoolean(R.bool.show_map_after_accepting_the_ride);
        Log.d(TAG, "showMapAfterAcceptingTheRide: " + showMapAfterAcceptingTheRide());
    }


}
