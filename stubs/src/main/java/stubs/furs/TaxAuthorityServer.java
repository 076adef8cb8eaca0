/*
 * Stand-in for the tax authority's cash register service (FURS, Slovenia), which can't be
 * reached from here. A small HTTPS server on 127.0.0.1 with the service's three calls under
 * /v1/cash_registers:
 *   POST /echo               {"EchoRequest": text}            -> {"EchoResponse": text}
 *                            (the NetCab app sends {"Echo": text}, which is answered alike)
 *   POST /invoices/register  {"token": JWS of a BusinessPremiseRequest} -> {"token": JWS of a BusinessPremiseResponse}
 *   POST /invoices           {"token": JWS of an InvoiceRequest}         -> {"token": JWS of an InvoiceResponse}
 * The client must present a certificate the server trusts (TLS client authentication); each
 * request token must be signed with RS256 by that certificate's key and name it in its header
 * (subject_name, issuer_name, serial). Answers are signed with RS256 by the server's own key and
 * carry a new message header; an invoice gets a new unique invoice id (EOR). A request that is
 * well signed but incomplete gets an answer with an Error, as the service does; one that isn't
 * signed right is refused with HTTP 401.
 */
package stubs.furs;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

public class TaxAuthorityServer {

    public static final String PATH = "/v1/cash_registers";

    private static TaxAuthorityServer sStarted;

    private final HttpsServer mServer;
    private final PrivateKey mKey;
    /**
     * Accepted invoices and registered premises are kept only in memory, for the life of this
     * object, and are read back through getInvoices and getPremises, calls that the real service
     * does not offer.
     */
    private final List<JsonObject> mInvoices = Collections.synchronizedList(new ArrayList<JsonObject>());
    private final List<JsonObject> mPremises = Collections.synchronizedList(new ArrayList<JsonObject>());

    /**
     * @param serverKeys     PKCS#12 holding the server's key and certificate, for TLS and for signing answers
     * @param password       its password
     * @param trustedClients the client certificates accepted
     * @param port           the port on 127.0.0.1, 0 for any free one
     */
    public TaxAuthorityServer(KeyStore serverKeys, char[] password, List<X509Certificate> trustedClients, int port)
            throws IOException, GeneralSecurityException {
        String alias = null;
        for (String a : Collections.list(serverKeys.aliases())) {
            if (serverKeys.isKeyEntry(a)) alias = a;
        }
        if (alias == null) throw new GeneralSecurityException("No key in the server key store");
        mKey = (PrivateKey) serverKeys.getKey(alias, password);

        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        for (int i = 0; i < trustedClients.size(); i++) trusted.setCertificateEntry("client" + i, trustedClients.get(i));

        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(serverKeys, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        final SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);

        mServer = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.setHttpsConfigurator(new HttpsConfigurator(tls) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters parameters = tls.getDefaultSSLParameters();
                parameters.setNeedClientAuth(true);
                params.setSSLParameters(parameters);
            }
        });
        mServer.createContext(PATH + "/echo", this::echo);
        mServer.createContext(PATH + "/invoices/register", exchange -> signed(exchange, "BusinessPremiseRequest"));
        mServer.createContext(PATH + "/invoices", exchange -> signed(exchange, "InvoiceRequest"));
    }

    /**
     * Starts one server on 127.0.0.1:${furs.port} (default 9443) with the test keys found on the
     * class path: furs/server.p12 (password "standin") and the client certificate furs/client.cer.
     */
    public static synchronized void start() throws Exception {
        if (sStarted != null) return;
        ClassLoader loader = TaxAuthorityServer.class.getClassLoader();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = loader.getResourceAsStream("furs/server.p12")) {
            keys.load(in, "standin".toCharArray());
        }
        List<X509Certificate> clients = new ArrayList<>();
        try (InputStream in = loader.getResourceAsStream("furs/client.cer")) {
            clients.add((X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        sStarted = new TaxAuthorityServer(keys, "standin".toCharArray(), clients, Integer.getInteger("furs.port", 9443));
        sStarted.open();
        System.out.println("Tax authority stand-in at " + sStarted.getUrl());
    }

    public TaxAuthorityServer open() {
        mServer.start();
        return this;
    }

    public void stop() {
        mServer.stop(0);
    }

    /**
     * @return the service address, e.g. https://127.0.0.1:9443/v1/cash_registers
     */
    public String getUrl() {
        return "https://127.0.0.1:" + mServer.getAddress().getPort() + PATH;
    }

    /**
     * @return the invoices accepted so far, each with its "UniqueInvoiceID" added
     */
    public List<JsonObject> getInvoices() {
        synchronized (mInvoices) {
            return new ArrayList<>(mInvoices);
        }
    }

    /**
     * @return the business premises registered so far
     */
    public List<JsonObject> getPremises() {
        synchronized (mPremises) {
            return new ArrayList<>(mPremises);
        }
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void answer(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/json; charset=UTF-8" : "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String b64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static JsonObject object(JsonObject parent, String name) {
        JsonElement e = parent == null ? null : parent.get(name);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    private static String string(JsonObject parent, String name) {
        JsonElement e = parent == null ? null : parent.get(name);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    private static JsonObject header() {
        JsonObject header = new JsonObject();
        header.addProperty("MessageID", UUID.randomUUID().toString());
        header.addProperty("DateTime", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date()));
        return header;
    }

    private static JsonObject error(String code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("ErrorCode", code);
        error.addProperty("ErrorMessage", message);
        return error;
    }

    private void echo(HttpExchange exchange) throws IOException {
        try {
            JsonObject request = JsonParser.parseString(body(exchange)).getAsJsonObject();
            JsonObject response = new JsonObject();
            JsonElement echo = request.has("EchoRequest") ? request.get("EchoRequest") : request.get("Echo");
            if (echo == null) throw new IllegalArgumentException();
            response.add("EchoResponse", echo);
            answer(exchange, 200, response.toString());
        } catch (RuntimeException e) {
            answer(exchange, 400, "Not an echo request");
        }
    }

    /**
     * Checks the token of a signed request and answers it with a signed response.
     */
    private void signed(HttpExchange exchange, String requestName) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())
                || !exchange.getRequestURI().getPath().equals(exchange.getHttpContext().getPath())) {
            answer(exchange, 404, "Not found");
            return;
        }
        String body = body(exchange);
        JsonObject payload;
        try {
            payload = verify(exchange, body);
        } catch (GeneralSecurityException | IOException | RuntimeException e) {
            answer(exchange, 401, "Request not signed with the client certificate: " + e.getMessage());
            return;
        }
        JsonObject request = object(payload, requestName);
        JsonObject response = new JsonObject();
        response.add("Header", header());
        JsonObject requestHeader = object(request, "Header");
        if (request == null || string(requestHeader, "MessageID") == null || string(requestHeader, "DateTime") == null) {
            response.add("Error", error("S001", "Message header missing"));
        } else if (requestName.equals("InvoiceRequest")) {
            invoice(object(request, "Invoice"), response);
        } else {
            premise(object(request, "BusinessPremise"), response);
        }
        JsonObject answer = new JsonObject();
        answer.add(requestName.replace("Request", "Response"), response);
        try {
            JsonObject token = new JsonObject();
            token.addProperty("token", sign(answer.toString() + "\n"));
            answer(exchange, 200, token.toString());
        } catch (GeneralSecurityException e) {
            answer(exchange, 500, e.toString());
        }
    }

    private void invoice(JsonObject invoice, JsonObject response) {
        JsonObject id = object(invoice, "InvoiceIdentifier");
        String taxNumber = string(invoice, "TaxNumber");
        String zoi = string(invoice, "ProtectedID");
        if (invoice == null || id == null || string(id, "BusinessPremiseID") == null
                || string(id, "ElectronicDeviceID") == null || string(id, "InvoiceNumber") == null
                || string(invoice, "IssueDateTime") == null || string(invoice, "InvoiceAmount") == null) {
            response.add("Error", error("S002", "Invoice data missing"));
        } else if (taxNumber == null || !taxNumber.matches("\\d{8}")) {
            response.add("Error", error("S003", "Invalid tax number"));
        } else if (zoi == null || !zoi.matches("[0-9a-f]{32}")) {
            response.add("Error", error("S004", "Invalid protected id (ZOI)"));
        } else {
            String eor = UUID.randomUUID().toString();
            response.addProperty("UniqueInvoiceID", eor);
            JsonObject accepted = invoice.deepCopy();
            accepted.addProperty("UniqueInvoiceID", eor);
            mInvoices.add(accepted);
        }
    }

    private void premise(JsonObject premise, JsonObject response) {
        String taxNumber = string(premise, "TaxNumber");
        String id = string(premise, "BusinessPremiseID");
        if (premise == null || id == null || !id.matches("[0-9a-zA-Z]{1,20}")) {
            response.add("Error", error("S002", "Business premise data missing"));
        } else if (taxNumber == null || !taxNumber.matches("\\d{8}")) {
            response.add("Error", error("S003", "Invalid tax number"));
        } else {
            mPremises.add(premise.deepCopy());
        }
    }

    /**
     * @return the payload of the request token, checked against the client's TLS certificate
     */
    private JsonObject verify(HttpExchange exchange, String body) throws GeneralSecurityException, IOException {
        Certificate[] peer = ((HttpsExchange) exchange).getSSLSession().getPeerCertificates();
        X509Certificate client = (X509Certificate) peer[0];

        String token = string(JsonParser.parseString(body).getAsJsonObject(), "token");
        String[] parts = token == null ? new String[0] : token.split("\\.");
        if (parts.length != 3) throw new GeneralSecurityException("not a signed token");
        JsonObject header = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[0]), StandardCharsets.UTF_8)).getAsJsonObject();
        if (!"RS256".equals(string(header, "alg"))) throw new GeneralSecurityException("not signed with RS256");
        if (!client.getSubjectX500Principal().getName().equals(string(header, "subject_name"))
                || !client.getIssuerX500Principal().getName().equals(string(header, "issuer_name"))
                || header.get("serial") == null
                || client.getSerialNumber().longValue() != header.get("serial").getAsLong()) {
            throw new GeneralSecurityException("the token names another certificate");
        }
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(client.getPublicKey());
        signature.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
        if (!signature.verify(Base64.getUrlDecoder().decode(parts[2]))) throw new GeneralSecurityException("bad signature");
        return JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private String sign(String payload) throws GeneralSecurityException {
        JsonObject header = new JsonObject();
        header.addProperty("alg", "RS256");
        String content = b64(new Gson().toJson(header).getBytes(StandardCharsets.UTF_8)) + "."
                + b64(payload.getBytes(StandardCharsets.UTF_8));
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(mKey);
        signature.update(content.getBytes(StandardCharsets.US_ASCII));
        return content + "." + b64(signature.sign());
    }
}
