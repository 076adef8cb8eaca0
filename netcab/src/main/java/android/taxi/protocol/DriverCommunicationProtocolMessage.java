/*
 * Defines the message set exchanged between the driver app and the dispatch server. A base class
 * holds the message type, the device IMEI and an optional status or id, and builds outgoing frames
 * as text. Frames start with "$J", hold a JSON-like object whose keys are not quoted, and end with
 * "*". Nested subclasses either fill fields for an outgoing request and format them through one of
 * several differently named methods, or take a received JSONObject and copy its values into public
 * fields. All nested classes except two are inner classes, so they can only be created through an
 * instance of the outer class. Most parsers catch JSONException, print it, and leave the fields
 * they had not yet read at their defaults.
 */
package android.taxi.protocol;

import android.taxi.Target;
import android.taxi.db.entity.SoftwareTaximeterTargetData;
import android.taxi.db.entity.TariffData;
import android.taxi.meterinterface.TripRecord;
import android.taxi.model.AvailableVehiclesResponse;
import android.taxi.model.Company;
import android.taxi.model.FixedPriceRoute;
import android.taxi.model.FuelType;
import android.taxi.model.TargetCompanyData;
import android.taxi.model.Tariff;
import android.taxi.model.VehicleData;
import android.taxi.model.Voucher;
import android.taxi.model.ZoneStatus;
import android.taxi.payment.IPayDriverPaymentData;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DriverCommunicationProtocolMessage {
	/**
	 * Device identifier sent as the imei key. Parsers for received messages set it to an empty
	 * string or leave it null.
	 */
	public String IMEI;
	/**
	 * One of the DCPM_* type names below. It is written into the msg key of outgoing frames.
	 */
	public String messageType;
	public int id;
	/**
	 * Holds free text for log requests, or a decimal id for cancel requests. Which one depends on
	 * the send method used.
	 */
	public String statusLog;
	/**
	 * One Gson instance shared by all messages. It is used by the static nested classes and the
	 * taximeter serializer.
	 */
	private static final Gson GSON = new Gson();
	
	/**
	 * Type names written into the msg key and set as messageType by each subclass. They are public
	 * static but not final, so any code can reassign them.
	 */
	public static String DCPM_STATE = "State";
	public static String DCPM_SYSTEM_STATE = "SystemState";
	public static String DCPM_START_PAUSE = "StartPause";
	public static String DCPM_REQUEST_JOBS = "RequestJobs";
	
	public static String DCPM_JOB_LIST = "JobList";
	public static String DCPM_JOB = "Job";
	public static String DCPM_FUEL_TYPE_LIST = "FuelTypeList";
	public static String DCPM_JOB_DESTINATION = "JobDestination";
	public static String DCPM_INVOICING_ISSUER_DETAILS = "InvoicingIssuerDetails";
	public static String DCPM_PREDEFINED_SMS_LIST = "PredefinedSmsList";
	public static String DCPM_REQUEST_PREDEFINED_SMS_LIST = "RequestPredefinedSmsList";
	public static String DCPM_LOG_REQUEST = "LogRequest";
	public static String DCPM_CANCEL_ORDER = "CancelOrder";
	public static String DCPM_FISCAL_LOGIN = "FiscalLogin";
	public static String DCPM_SEND_SMS_ON_DEMAND = "SendSMSOnDemand";
	public static String DCPM_SMS_ON_DEMAND_SENT = "SMSOnDemandWasSent";
	
	public static String DCPM_REQUEST_DRIVER_MAP_DATA = "DriverMapDataRequest";
	public static String DCPM_DRIVER_MAP_DATA_RESPONSE = "DriverMapDataResponse";
	
	public static String DCPM_REQUEST_DRIVER_CLIENT_SMS_LIST = "RequestDriverClientSmsList";
	public static String DCPM_DRIVER_CLIENT_SMS_LIST_RESPONSE = "DriverClientSmsListResponse";
	
	public static String DCPM_REQUEST_FISCAL_UNLOCK_PASSWORD = "RequestFiscalUnlockPassword";
	public static String DCPM_FISCAL_UNLOCK_PASSWORD_RESPONSE = "FiscalUnlockPasswordResponse";
	public static String DCPM_STAND_LOGGED_UNITS_REQUEST = "StandLoggedUnitsRequest";
	public static String DCPM_STAND_LOGGED_UNITS_RESPONSE = "StandLoggedUnitsResponse";
	
	public static String DCPM_STREET_PICKUP_REQUEST = "StreetPickupRequest";
	public static String DCPM_STREET_PICKUP_RESPONSE = "StreetPickupResponse";
	public static String DCPM_PAUSE_REQUEST = "PauseRequest";
	public static String DCPM_PAUSE_RESPONSE = "PauseResponse";
	public static String DCPM_LOGOUT_REQUEST = "LogoutRequest";
	public static String DCPM_LOGOUT_RESPONSE = "LogoutResponse";
	
	public static String DCPM_STREET_PICKUP_MULTIPLE_CUSTOMERS_REQUEST = "StreetPickupMultipleCustomersRequest";
	public static String DCPM_STREET_PICKUP_MULTIPLE_CUSTOMERS_RESPONSE = "StreetPickupMultipleCustomersResponse";
	public static String DCPM_MULTIPLE_CUSTOMERS_END_RIDE_REQUEST = "MultipleCustomersEndRideRequest";
	public static String DCPM_MULTIPLE_CUSTOMERS_END_RIDE_RESPONSE = "MultipleCustomersEndRideResponse";
	public static String DCPM_MULTIPLE_CUSTOMERS_NO_CUSTOMER_REQUEST = "MultipleCustomersNoCustomerRequest";
	public static String DCPM_MULTIPLE_CUSTOMERS_NO_CUSTOMER_RESPONSE = "MultipleCustomersNoCustomerResponse";
	public static String DCPM_MULTIPLE_CUSTOMERS_START_RIDE_REQUEST = "MultipleCustomersStartRideRequest";
	public static String DCPM_MULTIPLE_CUSTOMERS_START_RIDE_RESPONSE = "MultipleCustomersStartRideResponse";
	public static String DCPM_MULTIPLE_CUSTOMERS_CHANGE_DESTINATION_REQUEST = "MultipleCustomersChangeDestinationRequest";
	public static String DCPM_MULTIPLE_CUSTOMERS_CHANGE_DESTINATION_RESPONSE = "MultipleCustomersChangeDestinationResponse";
	
	public static String DCPM_ZONE_INFO_REQUEST = "ZoneInfoRequest";
	public static String DCPM_ZONE_INFO_RESPONSE = "ZoneInfoResponse";
	public static String DCPM_SET_ZONE_DESTINATION_REQUEST = "ZoneDestinationRequest";
	public static String DCPM_SET_ZONE_DESTINATION_RESPONSE = "ZoneDestinationResponse";
	
	public static String DCPM_DESTINATION_TARIFF_REQUEST = "DestinationTariffRequest";
	public static String DCPM_DESTINATION_TARIFF_RESPONSE = "DestinationTariffResponse";
	
	public static String DCPM_INTERVENTION_REQUEST = "InterventiontRequest"; // Spelled wrong like this
	public static String DCPM_INTERVENTION_RESPONSE = "InterventionResponse";
	
	public static String DCPM_IPAY_GATEWAY = "IPayGateway";
	public static String DCPM_IPAY_DRIVER_PAYMENT_DATA = "IPayDriverPaymentData";

	public static String DCPM_EXECUTE_MONRI_TRANSACTION_REQUEST = "ExecuteMonriTransactionRequest";
	public static String DCPM_EXECUTE_MONRI_TRANSACTION_RESPONSE = "ExecuteMonriTransactionResponse";

	public static String DCPM_FIXED_PRICE_ROUTE_LIST_REQUEST = "FixedPriceRouteListRequest";
	public static String DCPM_FIXED_PRICE_ROUTE_LIST_RESPONSE = "FixedPriceRouteListResponse";

	public static String DCPM_FIXED_PRICE_ROUTE_SELECTED_REQUEST = "FixedPriceRouteSelectedRequest";
	public static String DCPM_FIXED_PRICE_ROUTE_SELECTED_RESPONSE = "FixedPriceRouteSelectedResponse";

	public static String DCPM_FIXED_PRICE_ROUTE_PAYMENT_OPTIONS_REQUEST = "FixedPriceRoutePaymentOptionsRequest";
	public static String DCPM_FIXED_PRICE_ROUTE_PAYMENT_OPTIONS_RESPONSE = "FixedPriceRoutePaymentOptionsResponse";

	public static String DCPM_FIXED_PRICE_ROUTE_PAYMENT_SELECTED_REQUEST = "FixedPriceRoutePaymentSelectedRequest";
	public static String DCPM_FIXED_PRICE_ROUTE_PAYMENT_SELECTED_RESPONSE = "FixedPriceRoutePaymentSelectedResponse";

	public static String DCPM_AVAILABLE_VEHICLES_REQUEST = "AvailableVehiclesRequest";
	public static String DCPM_AVAILABLE_VEHICLES_RESPONSE = "AvailableVehiclesResponse";

	public static String DCPM_LOGIN_RESPONSE_VEHICLE_DATA = "LoginResponseVehicleData";
	public static String DCPM_LOGGED_IN_VEHICLE_DATA_REQUEST = "LoggedInVehicleDataRequest";

	public static String DCPM_TARIFF_DATA_RESPONSE = "TariffDataResponse";
	public static String DCPM_TARIFF_DATA_REQUEST = "TariffDataRequest";

	public static String DCPM_SOFTWARE_TAXIMETER_DATA = "SoftwareTaximeterData";

	/**
	 * Leaves every field null or zero. Subclasses that parse JSON call this constructor, then set
	 * messageType themselves.
	 */
	public DriverCommunicationProtocolMessage(){
		
	}
	
	public DriverCommunicationProtocolMessage(String msgType, String IMEI){
		this.messageType=msgType;
		this.IMEI=IMEI;
	}
	
	/**
	 * The status parameter lands in statusLog. jsonToSendLog sends it as text, and
	 * jsonToSendCancelOrder sends it as a bare id.
	 */
	public DriverCommunicationProtocolMessage(String msgType, String IMEI, String status) {
		this.messageType=msgType;
		this.IMEI=IMEI;
		this.statusLog=status;
	}
	
	/**
	 * Values are joined into the string as they are, with no escaping. Example: type RequestJobs
	 * and IMEI 123 give $J{msg:"RequestJobs",imei:"123"}*. A null IMEI is written as the text null
	 * inside quotes.
	 */
	public String jsonToSend(){
		return "$J{msg:\"" + messageType + "\",imei:\"" + IMEI + "\"}*";
	}
	
	/**
	 * Same frame as jsonToSend, plus a quoted status key taken from statusLog.
	 */
	public String jsonToSendLog(){
		return "$J{msg:\"" + messageType + "\",imei:\"" + IMEI + "\",status:\"" + statusLog + "\"}*";
	}
	
	/**
	 * statusLog is written without quotes, so it must hold a number. DCPMCancelOrder(imei, 42)
	 * gives ...,id:42}*.
	 */
	public String jsonToSendCancelOrder(){
		return "$J{msg:\"" + messageType + "\",imei:\"" + IMEI + "\",id:" + statusLog + "}*";
	}

	/**
	 * Static nested class, so it can be created without an outer instance. It sends the taximeter
	 * data as a nested object.
	 */
	public static class DCPMSoftwareTaximeterData extends DriverCommunicationProtocolMessage {
		public SoftwareTaximeterTargetData data;

		public DCPMSoftwareTaximeterData(String imei, SoftwareTaximeterTargetData data) {
			super(DriverCommunicationProtocolMessage.DCPM_SOFTWARE_TAXIMETER_DATA, imei);
			this.data = data;
		}

		@Override
		public String jsonToSend() {
			// The Gson output is inserted unquoted as a real nested JSON object. If data is null,
			// Gson writes the literal null.
			return "$J{msg:\"" + messageType + "\",imei:\"" + IMEI + "\",softwareTaximeterData:" + GSON.toJson(this.data) +"}*";
		}
	}

	/**
	 * Static nested class that turns the tariffs array into TariffData objects through Gson.
	 */
	public static class DCPMTariffDataResponse extends DriverCommunicationProtocolMessage {
		public List<TariffData> response;

		public DCPMTariffDataResponse(JSONObject obj){
			messageType=DCPM_TARIFF_DATA_RESPONSE;
			if (obj != null) {
				JSONArray tariffs = obj.optJSONArray("tariffs");
				if (tariffs != null) {
					// A TypeToken is needed because the generic List type is erased at runtime.
					// Without it, Gson could not tell which element class to build. response stays
					// null when obj is null or has no tariffs array.
					response = GSON.fromJson(tariffs.toString(), new TypeToken<List<TariffData>>() {
					}.getType());
				}
			}
		}
	}

	public class DCPMLoginResponseVehicleData extends DriverCommunicationProtocolMessage {

		public VehicleData response;

		/**
		 * o must not be null, because optJSONObject is called on it directly. response stays null
		 * when the vehicleData key is missing or is not an object.
		 */
		public DCPMLoginResponseVehicleData(JSONObject o){
			messageType=DCPM_LOGIN_RESPONSE_VEHICLE_DATA;
			JSONObject vehicleData = o.optJSONObject("vehicleData");
			if (vehicleData != null) {
				// Uses a new Gson rather than the shared GSON. The result is the same, because
				// neither instance is configured.
				response = new Gson().fromJson(vehicleData.toString(), VehicleData.class);
			}
		}
	}

	public class DCPMLoggedInVehicleDataRequest extends DriverCommunicationProtocolMessage {
		public DCPMLoggedInVehicleDataRequest(String imei){
			messageType=DCPM_LOGGED_IN_VEHICLE_DATA_REQUEST;
			IMEI=imei;
		}

		/**
		 * Gives the same keys as the base jsonToSend. Only the spacing after the comma differs.
		 */
		public String ToJsonString(){	
			return "$J{msg:\"" + messageType + "\", imei:\"" + IMEI + "\"}*"; 
		}
	}

	public class DCPMAvailableVehiclesResponse extends DriverCommunicationProtocolMessage {

		public AvailableVehiclesResponse response;

		/**
		 * response stays null when result is missing. Callers must check it before use.
		 */
		public DCPMAvailableVehiclesResponse(JSONObject o){
			messageType=DCPM_AVAILABLE_VEHICLES_RESPONSE;
			JSONObject result = o.optJSONObject("result");
			if (result != null) {
				response = new Gson().fromJson(result.toString(), AvailableVehiclesResponse.class);				
			}
		}
	}

	public class DCPMAvailableVehiclesRequest extends DriverCommunicationProtocolMessage {
		/**
		 * Package-private. It is only read by ToJsonString, which sends it as a quoted string.
		 */
		String password;
		public DCPMAvailableVehiclesRequest(String imei, String password){
			messageType=DCPM_AVAILABLE_VEHICLES_REQUEST;
			this.IMEI= imei;
			this.password=password;
		}

		public String ToJsonString(){	
			// Sends the password in plain text, inside quotes, next to the IMEI.
			return "$J{msg:\"" + messageType + "\", imei:\"" + IMEI + "\", password:\"" + password + "\"}*"; }
	}

	public class DCPMFixedPriceRoutePaymentSelectedResponse extends DriverCommunicationProtocolMessage {
		/**
		 * The response carries no payload. Only its type is recorded.
		 */
		public DCPMFixedPriceRoutePaymentSelectedResponse(){
			messageType=DCPM_FIXED_PRICE_ROUTE_PAYMENT_SELECTED_RESPONSE;
		}
	}

	public class DCPMFixedPriceRoutePaymentSelectedRequest extends DriverCommunicationProtocolMessage {
		public int paymentId;
		public int companyId;
		/**
		 * The paymentType parameter is stored in the paymentId field.
		 */
		public DCPMFixedPriceRoutePaymentSelectedRequest(String imei, int paymentType, int companyId){
			this.messageType= DCPM_FIXED_PRICE_ROUTE_PAYMENT_SELECTED_REQUEST;
			this.IMEI= imei;
			this.paymentId = paymentType;
			this.companyId = companyId;
		}

		public String ToJsonString(){	
			// The ints are sent inside quotes, so paymentId 3 and companyId 7 appear as
			// PaymentId:"3", CompanyId:"7".
			return "$J{msg:\"" + messageType + "\", imei:\"" + IMEI + "\", PaymentId:\"" + paymentId + "\", CompanyId:\"" + companyId + "\"}*";
		}
	}

	public class DCPMFixedPriceRoutePaymentOptionsResponse extends DriverCommunicationProtocolMessage {

		public String destination;
		public double fare;
		public List<Company> companyList;

		public DCPMFixedPriceRoutePaymentOptionsResponse(JSONObject o){
			this.messageType= DCPM_FIXED_PRICE_ROUTE_PAYMENT_OPTIONS_RESPONSE;
			// optString returns an empty string for a missing Destination. optDouble returns NaN
			// for a missing Fare.
			destination = o.optString("Destination");
			fare = o.optDouble("Fare");
			try {
				JSONArray companyListArray = o.optJSONArray("CompanyList");
				// companyList stays null when CompanyList is absent, and becomes an empty list
				// when the array is empty.
				if(companyListArray != null){
					companyList = new ArrayList<Company>();
					for (int i = 0; i < companyListArray.length(); i++) {
						// getJSONObject throws on an element that is not an object. The catch
						// below then keeps the companies already added and drops the rest.
						JSONObject companyObj = companyListArray.getJSONObject(i);
						Company company=new Company();
						// A missing IdCompany becomes 0 and a missing Name becomes an empty
						// string.
						company.companyID=companyObj.optInt("IdCompany");
						company.title = companyObj.optString("Name");
						companyList.add(company);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public class DCPMFixedPriceRoutePaymentOptionsRequest extends DriverCommunicationProtocolMessage {
		public DCPMFixedPriceRoutePaymentOptionsRequest(String imei){
			messageType= DCPM_FIXED_PRICE_ROUTE_PAYMENT_OPTIONS_REQUEST;
			IMEI= imei;
		}

		public String ToJsonString(){	
			return "$J{msg:\"" + messageType + "\", imei:\"" + IMEI + "\"}*"; }
	}

	public class DCPMFixedPriceRouteSelectedResponse extends DriverCommunicationProtocolMessage {
		public DCPMFixedPriceRouteSelectedResponse(){
			messageType=DCPM_FIXED_PRICE_ROUTE_SELECTED_RESPONSE;
		}
	}

	public class DCPMFixedPriceRouteSelectedRequest extends DriverCommunicationProtocolMessage {
		public int idFixedPriceRoute;
		public DCPMFixedPriceRouteSelectedRequest(String imei, int idFixedPriceRoute){
			this.messageType= DCPM_FIXED_PRICE_ROUTE_SELECTED_REQUEST;
			this.IMEI= imei;
			this.idFixedPriceRoute = idFixedPriceRoute;
		}

		public String ToJsonString(){	
			// The route id is sent quoted, so id 12 becomes IdFixedPriceRoute:"12".
			return "$J{msg:\"" + messageType + "\", imei:\"" + IMEI + "\", IdFixedPriceRoute:\"" + idFixedPriceRoute + "\"}*";
		}
	}

	public class DCPMFixedPriceRouteListResponse extends DriverCommunicationProtocolMessage {

		public List<FixedPriceRoute> fixedPriceRoutesList;

		public DCPMFixedPriceRouteListResponse(JSONObject o){
			this.messageType= DCPM_FIXED_PRICE_ROUTE_LIST_RESPONSE;
			try {
				// fixedPriceRoutesList is null when the key is missing. If an element fails to
				// parse, the list keeps the routes read before it.
				JSONArray routeListArray = o.optJSONArray("FixedPriceRoutesList");
				if(routeListArray != null){
					fixedPriceRoutesList = new ArrayList<FixedPriceRoute>();
					for (int i = 0; i < routeListArray.length(); i++) {
						JSONObject routeObj = routeListArray.getJSONObject(i);
						FixedPriceRoute route=new FixedPriceRoute();
						route.idFixedPriceRoute=routeObj.optInt("IdFixedPriceRoute");
						route.location = routeObj.optString("Location");
						// Lat and Lon are read with optInt, which drops any fraction. For example,
						// 45.81 becomes 45, and a missing value becomes 0.
						route.lat = routeObj.optInt("Lat");
						route.lon = routeObj.optInt("Lon");
						// A missing Price becomes NaN and a missing Deleted becomes false.
						route.price = routeObj.optDouble("Price");
						route.deleted = routeObj.optBoolean("Deleted");
						fixedPriceRoutesList.add(route);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public class DCPMFixedPriceRouteListRequest extends DriverCommunicationProtocolMessage {
		public DCPMFixedPriceRouteListRequest(String imei){
			messageType= DCPM_FIXED_PRICE_ROUTE_LIST_REQUEST;
			IMEI= imei;
		}

		public String ToJsonString(){	
			return "$J{msg:\"" + messageType + "\", imei:\"" + IMEI + "\"}*"; }
	}

	public class ExecuteMonriTransactionRequest extends DriverCommunicationProtocolMessage {
		/**
		 * The caller sets PaymentAmount and IdTarget after construction. Until then both are 0.
		 */
		public float PaymentAmount;
		public int IdTarget;

		public ExecuteMonriTransactionRequest(String imei) {
			messageType = DCPM_EXECUTE_MONRI_TRANSACTION_REQUEST;
			IMEI = imei;
		}

		public String ToJsonString() {
			// The float is formatted by Float.toString, so 12.5f is sent as PaymentAmount:"12.5".
			return "$J{msg:\"" + messageType + "\", imei:\"" + IMEI + "\", PaymentAmount:\"" + PaymentAmount + "\", IdTarget:\"" + IdTarget + "\"}*";
		}
	}

	/**
	 * The card gateway's answer to ExecuteMonriTransactionRequest: a PaymentType.MonriTransactionStatus
	 * value, -1 (the service failed) when it is missing.
	 */
	public class ExecuteMonriTransactionResponse extends DriverCommunicationProtocolMessage {
		public int IdTarget;
		public int TransactionStatus;

		public ExecuteMonriTransactionResponse(JSONObject o) {
			messageType = DCPM_EXECUTE_MONRI_TRANSACTION_RESPONSE;
			// A missing IdTarget becomes 0.
			IdTarget = o.optInt("IdTarget");
			TransactionStatus = o.optInt("TransactionStatus", -1);
		}
	}

	public class DCPMIPayDriverPaymentData extends DriverCommunicationProtocolMessage {
		public IPayDriverPaymentData.IPayDriverPaymentDataItem driverPaymentData;

		public DCPMIPayDriverPaymentData(JSONObject obj) {
			messageType = DCPM_IPAY_DRIVER_PAYMENT_DATA;

			// driverPaymentData stays null when the nested object is missing.
			JSONObject o = obj.optJSONObject("driverPaymentData");

			if (o != null) {
				driverPaymentData = new IPayDriverPaymentData.IPayDriverPaymentDataItem();
				driverPaymentData.setIdDriverPaymentData(o.optInt("IdDriverPaymentData"));
				driverPaymentData.setFullName(o.optString("FullName"));
				driverPaymentData.setAddress(o.optString("Address"));
				driverPaymentData.setCity(o.optString("City"));
				// A DefaultPaymentType of 0, or a missing one (optInt gives 0), maps to
				// BankAccount. Any other value, such as 1, maps to PaymentCard.
				driverPaymentData.setIPayPaymentType(o.optInt("DefaultPaymentType") == 0 ? IPayDriverPaymentData.IPayDriverPaymentDataItem.IPayDriverPaymentType.BankAccount: IPayDriverPaymentData.IPayDriverPaymentDataItem.IPayDriverPaymentType.PaymentCard);
				driverPaymentData.setIPayBankAccountNumber(o.optString("BankAccount"));
				driverPaymentData.setIPayCardNumber(o.optString("CardNumber"));
			}
		}
	}

	public class DCPMIPayGateway extends DriverCommunicationProtocolMessage {
		public String iPayGatewayCode;

		public DCPMIPayGateway(JSONObject obj) {
			messageType = DCPM_IPAY_GATEWAY;
			try {
				// getString throws when the key is missing, so the catch puts an empty string in
				// its place.
				iPayGatewayCode = obj.getString("iPayGatewayCode");
			} catch (JSONException e) {
				e.printStackTrace();
				iPayGatewayCode = "";
			}
		}
	}

	public class DCPMInterventionResponse extends DriverCommunicationProtocolMessage {
		public boolean RequestGranted;

		public DCPMInterventionResponse(JSONObject obj) {
			messageType = DCPM_INTERVENTION_RESPONSE;
			try {
				// getBoolean also accepts the strings "true" and "false". Any other value, or a
				// missing key, falls to the catch and gives false.
				RequestGranted = obj.getBoolean("RequestGranted");
			} catch (JSONException e) {
				e.printStackTrace();
				RequestGranted = false;
			}
		}
	}

	public class DCPMInterventionRequest extends DriverCommunicationProtocolMessage {
		public int IdTarget;
		public String Reason;
		public Target Target;

		public DCPMInterventionRequest(String imei) {
			messageType = DCPM_INTERVENTION_REQUEST;
			IMEI = imei;
		}

		/**
		 * Only Reason and IdTarget are sent. A Reason that was never set is written as the quoted
		 * text null.
		 */
		public String ToJsonString() {
			return "$J{msg:\"" + messageType + "\", imei:\"" + IMEI + "\", Reason:\"" + Reason + "\", IdTarget:\"" + IdTarget + "\"}*";
		}
	}

	public class DCPMZoneDestinationResponse extends DriverCommunicationProtocolMessage {
		/**
		 * The payload is ignored. Only the response type is recorded.
		 */
		public DCPMZoneDestinationResponse(JSONObject obj) {
			messageType=DCPM_SET_ZONE_DESTINATION_RESPONSE;			
		}
	}

	public class DCPMZoneDestinationRequest extends DriverCommunicationProtocolMessage {
		public long IdZone;
		public String targetId;

		public DCPMZoneDestinationRequest(String imei) {
			messageType= DCPM_SET_ZONE_DESTINATION_REQUEST;
			IMEI= imei;			
		}

		public String ToJsonString() {	
			// IdZone is a long and targetId a string. Both are sent inside quotes.
			return "$J{msg:\"" + messageType + "\", imei:\"" + IMEI + "\", IdZone:\"" + IdZone + "\", targetId:\"" + targetId + "\"}*";
		}
	}
	
	
	public class DCPMDestinationTariffResponse extends DriverCommunicationProtocolMessage {
		public Tariff tariff;

		public DCPMDestinationTariffResponse(JSONObject obj) {
			messageType=DCPM_DESTINATION_TARIFF_RESPONSE;
			
			try {
				// getJSONObject throws when tariff is missing. In that case the field keeps its
				// null value, because the local object is only assigned at the end.
				JSONObject tariffObj = obj.getJSONObject("tariff");
				Tariff tariff=new Tariff();
				// A missing IdTariff becomes 0, and any missing price component becomes NaN
				// through optDouble.
				tariff.id_tariff = tariffObj.optInt("IdTariff");
				tariff.price_km = tariffObj.optDouble("PriceKm");
				tariff.start_fee = tariffObj.optDouble("StartFee");
				tariff.wait_time_hour = tariffObj.optDouble("WaitTimeHour");
				tariff.flat_price = tariffObj.optDouble("FlatPrice");
				this.tariff=tariff;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public class DCPMDestinationTariffRequest extends DriverCommunicationProtocolMessage {
		public DCPMDestinationTariffRequest(String imei){
			messageType=DCPM_DESTINATION_TARIFF_REQUEST;
			IMEI=imei;
		}
		
		public String ToJsonString(){	return "$J{msg:\"" + messageType + "\", imei:\"" + IMEI + "\"}*";  }
	}

	public class DCPMZoneInfoResponse extends DriverCommunicationProtocolMessage {
		public List<ZoneStatus> ZoneList;

		public DCPMZoneInfoResponse(JSONObject obj) {
			messageType=DCPM_ZONE_INFO_RESPONSE;
			// The list is created before parsing, so ZoneList is never null. If parsing fails, it
			// keeps the zones read so far.
			ZoneList = new ArrayList<ZoneStatus>();
			
			try {
				JSONArray zoneArr = obj.getJSONArray("ZoneList");
				for (int i = 0; i < zoneArr.length(); i++) {
					JSONObject zoneObj = zoneArr.getJSONObject(i);
					// The values go to ZoneStatus in the order Title, InQueue, Busy, BusyDriving,
					// IdZone. Each missing count becomes 0.
					ZoneList.add(new ZoneStatus(zoneObj.optString("Title"), zoneObj.optInt("InQueue"), zoneObj.optInt("Busy"), zoneObj.optInt("BusyDriving"), zoneObj.optInt("IdZone")));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public class DCPMZoneInfoRequest extends DriverCommunicationProtocolMessage {
		public DCPMZoneInfoRequest(String imei){
			messageType=DCPM_ZONE_INFO_REQUEST;
			IMEI=imei;
		}
		
		public String ToJsonString(){	return "$J{msg:\"" + messageType + "\", imei:\"" + IMEI + "\"}*";  }
	}
	
	
	public class DCPMMultipleCustomersChangeDestinationResponse extends DriverCommunicationProtocolMessage {
		public boolean RequestGranted;
		
		public DCPMMultipleCustomersChangeDestinationResponse(JSONObject obj){
			messageType=DCPM_MULTIPLE_CUSTOMERS_CHANGE_DESTINATION_RESPONSE;
			
			try {
				// Same RequestGranted handling as the other grant responses. A missing or
				// unreadable value counts as denied.
				RequestGranted = obj.getBoolean("RequestGranted");
			} catch (JSONException e) {
				e.printStackTrace();
				RequestGranted = false;
			}
		}
	}
	
	public class DCPMMultipleCustomersChangeDestinationRequest extends DriverCommunicationProtocolMessage {
		public int IdTarget;
		public String DestinationAddress;
		public double DestinationLat;
		public double DestinationLon;
		
		public DCPMMultipleCustomersChangeDestinationRequest(String imei){
			messageType=DCPM_MULTIPLE_CUSTOMERS_CHANGE_DESTINATION_REQUEST;
			IMEI=imei;
		}

		/**
		 * The doubles are formatted by Double.toString and quoted. A coordinate of 45.8150 is sent
		 * as "45.815".
		 */
		public String ToJsonString(){	return "$J{msg:\"" + messageType + "\", imei:\"" + IMEI + "\", IdTarget:\"" + IdTarget + "\", DestinationAddress:\"" + DestinationAddress + "\", DestinationLat:\"" + DestinationLat + "\", DestinationLon:\"" + DestinationLon + "\"}*";  }
	}

	public class DCPMMultipleCustomersStartRideResponse extends DriverCommunicationProtocolMessage {
		public boolean RequestGranted;
		
		public DCPMMultipleCustomersStartRideResponse(JSONObject obj) {
			messageType=DCPM_MULTIPLE_CUSTOMERS_START_RIDE_RESPONSE;
			
			try {
				RequestGranted = obj.getBoolean("RequestGranted");
			} catch (JSONException e) {
				e.printStackTrace();
				RequestGranted = false;
			}
		}
	}
	
	public class DCPMMultipleCustomersStartRideRequest extends DriverCommunicationProtocolMessage {
		/**
		 * Stays 0 unless the caller sets it before ToJsonString.
		 */
		public int IdTarget;
		
		public DCPMMultipleCustomersStartRideRequest(String imei) {
			messageType = DCPM_MULTIPLE_CUSTOMERS_START_RIDE_REQUEST;
			IMEI = imei;
		}

		public String ToJsonString() {
			return "$J{msg:\"" + messageType + "\", imei:\"" + IMEI + "\", IdTarget:\"" + IdTarget + "\"}*";
		}
	}
	

	public class DCPMMultipleCustomersNoCustomerResponse extends DriverCommunicationProtocolMessage {
		public boolean RequestGranted;
		
		public DCPMMultipleCustomersNoCustomerResponse(JSONObject obj) {
			messageType=DCPM_MULTIPLE_CUSTOMERS_NO_CUSTOMER_RESPONSE;
			
			try {
				RequestGranted = obj.getBoolean("RequestGranted");
			} catch (JSONException e) {
				e.printStackTrace();
				RequestGranted = false;
			}
		}
	}
	
	public class DCPMMultipleCustomersNoCustomerRequest extends DriverCommunicationProtocolMessage {
		/**
		 * Stays 0 unless the caller sets it before ToJsonString.
		 */
		public int IdTarget;
		
		public DCPMMultipleCustomersNoCustomerRequest(String imei) {
			messageType = DCPM_MULTIPLE_CUSTOMERS_NO_CUSTOMER_REQUEST;
			IMEI = imei;
		}

		public String ToJsonString() {
			return "$J{msg:\"" + messageType + "\", imei:\"" + IMEI + "\", IdTarget:\"" + IdTarget + "\"}*";
		}
	}

	
	public class DCPMMultipleCustomersEndRideResponse extends DriverCommunicationProtocolMessage {
		public boolean RequestGranted;
		
		public DCPMMultipleCustomersEndRideResponse(JSONObject obj) {
			messageType=DCPM_MULTIPLE_CUSTOMERS_END_RIDE_RESPONSE;
			
			try {
				RequestGranted = obj.getBoolean("RequestGranted");
			} catch (JSONException e) {
				e.printStackTrace();
				RequestGranted = false;
			}
		}
	}
	
	public class DCPMMultipleCustomersEndRideRequest extends DriverCommunicationProtocolMessage {
		public int IdTarget;
		public TripRecord TripRecord;
		
		public DCPMMultipleCustomersEndRideRequest(String imei) {
			messageType = DCPM_MULTIPLE_CUSTOMERS_END_RIDE_REQUEST;
			IMEI = imei;
		}

		public String ToJsonString() {
			// TripRecord must be set before this call, because createJSONObject is called on it.
			// Its result is inserted unquoted as a nested object.
			return "$J{msg:\"" + messageType + "\", imei:\"" + IMEI + "\", TripRecord:" + TripRecord.createJSONObject() + ", IdTarget:\"" + IdTarget + "\"}*";
		}
	}
	
	
	
	public class DCPMStreetPickupMultipleCustomersResponse extends DriverCommunicationProtocolMessage {
		public boolean RequestGranted;
		
		public DCPMStreetPickupMultipleCustomersResponse(JSONObject obj){
			messageType=DCPM_STREET_PICKUP_MULTIPLE_CUSTOMERS_RESPONSE;
			
			try {
				RequestGranted = obj.getBoolean("RequestGranted");
			} catch (JSONException e) {
				e.printStackTrace();
				RequestGranted = false;
			}
		}
	}
	
	public class DCPMStreetPickupMultipleCustomersRequest extends DriverCommunicationProtocolMessage {
		public int NumberOfCustomers;
		public String DestinationAddress;
		public double DestinationLat;
		public double DestinationLon;
		
		public DCPMStreetPickupMultipleCustomersRequest(String imei){
			messageType=DCPM_STREET_PICKUP_MULTIPLE_CUSTOMERS_REQUEST;
			IMEI=imei;
		}
		
		/**
		 * NumberOfCustomers and the coordinates are sent as quoted strings, in the same frame
		 * layout as the destination-change request.
		 */
		public String ToJsonString(){	return "$J{msg:\"" + messageType + "\", imei:\"" + IMEI + "\", NumberOfCustomers:\"" + NumberOfCustomers + "\", DestinationAddress:\"" + DestinationAddress + "\", DestinationLat:\"" + DestinationLat + "\", DestinationLon:\"" + DestinationLon + "\"}*";  }
	}
	
	
	public class DCPMLogoutResponse extends DriverCommunicationProtocolMessage {
		public boolean RequestGranted;

		public DCPMLogoutResponse(JSONObject obj){
			messageType=DCPM_LOGOUT_RESPONSE;
			
			try {
				// Logout is treated as refused when RequestGranted is missing.
				RequestGranted = obj.getBoolean("RequestGranted");
			} catch (JSONException e) {
				e.printStackTrace();
				RequestGranted = false;
			}
		}
	}
	
	public class DCPMLogoutRequest extends DriverCommunicationProtocolMessage {
		public DCPMLogoutRequest(String imei){
			messageType=DCPM_LOGOUT_REQUEST;
			IMEI=imei;
		}
		
		public String ToJsonString(){	return "$J{msg:\"" + messageType + "\", imei:\"" + IMEI + "\"}*";  }
	}
	
	public class DCPMPauseResponse extends DriverCommunicationProtocolMessage {
		public boolean RequestGranted;

		public DCPMPauseResponse(JSONObject obj){
			messageType=DCPM_PAUSE_RESPONSE;
			
			try {
				// A pause is treated as refused when RequestGranted is missing.
				RequestGranted = obj.getBoolean("RequestGranted");
			} catch (JSONException e) {
				e.printStackTrace();
				RequestGranted = false;
			}
		}
	}
	
	public class DCPMPauseRequest extends DriverCommunicationProtocolMessage {
		public DCPMPauseRequest(String imei){
			messageType=DCPM_PAUSE_REQUEST;
			IMEI=imei;
		}
		
		public String ToJsonString(){	return "$J{msg:\"" + messageType + "\", imei:\"" + IMEI + "\"}*";  }
	}
	
	
	public class DCPMStreetPickupResponse extends DriverCommunicationProtocolMessage {
		public boolean RequestGranted;

		public DCPMStreetPickupResponse(JSONObject obj){
			messageType=DCPM_STREET_PICKUP_RESPONSE;
			
			try {
				// A street pickup is treated as refused when RequestGranted is missing.
				RequestGranted = obj.getBoolean("RequestGranted");
			} catch (JSONException e) {
				e.printStackTrace();
				RequestGranted = false;
			}
		}
	}
	
	public class DCPMStreetPickupRequest extends DriverCommunicationProtocolMessage {
		public DCPMStreetPickupRequest(String imei){
			messageType=DCPM_STREET_PICKUP_REQUEST;
			IMEI=imei;
		}
		
		public String ToJsonString(){	return "$J{msg:\"" + messageType + "\", imei:\"" + IMEI + "\"}*";  }
	}

	
	public class DCPMStandLoggedUnitsResponse extends DriverCommunicationProtocolMessage {
		public ArrayList<String> units;
		
		public DCPMStandLoggedUnitsResponse(JSONObject obj){
			messageType=DCPM_STAND_LOGGED_UNITS_RESPONSE;
			// Starts as an empty list, so units is never null.
			units=new ArrayList<String>();
			
			JSONArray arr;
			JSONObject o;
			try {
				arr = obj.getJSONArray("units");
				for (int i=0;i<arr.length();i++){
					o = arr.getJSONObject(i);
					// getString throws on an element without UnitCode. The catch then replaces the
					// whole list with a new empty one, so any unit codes already read are
					// discarded.
					units.add(o.getString("UnitCode"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				units=new ArrayList<String>();
			}
		}
	}
	public class DCPMStandLoggedUnitsRequest extends DriverCommunicationProtocolMessage {
		public long idStand;

		public DCPMStandLoggedUnitsRequest(String imei, long idStand) {
			messageType=DCPM_STAND_LOGGED_UNITS_REQUEST;
			IMEI=imei;
			this.idStand=idStand;
		}
		
		/**
		 * Overrides the base jsonToSend, so code calling jsonToSend on this message also sends
		 * idStand.
		 */
		public String jsonToSend(){
			return "$J{msg:\"" + messageType + "\",imei:\"" + IMEI + "\",idStand:\"" + idStand + "\"}*";
		}
	}

	public class DCPMFiscalUnlockPasswordResponse extends DriverCommunicationProtocolMessage {
		public String fiscalUnlockPassword;

		public DCPMFiscalUnlockPasswordResponse(JSONObject obj) {
			messageType = DCPM_FISCAL_UNLOCK_PASSWORD_RESPONSE;
			
			try {
				// The password is read from the password key. If it is missing, the catch sets an
				// empty string.
				fiscalUnlockPassword = obj.getString("password");
			} catch (JSONException e) {
				e.printStackTrace();
				fiscalUnlockPassword = "";
			}
		}
	}
	
	public class DCPMRequestFiscalUnlockPassword extends DriverCommunicationProtocolMessage {
		/**
		 * Has no extra fields. The base jsonToSend sends it as just msg and imei.
		 */
		public DCPMRequestFiscalUnlockPassword(String imei) {
			messageType = DCPM_REQUEST_FISCAL_UNLOCK_PASSWORD;
			IMEI = imei;
		}
	}

	public class DCPMDriverMapDataResponse extends DriverCommunicationProtocolMessage {
		public JSONArray units;

		public DCPMDriverMapDataResponse(JSONObject obj){
			messageType=DCPM_DRIVER_MAP_DATA_RESPONSE;

			try {
				// Keeps the raw JSONArray without converting it. It is null when units is missing,
				// so readers must check it.
				units = obj.getJSONArray("units");
			} catch (JSONException e) {
				e.printStackTrace();
				units = null;
			}
		}
	}
	public class DCPMDriverMapDataRequest extends DriverCommunicationProtocolMessage {
		/**
		 * Sent through the base jsonToSend with only msg and imei.
		 */
		public DCPMDriverMapDataRequest(String imei){
			messageType=DCPM_REQUEST_DRIVER_MAP_DATA;
			IMEI=imei;
		}
	}

	public class DCPMSMSOnDemandSent extends DriverCommunicationProtocolMessage {
		public int idMessage;

		public DCPMSMSOnDemandSent(int idMessage){
			// IMEI is set to an empty string, and ToJSONObject does not send it.
			super(DriverCommunicationProtocolMessage.DCPM_SMS_ON_DEMAND_SENT,"");
			this.idMessage=idMessage;
		}
		/**
		 * Returns a frame string despite its name. It takes the type from the constant rather than
		 * from messageType, and sends idMessage quoted.
		 */
		public String ToJSONObject(){
			return "$J{msg:\"" + DriverCommunicationProtocolMessage.DCPM_SMS_ON_DEMAND_SENT + "\",idMessage:\"" + idMessage + "\"}*";
		}
	}
	public class DCPMSendSMSOnDemandList extends DriverCommunicationProtocolMessage {
		/**
		 * Created with the object, so list is empty rather than null when the list key is missing.
		 */
		public ArrayList<DCPMSMSOnDemand> list=new ArrayList<DCPMSMSOnDemand>();

		public DCPMSendSMSOnDemandList(JSONObject o) {
			this.messageType = DriverCommunicationProtocolMessage.DCPM_SEND_SMS_ON_DEMAND;

			JSONArray arr = o.optJSONArray("list");

			if (arr != null) {
				for (int i=0; i<arr.length(); i++){
					try {
						// Each element is parsed on its own. An element that is not an object is
						// printed and skipped, and the loop goes on with the next one.
						DCPMSMSOnDemand item = new DCPMSMSOnDemand(arr.getJSONObject(i));
						list.add(item);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

		}
	}
	public class DCPMSMSOnDemand extends DriverCommunicationProtocolMessage {
		public String phoneNumber;
		public String textMessage;
		/**
		 * Separate from the inherited IMEI, which the constructor sets to an empty string. This
		 * field holds the imei value from the payload.
		 */
		public String imei;
		public int idMessage;
		
		public DCPMSMSOnDemand(JSONObject obj) {
			super(DriverCommunicationProtocolMessage.DCPM_SEND_SMS_ON_DEMAND,"");

			try {
				// The keys are read in order, and the first missing key stops the rest. For
				// example, if textMessage is missing, phoneNumber is set but textMessage and imei
				// stay null and idMessage stays 0.
				phoneNumber = obj.getString("phoneNumber");
				textMessage = obj.getString("textMessage");
				imei = obj.getString("imei");
				idMessage = obj.getInt("idMessage");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}
	public class DCPMFiscalLogin extends DriverCommunicationProtocolMessage {

		/**
		 * Stays an empty string when IdUnit cannot be read.
		 */
		public String unitIdFiscalLogin="";

		public DCPMFiscalLogin(JSONObject obj){
			super(DriverCommunicationProtocolMessage.DCPM_FISCAL_LOGIN,"");
			try {
				unitIdFiscalLogin=obj.getString("IdUnit");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public class DCPMCancelOrder extends DriverCommunicationProtocolMessage {

		/**
		 * The int id is stored as decimal text in statusLog. jsonToSendCancelOrder writes it back
		 * unquoted.
		 */
		public DCPMCancelOrder(String imei,int idint) {
			super(DriverCommunicationProtocolMessage.DCPM_CANCEL_ORDER,imei,String.valueOf(idint));
		}
		/**
		 * The payload is ignored. Only the type is set, and IMEI is set to an empty string.
		 */
		public DCPMCancelOrder(JSONObject obj) {
			super(DriverCommunicationProtocolMessage.DCPM_CANCEL_ORDER,"");
		}
	}
	
	public class DCPMLogRequest extends DriverCommunicationProtocolMessage {

		public DCPMLogRequest(String imei,String status) {
			// The status goes to statusLog, which jsonToSendLog sends as the status key.
			super(DriverCommunicationProtocolMessage.DCPM_LOG_REQUEST,imei,status);
		}
		public DCPMLogRequest(JSONObject obj) {
			super(DriverCommunicationProtocolMessage.DCPM_LOG_REQUEST,"");
		}
	}
	
	public class DCPMDriverClientSMSListResponse extends DriverCommunicationProtocolMessage {
		public JSONArray messages;
		
		public DCPMDriverClientSMSListResponse(JSONObject obj){
			messageType=DCPM_DRIVER_CLIENT_SMS_LIST_RESPONSE;

			try {
				// messages is null when the key is missing, so readers must check it.
				messages = obj.getJSONArray("messages");
			} catch (JSONException e) {
				e.printStackTrace();
				messages = null;
			}
		}
	}

	public class DCPMRequestDriverClientSMSList extends DriverCommunicationProtocolMessage {
		/**
		 * Sent under the key idMessageType, not under the field's own name.
		 */
		int idMessageListType;
		
		public DCPMRequestDriverClientSMSList(String imei,int idMessageListType) {
			super(DriverCommunicationProtocolMessage.DCPM_REQUEST_DRIVER_CLIENT_SMS_LIST,imei);
			this.idMessageListType=idMessageListType;
		}
		
		public String jsonToSend(){
			return "$J{msg:\"" + messageType + "\",imei:\"" + IMEI + "\",idMessageType:\"" + idMessageListType + "\"}*";
		}
	}

	public class DCPMRequestSMSList extends DriverCommunicationProtocolMessage {
		/**
		 * Sent through the base jsonToSend with only msg and imei.
		 */
		public DCPMRequestSMSList(String imei) {
			super(DriverCommunicationProtocolMessage.DCPM_REQUEST_PREDEFINED_SMS_LIST,imei);
		}
	}

	public class DCPMPredefinedSmsList extends DriverCommunicationProtocolMessage {

		public String[] sms;
		public DCPMPredefinedSmsList(JSONObject obj){
			super(DriverCommunicationProtocolMessage.DCPM_PREDEFINED_SMS_LIST,"");
			try {
				// sms stays null when SMSList is missing.
				JSONArray arr=obj.getJSONArray("SMSList");
				// The array is sized before the loop. If an element fails, the slots from it
				// onward stay null.
				sms=new String[arr.length()];
				JSONObject o;
				for (int i=0;i<arr.length();i++){
					o=arr.getJSONObject(i);
					sms[i]=o.getString("message");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public class DCPMInvoicingIssuerDetails extends DriverCommunicationProtocolMessage {

		public String VATNumber;
		public String title;
		public String address;
		public String post;
		public String phone;

		/**
		 * Neither field is read from the payload. After construction both stay null.
		 */
		public String issuingDevice;
		public String issuingPremise;

		public DCPMInvoicingIssuerDetails(JSONObject obj){
			super(DriverCommunicationProtocolMessage.DCPM_INVOICING_ISSUER_DETAILS,"");
			try {
				// The keys are read one by one. The first missing key leaves it and all later
				// fields null.
				VATNumber = obj.getString("vat_number");
				title = obj.getString("title");
				address = obj.getString("address");
				post = obj.getString("post");
				phone = obj.getString("phone");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	public class DCPMJobDestination extends DriverCommunicationProtocolMessage {
		public String address;
		public double latitude;
		public double longitude;

		/**
		 * Builds an outgoing destination from values the caller supplies.
		 */
		public DCPMJobDestination(String imei,String addr,double lat,double lon) {
			super(DriverCommunicationProtocolMessage.DCPM_JOB_DESTINATION,imei);
			address=addr;
			latitude=lat;
			longitude=lon;
		}

		public DCPMJobDestination(JSONObject obj) {
			super(DriverCommunicationProtocolMessage.DCPM_JOB_DESTINATION,"");
			try {
				// getJSONObject throws when address is missing. The catch is then reached with
				// address null and both coordinates 0.0.
				JSONObject o=obj.getJSONObject("address");
				if(o!=null){
					address=o.getString("address");
					latitude=o.getDouble("lat");
					longitude=o.getDouble("lon");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		/**
		 * Unlike the other senders, this builds real JSON with quoted keys and adds no $J prefix
		 * or * terminator. The result has the shape
		 * {"address":{"address":...,"lat":...,"lon":...},"imei":...,"msg":"JobDestination"}, with
		 * key order left to JSONObject.
		 */
		public String toJSONString(){
			JSONObject main = new JSONObject();
			try {
				JSONObject o=new JSONObject();
				o.put("address", address);
				o.put("lat", latitude);
				o.put("lon", longitude);
				main.put("address",o);
				main.put("imei", IMEI);
				main.put("msg",messageType);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return main.toString();
		}
	}

	public class DCPMJobList extends DriverCommunicationProtocolMessage {
		public DCPMJob[] jobs;
		public DCPMJobList(JSONObject obj) {
			super(DriverCommunicationProtocolMessage.DCPM_JOB_LIST,"");
			try {
				JSONArray arr=obj.getJSONArray("jobs");
				// jobs stays null when the jobs key is missing. If an element is not an object,
				// the slots from that element onward stay null.
				this.jobs = new DCPMJob[arr.length()];
				for (int i=0;i<arr.length();i++){
					JSONObject o=arr.getJSONObject(i);
					// DCPMJob reads only with opt calls and throws no JSONException. Only fetching
					// the element itself can fail here.
					this.jobs[i]=new DCPMJob(o);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public class DCPMJob extends DriverCommunicationProtocolMessage {
		/**
		 * Most initial values below are replaced by the constructor's opt defaults. For example, a
		 * missing lat ends up NaN, not 0.
		 */
		public int id_target = 0;
		public String address = "";
		public double lat = 0;
		public double lon = 0;
		public String remark = "";
		public String destination = "";
		public int status = 0;
		public String company = "";
		public String company_order_note = "";
		public Boolean preorder = false;
		public String preorder_time = "";
		public String time_of_arrival = "";
		public int dispatch_type = 0;
		public String zone = "";
		public String stand = "";
		public String client = "";
		public Boolean delayed_payment = false;
		public int driver_pickup_min = 0;
		public String passenger = "";
		public String payment_type = "";
		public String tariff = "";
		public String target_types = "";
		public String trip_remark = "";
		public String dispatch_at = "";
		public Boolean no_customer_request = false;
		public Boolean unit_notify_pending = false;
		public String msg = "";
		/**
		 * A numeric imei from the payload. It is separate from the inherited IMEI string, which is
		 * set to an empty string.
		 */
		public long imei = 0;
		/**
		 * Always replaced during construction. A missing coupon_value gives NaN, not 4.6.
		 */
		public float coupon_price = 4.6F;
		public int target_cancel_time = -1;
		public double destination_lat = 0;
		public double destination_lon = 0;
		public int id_payment_type = 0;
		public int id_tariff = 0;
		public String customer_email = "";
		public Voucher voucher;
		public int driver_announced_pickup_min = 0;
		public int seconds_to_target = 0;
		public boolean signature_invoice = false;
		public BigDecimal default_tax_rate = null;
		public String dispatch_type_target_accept_times = null;
		public int targetVehicleCustomerNum = 0;
		public int targetVehicleKidsNum = 0;
		public double estimatedPrice = 0;
		public int id_client = 0;
		public String phoneNumber = null;
		public TargetCompanyData companyData;
		public String driverAtLocationTime;
		public boolean streetPickup;
		public DCPMJob(JSONObject obj) {
			// Fills every listed field from the payload except default_tax_rate and the voucher
			// and company objects. Those three are built from strings and can stay null.
			super(DriverCommunicationProtocolMessage.DCPM_JOB, "");

			id_target = obj.optInt("id_target");
			address = obj.optString("address");
			lat = obj.optDouble("lat");
			lon = obj.optDouble("lon");
			remark = obj.optString("remark");
			destination = obj.optString("destination");
			status = obj.optInt("status");
			company = obj.optString("company");
			company_order_note = obj.optString("company_order_note");
			preorder = obj.optBoolean("preorder");
			preorder_time = obj.optString("preorder_time");
			time_of_arrival = obj.optString("time_of_arrival");
			dispatch_type = obj.optInt("dispatch_type");
			zone = obj.optString("zone");
			stand = obj.optString("stand");
			client = obj.optString("client");
			delayed_payment = obj.optBoolean("delayed_payment");
			driver_pickup_min = obj.optInt("driver_pickup_min");
			passenger = obj.optString("passenger");
			payment_type = obj.optString("payment_type");
			tariff = obj.optString("tariff");
			target_types = obj.optString("target_types");
			trip_remark = obj.optString("trip_remark");
			// The msg key of the job payload is stored here. messageType stays fixed as Job.
			msg = obj.optString("msg");
			imei = obj.optLong("imei");
			dispatch_at = obj.optString("dispatch_at");
			no_customer_request = obj.optBoolean("no_customer_request");
			unit_notify_pending = obj.optBoolean("unit_notify_pending");
			// Goes from double to text to float. A coupon_value of 2.5 becomes "2.5" and then
			// 2.5f, and a missing value gives "NaN" and then NaN.
			coupon_price = Float.parseFloat(String.valueOf(obj.optDouble("coupon_value")));
			// Missing values become -1, which differs from the 0 that optInt would otherwise give.
			target_cancel_time = obj.optInt("target_cancel_time", -1);
			destination_lat = obj.optDouble("destination_lat");
			destination_lon = obj.optDouble("destination_lon");
			// A missing id_payment_type becomes -1, not the initial 0.
			id_payment_type = obj.optInt("id_payment_type", -1);
			id_tariff = obj.optInt("id_tariff", 0);
			driver_announced_pickup_min = obj.optInt("driver_announced_pickup_min", 0);
			seconds_to_target = obj.optInt("seconds_to_target", 0);
			signature_invoice = obj.optBoolean("signature_invoice", false);
			try {
				// The fallback text null makes BigDecimal throw, so a missing rate ends up as
				// null. The value "25.00" keeps a scale of 2.
				default_tax_rate = new BigDecimal(obj.optString("default_tax_rate", "null"));
			} catch (Exception e) {
				default_tax_rate = null;
			}
			// The null fallback keeps these fields null when their keys are missing, instead of
			// becoming empty strings.
			dispatch_type_target_accept_times = obj.optString("dispatch_type_target_accept_times", null);
			targetVehicleCustomerNum = obj.optInt("targetVehicleCustomerNum", 0);
			targetVehicleKidsNum = obj.optInt("targetVehicleKidsNum", 0);
			phoneNumber = obj.optString("phoneNumber", null);
			// A missing estimatedPrice becomes NaN.
			estimatedPrice = obj.optDouble("estimatedPrice");
			id_client = obj.optInt("id_client");
			customer_email= obj.optString("customer_email");

			String voucherString = obj.optString("voucher", "");
			// The voucher is only deserialized from a non-empty string. Otherwise it stays null.
			if (!voucherString.isEmpty()) {
				voucher = Voucher.deserializeToVoucher(voucherString);
			}

			String companyDataString = obj.optString("companyData", "");
			// companyData stays null when the companyData string is missing or empty.
			if (!companyDataString.isEmpty()) {
				companyData = TargetCompanyData.GetDataFromJson(companyDataString);
			}
			
			driverAtLocationTime = obj.optString("driverAtLocationTime");
			// A missing streetPickup becomes false.
			streetPickup = obj.optBoolean("streetPickup");
		}
	}

	public class DCPMFuelTypeList extends DriverCommunicationProtocolMessage {
		public FuelType[] fuelTypes;
		public DCPMFuelTypeList(JSONObject obj) {
			super(DriverCommunicationProtocolMessage.DCPM_FUEL_TYPE_LIST,"");
			try {
				// These get calls are strict. A missing types key leaves fuelTypes null, and a bad
				// element leaves its slot and every later slot null.
				JSONArray arr=obj.getJSONArray("types");
				this.fuelTypes = new FuelType[arr.length()];
				for (int i=0;i<arr.length();i++){
					JSONObject o=arr.getJSONObject(i);
					FuelType ft=new FuelType();
					ft.idFuelType = o.getInt("id");
					ft.title = o.getString("title");
					ft.price = o.getDouble("price");
					this.fuelTypes[i]=ft;
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public class DCPMSystemState extends DriverCommunicationProtocolMessage {
		public int activeUnits;
		public DCPMSystemState(JSONObject obj) {
			super(DriverCommunicationProtocolMessage.DCPM_SYSTEM_STATE,"");
			try {
				// activeUnits stays 0 when active_units is missing or not numeric.
				activeUnits=obj.getInt("active_units");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public class DCPMRequestJobs extends DriverCommunicationProtocolMessage {
		public DCPMRequestJobs(String imei) {
			// Sent through the base jsonToSend with only msg and imei.
			super(DriverCommunicationProtocolMessage.DCPM_REQUEST_JOBS,imei);
		}
	}


	public class DCPMStartPause extends DriverCommunicationProtocolMessage {
		/**
		 * Starts as true. The no-argument constructor keeps it, and the parsing constructor also
		 * keeps it when Result cannot be read.
		 */
		public Boolean can_start_pause = true;
		/**
		 * Creates an outgoing pause request with IMEI set to an empty string.
		 */
		public DCPMStartPause() {
			super(DriverCommunicationProtocolMessage.DCPM_START_PAUSE,"");
		}
		public DCPMStartPause(JSONObject obj) {
			super(DriverCommunicationProtocolMessage.DCPM_START_PAUSE,"");
			try {
				can_start_pause=obj.getBoolean("Result");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public class DCPMState extends DriverCommunicationProtocolMessage {
		public int actualStatus;
		public int requestedStatus;
		public boolean driverAtLocation;

		public DCPMState(JSONObject v) {
			super(DriverCommunicationProtocolMessage.DCPM_STATE,"");
			try {
				// The keys are read in order. For example, if requested_status is missing,
				// actualStatus is set but requestedStatus stays 0 and driverAtLocation stays
				// false.
				actualStatus = v.getInt("status");
				requestedStatus = v.getInt("requested_status");
				driverAtLocation=v.getBoolean("driver_at_location");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
