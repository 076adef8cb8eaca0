/*
 * Builds signed JWS tokens for fiscal invoice and business-premise registration requests and posts
 * them over mutually authenticated TLS to the host given by NetCabSettings. Each send path builds
 * a JSON header from the register's certificate fields and Base64url-encodes the header and the
 * payload. It signs "header.payload" through SignMessage and wraps the three-part token in a
 * {"token": ...} body. GetFURSPostResponse does the transport: it trusts one bundled CA, presents
 * the register's PKCS12 client certificate, pins the host, and returns the body of an HTTP 200
 * reply or an empty builder. Invoice replies are parsed on the caller's thread, while
 * business-premise replies are handled on an AsyncTask that marks the model's register as
 * validated.
 */
package android.taxi.fiscal;

import android.content.Context;
import android.os.AsyncTask;
import android.taxi.R;
import android.taxi.model.Model;
import android.taxi.util.NetCabSettings;
import android.taxi.util.NoSSLv3SocketFactory;
import android.util.Base64;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.CertificatePinner;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FURS {

    /**
     * Supplies the resources from which GetFURSPostResponse reads the trust-root certificate; the
     * constructor sets it and SendBusinessPremiseRequest overwrites it, so it must be set before
     * any post.
     */
    private Context ctx;
    private static final String TAG = "FURS";
    public static final Logger log = LoggerFactory.getLogger(FURS.class);
    /**
     * Rebuilt on every GetFURSPostResponse call, so it holds the client of the most recent post.
     */
    private OkHttpClient okHttpClient;

    public FURS(Context context)
    {
        ctx=context;
    }

    /**
     * Returns null when the post yields no body; otherwise a FURSInvoiceResponse whose
     * uniqueInvoiceID is still null if the reply could not be parsed. The ctx parameter shadows
     * the field: signing uses the parameter, while GetFURSPostResponse reads the field set by the
     * constructor or by an earlier SendBusinessPremiseRequest.
     */
    public FURSInvoiceResponse SendInvoiceRequest(Context ctx,FURSInvoiceRequest req,FiscalRegister fr) {
        FURSInvoiceResponse rsp = null;
        String JWSHeaderEncoded = null;
        String JWSPayloadEncoded = null;
        String JWSSignatureEncoded = "";

        //Get JWS Header from Certificate
        String JWSHeader = GetJWSHeader(fr);
        //Get JWS Payload from Message object
        String JWSPayload = "";
        try {
            // If building the payload throws a JSONException, JWSPayload stays "" and that empty
            // payload is still encoded, signed and sent. A NumberFormatException from
            // getJSONPayload is not caught here and propagates to the caller.
            JWSPayload=req.getJSONPayload();
        }
        catch (JSONException e) {
            FURS.log.info(TAG + "\t" + e.getMessage());
            e.printStackTrace();
        }

        try {
            // URL_SAFE with NO_PADDING and NO_WRAP gives the base64url form that a compact JWS
            // needs: '-' and '_' replace '+' and '/', no '=' is added, and no newlines are
            // inserted. For example, three input bytes become exactly four characters.
            JWSHeaderEncoded = Base64.encodeToString(JWSHeader.getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            JWSPayloadEncoded = Base64.encodeToString(JWSPayload.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        }
        catch (UnsupportedEncodingException ex) {
            FURS.log.info(TAG+"\t"+"UnsupportedEncodingException: " + ex.getMessage());
            ex.printStackTrace();
        }

        //Encode the signature enveloped with a signed digest
        //Sign digest with private key from certificate

        String stringToSign = null;
        byte[] signature = null;
        if (JWSHeaderEncoded != null && JWSPayloadEncoded != null) {
            stringToSign = JWSHeaderEncoded + "." + JWSPayloadEncoded;
            //Sign using RSA
            signature = SignMessage.signString( stringToSign,ctx,fr);

            // When SignMessage returns null, the signature part stays "" and the token still goes
            // out ending in a trailing dot, unlike SendBusinessPremiseRequest, which returns false
            // in that case.
            if (signature != null)
                //Save to Base64Url
                JWSSignatureEncoded = Base64.encodeToString(signature, Base64.NO_PADDING | Base64.URL_SAFE | Base64.NO_WRAP);
        } else {
            JWSSignatureEncoded = null;
        }

        //Put all into the RequestMessage Token object

        String Token = "{ \"token\": \"" + stringToSign + "." + JWSSignatureEncoded + "\" }";
        // The body sent is {"token": "<header>.<payload>.<signature>"}, built by string
        // concatenation, so none of the three parts may contain a double quote; base64url output
        // never does.
        FURS.log.info("FURS INV request messageString: " + Token);
        FURS.log.info("FURS INV request: " + JWSHeader + " " + JWSPayload);

        //Construct the message and send it
        //Get the response and process it
        try {
            // The configured host is concatenated directly with the path, so it has to end with a
            // slash.
            URL url = new URL(NetCabSettings.getFursHost() + "v1/cash_registers/invoices");

            StringBuilder sb = GetFURSPostResponse(url, fr, Token);
            FURS.log.info("FURS INV rsp: " + sb.toString());
            // GetFURSPostResponse returns an empty builder on any non-200 status or failure, so
            // this length check separates "no reply", where rsp stays null, from a reply worth
            // parsing.
            if (sb.length() > 0) {
                rsp = new FURSInvoiceResponse();
                rsp.parseFURSInvoiceResponse(sb.toString());
            }
        } catch (Exception e) {
            FURS.log.info(TAG+"\t"+"Exception: " + e.getMessage());
            e.printStackTrace();
        }

        return rsp;
    }

    /**
     * Returns true once the background task is started. The outcome is reflected only through the
     * validation flag the task sets on the model's register. The ctx field is replaced before
     * signing and before the task is started. Returns false when signing fails.
     */
    public boolean SendBusinessPremiseRequest(Context context,FURSBusinessPremiseRequest req,FiscalRegister fr) {
        // Every later GetFURSPostResponse call reads resources from this context, including the
        // one made by the background task started below.
        ctx = context;
        String JWSHeaderEncoded = null;
        String JWSPayloadEncoded = null;

        //Get JWS Header from Certificate
        String JWSHeader = GetJWSHeader(fr);
        //Get JWS Payload from Message object
        String JWSPayload = req.getJSONPayload();
        try {
            JWSHeaderEncoded = Base64.encodeToString(JWSHeader.getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);

            JWSPayloadEncoded = Base64.encodeToString(JWSPayload.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        }
        //Encode the signature enveloped with a signed digest
        String stringToSign = null;
        byte[] signature = null;
        //Sign digest with private key from certificate
        String token = null;
        if (JWSHeaderEncoded != null && JWSPayloadEncoded != null) {
            stringToSign = JWSHeaderEncoded + "." + JWSPayloadEncoded;
            //Sign using RSA
            signature = SignMessage.signString(stringToSign, ctx,fr);
            if (signature == null)
                return false;

            // Despite its name, token holds only the Base64url signature, which is appended as the
            // third JWS part below.
            token = Base64.encodeToString(signature, Base64.NO_PADDING | Base64.URL_SAFE | Base64.NO_WRAP);
        }

        //Put all into the RequestMessage Token object

        String messageString = "{ \"token\": \"" + stringToSign + "." + token + "\" }";

        FURS.log.info("FURS BP request: " + JWSHeader + " " + JWSPayload);
        //Construct the message and send it
        //Get the response and process it
        RetrieveBusinessPremiseRequestTask task = new RetrieveBusinessPremiseRequestTask();
        // Arguments travel as Object varargs, so doInBackground casts index 0 back to String and
        // index 1 to FiscalRegister; the order here must match those casts.
        task.execute(messageString,fr);
        return true;
    }

    /**
     * Posts plain, unsigned JSON {"Echo": word} through the same TLS path. If building the URL or
     * the JSON fails, the body falls back to the text "echo".
     */
    public String SendEcho(String word,FiscalRegister fr) {
        URL url = null;
        JSONObject jsonInput = null;
        try {
            url = new URL(NetCabSettings.getFursHost() + "v1/cash_registers/echo");
            jsonInput = new JSONObject();
            jsonInput.put("Echo",word);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        StringBuilder sb = GetFURSPostResponse(url, fr, jsonInput != null ? jsonInput.toString() : "echo");

        // If the reply is not valid JSON, including the "" from a failed post, the raw text is
        // returned. Otherwise the JSON is re-serialised, which can change key order and
        // whitespace.
        String str = sb.toString();
        try {
            JSONObject jsonOutput = new JSONObject(sb.toString());
            str=jsonOutput.toString();
        }
        catch(JSONException e){
            e.printStackTrace();
        }
        return str;
    }

    /**
     * Names RS256 as the algorithm and identifies the signing certificate by the subject, issuer
     * and serial stored on the register, for example
     * {"alg":"RS256","subject_name":...,"issuer_name":...,"serial":...}. A JSONException is only
     * printed, and the header then lacks the remaining keys.
     */
    private static String GetJWSHeader(FiscalRegister fr) {
        //Get Serial from the Ceritificate and form the Header
        JSONObject jsonObj = new JSONObject();
        try {
            jsonObj.put("alg", "RS256");
            jsonObj.put("subject_name", fr.RegisterCertificateSubject);
            jsonObj.put("issuer_name", fr.RegisterCertificateIssuer);
            jsonObj.put("serial", fr.RegisterCertificateSerial);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObj.toString();
    }

    /**
     * Sets up trust from one bundled CA and client authentication from the register's PKCS12
     * bytes, then sends one synchronous POST with an application/json body. It returns the body
     * only for HTTP 200. Any exception during setup or transport is logged, and an empty builder
     * is returned, which callers read as "no reply".
     */
    private StringBuilder GetFURSPostResponse(URL url, FiscalRegister fr, String messageString) {
        StringBuilder sb = new StringBuilder();
        try {
            // Load CAs from an InputStream
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            InputStream caInput;
            if (NetCabSettings.getFursProductionEnvironment()) {
                caInput = new BufferedInputStream(ctx.getResources().openRawResource(R.raw.si_trust_root));
            }
            else {
                caInput = new BufferedInputStream(ctx.getResources().openRawResource(R.raw.si_trust_root));
            }
            Certificate ca;
            try {
                // Only the first certificate in the raw resource is read; it becomes the sole
                // trust anchor, stored under the alias "ca".
                ca = cf.generateCertificate(caInput);
            } finally {
                caInput.close();
            }
            // Create a KeyStore containing our trusted CAs
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // Loading with null stream and password initialises an empty keystore;
            // setCertificateEntry would throw on an uninitialised store.
            keyStore.load(null,null);
            keyStore.setCertificateEntry("ca", ca);
            // Create a TrustManager that trusts the CAs in our KeyStore
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);

            // The same CertificatePassword unlocks both the PKCS12 store and its private key. A
            // wrong password makes load or init throw, and the outer catch then returns an empty
            // builder.
            InputStream f = new ByteArrayInputStream(fr.CertificateBytes);
            KeyStore pfxKeystore = KeyStore.getInstance("PKCS12");
            pfxKeystore.load(f, fr.CertificatePassword.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(pfxKeystore, fr.CertificatePassword.toCharArray());


            sb = new StringBuilder();
            // The TLSv1.2 context combines the client key managers with the CA-only trust
            // managers, and the resulting socket factory is wrapped in NoSSLv3SocketFactory.
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");

            // Create an SSLContext that uses our TrustManager
            sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
            NoSSLv3SocketFactory sf = new NoSSLv3SocketFactory(sslContext.getSocketFactory());
            // Replaces the process-wide default for every HttpsURLConnection, not only for the
            // calls in this class.
            HttpsURLConnection.setDefaultSSLSocketFactory(sf);


            MediaType JSON
                    = MediaType.parse("application/json; charset=utf-8");
            RequestBody body = RequestBody.create(JSON, messageString.getBytes("UTF-8"));
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();
            Response response = null;


            // Besides the CA check, the server chain for this host must contain a certificate
            // whose public-key SHA-256 matches one of the three listed pins. A mismatch fails the
            // call with an IOException; other hosts are unaffected.
            final CertificatePinner certificatePinner = new CertificatePinner.Builder()
                    .add("blagajne.fu.gov.si", "sha256/bRodHB1y9XqGEm6q4y8BgmhvRkjBDBNT0olGSBl0tpU=")
                    .add("blagajne.fu.gov.si", "sha256/0XLNVQCe2fyuO1XOXTxNmfSm7ZbpN4RgTLoX1eRrOW4=")
                    .add("blagajne.fu.gov.si", "sha256/Ia5BJWYyRyX/78Hcz4jxb41r9Nu7N/6Mq6R+jWbCzfk=")
                    .build();

            HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
            logging.setLevel(HttpLoggingInterceptor.Level.BODY);
            // The cast expects the first trust manager from the default factory to be an
            // X509TrustManager. Connect, read and write each time out after 5 seconds, and
            // NO_PROXY bypasses any system proxy setting.
            okHttpClient = new OkHttpClient.Builder().addInterceptor(logging) .sslSocketFactory(sf,(X509TrustManager)tmf.getTrustManagers()[0])
                    .certificatePinner(certificatePinner)
                    .connectTimeout(5, TimeUnit.SECONDS)
                    .readTimeout(5, TimeUnit.SECONDS)
                    .writeTimeout(5, TimeUnit.SECONDS)
    .proxy(Proxy.NO_PROXY)
    .build();
            try {
                OkHttpClient client = okHttpClient;
                // On an IOException, such as a timeout, a pin mismatch or a handshake failure,
                // response stays null. The dereference below then throws, and the outer catch
                // returns an empty builder.
                response = client.newCall(request).execute();
            } catch (IOException e) {
                e.printStackTrace();
            }
            getWebClient(ca);
            // Only status 200 with a body is returned; other 2xx codes pass isSuccessful but still
            // yield an empty builder.
            if (response.code() == HttpURLConnection.HTTP_OK) {
                if (response.body() != null) {
                    sb.append(response.body().string());
                }
            }
            // A response body can be read only once; this branch reads it only for non-success
            // codes, which the 200 branch above never consumed.
            if (!response.isSuccessful()) {
                try {
                    log.error(response.body().string());
                } catch (Exception e) {
                    log.error("FURS response error", e);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            log.error(ex.getMessage(), ex);
            return new StringBuilder();
        }

        return sb;
    }
    /**
     * A non-static inner class, so each instance needs an enclosing FURS; uniqueInvoiceID stays
     * null until a parse finds it.
     */
    public class FURSInvoiceResponse{
        public String uniqueInvoiceID;

        /**
         * Only the second dot-separated part of the token is decoded and read; the header and
         * signature parts are not used. A missing "token" key, fewer than two parts, or a payload
         * without InvoiceResponse ends in the outer catch and leaves uniqueInvoiceID null.
         */
        void parseFURSInvoiceResponse(String str){
            //Parses a JWS response containing an Invoice response object
            try {
                JSONObject jsonObj = new JSONObject(str);
                FURS.log.info(TAG+"\t"+"tokenizedJson: " + str);
                //Split the components of the JWS
                String signature = jsonObj.get("token").toString();
                String[] jwsValues = signature.split("\\.");
                //jwsValues[0] is the Header
                //Decode & parse the Payload
                byte[] decodedBodyJsonBytes = Base64.decode(jwsValues[1], Base64.URL_SAFE);
                String decodedBodyJson = new String(decodedBodyJsonBytes, "UTF-8");
                FURS.log.info(TAG+"\t"+"tokenContents: " + decodedBodyJson);
                jsonObj = new JSONObject(decodedBodyJson);
                JSONObject invoiceObj = jsonObj.getJSONObject("InvoiceResponse");
                try
                {
                    // Error is logged before UniqueInvoiceID is read. If the ID is absent,
                    // getString throws and uniqueInvoiceID stays null.
                    JSONObject err = invoiceObj.optJSONObject("Error");
                    if (err != null) {
                        FURS.log.error("ErrorCode: "+err.optString("ErrorCode","ErrorCode")+", ErrorMessage: " +err.optString("ErrorMessage" ,"ErrorMessage"));
                    }
                    this.uniqueInvoiceID = invoiceObj.getString("UniqueInvoiceID");
                    FURS.log.info(TAG+"\t"+"uniqueInvoiceID: "+ this.uniqueInvoiceID);
                }
                catch (Exception ex)
                {

                    FURS.log.info(TAG+"\t"+"Exception1 in parseFURSInvoiceResponse: " +ex.getMessage());
                }
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
                FURS.log.info(TAG+"\t"+"Exception2 in parseFURSInvoiceResponse: " +ex.getMessage());
           }
        }
    }
    /**
     * Holds a snapshot of Invoice and FiscalRegister values taken at construction; getJSONPayload
     * serialises only the fields set by the constructor.
     */
    public class FURSInvoiceRequest{

        public Calendar issueDateTime;
        String taxNumber;

        public BigDecimal nontaxableAmount;
        public BigDecimal exemptVATTaxableAmount;
        public BigDecimal reverseVATTaxableAmount;
        public BigDecimal specialTaxiRulesAmount;
        public BigDecimal otherTaxesAmount;
        public String specialNotes;
        public BigDecimal returnsAmount;

        public Calendar referenceInvoiceIssueDateTime;
        public String referenceInvoiceInvoiceNumber;
        public String referenceInvoiceBusinessPremiseID;
        public String referenceInvoiceElectronicDeviceID;
        public boolean subsequentSubmit;

        public String referenceSalesBookSerialNumber;
        public String referenceSalesBookSetNumber;
        public Calendar referenceSalesBookIssueDate;
        public String referenceSalesBookInvoiceNumber;

        public String sellerTaxNumber;
        public FURSFlatRateCompensationDetails[] flatRateCompensationDetails;

        String numberingStructure;
        String businessPremiseID;
        String electronicDeviceID;
        public String invoiceNumber;

        double discountedAmount;
        BigDecimal paymentAmount;
        BigDecimal invoiceAmount;
        String operatorTaxNumber;

        boolean foreignOperator; //condition: OperatorTaxNumber OR ForeignOperator has to be submitted

        String protectedID;

        FURSVATDetails vatDetails[];
        String customerVATNumber=null;

        /**
         * Copies values from the invoice and the register; numberingStructure is fixed at "B", and
         * the invoice number is rendered as a decimal string.
         */
        public FURSInvoiceRequest(Invoice inv,FiscalRegister fr){

            this.taxNumber=fr.LegalEntityVATNumber;
            this.issueDateTime= inv.issueDateTime;
            this.numberingStructure="B";
            this.businessPremiseID = fr.BusinessPremiseID;
            this.electronicDeviceID = fr.ElectronicDeviceID;
            this.invoiceNumber = Integer.toString(inv.invoiceNumber);
            this.discountedAmount=inv.getAmountWithDiscount();
            // Payment and invoice amounts are the same BigDecimal; since BigDecimal is immutable,
            // sharing it is harmless.
            this.paymentAmount=this.invoiceAmount=inv.value;

            // A local operator needs a VAT number of at most 8 characters. For example, "12345678"
            // is kept as operatorTaxNumber, while "123456789", or IsForeignOperator being true,
            // sets foreignOperator instead. A null OperatorVATNumber throws here when
            // IsForeignOperator is false.
            if(fr.IsForeignOperator==false&&fr.OperatorVATNumber.length()<=8)
            {
                this.operatorTaxNumber=fr.OperatorVATNumber;
            }
            else
                this.foreignOperator=true;


            this.protectedID=inv.zoi;
            this.customerVATNumber=inv.customerVATNumber;

            // Builds one FURSVATDetails per tax item, in the same order as inv.taxItems.
            this.vatDetails=new FURSVATDetails[inv.taxItems.size()];
            for(int i=0;i<inv.taxItems.size();i++) {
                FURSVATDetails vd = new FURSVATDetails();
                InvoiceTaxItem ti=inv.taxItems.get(i);
                vd.taxRate = new BigDecimal(ti.taxRate);
                vd.taxableAmount = ti.taxableAmount;
                vd.taxAmount=ti.taxAmount;
                this.vatDetails[i] = vd;
            }


        }

        /**
         * Produces {"InvoiceRequest":{"Header":{...},"Invoice":{...}}}. Each call draws a new
         * UUID, so two calls on the same request give different MessageIDs. The header DateTime is
         * the issue time, not the time of sending.
         */
        String getJSONPayload() throws JSONException {
            JSONObject jsonMessage = new JSONObject();
            JSONObject invMessage = new JSONObject();
            JSONObject jsonHeader = new JSONObject();
            JSONObject jsonInvoice = new JSONObject();
            JSONObject invIdentifier = new JSONObject();
            JSONArray jsonSellerArray = new JSONArray();
            JSONObject jsonSeller = new JSONObject();
            JSONArray jsonVATArray = new JSONArray();
            String MessageID = UUID.randomUUID().toString();
            // The format has no zone, so times come out in the device's default time zone, for
            // example "2024-01-05T14:03:09".
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            jsonHeader.put("MessageID", MessageID);
            jsonHeader.put("DateTime", sdf.format(issueDateTime.getTime()));
            for(int i=0;i<vatDetails.length;i++)
            {
                FURSVATDetails vt=vatDetails[i];
                JSONObject jsonVAT=new JSONObject();
                jsonVAT.put("TaxRate",vt.taxRate);
                // Amounts are rounded to two decimals HALF_UP, so 12.345 becomes 12.35 and 12.344
                // becomes 12.34; TaxRate is written unscaled.
                jsonVAT.put("TaxableAmount", vt.taxableAmount.setScale(2, RoundingMode.HALF_UP));
                jsonVAT.put("TaxAmount", vt.taxAmount.setScale(2, RoundingMode.HALF_UP));
                jsonVATArray.put(i,jsonVAT);
            }

            jsonSeller.put("VAT",jsonVATArray);
            // All VAT entries go under a single seller at index 0.
            jsonSellerArray.put(0,jsonSeller);

            // parseInt requires a decimal tax number that fits in an int; otherwise a
            // NumberFormatException propagates, and it is not a JSONException.
            jsonInvoice.put("TaxNumber",Integer.parseInt(this.taxNumber));
            jsonInvoice.put("IssueDateTime",sdf.format(issueDateTime.getTime()));
            jsonInvoice.put("NumberingStructure",this.numberingStructure);

            invIdentifier.put("BusinessPremiseID", this.businessPremiseID);
            invIdentifier.put("ElectronicDeviceID", this.electronicDeviceID);
            invIdentifier.put("InvoiceNumber", this.invoiceNumber);

            jsonInvoice.put("InvoiceIdentifier", invIdentifier);
            // CustomerVATNumber is written only when it is neither null nor empty.
            if (this.customerVATNumber != null)
                if ("".compareTo(this.customerVATNumber) != 0)
                    jsonInvoice.put("CustomerVATNumber", this.customerVATNumber);

            jsonInvoice.put("InvoiceAmount", this.invoiceAmount.setScale(2, RoundingMode.HALF_UP));
            jsonInvoice.put("PaymentAmount", this.paymentAmount.setScale(2, RoundingMode.HALF_UP));
            jsonInvoice.put("TaxesPerSeller", jsonSellerArray);

            // Exactly one of ForeignOperator (always true when written) or OperatorTaxNumber goes
            // into the invoice. The latter goes through parseInt, with the same numeric
            // precondition as TaxNumber.
            if (this.foreignOperator == true)
                jsonInvoice.put("ForeignOperator", this.foreignOperator);
            else
                jsonInvoice.put("OperatorTaxNumber", Integer.parseInt(this.operatorTaxNumber));

            jsonInvoice.put("ProtectedID", this.protectedID);
            invMessage.put("Header", jsonHeader);
            invMessage.put("Invoice", jsonInvoice);
            jsonMessage.put("InvoiceRequest", invMessage);

            return jsonMessage.toString();

        }

        /**
         * One entry of the VAT array: a tax rate and the taxable and tax amounts at that rate,
         * rounded at serialisation.
         */
        public class FURSVATDetails {
            public BigDecimal taxRate;
            public BigDecimal taxableAmount;
            public BigDecimal taxAmount;
        }
        public class FURSFlatRateCompensationDetails {
            public BigDecimal flatRateRate;
            public BigDecimal flatRateTaxableAmount;
            public BigDecimal flatRateAmount;
        }
    }
    /**
     * The caller must set ValidityDate, TaxNumber and BusinessPremiseID before getJSONPayload. A
     * null ValidityDate throws before the try block, and a non-numeric TaxNumber throws a
     * NumberFormatException that is not caught here.
     */
    public class FURSBusinessPremiseRequest{
        public Calendar ValidityDate;
        public String TaxNumber;
        public String BusinessPremiseID;
        String PremiseType = "A";
        String SoftwareSupplierTaxNumber = "74389297";

        /**
         * Both the header DateTime and ValidityDate come from ValidityDate in a space-separated
         * format, unlike the 'T' format used for invoices. A JSONException yields "", which
         * SendBusinessPremiseRequest still encodes and signs.
         */
        String getJSONPayload() {
            JSONObject json = new JSONObject();
            JSONObject jsonHeader = new JSONObject();
            JSONObject bpMessage = new JSONObject();
            JSONObject bpRequest = new JSONObject();
            JSONObject bpIdentifier = new JSONObject();
            JSONArray jsonSoftwareSuppliers = new JSONArray();
            JSONObject jsonSoftwareSupplier = new JSONObject();
            String MessageID = UUID.randomUUID().toString();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String formattedDate=sdf.format(this.ValidityDate.getTime());
            try {
                jsonHeader.put("MessageID", MessageID);
                jsonHeader.put("DateTime", formattedDate);
                bpIdentifier.put("PremiseType", this.PremiseType);
                // The supplier tax number is parsed to an int, so it is sent as a JSON number, not
                // as a string.
                jsonSoftwareSupplier.put("TaxNumber", Integer.parseInt(this.SoftwareSupplierTaxNumber));
                jsonSoftwareSuppliers.put(0, jsonSoftwareSupplier);
                bpRequest.put("TaxNumber", Integer.parseInt(this.TaxNumber));
                bpRequest.put("BusinessPremiseID", this.BusinessPremiseID);
                bpRequest.put("BPIdentifier", bpIdentifier);
                bpRequest.put("ValidityDate", formattedDate);
                bpRequest.put("SoftwareSupplier", jsonSoftwareSuppliers);
                bpMessage.put("Header", jsonHeader);
                bpMessage.put("BusinessPremise", bpRequest);
                json.put("BusinessPremiseRequest", bpMessage);
                return json.toString();
            }
            catch(JSONException e){
                e.printStackTrace();
                return "";
            }
        }
    }
    //Prejmemo http response message na register business premise
    public class FURSBusinessPremiseResponse{

        /**
         * The decoded payload is only checked for a BusinessPremiseResponse without an Error; its
         * content is not kept. An Error or any parse failure is printed and thrown.
         */
        void parseFURSBusinessPremiseResponse(String str){
                //Parses a JWS response containing a Business premise response object
                    try {
                        JSONObject jsonObj = new JSONObject(str);
                        //Split the components of the JWS
                        String signature = jsonObj.get("token").toString();
                        String[] jwsValues = signature.split("\\.");
                        //jwsValues[0] is the Header
                        //Decode & parse the Payload
                        byte[] decodedBodyJsonBytes = Base64.decode(jwsValues[1], Base64.URL_SAFE);
                        String decodedBodyJson = new String(decodedBodyJsonBytes, "UTF-8");
                        // getJSONObject throws when the payload has no BusinessPremiseResponse
                        // key, so such a reply also counts as failure.
                        JSONObject err = new JSONObject(decodedBodyJson).getJSONObject("BusinessPremiseResponse").optJSONObject("Error");
                        if (err != null) {
                            throw new IllegalStateException("ErrorCode: " + err.optString("ErrorCode") + ", ErrorMessage: " + err.optString("ErrorMessage"));
                        }

                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // The IllegalStateException raised just above is caught here too and
                        // wrapped once more, so callers always receive an IllegalStateException,
                        // whatever the cause.
                        throw new IllegalStateException(ex);
                    }
                }

    }
    /**
     * An inner class, so it calls the enclosing FURS's GetFURSPostResponse and ctx field from a
     * background thread.
     */
    class RetrieveBusinessPremiseRequestTask extends AsyncTask<Object, Void, String> {

        @Override
        protected String doInBackground(Object... params) {
            try {
                String messageString=(String)params[0];
                FiscalRegister fr=(FiscalRegister) params[1];
                // Business premises are posted to the register endpoint, not to the invoice
                // endpoint that SendInvoiceRequest uses.
                URL url = new URL(NetCabSettings.getFursHost()+"v1/cash_registers/invoices/register");

                StringBuilder sb=GetFURSPostResponse(url, fr, messageString);
                // A non-empty HTTP 200 body counts as success unless its parse throws, on an Error
                // in the response or a body that does not parse.
                if (sb.length() > 0) {
                    FURSBusinessPremiseResponse rspBP = new FURSBusinessPremiseResponse();
                    rspBP.parseFURSBusinessPremiseResponse(sb.toString());
                    FiscalRegisterService devService = new FiscalRegisterService();
                    // The flag is set on the register held by Model, not on the fr passed to the
                    // task, and it is set before that register is handed to
                    // sendFRBusinessPremiseValidateRequest.
                    Model.getFiscalRegister().BusinessPremiseIsValidated=true;
                    devService.sendFRBusinessPremiseValidateRequest(Model.getFiscalRegister());
                    return "Success";
                } else
                    return "Failure";

            } catch (Exception e) {
                e.printStackTrace();
                // Any failure, including a parse that reports an Error in the reply, returns
                // "Exception" and leaves the validation flag unchanged.
                return "Exception";
            }
        }

        protected void onPostExecute() {
        }
    }
    public static void initializeSSLContext(Context mContext){
        try {
            SSLContext.getInstance("TLSv1.2");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        try {
            // installIfNeeded updates the security provider through Google Play services. Both
            // failure types are only printed, so the existing platform provider stays in use.
            ProviderInstaller.installIfNeeded(mContext.getApplicationContext());
        } catch (GooglePlayServicesRepairableException e) {
            // Indicates that Google Play services is out of date, disabled, etc.
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            // Indicates a non-recoverable error; the ProviderInstaller is not able
            // to install an up-to-date Provider.

            e.printStackTrace();
        }

    }
    private OkHttpClient getWebClient(Certificate ca){
        if (okHttpClient == null) {
            HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
            interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        }
        return okHttpClient;
    }
}
