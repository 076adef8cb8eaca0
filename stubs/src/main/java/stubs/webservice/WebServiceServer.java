/*
 * Stand-in for the NetCab web services (ASP.NET, http://<service host>/NetCabAppServer.asmx/<Method>),
 * which can't be reached from here. An HTTP server on 127.0.0.1 that takes a JSON POST per method
 * and answers {"d": ...} as ASP.NET does, or HTTP 500 with an ExceptionType for a method it
 * doesn't know. It keeps what it is sent and answers from it:
 *   ShiftReportDriverExistsOnVehicle {deviceId}                   -> the open shift of the device, on the
 *       vehicle the device last logged in with at the dispatch stand-in of this JVM (0 before)
 *   ShiftReportDriverStart {deviceId, password, shiftStartMileage} -> opens a shift
 *   ShiftReportDriverFinish {deviceId, unitId, shiftEndMileage}    -> closes it
 * A mileage that is no number, or lower than the one before, is refused with an ErrorMessage.
 *   GetNearestAddressFromAddress {address}                         -> [{Id, Street, Lat, Lon, Distance}]
 *       the streets of its address book (addAddress, or "street;lat;lon" lines typed on standard
 *       input) that contain the typed text
 * Payments and company data:
 *   SavePaymentDataForDriver {driverPaymentData}   -> the id the driver's payment data is kept under
 *   RemovePaymentDataForDriver {id}                -> whether it was kept
 *   PayWithTaxiBlok / CheckTaxiBlokPaymentStatus {idTarget} -> false: the ride is not paid
 *     (the payment gateway is a billing service; only a test may mark a ride paid, setPaid)
 *   GetCompanyInfoByVatNumber {request:{VatNumber}} -> the company registered under that number
 * Driver categories and dispatch types, kept per unit (the company's lists from addCategory and
 * addDispatchType, or "category;number;name" and "dispatchtype;id;title;mayOptOut" typed lines):
 *   GetDriverCategories {unitId}                      -> [{CategoryNumber, CategoryName, IsCategoryChecked}]
 *   UpdateDriversCategories {unitId, Categories:[{CategoryNumber, IsCategoryChecked}]} -> true
 *   DispatchTypes {unitId}                            -> [{IdDriverDispatchType, IdDriver, IdDispatchType,
 *                                                        OptedOut, DispatchType:{Title, DriverMayOptOut}}]
 *   ChangeDriverDispatchType {idDriverDispatchType, optedOut, unitId, IdDispatchType}
 *       -> whether it was kept: a type the driver may not opt out of stays as it is
 *   GetBlacklistedApps                                -> [{IdBlacklistedApp, BlacklistedAppIdentifier}]
 *       the apps that must not run beside the app (addBlacklistedApp, or "blacklist;package" typed)
 * And the user manual page, http://<service host>/ApplicationUserManual.aspx.
 *   WritePaymentGatewayDriverLog {paymentGatewayDriver} -> the id the gateway result is logged under
 *   GetIPayPaymentGatewayCode {UnitId}              -> the unit's iPay gateway code, made up once per unit
 *
 * Run: java -cp <stubs classes with gson> stubs.webservice.WebServiceServer [port]   (default 8085)
 */
package stubs.webservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class WebServiceServer {

    public static final String PATH = "/NetCabAppServer.asmx/";
    public static final int DEFAULT_PORT = 8085;

    private static WebServiceServer sStarted;

    private static final String MANUAL = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>User manual</title></head><body>"
            + "<h1>User manual</h1><p>Log in with your password, take the jobs you are offered and end each ride on the taximeter.</p>"
            + "</body></html>";

    private final HttpServer mServer;
    /** device id -> the open shift */
    private final Map<String, Shift> mOpenShifts = new ConcurrentHashMap<>();
    /** device id -> end mileage of its last shift */
    private final Map<String, Double> mLastEndMileage = new ConcurrentHashMap<>();
    private final List<JsonObject> mAddresses = new CopyOnWriteArrayList<>();
    /** id -> a driver's payment data */
    private final Map<Integer, JsonObject> mPaymentData = new ConcurrentHashMap<>();
    private int mNextPaymentDataId = 1;
    /** ids of the rides paid through TaxiBlok */
    private final Map<String, Boolean> mPaidRides = new ConcurrentHashMap<>();
    /** the payment gateway results the drivers logged */
    private final List<JsonObject> mGatewayLog = new CopyOnWriteArrayList<>();
    /** unit id -> its iPay gateway code */
    private final Map<String, String> mGatewayCodes = new ConcurrentHashMap<>();
    /** VAT number -> company name, street, post */
    private final Map<String, String[]> mCompanies = new ConcurrentHashMap<>();
    /** category number -> name */
    private final Map<Integer, String> mCategories = new ConcurrentSkipListMap<>();
    /** unit id -> the numbers of its checked categories */
    private final Map<String, Set<Integer>> mUnitCategories = new ConcurrentHashMap<>();
    /** dispatch type id -> its title, and whether a driver may opt out of it ("true"/"false") */
    private final Map<Integer, String[]> mDispatchTypes = new ConcurrentSkipListMap<>();
    /** unit id -> the dispatch types it opted out of */
    private final Map<String, Set<Integer>> mOptedOut = new ConcurrentHashMap<>();
    private final List<String> mBlacklistedApps = new CopyOnWriteArrayList<>();

    private static class Shift {
        double startMileage;
        String startTime;
    }

    /**
     * @param port the port on 127.0.0.1, 0 for any free one
     */
    public WebServiceServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext(PATH, this::handle);
        mServer.createContext("/ApplicationUserManual.aspx", exchange -> answer(exchange, 200, "text/html; charset=utf-8", MANUAL));
        mServer.start();
    }

    /**
     * Starts one server on 127.0.0.1:${webservice.port} (default 8085).
     */
    public static synchronized void start() throws IOException {
        if (sStarted != null) return;
        sStarted = new WebServiceServer(Integer.getInteger("webservice.port", DEFAULT_PORT));
        System.out.println("Web service stand-in at 127.0.0.1:" + sStarted.getPort());
    }

    public static void main(String[] args) throws IOException {
        WebServiceServer server = new WebServiceServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Web service stand-in at 127.0.0.1:" + server.getPort() + "; type street;lat;lon to add an address, "
                + "category;number;name, dispatchtype;id;title;mayOptOut or blacklist;package");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] f = line.split(";");
            if (f.length == 3 && f[0].trim().equals("category")) server.addCategory(Integer.parseInt(f[1].trim()), f[2].trim());
            else if (f.length == 4 && f[0].trim().equals("dispatchtype")) server.addDispatchType(Integer.parseInt(f[1].trim()), f[2].trim(), Boolean.parseBoolean(f[3].trim()));
            else if (f.length == 2 && f[0].trim().equals("blacklist")) server.addBlacklistedApp(f[1].trim());
            else if (f.length == 3) server.addAddress(f[0].trim(), Double.parseDouble(f[1].trim()), Double.parseDouble(f[2].trim()));
        }
    }

    /**
     * Adds an address the address search can find.
     */
    public void addAddress(String street, double lat, double lon) {
        JsonObject a = new JsonObject();
        a.addProperty("Id", mAddresses.size() + 1);
        a.addProperty("Street", street);
        a.addProperty("Lat", lat);
        a.addProperty("Lon", lon);
        a.addProperty("Distance", 0);
        mAddresses.add(a);
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestURI().getPath().substring(PATH.length());
        // some methods take no parameters and post an empty body
        JsonElement posted = JsonParser.parseString(body(exchange));
        JsonObject request = posted.isJsonObject() ? posted.getAsJsonObject() : new JsonObject();
        JsonElement d;
        switch (method) {
            case "GetNearestAddressFromAddress":
                JsonArray found = new JsonArray();
                String text = string(request, "address");
                for (JsonObject a : mAddresses) {
                    if (text != null && a.get("Street").getAsString().toLowerCase(Locale.ROOT).contains(text.toLowerCase(Locale.ROOT))) {
                        found.add(a);
                    }
                }
                d = found;
                break;
            case "SavePaymentDataForDriver":
                d = new JsonPrimitive(savePaymentData(request.getAsJsonObject("driverPaymentData")));
                break;
            case "RemovePaymentDataForDriver":
                d = new JsonPrimitive(mPaymentData.remove(request.get("id").getAsInt()) != null);
                break;
            case "PayWithTaxiBlok":
            case "CheckTaxiBlokPaymentStatus":
                d = new JsonPrimitive(mPaidRides.containsKey(string(request, "idTarget")));
                break;
            case "WritePaymentGatewayDriverLog":
                mGatewayLog.add(request.getAsJsonObject("paymentGatewayDriver"));
                d = new JsonPrimitive(mGatewayLog.size());
                break;
            case "GetIPayPaymentGatewayCode":
                d = new JsonPrimitive(getIPayGatewayCode(string(request, "UnitId")));
                break;
            case "GetCompanyInfoByVatNumber":
                d = company(string(request.getAsJsonObject("request"), "VatNumber"));
                break;
            case "GetDriverCategories":
                d = categories(string(request, "unitId"));
                break;
            case "UpdateDriversCategories":
                d = new JsonPrimitive(updateCategories(string(request, "unitId"), request.getAsJsonArray("Categories")));
                break;
            case "DispatchTypes":
                d = dispatchTypes(string(request, "unitId"));
                break;
            case "ChangeDriverDispatchType":
                d = new JsonPrimitive(changeDispatchType(string(request, "unitId"), request.get("IdDispatchType").getAsInt(),
                        request.get("optedOut").getAsBoolean()));
                break;
            case "GetBlacklistedApps":
                JsonArray apps = new JsonArray();
                for (String app : mBlacklistedApps) {
                    JsonObject a = new JsonObject();
                    a.addProperty("IdBlacklistedApp", apps.size() + 1);
                    a.addProperty("BlacklistedAppIdentifier", app);
                    apps.add(a);
                }
                d = apps;
                break;
            case "ShiftReportDriverExistsOnVehicle":
                d = shiftExists(string(request, "deviceId"));
                break;
            case "ShiftReportDriverStart":
                d = shiftStart(string(request, "deviceId"), string(request, "shiftStartMileage"));
                break;
            case "ShiftReportDriverFinish":
                d = shiftFinish(string(request, "deviceId"), string(request, "shiftEndMileage"));
                break;
            default:
                JsonObject fault = new JsonObject();
                fault.addProperty("Message", "Unknown web method " + method + ".");
                fault.addProperty("ExceptionType", "System.InvalidOperationException");
                answer(exchange, 500, fault.toString());
                return;
        }
        JsonObject reply = new JsonObject();
        reply.add("d", d);
        answer(exchange, 200, reply.toString());
    }

    /** @return the payment data kept so far, by id */
    public Map<Integer, JsonObject> getPaymentData() {
        return mPaymentData;
    }

    /** @return the payment gateway results logged so far */
    public List<JsonObject> getPaymentGatewayLog() {
        return mGatewayLog;
    }

    /** @return the iPay gateway code of the unit, made up the first time it is asked for */
    public String getIPayGatewayCode(String unitId) {
        return mGatewayCodes.computeIfAbsent(String.valueOf(unitId), u -> java.util.UUID.randomUUID().toString().substring(0, 8).toUpperCase(Locale.ROOT));
    }

    /** For tests only: the ride was paid through the payment gateway. */
    public void setPaid(int idTarget) {
        mPaidRides.put(String.valueOf(idTarget), true);
    }

    /** A company the VAT-number search finds. */
    public void addCompany(String vatNumber, String name, String street, String post) {
        mCompanies.put(vatNumber, new String[]{name, street, post});
    }

    /** A driver category of the company, unchecked for every unit at first. */
    public void addCategory(int number, String name) {
        mCategories.put(number, name);
    }

    /** @return the numbers of the unit's checked categories */
    public Set<Integer> getCheckedCategories(String unitId) {
        return mUnitCategories.computeIfAbsent(unitId, u -> ConcurrentHashMap.newKeySet());
    }

    /** A dispatch type; every unit receives it until it opts out (where a driver may). */
    public void addDispatchType(int id, String title, boolean driverMayOptOut) {
        mDispatchTypes.put(id, new String[]{title, String.valueOf(driverMayOptOut)});
    }

    /** @return whether the unit opted out of the dispatch type */
    public boolean isOptedOut(String unitId, int dispatchTypeId) {
        return mOptedOut.getOrDefault(unitId, Set.of()).contains(dispatchTypeId);
    }

    /** An app (its package name) that must not run beside the app. */
    public void addBlacklistedApp(String packageName) {
        mBlacklistedApps.add(packageName);
    }

    private JsonArray categories(String unitId) {
        JsonArray list = new JsonArray();
        for (Map.Entry<Integer, String> c : mCategories.entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("CategoryNumber", c.getKey());
            o.addProperty("CategoryName", c.getValue());
            o.addProperty("IsCategoryChecked", getCheckedCategories(unitId).contains(c.getKey()));
            list.add(o);
        }
        return list;
    }

    private boolean updateCategories(String unitId, JsonArray categories) {
        Set<Integer> checked = getCheckedCategories(unitId);
        for (JsonElement e : categories) {
            int number = e.getAsJsonObject().get("CategoryNumber").getAsInt();
            if (!mCategories.containsKey(number)) continue;
            if (e.getAsJsonObject().get("IsCategoryChecked").getAsBoolean()) checked.add(number);
            else checked.remove(number);
        }
        return true;
    }

    private JsonArray dispatchTypes(String unitId) {
        JsonArray list = new JsonArray();
        for (Map.Entry<Integer, String[]> t : mDispatchTypes.entrySet()) {
            JsonObject o = new JsonObject();
            // the unit's own entry of a dispatch type
            o.addProperty("IdDriverDispatchType", (unitId + "/" + t.getKey()).hashCode() & 0x7fffffff);
            o.addProperty("IdDriver", unitId != null && unitId.matches("\\d+") ? Integer.parseInt(unitId) : 0);
            o.addProperty("IdDispatchType", t.getKey());
            o.addProperty("OptedOut", isOptedOut(unitId, t.getKey()));
            JsonObject type = new JsonObject();
            type.addProperty("Title", t.getValue()[0]);
            type.addProperty("DriverMayOptOut", Boolean.parseBoolean(t.getValue()[1]));
            o.add("DispatchType", type);
            list.add(o);
        }
        return list;
    }

    private boolean changeDispatchType(String unitId, int dispatchTypeId, boolean optedOut) {
        String[] type = mDispatchTypes.get(dispatchTypeId);
        if (unitId == null || type == null || !Boolean.parseBoolean(type[1])) return false;
        Set<Integer> out = mOptedOut.computeIfAbsent(unitId, u -> ConcurrentHashMap.newKeySet());
        if (optedOut) out.add(dispatchTypeId);
        else out.remove(dispatchTypeId);
        return true;
    }

    private synchronized int savePaymentData(JsonObject data) {
        int id = mNextPaymentDataId++;
        mPaymentData.put(id, data);
        return id;
    }

    private JsonElement company(String vatNumber) {
        String[] company = vatNumber == null ? null : mCompanies.get(vatNumber);
        if (company == null) return com.google.gson.JsonNull.INSTANCE;
        JsonObject d = new JsonObject();
        d.addProperty("CompanyName", company[0]);
        d.addProperty("Street", company[1]);
        d.addProperty("Post", company[2]);
        return d;
    }

    private JsonObject shiftExists(String device) {
        Shift shift = mOpenShifts.get(device);
        JsonObject d = new JsonObject();
        d.addProperty("ShiftExists", shift != null);
        d.addProperty("PreviousShiftEndKm", mLastEndMileage.getOrDefault(device, 0.0));
        d.addProperty("ActiveShiftStartKm", shift != null ? shift.startMileage : 0);
        d.addProperty("DriverName", "");
        String unit = stubs.dispatch.DispatchServer.lastUnit(device);
        d.addProperty("VehicleNumber", unit != null && unit.matches("\\d+") ? Integer.parseInt(unit) : 0);
        d.addProperty("ActiveShiftStartDateTime", shift != null ? shift.startTime : "");
        return d;
    }

    private synchronized JsonObject shiftStart(String device, String mileage) {
        Double km = number(mileage);
        if (mOpenShifts.containsKey(device)) return audit("A shift is already open on this vehicle.");
        if (km == null) return audit("The mileage is not a number.");
        if (km < mLastEndMileage.getOrDefault(device, 0.0)) return audit("The mileage is lower than at the end of the last shift.");
        Shift shift = new Shift();
        shift.startMileage = km;
        shift.startTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK).format(new Date());
        mOpenShifts.put(device, shift);
        return audit(null);
    }

    private synchronized JsonObject shiftFinish(String device, String mileage) {
        Double km = number(mileage);
        Shift shift = mOpenShifts.get(device);
        if (shift == null) return audit("No shift is open on this vehicle.");
        if (km == null) return audit("The mileage is not a number.");
        if (km < shift.startMileage) return audit("The mileage is lower than at the start of the shift.");
        mOpenShifts.remove(device);
        mLastEndMileage.put(device, km);
        return audit(null);
    }

    private static JsonObject audit(String error) {
        JsonObject d = new JsonObject();
        d.addProperty("AuditSuccess", error == null);
        d.addProperty("ErrorMessage", error == null ? "" : error);
        return d;
    }

    private static Double number(String text) {
        try {
            return Double.valueOf(text.trim().replace(',', '.'));
        } catch (NumberFormatException | NullPointerException e) {
            return null;
        }
    }

    private static String string(JsonObject request, String name) {
        return request.has(name) && !request.get(name).isJsonNull() ? request.get(name).getAsString() : null;
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        answer(exchange, status, "application/json; charset=utf-8", body);
    }

    private static void answer(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
