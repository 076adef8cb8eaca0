/*
 * Client for a remote fiscal register web service. Each public send method fills a small request
 * holder, posts its JSON to the host from NetCabSettings plus an operation path, reads the whole
 * reply and passes it to a matching response class that parses the "<Operation>Result" object.
 * Results are copied into Invoice or FiscalRegister objects or returned, and failures are printed
 * and reported as null or false rather than thrown. Several calls take a FiscalRegister, such as
 * the one sendFRRegisterRequest builds, and read its IMEI, operator VAT number, premise id or tax
 * settings. Shared state is limited to the static ErrorMessage and to Model, which receives the
 * tax rate list and the server time text.
 */
package android.taxi.fiscal;

import android.taxi.model.Model;
import android.taxi.util.NetCabSettings;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no instance fields, and each send method opens its own HttpURLConnection, so one instance
 * can serve any number of requests in turn. The request and response types are inner classes, so
 * they are created through an instance of this service.
 */
public class FiscalRegisterService
{
    /**
     * Only the register reply writes this. It is reset to null at the start of every
     * sendFRRegisterRequest and set from the reply's Message key when both the OperatorVATNumber
     * and OperatorTitle keys are present. Being static, it is shared by all instances.
     */
    public static String ErrorMessage = null;

    public FiscalRegisterService()
    {

    }

    /**
     * Posts the IMEI and operator ID and builds a FiscalRegister from the reply. Returns null when
     * the connection, the HTTP status or a number or Base64 conversion fails, or when the operator
     * title and VAT number both come back as JSON null. A reply missing a later key still yields a
     * register whose remaining fields keep their defaults.
     */
    public FiscalRegister sendFRRegisterRequest(String imei, String operatorID)
    {
        FRRegisterRequest frRegisterRequest = new FRRegisterRequest();
        frRegisterRequest.imei = imei;
        frRegisterRequest.operatorID = operatorID;

        // Cleared before the call, so afterwards it holds either this reply's Message or null.
        ErrorMessage = null;

        FiscalRegister fiscalRegister = new FiscalRegister();
        // Serialised before the try, so the body is ready before the connection is opened.
        String jsonBody = frRegisterRequest.getJsonPayload();

        try
        {
            // The operation path is appended as is to the configured host, so the host value must
            // end with its path separator. Every other send method builds its URL the same way.
            URL url = new URL(NetCabSettings.getFiscalRegisterHost() + "FiscalRegisterService.svc/RegisterRequest");
            HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
            // Output, headers, method and timeouts must all be set before connect().
            // HttpURLConnection rejects changes to them once connected.
            httpConn.setDoOutput(true);
            httpConn.setRequestProperty("Content-Type", "application/json");
            httpConn.setRequestMethod("POST");
            // Only this request bounds its waits, with 5000 ms to connect and 2000 ms per read.
            // The other send methods keep the connection defaults, under which a silent server can
            // block the calling thread indefinitely.
            httpConn.setConnectTimeout(5000);
            httpConn.setReadTimeout(2000);
            httpConn.connect();

            OutputStream os = httpConn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(jsonBody);
            // Closing the writer flushes the UTF-8 body to the server before the reply is
            // requested.
            writer.close();
            os.close();

            // getInputStream throws for an HTTP error status. That lands in the catch below and
            // yields null, the same as a network failure.
            BufferedReader in = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), "UTF-8"));
            String inputLine;
            StringBuilder sb = new StringBuilder("");
            // readLine drops line breaks, so a multi-line reply is joined into one string.
            // Whitespace between JSON tokens is optional, so parsing still works.
            while ((inputLine = in.readLine()) != null) {sb.append(inputLine);}
            in.close();

            String fiscalJSONresponse = sb.toString();

            // The constructor swallows JSONException, so a missing key stops parsing at that key
            // and leaves the later fields at their defaults instead of failing here.
            FRRegisterResponse frRegisterResponse = new FRRegisterResponse(fiscalJSONresponse);

            fiscalRegister.IMEI = frRegisterResponse.imei;
            fiscalRegister.OperatorTitle = frRegisterResponse.operatorTitle;
            fiscalRegister.OperatorVATNumber = frRegisterResponse.operatorVATNumber;
            fiscalRegister.LegalEntityTitle = frRegisterResponse.legalEntityTitle;
            fiscalRegister.LegalEntityAddress = frRegisterResponse.legalEntityAddress;
            fiscalRegister.LegalEntityPost = frRegisterResponse.legalEntityPost;
            fiscalRegister.LegalEntityVATNumber = frRegisterResponse.legalEntityVATNumber;
            fiscalRegister.ElectronicDeviceID = frRegisterResponse.electronicDeviceID;
            fiscalRegister.IdBusinessPremise = frRegisterResponse.idBusinessPremise;
            fiscalRegister.BusinessPremiseID = frRegisterResponse.businessPremiseID;
            fiscalRegister.BusinessPremiseIsValidated = frRegisterResponse.businessPremiseIsValidated;
            fiscalRegister.NumberingStructure = frRegisterResponse.numberingStructure;
            fiscalRegister.LegalEntityTaxableEntity = frRegisterResponse.legalEntityTaxableEntity;
            fiscalRegister.LegalEntityTaxableEntityTaxRate = frRegisterResponse.legalEntityTaxableEntityTaxRate;
            fiscalRegister.CertificateBytes = frRegisterResponse.certificate;
            fiscalRegister.CertificatePassword = frRegisterResponse.certificatePassword;
            fiscalRegister.CertificateAlias = frRegisterResponse.certificateAlias;
            fiscalRegister.LastDetectedInvoice = frRegisterResponse.lastDetectedInvoice;
            fiscalRegister.PhoneNumber = frRegisterResponse.legalEntityPhoneNumber;
            fiscalRegister.UseHALEPrintingHeader = frRegisterResponse.useHALEPrintingHeader;
            fiscalRegister.IsForeignOperator = frRegisterResponse.isForeignOperator;
            // Runs on the copied certificate fields before the operator check below, so it is
            // called even when the method then returns null.
            fiscalRegister.InitializeCertificate();
            // Stored in Model before the operator check, so the list is replaced even when null is
            // returned. It is null if parsing stopped before TaxRateList.
            Model.setTaxRateList(frRegisterResponse.TaxRateList);

            // Android's org.json returns a JSON null from getString as the text "null", hence the
            // string comparison. For example, a reply with OperatorTitle and OperatorVATNumber
            // both null returns null. A null title with a real VAT number still returns the
            // register.
            if ("null".compareTo(frRegisterResponse.operatorTitle) == 0 || frRegisterResponse.operatorTitle == null)
            {
                if("null".compareTo(frRegisterResponse.operatorVATNumber) == 0)
                    return null;
                if(frRegisterResponse.operatorVATNumber == null)
                    return null;
            }

            return fiscalRegister;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Parses the register reply's RegisterRequestResult object. Fields are read top to bottom, and
     * the first missing or mistyped key ends parsing.
     */
    public class FRRegisterResponse
    {
        public String imei;
        String operatorTitle;
        String operatorVATNumber;
        String legalEntityTitle;
        String legalEntityAddress;
        String legalEntityPost;
        String legalEntityVATNumber;
        String numberingStructure;
        int idBusinessPremise;
        String businessPremiseID;
        boolean businessPremiseIsValidated;
        String electronicDeviceID;
        boolean legalEntityTaxableEntity;
        BigDecimal legalEntityTaxableEntityTaxRate;
        byte[] certificate;
        String certificatePassword;
        String certificateAlias;
        Invoice lastDetectedInvoice;
        String legalEntityPhoneNumber;
        /**
         * Stays true unless parsing reaches LegalEntityUseHALEPrintingHeader and reads false
         * there.
         */
        boolean useHALEPrintingHeader = true;
        boolean isForeignOperator;
        /**
         * Stays null if parsing ends before the TaxRateList key is read.
         */
        ArrayList<TaxRate> TaxRateList;

        FRRegisterResponse(String JSONPayload)
        {
            try
            {
                JSONObject jsonValue;
                jsonValue = new JSONObject(JSONPayload);
                JSONObject FRRegisterRequestJSONObject = jsonValue.getJSONObject("RegisterRequestResult");

                // getString throws on a missing key, so a reply without OperatorVATNumber or
                // OperatorTitle ends parsing before any field is set. When both are present,
                // Message must also exist, or parsing ends here too.
                if(FRRegisterRequestJSONObject.getString("OperatorVATNumber") != null)
                {
                    if(FRRegisterRequestJSONObject.getString("OperatorTitle") != null)
                        ErrorMessage = FRRegisterRequestJSONObject.getString("Message");
                }

                // Every getString below needs its key to exist. A JSON null arrives as the text
                // "null" rather than as a Java null.
                imei = FRRegisterRequestJSONObject.getString("IMEI");
                operatorVATNumber = FRRegisterRequestJSONObject.getString("OperatorVATNumber");
                operatorTitle = FRRegisterRequestJSONObject.getString("OperatorTitle");
                legalEntityTitle = FRRegisterRequestJSONObject.getString("LegalEntityTitle");
                legalEntityAddress = FRRegisterRequestJSONObject.getString("LegalEntityAddress");
                legalEntityPost = FRRegisterRequestJSONObject.getString("LegalEntityPost");
                legalEntityVATNumber = FRRegisterRequestJSONObject.getString("LegalEntityVATNumber");
                numberingStructure = FRRegisterRequestJSONObject.getString("NumberingStructure");
                // getInt also accepts a numeric string such as "12". A non-numeric value throws
                // JSONException and ends parsing.
                idBusinessPremise = FRRegisterRequestJSONObject.getInt("IdBusinessPremise");
                businessPremiseID = FRRegisterRequestJSONObject.getString("BusinessPremiseID");
                businessPremiseIsValidated = FRRegisterRequestJSONObject.getBoolean("IsBusinessPremiseValidated");
                electronicDeviceID = FRRegisterRequestJSONObject.getString("ElectronicDeviceID");
                legalEntityTaxableEntity = FRRegisterRequestJSONObject.getBoolean("LegalEntityTaxableEntity");
                // The rate arrives as text so BigDecimal keeps its exact decimal form, and "22.00"
                // keeps scale 2. Non-numeric text throws NumberFormatException, which this
                // constructor does not catch, so sendFRRegisterRequest's catch returns null.
                legalEntityTaxableEntityTaxRate = new BigDecimal(FRRegisterRequestJSONObject.getString("LegalEntityTaxableEntityTaxRate"));
                String certificateBase64 = FRRegisterRequestJSONObject.getString("Certificate");
                // Decodes the certificate text to raw bytes. Bad padding makes Base64.decode throw
                // IllegalArgumentException, which also escapes this constructor and makes the
                // register call return null.
                certificate = Base64.decode(certificateBase64, Base64.DEFAULT);
                certificatePassword = FRRegisterRequestJSONObject.getString("CertificatePassword");
                certificateAlias = FRRegisterRequestJSONObject.getString("CertificateAlias");
                legalEntityPhoneNumber = FRRegisterRequestJSONObject.getString("LegalEntityPhoneNumber");
                useHALEPrintingHeader = FRRegisterRequestJSONObject.getBoolean("LegalEntityUseHALEPrintingHeader");
                isForeignOperator = FRRegisterRequestJSONObject.getBoolean("IsForeignOperator");

                // The list is created only once this key is found. Entries are added in reply
                // order, so an empty array gives an empty list, and a bad entry stops the loop but
                // keeps the entries already added.
                JSONArray jsonArray = FRRegisterRequestJSONObject.getJSONArray("TaxRateList");
                TaxRateList = new ArrayList<TaxRate>();
                for(int i=0; i<jsonArray.length(); i++)
                {
                    JSONObject tempInvoiceJSON = jsonArray.getJSONObject(i);
                    TaxRate taxRate = new TaxRate();
                    taxRate.IdTaxRate = tempInvoiceJSON.getInt("IdTaxRate");
                    // TaxRateValue is parsed from text. A non-numeric value escapes the
                    // constructor as NumberFormatException.
                    taxRate.TaxRateValue = new BigDecimal(tempInvoiceJSON.getString("TaxRateValue"));
                    taxRate.IsDefault = tempInvoiceJSON.getBoolean("IsDefault");
                    TaxRateList.add(taxRate);
                }

            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Serialises as an object whose single key FRRegisterRequest holds IMEI and OperatorID.
     */
    public class FRRegisterRequest
    {
        public String imei;
        String operatorID;

        /**
         * Returns an empty string if building the JSON throws, and the caller still posts that
         * empty body. Every other getJsonPayload in this class follows the same pattern.
         */
        String getJsonPayload()
        {
            String jsonString = "";
            JSONObject jsonObject = new JSONObject();
            JSONObject jsonObjectDatta = new JSONObject();

            try
            {
                jsonObjectDatta.put("IMEI", imei);
                jsonObjectDatta.put("OperatorID", operatorID);
                jsonObject.put("FRRegisterRequest", jsonObjectDatta);
                jsonString = jsonObject.toString();
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            return jsonString;
        }
    }

    /**
     * Returns the parsed product list, or null on a network, HTTP or number-format failure. A
     * reply that fails JSON parsing gives null if ProductListRequestResult is missing, or a list
     * cut short at the first bad entry.
     */
    public ArrayList<Product> sendFRProductListRequest(String imei)
    {
        FRProductListRequest frProductListRequest = new FRProductListRequest();
        frProductListRequest.imei = imei;

        String jsonBody = frProductListRequest.getJsonPayload();

        try
        {
            URL url = new URL(NetCabSettings.getFiscalRegisterHost() + "FiscalRegisterService.svc/ProductListRequest");
            HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setDoOutput(true);
            httpConn.setRequestProperty("Content-Type", "application/json");
            httpConn.setRequestMethod("POST");
            // No timeouts are set here, so connect and read use HttpURLConnection's defaults.
            httpConn.connect();

            OutputStream os = httpConn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(jsonBody);
            writer.close();
            os.close();

            BufferedReader in = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), "UTF-8"));
            String inputLine;
            StringBuilder sb = new StringBuilder("");
            while ((inputLine = in.readLine()) != null) {sb.append(inputLine);}
            in.close();

            String fiscalJSONresponse = sb.toString();

            FRProductListResponse frProductListResponse = new FRProductListResponse(fiscalJSONresponse);
            // May be null or partial even though no exception reached this method, because the
            // response constructor swallows JSONException.
            return frProductListResponse.products;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Parses ProductListRequestResult.Products into Product objects in reply order.
     */
    public class FRProductListResponse
    {
        ArrayList <Product> products;

        FRProductListResponse(String JSONPayload)
        {
            try
            {
                JSONObject jsonObject = new JSONObject(JSONPayload);
                JSONObject frProductListRequestResultJSONObject = jsonObject.getJSONObject("ProductListRequestResult");

                // Created only after the result object is found, so products stays null when it is
                // absent.
                products = new ArrayList<Product>();
                JSONArray productsJSONObject = frProductListRequestResultJSONObject.getJSONArray("Products");
                for (int i=0; i<productsJSONObject.length(); i++)
                {
                    JSONObject e = productsJSONObject.getJSONObject(i);
                    Product product = new Product();
                    product.idProduct = e.getInt("IdProduct");
                    product.productTitle = e.getString("ProductTitle");
                    // Price is parsed from text to keep exact decimals, so "2.50" keeps scale 2. A
                    // non-numeric price escapes as NumberFormatException and makes the send method
                    // return null.
                    product.price = new BigDecimal(e.getString("Price"));
                    products.add(product);
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Serialises as an object whose single key FRProductListRequest holds the IMEI.
     */
    public class FRProductListRequest
    {
        public String imei;

        String getJsonPayload()
        {
            String jsonString = "";
            JSONObject jsonObject = new JSONObject();
            JSONObject jsonObjectDatta = new JSONObject();

            try
            {
                jsonObjectDatta.put("IMEI", imei);
                jsonObject.put("FRProductListRequest", jsonObjectDatta);
                jsonString = jsonObject.toString();
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            return jsonString;
        }
    }

    /**
     * Sends the invoice with the register's IMEI and operator VAT number. On success it writes the
     * server's invoice id, number, year, issue time and ZOI back into inv. Returns true only when
     * the post and full parsing of the reply succeed. On false, inv is unchanged, because the copy
     * happens only after parsing.
     */
    public boolean sendFRInvoiceRequest(Invoice inv, FiscalRegister fr)
    {
        FRInvoiceRequest frInvoiceRequest = new FRInvoiceRequest();
        frInvoiceRequest.imei = fr.IMEI;
        frInvoiceRequest.amount = inv.amount;
        frInvoiceRequest.returnsAmount = inv.returnsAmount;
        frInvoiceRequest.value = inv.value;
        frInvoiceRequest.operatorVATNumber = fr.OperatorVATNumber;
        frInvoiceRequest.items = inv.items;
        // Document and payment types come from Invoice's getters here, while the offline request
        // reads the documentType and paymentType fields directly.
        frInvoiceRequest.documentType = inv.getDocumentType();
        frInvoiceRequest.paymentType = inv.getPaymentType();
        frInvoiceRequest.customerAddress = inv.customerAddress;
        frInvoiceRequest.customerPost = inv.customerPost;
        frInvoiceRequest.customerTitle = inv.customerTitle;
        frInvoiceRequest.customerVATNumber = inv.customerVATNumber;
        frInvoiceRequest.orderFormRemark = inv.orderFormRemark;
        // Replaces the request's default of -1 with the invoice's discounted amount.
        frInvoiceRequest.discountedValue = inv.getAmountWithDiscount();

        String jsonBody = frInvoiceRequest.getJsonPayload();

        try
        {
            URL url = new URL(NetCabSettings.getFiscalRegisterHost() + "FiscalRegisterService.svc/InvoiceRequest");
            HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setDoOutput(true);
            httpConn.setRequestProperty("Content-Type", "application/json");
            httpConn.setRequestMethod("POST");
            httpConn.connect();

            OutputStream os = httpConn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(jsonBody);
            writer.close();
            os.close();

            BufferedReader in = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), "UTF-8"));
            String inputLine;
            StringBuilder sb = new StringBuilder("");
            while ((inputLine = in.readLine()) != null) {sb.append(inputLine);}
            in.close();

            String fiscalJSONresponse = sb.toString();

            // Throws on any parse failure, so control skips the copy below and reaches the catch,
            // returning false.
            FRInvoiceResponse frInvoiceResponse = new FRInvoiceResponse(fiscalJSONresponse);

            // Reached only when every field of the reply was parsed, so inv never receives a
            // partial result.
            inv.idInvoice = frInvoiceResponse.idInvoice;
            inv.invoiceNumber = frInvoiceResponse.invoiceNumber;
            inv.invoiceYear = frInvoiceResponse.invoiceYear;
            inv.issueDateTime = frInvoiceResponse.issueDateTime;
            // The server's ZOI replaces whatever value inv held before the call.
            inv.zoi = frInvoiceResponse.serverZOI;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Holds the parsed InvoiceRequestResult. Unlike the other response classes, failures here are
     * not swallowed.
     */
    public class FRInvoiceResponse
    {
        int idInvoice;
        public int invoiceNumber;
        int invoiceYear;
        public Calendar issueDateTime;
        String serverZOI;

        /**
         * Any exception, including a missing key or a bad date, is printed and rethrown, so
         * sendFRInvoiceRequest returns false.
         */
        FRInvoiceResponse(String JSONPayload)
        {
            try
            {
                JSONObject jsonObject = new JSONObject(JSONPayload);
                JSONObject responseJsonObject = jsonObject.getJSONObject("InvoiceRequestResult");
                idInvoice = responseJsonObject.getInt("IdInvoice");
                invoiceNumber = responseJsonObject.getInt("InvoiceNumber");
                invoiceYear = responseJsonObject.getInt("InvoiceYear");

                // Calendar.getInstance supplies the device's calendar and time zone. setTime then
                // replaces its current time with the parsed issue time.
                issueDateTime = Calendar.getInstance();
                // The text must match the pattern exactly, as in 2000-01-31 13:05:00. Locale.UK
                // keeps parsing independent of the device locale, and the time is read in the
                // device's default time zone.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK);
                issueDateTime.setTime(formatter.parse(responseJsonObject.getString("IssueDateTime")));

                serverZOI = responseJsonObject.getString("ZOI");
            }
            catch (Exception e)
            {
                e.printStackTrace();
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Request for an online invoice. Customer data goes out under the short keys VAT, Title,
     * Address and Post, and each item carries its own tax rate.
     */
    public class FRInvoiceRequest
    {
        public String imei;
        public BigDecimal amount;
        BigDecimal returnsAmount;
        public BigDecimal value;
        String operatorVATNumber;
        int documentType;
        public int paymentType;
        String customerVATNumber;
        String customerTitle;
        String customerAddress;
        String customerPost;
        String orderFormRemark;
        /**
         * -1 matches the fallback that FRDailyStatisticsResponse reads back when ValueWithDiscount
         * is missing. sendFRInvoiceRequest always overwrites it.
         */
        double discountedValue = -1;

        public ArrayList <InvoiceItem> items;

        String getJsonPayload()
        {
            String jsonString = "";

            JSONObject jsonObject = new JSONObject();
            JSONObject jsonObjectDatta = new JSONObject();

            JSONArray invoiceItems = new JSONArray();

            try
            {
                jsonObjectDatta.put("IMEI", imei);
                // BigDecimal values are stored as JSON numbers, so the server receives them with
                // their scale, for example 12.50 rather than 12.5.
                jsonObjectDatta.put("Amount", amount);
                jsonObjectDatta.put("ReturnsAmount", returnsAmount);
                jsonObjectDatta.put("Value", value);
                jsonObjectDatta.put("OperatorVATNumber", operatorVATNumber);
                jsonObjectDatta.put("DocumentType", documentType);
                jsonObjectDatta.put("PaymentType", paymentType);
                // These short keys are the same ones that FRDailyStatisticsResponse and
                // FRSelectedInvoiceDuplicateDataResponse read back.
                jsonObjectDatta.put("VAT", customerVATNumber);
                jsonObjectDatta.put("Title", customerTitle);
                jsonObjectDatta.put("Address", customerAddress);
                jsonObjectDatta.put("Post", customerPost);
                jsonObjectDatta.put("OrderFormRemark", orderFormRemark);
                jsonObjectDatta.put("ValueWithDiscount", discountedValue);

                // Items keep their list order in the array. items must be non-null, because its
                // size is read here.
                for (int i = 0; i < items.size(); i++)
                {
                    InvoiceItem item = items.get(i);
                    JSONObject invoiceItem = new JSONObject();
                    invoiceItem.put("Title", item.title);
                    invoiceItem.put("Price", item.price);
                    invoiceItem.put("Amount", item.amount);
                    invoiceItem.put("Value", item.value);
                    invoiceItem.put("InvoiceItemType", item.invoiceItemType);
                    // The per-item tax rate is sent as stored. No tax totals are computed for this
                    // request.
                    invoiceItem.put("TaxRate", item.taxRate);
                    invoiceItems.put(i, invoiceItem);
                }
                jsonObjectDatta.put("InvoiceItems", invoiceItems);
                jsonObject.put("FRInvoiceRequest", jsonObjectDatta);
                jsonString = jsonObject.toString();
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            return jsonString;
        }
    }

    /**
     * Reports the invoice's id, ZOI and EOR to the server. Nothing is returned, and every failure
     * is only printed, so callers cannot tell whether the server accepted it.
     */
    public void sendFRInvoiceValidation(Invoice inv)
    {
        FRInvoiceValidation frInvoiceValidation = new FRInvoiceValidation();
        frInvoiceValidation.idInvoice = inv.idInvoice;
        frInvoiceValidation.zoi = inv.zoi;
        // EOR must already be set on inv; it is sent as it stands, with no check that it is
        // present.
        frInvoiceValidation.eor = inv.eor;

        String jsonBody = frInvoiceValidation.getJsonPayload();

        try
        {
            URL url = new URL(NetCabSettings.getFiscalRegisterHost() + "FiscalRegisterService.svc/InvoiceValidation");
            HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setDoOutput(true);
            httpConn.setRequestProperty("Content-Type", "application/json");
            httpConn.setRequestMethod("POST");
            httpConn.connect();

            OutputStream os = httpConn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(jsonBody);
            writer.close();
            os.close();

            BufferedReader in = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), "UTF-8"));
            // The reply is drained and discarded. Requesting the input stream is still what turns
            // an HTTP error status into an exception here.
            while (in.readLine() != null) {}
            in.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Serialises as an object whose single key FRInvoiceValidation holds IdInvoice, ZOI and EOR.
     */
    public class FRInvoiceValidation
    {
        int idInvoice;
        public String zoi;
        public String eor;

        String getJsonPayload()
        {
            String jsonString = "";
            JSONObject jsonObject = new JSONObject();
            JSONObject jsonObjectDatta = new JSONObject();

            try
            {
                jsonObjectDatta.put("IdInvoice", idInvoice);
                jsonObjectDatta.put("ZOI", zoi);
                jsonObjectDatta.put("EOR", eor);
                jsonObject.put("FRInvoiceValidation", jsonObjectDatta);
                jsonString = jsonObject.toString();
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            return jsonString;
        }
    }

    /**
     * Asks the server for a duplicate number for inv's invoice id and stores it in inv. Returns
     * false only for network, HTTP or stream errors. Because the response constructor swallows
     * JSONException, a malformed reply still returns true and sets duplicateConsecutiveNumber to
     * 0.
     */
    public boolean sendFRInvoiceDuplicateRequest(Invoice inv)
    {
        FRInvoiceDuplicateRequest frInvoiceDuplicateRequest = new FRInvoiceDuplicateRequest();
        frInvoiceDuplicateRequest.idInvoice = inv.idInvoice;

        String jsonBody = frInvoiceDuplicateRequest.getJsonPayload();

        try
        {
            URL url = new URL(NetCabSettings.getFiscalRegisterHost() + "FiscalRegisterService.svc/InvoiceDuplicateRequest");
            HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setDoOutput(true);
            httpConn.setRequestProperty("Content-Type", "application/json");
            httpConn.setRequestMethod("POST");
            httpConn.connect();

            OutputStream os = httpConn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(jsonBody);
            writer.close();
            os.close();

            BufferedReader in = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), "UTF-8"));
            String inputLine;
            StringBuilder sb = new StringBuilder("");
            while ((inputLine = in.readLine()) != null) {sb.append(inputLine);}
            in.close();

            String fiscalJSONresponse = sb.toString();

            FRInvoiceDuplicateResponse  frInvoiceDuplicateResponse = new FRInvoiceDuplicateResponse(fiscalJSONresponse);

            // Written even when parsing failed, in which case the value is the int default 0.
            inv.duplicateConsecutiveNumber = frInvoiceDuplicateResponse.duplicateConsecutiveNumber;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Reads the Invoice object nested inside InvoiceDuplicateRequestResult. Both ints stay 0 if
     * any key along that path is missing.
     */
    public class FRInvoiceDuplicateResponse
    {
        int idInvoice;
        int duplicateConsecutiveNumber;

        FRInvoiceDuplicateResponse(String JSONPayload)
        {
            try
            {
                JSONObject jsonObject = new JSONObject(JSONPayload);
                JSONObject responseJsonObject = jsonObject.getJSONObject("InvoiceDuplicateRequestResult");
                JSONObject invoiceJsonObject = responseJsonObject.getJSONObject("Invoice");
                idInvoice = invoiceJsonObject.getInt("IdInvoice");
                duplicateConsecutiveNumber = invoiceJsonObject.getInt("DuplicateConsecutiveNumber");
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Serialises as an object whose single key FRInvoiceDuplicateRequest holds IdInvoice.
     */
    public class FRInvoiceDuplicateRequest
    {
        int idInvoice;

        String getJsonPayload()
        {
            String jsonString = "";

            JSONObject jsonObject = new JSONObject();
            JSONObject jsonObjectDatta = new JSONObject();

            try
            {
                jsonObjectDatta.put("IdInvoice", idInvoice);
                jsonObject.put("FRInvoiceDuplicateRequest", jsonObjectDatta);
                jsonString = jsonObject.toString();
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            return jsonString;
        }
    }

    /**
     * Requests the register's invoices, sending forLastHours under the key ForHours. Returns null
     * only on network, HTTP or stream errors. A reply that fails to parse still yields a response
     * holding the invoices read before the failure. fr supplies the tax settings used to build
     * each invoice's tax item.
     */
    public FRDailyStatisticsResponse sendFRDailyStatisticsRequest(FiscalRegister fr, int forLastHours)
    {
        FRDailyStatisticsRequest frDailyStatisticsRequest = new FRDailyStatisticsRequest();
        frDailyStatisticsRequest.imei = fr.IMEI;
        frDailyStatisticsRequest.forLastHours = forLastHours;

        String jsonBody = frDailyStatisticsRequest.getJsonPayload();

        try
        {
            URL url = new URL(NetCabSettings.getFiscalRegisterHost() + "FiscalRegisterService.svc/DailyStatisticsRequest");
            HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setDoOutput(true);
            httpConn.setRequestProperty("Content-Type", "application/json");
            httpConn.setRequestMethod("POST");
            httpConn.connect();

            OutputStream os = httpConn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(jsonBody);
            writer.close();
            os.close();

            BufferedReader in = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), "UTF-8"));
            String inputLine;
            StringBuilder sb = new StringBuilder("");
            while ((inputLine = in.readLine()) != null) {sb.append(inputLine);}
            in.close();

            String fiscalJSONresponse = sb.toString();

            FRDailyStatisticsResponse frDailyStatisticsResponse = new FRDailyStatisticsResponse(fiscalJSONresponse, fr);
            return frDailyStatisticsResponse;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * dailyReportConsecutiveNumber stays 0 if the reply lacks DailyStatisticsRequestResult or its
     * number.
     */
    public class FRDailyStatisticsResponse
    {
        public int dailyReportConsecutiveNumber;
        public ArrayList <Invoice> invoices;

        FRDailyStatisticsResponse(String JSONPayload, FiscalRegister fr)
        {
            try
            {
                // Created before any parsing, so callers get an empty list rather than null when
                // the reply cannot be read.
                invoices = new ArrayList<Invoice>();

                JSONObject jsonObject = new JSONObject(JSONPayload);
                JSONObject frDailyStatisticsRequestResult = jsonObject.getJSONObject("DailyStatisticsRequestResult");
                dailyReportConsecutiveNumber = frDailyStatisticsRequestResult.getInt("DailyReportConsecutiveNumber");

                JSONArray invoicesArray = frDailyStatisticsRequestResult.getJSONArray("Invoices");
                // An invoice is added only after all its fields are read, so a failing entry is
                // dropped and ends the loop. Entries before it are kept, and entries after it are
                // not read.
                for (int i = 0; i < invoicesArray.length(); i++)
                {
                    JSONObject e = invoicesArray.getJSONObject(i);
                    Invoice inv = new Invoice();

                    inv.idInvoice = e.getInt("IdInvoice");
                    inv.invoiceYear = e.getInt("InvoiceYear");
                    inv.invoiceNumber = e.getInt("InvoiceNumber");
                    // Amounts are parsed from text to keep exact decimal values. A non-numeric
                    // string ends the loop through the broader catch below.
                    inv.amount = new BigDecimal(e.getString("Amount"));
                    inv.returnsAmount = new BigDecimal(e.getString("ReturnsAmount"));
                    inv.value = new BigDecimal(e.getString("Value"));

                    inv.issueDateTime = Calendar.getInstance();
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK);
                    // The date is read from IssueDateTimeString, not from IssueDateTime as in the
                    // online invoice reply. It uses the same pattern, locale and device time zone.
                    inv.issueDateTime.setTime(formatter.parse(e.getString("IssueDateTimeString")));

                    // A fresh list replaces whatever new Invoice() set up, and is filled in reply
                    // order.
                    inv.items = new ArrayList <InvoiceItem> ();

                    JSONArray invoiceItemsArray = e.getJSONArray("InvoiceItems");
                    for (int j = 0; j < invoiceItemsArray.length(); j++)
                    {
						JSONObject ee = invoiceItemsArray.getJSONObject(j);
						InvoiceItem item = new InvoiceItem();

                        item.price = new BigDecimal(ee.getString("Price"));
                        item.amount = new BigDecimal(ee.getString("Amount"));
                        item.value = new BigDecimal(ee.getString("Value"));
                        item.title = ee.getString("Title");
                        item.invoiceItemType = ee.getInt("InvoiceItemType");
						// The item's own rate is kept as sent. The tax item built below does not
						// use it.
						item.taxRate = new BigDecimal(ee.getString("TaxRate"));
                        inv.items.add(item);
                    }

                    // Tax items are built locally from the register's taxable entity settings.
					if(fr.LegalEntityTaxableEntity)
					{
						// Adds one tax item for the whole invoice: taxable = value / (1 +
						// rate/100) and tax = taxable × rate/100, with the divisions at scale 4
						// using HALF_UP. For value 122.00 at rate 22, the divisor is 1.2200,
						// taxable is 100.0000 and tax is 22.00000000. For value 10.00, taxable is
						// 8.1967 and tax is 1.80327400.
						InvoiceTaxItem taxItem = new InvoiceTaxItem();
						// toPlainString keeps the rate free of exponent notation, so 2.2E+1 is
						// stored as "22".
						taxItem.taxRate = fr.LegalEntityTaxableEntityTaxRate.toPlainString();
						taxItem.taxableAmount =
								inv.value.setScale(4, RoundingMode.HALF_UP)
									.divide(
									fr.LegalEntityTaxableEntityTaxRate.setScale(4,RoundingMode.HALF_UP)
										.add(new BigDecimal("100"))
										.divide(new BigDecimal("100"), RoundingMode.HALF_UP), RoundingMode.HALF_UP);
						// The product keeps the combined scale of both factors, 4 + 4 = 8, because
						// no rounding is applied after the multiply.
						taxItem.taxAmount = taxItem.taxableAmount.multiply(fr.LegalEntityTaxableEntityTaxRate.setScale(4,RoundingMode.HALF_UP).divide(new BigDecimal("100"), RoundingMode.HALF_UP));
						inv.taxItems.add(taxItem);
					}
					else
					{
                        // A non-taxable register gets one item at rate "0", with the whole value
                        // as taxable and zero tax, so value 15.50 gives taxable 15.50 and tax 0.
                        InvoiceTaxItem taxItem = new InvoiceTaxItem();
                        taxItem.taxRate = "0";
                        taxItem.taxableAmount = inv.value;
                        taxItem.taxAmount = new BigDecimal("0");
                        inv.taxItems.add(taxItem);
					}


                    // ZOI, EOR and the remaining keys are read after the tax item is built, so a
                    // missing key here still drops the whole invoice.
                    inv.zoi = e.getString("ZOI");
                    inv.eor = e.getString("EOR");
                    inv.documentType = e.getInt("DocumentType");
                    inv.paymentType = e.getInt("PaymentType");
                    // Customer fields are copied only when at least one of Address, Title, Post
                    // and VAT is not JSON null. All four are then copied together, so Title "X"
                    // with the others null sets customerTitle to "X" and the other three to the
                    // text "null". Each key must exist, or getString throws and ends the loop.
                    if
                        (
                            (
                                (
                                        e.getString("Address") != null &&
                                        e.getString("Address").compareTo("null") != 0
                                )
                            ||
                                (
                                        e.getString("Title") != null &&
                                        e.getString("Title").compareTo("null") != 0
                                )
                            ||
                                (
                                        e.getString("Post") != null &&
                                        e.getString("Post").compareTo("null") != 0
                                )
                            ||
                                (
                                        e.getString("VAT") != null &&
                                        e.getString("VAT").compareTo("null") != 0
                                )
                            )
                    )
                    {
                        inv.customerAddress = e.getString("Address");
                        inv.customerTitle = e.getString("Title");
                        inv.customerPost = e.getString("Post");
                        inv.customerVATNumber = e.getString("VAT");
                    }
                    // OrderFormRemark is required. A missing key ends the loop before this invoice
                    // is added.
                    inv.orderFormRemark = e.getString("OrderFormRemark");
                    // optDouble returns -1 when ValueWithDiscount is absent or not numeric, which
                    // matches the request's default.
                    inv.setAmountWithDiscount(e.optDouble("ValueWithDiscount", -1d));
                    invoices.add(inv);
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            catch (Exception e)
            {
                // Takes date-parse and number-format failures, so neither escapes to the send
                // method. The response is returned with whatever was parsed.
                e.printStackTrace();
            }
        }
    }

    /**
     * Serialises as an object whose single key FRDailyStatisticsRequest holds IMEI and ForHours.
     */
    public class FRDailyStatisticsRequest
    {
        public String imei;
        int forLastHours;

        String getJsonPayload()
        {
            String jsonString = "";

            JSONObject jsonObject = new JSONObject();
            JSONObject jsonObjectDatta = new JSONObject();

            try
            {
                jsonObjectDatta.put("IMEI", imei);
                jsonObjectDatta.put("ForHours", forLastHours);
                jsonObject.put("FRDailyStatisticsRequest", jsonObjectDatta);
                jsonString = jsonObject.toString();
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            return jsonString;
        }
    }

    /**
     * Asks the server to validate the register's business premise by its id. Returns true once the
     * post completes with a success status, whatever the reply says, and false on any network,
     * HTTP or stream error.
     */
    boolean sendFRBusinessPremiseValidateRequest(FiscalRegister fr)
    {
        FRBusinessPremiseValidateRequest frBusinessPremiseValidateRequest = new FRBusinessPremiseValidateRequest();
        frBusinessPremiseValidateRequest.idBusinessPremise = fr.IdBusinessPremise;

        String jsonBody = frBusinessPremiseValidateRequest.getJsonPayload();

        try
        {
            URL url = new URL(NetCabSettings.getFiscalRegisterHost() + "FiscalRegisterService.svc/ValidateBusinessPremise");
            HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setDoOutput(true);
            httpConn.setRequestProperty("Content-Type", "application/json");
            httpConn.setRequestMethod("POST");
            httpConn.connect();

            OutputStream os = httpConn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(jsonBody);
            writer.close();
            os.close();

            BufferedReader in = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), "UTF-8"));
            // The reply body is read and ignored. Only the absence of an exception counts as
            // success.
            while (in.readLine() != null) {}
            in.close();

            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The premise id is sent under the wrapper key FRRegisterValidateRequest, not a key named
     * after this class.
     */
    public class FRBusinessPremiseValidateRequest
    {
        int idBusinessPremise;

        String getJsonPayload()
        {
            String jsonString = "";

            JSONObject jsonObject = new JSONObject();
            JSONObject jsonObjectDatta = new JSONObject();

            try
            {
                jsonObjectDatta.put("IdBusinessPremise", idBusinessPremise);
                jsonObject.put("FRRegisterValidateRequest", jsonObjectDatta);
                jsonString = jsonObject.toString();
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            return jsonString;
        }
    }

    /**
     * Posts the register's IMEI to reset its daily statistics. true means only that the server
     * answered with a success status, because the reply body is read and dropped.
     */
    public boolean sendFRDailyStatisticsResetRequest(FiscalRegister fr)
    {
        FRDailyStatisticsResetRequest frDailyStatisticsResetRequest = new FRDailyStatisticsResetRequest();
        frDailyStatisticsResetRequest.imei = fr.IMEI;

        String jsonBody = frDailyStatisticsResetRequest.getJsonPayload();

        try
        {
            URL url = new URL(NetCabSettings.getFiscalRegisterHost() + "FiscalRegisterService.svc/DailyStatisticsResetRequest");
            HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setDoOutput(true);
            httpConn.setRequestProperty("Content-Type", "application/json");
            httpConn.setRequestMethod("POST");
            httpConn.connect();

            OutputStream os = httpConn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(jsonBody);
            writer.close();
            os.close();

            BufferedReader in = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), "UTF-8"));
            while (in.readLine() != null) {}
            in.close();

            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Serialises as an object whose single key FRDailyStatisticsResetRequest holds the IMEI.
     */
    public class FRDailyStatisticsResetRequest
    {
        public String imei;

        String getJsonPayload()
        {
            String jsonString = "";

            JSONObject jsonObject = new JSONObject();
            JSONObject jsonObjectDatta = new JSONObject();

            try
            {
                jsonObjectDatta.put("IMEI", imei);
                jsonObject.put("FRDailyStatisticsResetRequest", jsonObjectDatta);
                jsonString = jsonObject.toString();
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            return jsonString;
        }
    }

    /**
     * Uploads a complete invoice held on the device, together with the legal entity, premise and
     * register ids. Any exception, including a failed HTTP status, is printed and gives false.
     */
    boolean sendFROfflineInvoice(Invoice invoice, int IDLegalEntity, int IDBusinessPremise, int IDRegister, String OperatorVATNumber)
    {
        FROfflineInvoiceRequest frOfflineInvoiceRequest = new FROfflineInvoiceRequest(invoice, IDLegalEntity, IDBusinessPremise, IDRegister, OperatorVATNumber);
        String jsonBody = frOfflineInvoiceRequest.getJSONPayload();

        try
        {
            URL url = new URL(NetCabSettings.getFiscalRegisterHost() + "FiscalRegisterService.svc/OfflineInvoiceRequest");
            HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setDoOutput(true);
            httpConn.setRequestProperty("Content-Type", "application/json");
            httpConn.setRequestMethod("POST");
            httpConn.connect();

            OutputStream os = httpConn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(jsonBody);
            writer.close();
            os.close();

            BufferedReader in = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), "UTF-8"));
            String inputLine;
            StringBuilder sb = new StringBuilder("");
            while ((inputLine = in.readLine()) != null) {sb.append(inputLine);}
            in.close();

            String response = sb.toString();

            // Success is judged by text search: any occurrence of "true" in the reply body returns
            // true. A body holding only false, or an empty body, returns false.
            if(response.contains("true"))
                return true;
            else
                return false;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Unlike the online invoice request, it sends the stored invoice in full, nested under
     * Invoice: its numbers, ZOI, EOR, duplicate count, customer data and precomputed tax items.
     * The ids and the issue time sit beside it at the outer level.
     */
    private class FROfflineInvoiceRequest
    {
        Invoice inv;
        int IDLegalEntity;
        int IDBusinessPremise;
        int IDRegister;
        String OperatorVATNumber;

        /**
         * Keeps a reference to the caller's invoice. The payload is read from it only when
         * getJSONPayload runs, so later changes to the invoice are included.
         */
        private FROfflineInvoiceRequest(Invoice inv, int IDLegalEntity, int IDBusinessPremise,
                                        int IDRegister, String OperatorVATNumber)
        {
            this.inv = inv;
            this.IDLegalEntity = IDLegalEntity;
            this.IDBusinessPremise = IDBusinessPremise;
            this.IDRegister = IDRegister;
            this.OperatorVATNumber = OperatorVATNumber;
        }

        String getJSONPayload()
        {
            String jsonString = "";
            JSONObject jsonObject = new JSONObject();
            JSONObject jsonObjectDatta = new JSONObject();
            JSONObject invoiceObject = new JSONObject();

            try
            {
                invoiceObject.put("IdInvoice", inv.idInvoice);
                invoiceObject.put("CalculatedInvoiceNumber", inv.calculatedInvoiceNumber);
                invoiceObject.put("InvoiceNumber", inv.invoiceNumber);
                invoiceObject.put("InvoiceYear", inv.invoiceYear);
                invoiceObject.put("Amount", inv.amount);
                invoiceObject.put("ReturnsAmount", inv.returnsAmount);
                invoiceObject.put("Value", inv.value);
                invoiceObject.put("ZOI", inv.zoi);
                invoiceObject.put("EOR", inv.eor);
                invoiceObject.put("DuplicateConsecutiveNumber", inv.duplicateConsecutiveNumber);
                invoiceObject.put("CustomerVATNumber", inv.customerVATNumber);
                invoiceObject.put("CustomerTitle", inv.customerTitle);
                invoiceObject.put("CustomerAddress", inv.customerAddress);
                invoiceObject.put("CustomerPost", inv.customerPost);
                invoiceObject.put("PaymentType", inv.paymentType);
                invoiceObject.put("DocumentType", inv.documentType);
                invoiceObject.put("OrderFormRemark", inv.orderFormRemark);

                JSONArray invoiceItemsArray = new JSONArray();
                // Items here carry their units of measure but no per-item tax rate. Tax travels in
                // the separate TaxItems array.
                for (int j = 0; j < inv.items.size(); j++)
                {
                    JSONObject invoiceItemObject = new JSONObject();
                    invoiceItemObject.put("Title", inv.items.get(j).title);
                    invoiceItemObject.put("PriceUnitOfMeasure", inv.items.get(j).priceUnitOfMeasure);
                    invoiceItemObject.put("Price", inv.items.get(j).price);
                    invoiceItemObject.put("InvoiceItemType", inv.items.get(j).invoiceItemType);
                    invoiceItemObject.put("Value", inv.items.get(j).value);
                    invoiceItemObject.put("Amount", inv.items.get(j).amount);
                    invoiceItemObject.put("AmountUnitOfMeasure", inv.items.get(j).amountUnitOfMeasure);

                    invoiceItemsArray.put(invoiceItemObject);
                }
                invoiceObject.put("InvoiceItems", invoiceItemsArray);

                JSONArray taxItemsArray = new JSONArray();
                // Tax items are sent as the invoice holds them, for example the single computed
                // item that FRDailyStatisticsResponse adds.
                for (int j = 0; j < inv.taxItems.size(); j++)
                {
                    JSONObject invoiceTaxItemObject = new JSONObject();
                    invoiceTaxItemObject.put("TaxRate", inv.taxItems.get(j).taxRate);
                    invoiceTaxItemObject.put("TaxAmount", inv.taxItems.get(j).taxAmount);
                    invoiceTaxItemObject.put("TaxableAmount", inv.taxItems.get(j).taxableAmount);
                    taxItemsArray.put(invoiceTaxItemObject);
                }    
                invoiceObject.put("TaxItems", taxItemsArray);

                // An empty operator VAT number omits the key instead of sending an empty value.
                if(OperatorVATNumber.length() > 0)
                    invoiceObject.put("OperatorVATNumber", OperatorVATNumber);

                jsonObjectDatta.put("Invoice", invoiceObject);
                jsonObjectDatta.put("IDLegalEntity", IDLegalEntity);
                jsonObjectDatta.put("IDBusinessPremise", IDBusinessPremise);
                jsonObjectDatta.put("IDRegister", IDRegister);

                // Uses the same pattern, locale and device time zone as the parsing elsewhere in
                // this class, so a parsed time is sent back with the same wall-clock value.
                // issueDateTime must be set before this runs.
                SimpleDateFormat dateFormate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK);
                String stringDate = dateFormate.format(inv.issueDateTime.getTime());

                // The issue time goes at the outer level beside the ids, not inside the Invoice
                // object.
                jsonObjectDatta.put("IssueDateTimeString", stringDate);
                jsonObject.put("FROfflineInvoiceRequest", jsonObjectDatta);
                jsonString = jsonObject.toString();
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            return jsonString;
        }
    }

    /**
     * Fetches one invoice, identified by id text, document type and year, along with its register
     * and premise codes. Returns null only on network, HTTP or stream errors. Otherwise callers
     * should check errorCode and invoice.isDuplicateRequest, because a parse failure still returns
     * a response.
     */
    public FRSelectedInvoiceDuplicateDataResponse sendFRSelectedInvoiceDuplicateDataRequest(FiscalRegister fr, String invoiceId, int documentType, int invoiceYear)
    {
        FRSelectedInvoiceDuplicateDataRequest frSelectedInvoiceDuplicateDataRequest = new FRSelectedInvoiceDuplicateDataRequest();
        frSelectedInvoiceDuplicateDataRequest.imei = fr.IMEI;
        frSelectedInvoiceDuplicateDataRequest.invoiceId = invoiceId;
        frSelectedInvoiceDuplicateDataRequest.documentType = documentType;
        frSelectedInvoiceDuplicateDataRequest.invoiceYear = invoiceYear;

        String jsonBody = frSelectedInvoiceDuplicateDataRequest.getJsonPayload();

        try
        {
            URL url = new URL(NetCabSettings.getFiscalRegisterHost() + "FiscalRegisterService.svc/SelectedInvoiceDuplicateDataRequest");
            HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setDoOutput(true);
            httpConn.setRequestProperty("Content-Type", "application/json");
            httpConn.setRequestMethod("POST");
            httpConn.connect();

            OutputStream os = httpConn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(jsonBody);
            writer.close();
            os.close();

            BufferedReader in = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), "UTF-8"));
            String inputLine;
            StringBuilder sb = new StringBuilder("");
            while ((inputLine = in.readLine()) != null) {sb.append(inputLine);}
            in.close();

            String fiscalJSONresponse = sb.toString();

            FRSelectedInvoiceDuplicateDataResponse frSelectedInvoiceDuplicateDataResponse = new FRSelectedInvoiceDuplicateDataResponse(fiscalJSONresponse, fr);
            return frSelectedInvoiceDuplicateDataResponse;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * errorCode is read before the invoice, so a reply with ErrorCode but no Invoice object gives
     * the code together with an empty Invoice.
     */
    public class FRSelectedInvoiceDuplicateDataResponse
    {
        public int errorCode;
        public Invoice invoice;

        FRSelectedInvoiceDuplicateDataResponse(String JSONPayload, FiscalRegister fr)
        {
            try
            {
                // Created first, so invoice is never null, even when parsing fails at the first
                // key.
                invoice = new Invoice();
                JSONObject jsonObject = new JSONObject(JSONPayload);
                JSONObject responseJsonObject = jsonObject.getJSONObject("SelectedInvoiceDuplicateDataRequestResult");
                errorCode = responseJsonObject.getInt("ErrorCode");
                JSONObject invoiceJsonObject = responseJsonObject.getJSONObject("Invoice");

                invoice.idInvoice = invoiceJsonObject.getInt("IdInvoice");
                invoice.invoiceYear = invoiceJsonObject.getInt("InvoiceYear");
                invoice.invoiceNumber = invoiceJsonObject.getInt("InvoiceNumber");
                invoice.amount = new BigDecimal(invoiceJsonObject.getString("Amount"));
                invoice.returnsAmount = new BigDecimal(invoiceJsonObject.getString("ReturnsAmount"));
                invoice.value = new BigDecimal(invoiceJsonObject.getString("Value"));

                invoice.issueDateTime = Calendar.getInstance();
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK);
                // The date comes from IssueDateTimeString with the same pattern and device time
                // zone as the daily statistics reply.
                invoice.issueDateTime.setTime(formatter.parse(invoiceJsonObject.getString("IssueDateTimeString")));

                invoice.items = new ArrayList <InvoiceItem> ();
                JSONArray invoiceItemsArray = invoiceJsonObject.getJSONArray("InvoiceItems");
                for (int j = 0; j < invoiceItemsArray.length(); j++)
                {
                    JSONObject ee = invoiceItemsArray.getJSONObject(j);
                    InvoiceItem item = new InvoiceItem();

                    item.price = new BigDecimal(ee.getString("Price"));
                    item.amount = new BigDecimal(ee.getString("Amount"));
                    item.value = new BigDecimal(ee.getString("Value"));
                    item.title = ee.getString("Title");
                    item.invoiceItemType = ee.getInt("InvoiceItemType");
					item.taxRate = new BigDecimal(ee.getString("TaxRate"));
                    invoice.items.add(item);
                }
				// Tax items are built locally from the register's taxable entity settings.
				if(fr.LegalEntityTaxableEntity)
				{
					// Uses the same formula as the daily statistics reply, so value 244.00 at rate
					// 22 gives taxable 200.0000 and tax 44.00000000.
					InvoiceTaxItem taxItem = new InvoiceTaxItem();
					taxItem.taxRate = fr.LegalEntityTaxableEntityTaxRate.toPlainString();
					taxItem.taxableAmount =
							invoice.value.setScale(4, RoundingMode.HALF_UP)
									.divide(
											fr.LegalEntityTaxableEntityTaxRate.setScale(4,RoundingMode.HALF_UP)
													.add(new BigDecimal("100"))
													.divide(new BigDecimal("100"), RoundingMode.HALF_UP), RoundingMode.HALF_UP);
					taxItem.taxAmount = taxItem.taxableAmount.multiply(fr.LegalEntityTaxableEntityTaxRate.setScale(4,RoundingMode.HALF_UP).divide(new BigDecimal("100"), RoundingMode.HALF_UP));
					invoice.taxItems.add(taxItem);
				}
				else
				{
					// A non-taxable register again gets one zero-rate item, with the full value as
					// the taxable base.
					InvoiceTaxItem taxItem = new InvoiceTaxItem();
					taxItem.taxRate = "0";
					taxItem.taxableAmount = invoice.value;
					taxItem.taxAmount = new BigDecimal("0");
					invoice.taxItems.add(taxItem);
				}

                invoice.zoi = invoiceJsonObject.getString("ZOI");
                invoice.eor = invoiceJsonObject.getString("EOR");
                invoice.documentType = invoiceJsonObject.getInt("DocumentType");
                invoice.paymentType = invoiceJsonObject.getInt("PaymentType");
                // Uses the same all-or-nothing copy of the four customer keys as the daily
                // statistics reply, and each key must be present.
                if
                    (
                        (
                            (
                                    invoiceJsonObject.getString("Address") != null &&
                                    invoiceJsonObject.getString("Address").compareTo("null") != 0
                            )
                        ||
                            (
                                    invoiceJsonObject.getString("Title") != null &&
                                    invoiceJsonObject.getString("Title").compareTo("null") != 0
                            )
                        ||
                            (
                                    invoiceJsonObject.getString("Post") != null &&
                                    invoiceJsonObject.getString("Post").compareTo("null") != 0
                            )
                        ||
                            (
                                    invoiceJsonObject.getString("VAT") != null &&
                                    invoiceJsonObject.getString("VAT").compareTo("null") != 0
                            )
                        )
                )
                {
                    invoice.customerAddress = invoiceJsonObject.getString("Address");
                    invoice.customerTitle = invoiceJsonObject.getString("Title");
                    invoice.customerPost = invoiceJsonObject.getString("Post");
                    invoice.customerVATNumber = invoiceJsonObject.getString("VAT");
                }
                invoice.orderFormRemark = invoiceJsonObject.getString("OrderFormRemark");

                // The register and premise codes come from the nested Register and BusinessPremise
                // objects. This response is the only place in this class that fills them.
                JSONObject registerJsonObject = invoiceJsonObject.getJSONObject("Register");
                invoice.registerCode = registerJsonObject.getString("RegisterCode");

                JSONObject businessPremiseJsonObject = registerJsonObject.getJSONObject("BusinessPremise");
                invoice.businessPremiseCode = businessPremiseJsonObject.getString("BusinessPremiseCode");

                // Set last, so it is true only when every field above was parsed.
                invoice.isDuplicateRequest = true;
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Serialises as an object whose single key FRSelectedInvoiceDuplicateDataRequest holds IMEI,
     * InvoiceID as text, DocumentType and InvoiceYear.
     */
    public class FRSelectedInvoiceDuplicateDataRequest
    {
        public String imei;
        String invoiceId;
        int documentType;
        int invoiceYear;

        String getJsonPayload()
        {
            String jsonString = "";

            JSONObject jsonObject = new JSONObject();
            JSONObject jsonObjectDatta = new JSONObject();

            try
            {
                jsonObjectDatta.put("IMEI", imei);
                jsonObjectDatta.put("InvoiceID", invoiceId);
                jsonObjectDatta.put("DocumentType", documentType);
                jsonObjectDatta.put("InvoiceYear", invoiceYear);
                jsonObject.put("FRSelectedInvoiceDuplicateDataRequest", jsonObjectDatta);
                jsonString = jsonObject.toString();
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
            return jsonString;
        }
    }

    /**
     * Fetches the register's recent invoices, the server's current time and the legal entity,
     * premise and register ids. Returns null only on network, HTTP or stream errors. A malformed
     * reply still returns a response with the defaults set by its constructor.
     */
    public FRLastInvoiceAndOrderFormResponse sendFRLastInvoiceAndOrderFormRequest(String IMEI)
    {
        FRLastInvoiceAndOrderFormRequest frLastInvoiceAndOrderFormRequest = new FRLastInvoiceAndOrderFormRequest(IMEI);
        String jsonBody = frLastInvoiceAndOrderFormRequest.getJSONPayload();

        try
        {
            URL url = new URL(NetCabSettings.getFiscalRegisterHost() + "FiscalRegisterService.svc/LastInvoiceAndOrderFormRequest");
            HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();
            httpConn.setDoOutput(true);
            httpConn.setRequestProperty("Content-Type", "application/json");
            httpConn.setRequestMethod("POST");
            httpConn.connect();

            OutputStream os = httpConn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(jsonBody);
            writer.close();
            os.close();

            BufferedReader in = new BufferedReader(new InputStreamReader(httpConn.getInputStream(), "UTF-8"));
            String inputLine;
            StringBuilder sb = new StringBuilder("");
            while ((inputLine = in.readLine()) != null) {sb.append(inputLine);}
            in.close();

            String fiscalJSONresponse = sb.toString();
            FRLastInvoiceAndOrderFormResponse frLastInvoiceAndOrderFormResponse = new FRLastInvoiceAndOrderFormResponse(fiscalJSONresponse);
            return frLastInvoiceAndOrderFormResponse;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Serialises as an object whose single key FRLastInvoiceAndOrderFormRequest holds the IMEI.
     */
    private class FRLastInvoiceAndOrderFormRequest
    {
        String IMEI;

        FRLastInvoiceAndOrderFormRequest(String IMEI)
        {
            this.IMEI = IMEI;
        }

        String getJSONPayload()
        {
            String jsonString = "";
            JSONObject jsonObject = new JSONObject();
            JSONObject jsonObjectData = new JSONObject();

            try
            {
                jsonObjectData.put("IMEI", IMEI);
                jsonObject.put("FRLastInvoiceAndOrderFormRequest", jsonObjectData);
                jsonString = jsonObject.toString();
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

            return jsonString;
        }
    }

    /**
     * The ids start at 0 and InvoiceList starts empty, so callers get defined values even when
     * nothing in the reply can be read.
     */
    public class FRLastInvoiceAndOrderFormResponse
    {
        public ArrayList<Invoice> InvoiceList;
        String currentServerDateTimeString;
        public int IDLegalEntity;
        public int IDBusinessPremise;
        public int IDRegister;

        FRLastInvoiceAndOrderFormResponse(String JSONPayload)
        {
            IDLegalEntity = 0;
            IDBusinessPremise = 0;
            IDRegister = 0;
            InvoiceList = new ArrayList<>();

            try
            {
                JSONObject jsonObject = new JSONObject(JSONPayload);
                JSONObject responseJsonObject = jsonObject.getJSONObject("LastInvoiceAndOrderFormRequestResult");

                JSONArray invoiceArray = responseJsonObject.getJSONArray("InvoiceList");

                // Each entry has its own try, so a malformed invoice is skipped and the rest still
                // load. Each Invoice carries only its id, number, year, issue time and payment
                // type.
                for(int i=0; i<invoiceArray.length(); i++)
                {
                    Invoice invoice = new Invoice();
                    try
                    {
                        JSONObject invoiceJson  = invoiceArray.getJSONObject(i);
                        invoice.idInvoice = invoiceJson.getInt("IdInvoice");
                        invoice.invoiceNumber = invoiceJson.getInt("InvoiceNumber");
                        invoice.invoiceYear = invoiceJson.getInt("InvoiceYear");

                        // Parsed with the same pattern, locale and device time zone used elsewhere
                        // in this class. A bad date drops only this invoice.
                        String issueDTString = invoiceJson.getString("IssueDateTimeString");
                        Calendar cal = Calendar.getInstance();

                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.UK);
                        Date date = formatter.parse(issueDTString);
                        cal.setTime(date);

                        invoice.issueDateTime = cal;
                        invoice.paymentType = invoiceJson.getInt("PaymentType");

                        InvoiceList.add(invoice);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                // Read after the list. A missing key here leaves this value and every id read
                // after it at 0, and skips the Model update.
                currentServerDateTimeString = responseJsonObject.getString("CurrentServerDateTimeString");
                IDLegalEntity = responseJsonObject.getInt("IDLegalEntity");
                IDBusinessPremise = responseJsonObject.getInt("IDBusinessPremise");
                IDRegister = responseJsonObject.getInt("IDRegister");

                // Runs last, only after every id above has been parsed, and passes Model the
                // server's current time text exactly as received.
                Model.setFiscalLocalServerTimeDiffMillis(currentServerDateTimeString);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }
}
