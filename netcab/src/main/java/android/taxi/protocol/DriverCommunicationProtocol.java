/*
 * Converts one incoming JSON text into a typed driver protocol message. parseJson reads the "msg"
 * field and compares it with the type-name constants imported statically from
 * DriverCommunicationProtocolMessage. It then constructs the matching message class, usually from
 * the same parsed JSONObject, and each result is assignable to DriverCommunicationProtocolMessage.
 * The class keeps no fields, so calls are independent and need no set-up order.
 */
package android.taxi.protocol;

import static android.taxi.protocol.DriverCommunicationProtocolMessage.*;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only the static parseJson method and no state, so callers never need an instance.
 */
public class DriverCommunicationProtocol {

	/**
	 * This never returns null. Invalid JSON, a missing "msg" field or an unrecognised "msg" value
	 * all yield the empty placeholder built below.
	 */
	public static DriverCommunicationProtocolMessage parseJson(String message) {

		// The placeholder is also the enclosing instance needed to construct the inner message
		// classes through "dcpm.new".
		DriverCommunicationProtocolMessage dcpm = new DriverCommunicationProtocolMessage("", "");
		// Declared before the try so that the branches inside it can pass the parsed object to
		// constructors.
		JSONObject jObj;
		try {
			// Malformed text throws JSONException here, before any field is read, so control jumps
			// to the catch with dcpm still the placeholder.
			jObj = new JSONObject(message);
			// getString throws JSONException when "msg" is absent, which ends parsing with the
			// placeholder.
			String msg = jObj.getString("msg");

			// Matching ignores case, and the first matching branch wins.
			if (msg.equalsIgnoreCase(DCPM_STATE)) {
				// Each branch hands the whole parsed object to the message constructor, which
				// reads its own fields. If that constructor throws JSONException, the assignment
				// never completes, so dcpm stays the placeholder rather than a half-built message.
				dcpm = dcpm.new DCPMState(jObj);
			} else if (msg.equalsIgnoreCase(DCPM_START_PAUSE)) {
				dcpm = dcpm.new DCPMStartPause(jObj);
			} else if (msg.equalsIgnoreCase(DCPM_SYSTEM_STATE)) {
				dcpm = dcpm.new DCPMSystemState(jObj);
			} else if (msg.equalsIgnoreCase(DCPM_FUEL_TYPE_LIST)) {
				dcpm = dcpm.new DCPMFuelTypeList(jObj);				
			} else if (msg.equalsIgnoreCase(DCPM_INVOICING_ISSUER_DETAILS)) {
				dcpm = dcpm.new DCPMInvoicingIssuerDetails(jObj);				
			} else if (msg.equalsIgnoreCase(DCPM_JOB_LIST)) {
				// Adding a new message type means adding a constant and a branch to this chain. A
				// value with no branch falls through and leaves dcpm as the placeholder.
				dcpm = dcpm.new DCPMJobList(jObj);				
			} else if (msg.equalsIgnoreCase(DCPM_PREDEFINED_SMS_LIST)) {
				dcpm = dcpm.new DCPMPredefinedSmsList(jObj);				
			} else if (msg.equalsIgnoreCase(DCPM_LOG_REQUEST)) {
				dcpm = dcpm.new DCPMLogRequest(jObj);
			} else if (msg.equalsIgnoreCase(DCPM_FISCAL_LOGIN)) {
				dcpm = dcpm.new DCPMFiscalLogin(jObj);
			} else if (msg.equalsIgnoreCase(DCPM_SEND_SMS_ON_DEMAND)) {
				dcpm = dcpm.new DCPMSendSMSOnDemandList(jObj);				
			} else if (msg.equalsIgnoreCase(DCPM_DRIVER_MAP_DATA_RESPONSE)) {
				dcpm = dcpm.new DCPMDriverMapDataResponse(jObj);				
			} else if (msg.equalsIgnoreCase(DCPM_DRIVER_CLIENT_SMS_LIST_RESPONSE)) {
				dcpm = dcpm.new DCPMDriverClientSMSListResponse(jObj);
			} else if (msg.equalsIgnoreCase(DCPM_FISCAL_UNLOCK_PASSWORD_RESPONSE)) {
				dcpm = dcpm.new DCPMFiscalUnlockPasswordResponse(jObj);				
			} else if (msg.equalsIgnoreCase(DCPM_STAND_LOGGED_UNITS_RESPONSE)) {
				dcpm = dcpm.new DCPMStandLoggedUnitsResponse(jObj);
			} else if (msg.equalsIgnoreCase(DCPM_STREET_PICKUP_RESPONSE)) {
				dcpm = dcpm.new DCPMStreetPickupResponse(jObj);
			} else if (msg.equalsIgnoreCase(DCPM_PAUSE_RESPONSE)) {
				dcpm = dcpm.new DCPMPauseResponse(jObj);
			} else if (msg.equalsIgnoreCase(DCPM_LOGOUT_RESPONSE)) {
				dcpm = dcpm.new DCPMLogoutResponse(jObj);
			} else if (msg.equalsIgnoreCase(DCPM_STREET_PICKUP_MULTIPLE_CUSTOMERS_RESPONSE)) {
				dcpm = dcpm.new DCPMStreetPickupMultipleCustomersResponse(jObj);
			} else if (msg.equalsIgnoreCase(DCPM_MULTIPLE_CUSTOMERS_END_RIDE_RESPONSE)) {
				dcpm = dcpm.new DCPMMultipleCustomersEndRideResponse(jObj);				
			} else if (msg.equalsIgnoreCase(DCPM_MULTIPLE_CUSTOMERS_NO_CUSTOMER_RESPONSE)) {
				dcpm = dcpm.new DCPMMultipleCustomersNoCustomerResponse(jObj);
			} else if (msg.equalsIgnoreCase(DCPM_MULTIPLE_CUSTOMERS_START_RIDE_RESPONSE)) {
				dcpm = dcpm.new DCPMMultipleCustomersStartRideResponse(jObj);
			} else if (msg.equalsIgnoreCase(DCPM_MULTIPLE_CUSTOMERS_CHANGE_DESTINATION_RESPONSE)) {
				dcpm = dcpm.new DCPMMultipleCustomersChangeDestinationResponse(jObj);
			} else if (msg.equalsIgnoreCase(DCPM_ZONE_INFO_RESPONSE)) {
				dcpm = dcpm.new DCPMZoneInfoResponse(jObj);
			} else if (msg.equalsIgnoreCase(DCPM_DESTINATION_TARIFF_RESPONSE)) {
				dcpm = dcpm.new DCPMDestinationTariffResponse(jObj);
			} else if (msg.equalsIgnoreCase(DCPM_INTERVENTION_RESPONSE)) {
				dcpm = dcpm.new DCPMInterventionResponse(jObj);
			} else if (msg.equalsIgnoreCase(DCPM_IPAY_GATEWAY)) {
				dcpm = dcpm.new DCPMIPayGateway(jObj);
			} else if (msg.equalsIgnoreCase(DCPM_IPAY_DRIVER_PAYMENT_DATA)) {
				dcpm = dcpm.new DCPMIPayDriverPaymentData(jObj);
			} else if (msg.equalsIgnoreCase(DCPM_FIXED_PRICE_ROUTE_LIST_RESPONSE)) {
				dcpm = dcpm.new DCPMFixedPriceRouteListResponse(jObj);
			} else if (msg.equalsIgnoreCase(DCPM_FIXED_PRICE_ROUTE_SELECTED_RESPONSE)) {
				// No payload is read for this message; only its type is recognised.
				dcpm = dcpm.new DCPMFixedPriceRouteSelectedResponse();
			} else if (msg.equalsIgnoreCase(DCPM_FIXED_PRICE_ROUTE_PAYMENT_OPTIONS_RESPONSE)) {
				// Unlike the selected-route and payment-selected responses around it, the
				// payment-options response does receive the JSON object.
				dcpm = dcpm.new DCPMFixedPriceRoutePaymentOptionsResponse(jObj);
			} else if (msg.equalsIgnoreCase(DCPM_FIXED_PRICE_ROUTE_PAYMENT_SELECTED_RESPONSE)) {
				// As with the selected-route response, the JSON body is ignored here.
				dcpm = dcpm.new DCPMFixedPriceRoutePaymentSelectedResponse();
			} else if (msg.equalsIgnoreCase(DCPM_EXECUTE_MONRI_TRANSACTION_RESPONSE)) {
				// This class name lacks the DCPM prefix the others share, but it is built the same
				// way through the placeholder.
				dcpm = dcpm.new ExecuteMonriTransactionResponse(jObj);
			} else if (msg.equalsIgnoreCase(DCPM_AVAILABLE_VEHICLES_RESPONSE)) {
				dcpm = dcpm.new DCPMAvailableVehiclesResponse(jObj);
			} else if (msg.equalsIgnoreCase(DCPM_LOGIN_RESPONSE_VEHICLE_DATA)) {
				dcpm = dcpm.new DCPMLoginResponseVehicleData(jObj);
			} else if (msg.equalsIgnoreCase(DCPM_TARIFF_DATA_RESPONSE)) {
				// Unlike the other messages, this type is constructed without an enclosing
				// instance.
				dcpm = new DCPMTariffDataResponse(jObj);
			}
		} catch (JSONException e) {
			// Printing the stack trace is the only handling here. The method then continues to the
			// return, so malformed JSON and a missing "msg" produce the same result as an unknown
			// type.
			e.printStackTrace();
		}
		
		// When nothing matched or parsing failed, the returned object's runtime class is
		// DriverCommunicationProtocolMessage itself rather than one of the message types. Callers
		// can use that to recognise the fallback.
		return dcpm;
	}

}
