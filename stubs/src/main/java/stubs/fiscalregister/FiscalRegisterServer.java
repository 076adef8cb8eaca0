/*
 * Stand-in for the taxi company's fiscal-register server (FiscalRegisterService.svc), which can't
 * be reached from here. A small HTTP server on 127.0.0.1 answering the JSON calls
 * POST /FiscalRegisterService.svc/<Op> with {"<Op>Result": {...}}. It registers any device as one
 * register of one test company (its signing certificate is furs/client.p12, the one the
 * tax-authority stand-in trusts), hands out the product and tax-rate lists, numbers invoices and
 * order forms (each kind from 1, per year), keeps every invoice with its ZOI and EOR, counts
 * duplicates and daily reports, and accepts invoices that were issued offline.
 */
package stubs.fiscalregister;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Every request body is parsed as JSON, and the value of its first property is taken as the
 * request; the calls are handled one at a time under the object's lock, and every answer is
 * wrapped in "<Op>Result". The answers are largely fixed: RegisterRequest gives any device the
 * same company, premise, register, certificate and tax rates, copying only OperatorID and IMEI
 * from the request. ValidateBusinessPremise returns an empty result without checking anything.
 * InvoiceValidation stores whatever ZOI and EOR it is sent, without checking them. Every invoice
 * is kept only in memory.
 */
public class FiscalRegisterServer {

    public static final String PATH = "/FiscalRegisterService.svc/";
    public static final String LEGAL_ENTITY_VAT_NUMBER = "12345678";
    public static final String OPERATOR_VAT_NUMBER = "87654321";
    public static final String BUSINESS_PREMISE_ID = "PP1";
    public static final String ELECTRONIC_DEVICE_ID = "EN1";
    private static final int ID_LEGAL_ENTITY = 1;
    private static final int ID_BUSINESS_PREMISE = 1;
    private static final int ID_REGISTER = 1;

    private static FiscalRegisterServer sStarted;

    private final HttpServer mServer;
    private final byte[] mCertificate;
    private final List<JsonObject> mInvoices = new ArrayList<>();
    private int mNextIdInvoice = 1;
    private int mDailyReportNumber = 0;
    private long mDailyReportReset = 0;
    private volatile boolean mAnswering = true;

    /**
     * @param port the port on 127.0.0.1, 0 for any free one
     */
    public FiscalRegisterServer(int port) throws IOException {
        try (InputStream in = FiscalRegisterServer.class.getClassLoader().getResourceAsStream("furs/client.p12")) {
            mCertificate = in.readAllBytes();
        }
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext(PATH, this::handle);
        mServer.start();
    }

    /** Starts one server on 127.0.0.1:${fiscalregister.port} (default 18402). */
    public static synchronized void start() throws IOException {
        if (sStarted != null) return;
        sStarted = new FiscalRegisterServer(Integer.getInteger("fiscalregister.port", 18402));
        System.out.println("Fiscal-register stand-in at " + sStarted.getUrl());
    }

    public void stop() {
        mServer.stop(0);
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /** @return the address the app's fiscal_register_host takes, ending in "/" */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    /** While false, every call gets HTTP 503, as when the server is down. */
    public void setAnswering(boolean answering) {
        mAnswering = answering;
    }

    /** @return the invoices and order forms kept so far, in the order they came */
    public synchronized List<JsonObject> getInvoices() {
        return new ArrayList<>(mInvoices);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK).format(new Date());
    }

    private static int year() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    private static boolean isOrderForm(JsonObject invoice) {
        int paymentType = invoice.get("PaymentType").getAsInt();
        return paymentType == 1 || paymentType == 5;
    }

    private static String text(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? "null" : e.getAsString();
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (!mAnswering) {
            answer(exchange, 503, "Service unavailable");
            return;
        }
        String op = exchange.getRequestURI().getPath().substring(PATH.length());
        JsonObject request;
        try {
            JsonObject body = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            request = body.entrySet().iterator().next().getValue().getAsJsonObject();
        } catch (RuntimeException e) {
            answer(exchange, 400, "Bad request");
            return;
        }
        JsonElement result;
        synchronized (this) {
            switch (op) {
                case "RegisterRequest": result = register(request); break;
                case "ProductListRequest": result = products(); break;
                case "InvoiceRequest": result = invoice(request); break;
                case "InvoiceValidation": result = validation(request); break;
                case "InvoiceDuplicateRequest": result = duplicate(request); break;
                case "DailyStatisticsRequest": result = dailyStatistics(request); break;
                case "DailyStatisticsResetRequest": result = dailyStatisticsReset(); break;
                case "ValidateBusinessPremise": result = new JsonObject(); break;
                case "OfflineInvoiceRequest": result = offlineInvoice(request); break;
                case "SelectedInvoiceDuplicateDataRequest": result = selectedInvoice(request); break;
                case "LastInvoiceAndOrderFormRequest": result = lastInvoices(); break;
                default:
                    answer(exchange, 404, "Not found");
                    return;
            }
        }
        JsonObject response = new JsonObject();
        response.add(op + "Result", result);
        answer(exchange, 200, response.toString());
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject register(JsonObject request) {
        JsonObject r = new JsonObject();
        r.addProperty("OperatorVATNumber", OPERATOR_VAT_NUMBER);
        r.addProperty("OperatorTitle", "Driver " + text(request, "OperatorID"));
        r.addProperty("Message", "");
        r.addProperty("IMEI", text(request, "IMEI"));
        r.addProperty("LegalEntityTitle", "Test Taxi d.o.o.");
        r.addProperty("LegalEntityAddress", "Test street 1");
        r.addProperty("LegalEntityPost", "1000 Ljubljana");
        r.addProperty("LegalEntityVATNumber", LEGAL_ENTITY_VAT_NUMBER);
        r.addProperty("NumberingStructure", "B");
        r.addProperty("IdBusinessPremise", ID_BUSINESS_PREMISE);
        r.addProperty("BusinessPremiseID", BUSINESS_PREMISE_ID);
        r.addProperty("IsBusinessPremiseValidated", true);
        r.addProperty("ElectronicDeviceID", ELECTRONIC_DEVICE_ID);
        r.addProperty("LegalEntityTaxableEntity", true);
        r.addProperty("LegalEntityTaxableEntityTaxRate", "9.50");
        r.addProperty("Certificate", Base64.getEncoder().encodeToString(mCertificate));
        r.addProperty("CertificatePassword", "company");
        r.addProperty("CertificateAlias", "company");
        r.addProperty("LegalEntityPhoneNumber", "+386 1 000 00 00");
        r.addProperty("LegalEntityUseHALEPrintingHeader", false);
        r.addProperty("IsForeignOperator", false);
        JsonArray rates = new JsonArray();
        String[] values = {"9.50", "22.00"};
        for (int i = 0; i < values.length; i++) {
            JsonObject rate = new JsonObject();
            rate.addProperty("IdTaxRate", i + 1);
            rate.addProperty("TaxRateValue", values[i]);
            rate.addProperty("IsDefault", i == 0);
            rates.add(rate);
        }
        r.add("TaxRateList", rates);
        return r;
    }

    /**
     * Start fare, kilometre and minute of tariffs 1 and 2, three products each: the invoice dialog
     * takes tariff t's from positions 3t-3 to 3t-1 (tariffs 3 and 4 fall back to tariff 1).
     */
    private JsonObject products() {
        JsonArray products = new JsonArray();
        String[][] list = {{"Start", "2.00"}, {"Km", "1.20"}, {"Min", "0.30"}, {"Start T2", "2.40"}, {"Km T2", "1.44"}, {"Min T2", "0.36"}};
        for (int i = 0; i < list.length; i++) {
            JsonObject p = new JsonObject();
            p.addProperty("IdProduct", i + 1);
            p.addProperty("ProductTitle", list[i][0]);
            p.addProperty("Price", list[i][1]);
            products.add(p);
        }
        JsonObject r = new JsonObject();
        r.add("Products", products);
        return r;
    }

    /** The next number of the invoice's kind (invoice or order form) in the current year. */
    private int nextNumber(JsonObject invoice) {
        int number = 0;
        for (JsonObject i : mInvoices) {
            if (isOrderForm(i) == isOrderForm(invoice) && i.get("InvoiceYear").getAsInt() == year()) {
                number = Math.max(number, i.get("InvoiceNumber").getAsInt());
            }
        }
        return number + 1;
    }

    private JsonObject invoice(JsonObject request) {
        JsonObject invoice = request.deepCopy();
        invoice.addProperty("IdInvoice", mNextIdInvoice++);
        invoice.addProperty("InvoiceNumber", nextNumber(invoice));
        invoice.addProperty("InvoiceYear", year());
        invoice.addProperty("IssueDateTimeString", now());
        invoice.addProperty("IssueTime", System.currentTimeMillis());
        invoice.addProperty("ZOI", "");
        invoice.addProperty("EOR", "");
        invoice.addProperty("DuplicateConsecutiveNumber", 0);
        mInvoices.add(invoice);
        JsonObject r = new JsonObject();
        r.addProperty("IdInvoice", invoice.get("IdInvoice").getAsInt());
        r.addProperty("InvoiceNumber", invoice.get("InvoiceNumber").getAsInt());
        r.addProperty("InvoiceYear", year());
        r.addProperty("IssueDateTime", invoice.get("IssueDateTimeString").getAsString());
        r.addProperty("ZOI", "");
        return r;
    }

    private JsonObject find(int idInvoice) {
        for (JsonObject i : mInvoices) {
            if (i.get("IdInvoice").getAsInt() == idInvoice) return i;
        }
        return null;
    }

    private JsonObject validation(JsonObject request) {
        JsonObject invoice = find(request.get("IdInvoice").getAsInt());
        if (invoice != null) {
            invoice.addProperty("ZOI", text(request, "ZOI"));
            invoice.addProperty("EOR", text(request, "EOR"));
        }
        return new JsonObject();
    }

    private JsonObject duplicate(JsonObject request) {
        JsonObject invoice = find(request.get("IdInvoice").getAsInt());
        JsonObject r = new JsonObject();
        JsonObject i = new JsonObject();
        i.addProperty("IdInvoice", request.get("IdInvoice").getAsInt());
        int number = 0;
        if (invoice != null) {
            number = invoice.get("DuplicateConsecutiveNumber").getAsInt() + 1;
            invoice.addProperty("DuplicateConsecutiveNumber", number);
        }
        i.addProperty("DuplicateConsecutiveNumber", number);
        r.add("Invoice", i);
        return r;
    }

    /** An invoice as the daily statistics and the duplicate data list it. */
    private static JsonObject listed(JsonObject invoice) {
        JsonObject e = new JsonObject();
        for (String key : new String[]{"IdInvoice", "InvoiceYear", "InvoiceNumber"}) e.add(key, invoice.get(key));
        // an amount the device left out (no returns) counts as 0
        for (String key : new String[]{"Amount", "ReturnsAmount", "Value"}) e.addProperty(key, invoice.has(key) ? text(invoice, key) : "0");
        e.addProperty("IssueDateTimeString", text(invoice, "IssueDateTimeString"));
        JsonArray items = new JsonArray();
        JsonElement given = invoice.get("InvoiceItems");
        if (given != null && given.isJsonArray()) {
            for (JsonElement g : given.getAsJsonArray()) {
                JsonObject item = g.getAsJsonObject();
                JsonObject o = new JsonObject();
                for (String key : new String[]{"Price", "Amount", "Value", "Title"}) o.addProperty(key, text(item, key));
                o.add("InvoiceItemType", item.get("InvoiceItemType"));
                o.addProperty("TaxRate", item.has("TaxRate") && !item.get("TaxRate").isJsonNull() ? item.get("TaxRate").getAsString() : "0");
                items.add(o);
            }
        }
        e.add("InvoiceItems", items);
        for (String key : new String[]{"ZOI", "EOR"}) e.addProperty(key, text(invoice, key));
        e.add("DocumentType", invoice.get("DocumentType"));
        e.add("PaymentType", invoice.get("PaymentType"));
        for (String key : new String[]{"Address", "Title", "Post", "VAT", "OrderFormRemark"}) e.addProperty(key, text(invoice, key));
        if (invoice.has("ValueWithDiscount")) e.add("ValueWithDiscount", invoice.get("ValueWithDiscount"));
        return e;
    }

    /** The invoices of the last ForHours hours since the last daily report. */
    private JsonObject dailyStatistics(JsonObject request) {
        long since = Math.max(mDailyReportReset, System.currentTimeMillis() - request.get("ForHours").getAsLong() * 3600000L);
        JsonArray invoices = new JsonArray();
        for (JsonObject i : mInvoices) {
            if (i.get("IssueTime").getAsLong() >= since) invoices.add(listed(i));
        }
        JsonObject r = new JsonObject();
        r.addProperty("DailyReportConsecutiveNumber", mDailyReportNumber + 1);
        r.add("Invoices", invoices);
        return r;
    }

    private JsonObject dailyStatisticsReset() {
        mDailyReportNumber++;
        mDailyReportReset = System.currentTimeMillis() + 1;
        return new JsonObject();
    }

    /** Keeps an invoice numbered by the device while the server was out of reach. */
    private JsonElement offlineInvoice(JsonObject request) {
        JsonObject invoice = request.getAsJsonObject("Invoice").deepCopy();
        invoice.addProperty("IssueDateTimeString", text(request, "IssueDateTimeString"));
        invoice.addProperty("IssueTime", System.currentTimeMillis());
        invoice.addProperty("Offline", true);
        for (String key : new String[]{"CustomerVATNumber", "CustomerTitle", "CustomerAddress", "CustomerPost"}) {
            if (invoice.has(key)) invoice.add(key.substring("Customer".length()).replace("VATNumber", "VAT"), invoice.get(key));
        }
        // the device numbers its ids from its own kind; one taken by the other kind gets a new one
        if (find(invoice.get("IdInvoice").getAsInt()) != null) invoice.addProperty("IdInvoice", mNextIdInvoice);
        mNextIdInvoice = Math.max(mNextIdInvoice, invoice.get("IdInvoice").getAsInt() + 1);
        mInvoices.add(invoice);
        return new com.google.gson.JsonPrimitive(true);
    }

    private JsonObject selectedInvoice(JsonObject request) {
        JsonObject r = new JsonObject();
        for (JsonObject i : mInvoices) {
            if (text(i, "InvoiceNumber").equals(text(request, "InvoiceID"))
                    && i.get("DocumentType").getAsInt() == request.get("DocumentType").getAsInt()
                    && i.get("InvoiceYear").getAsInt() == request.get("InvoiceYear").getAsInt()) {
                JsonObject e = listed(i);
                JsonObject register = new JsonObject();
                register.addProperty("RegisterCode", ELECTRONIC_DEVICE_ID);
                JsonObject premise = new JsonObject();
                premise.addProperty("BusinessPremiseCode", BUSINESS_PREMISE_ID);
                register.add("BusinessPremise", premise);
                e.add("Register", register);
                r.addProperty("ErrorCode", 0);
                r.add("Invoice", e);
                return r;
            }
        }
        r.addProperty("ErrorCode", 1);
        return r;
    }

    /** The last invoice and the last order form, with the register's ids and the server's clock. */
    private JsonObject lastInvoices() {
        JsonArray list = new JsonArray();
        for (boolean orderForm : new boolean[]{false, true}) {
            JsonObject last = null;
            for (JsonObject i : mInvoices) {
                if (isOrderForm(i) == orderForm && (last == null || i.get("IdInvoice").getAsInt() > last.get("IdInvoice").getAsInt())) last = i;
            }
            if (last != null) {
                JsonObject e = new JsonObject();
                for (String key : new String[]{"IdInvoice", "InvoiceNumber", "InvoiceYear", "IssueDateTimeString", "PaymentType"}) e.add(key, last.get(key));
                list.add(e);
            }
        }
        JsonObject r = new JsonObject();
        r.add("InvoiceList", list);
        r.addProperty("CurrentServerDateTimeString", now());
        r.addProperty("IDLegalEntity", ID_LEGAL_ENTITY);
        r.addProperty("IDBusinessPremise", ID_BUSINESS_PREMISE);
        r.addProperty("IDRegister", ID_REGISTER);
        return r;
    }
}
