package stubs.tomtom;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A stand-in for TomTom's tracking push feed (tomtom_tracking_url) on 127.0.0.1, over HTTPS with
 * the certificate in tomtom/server.p12 (tomtom/trust.p12 trusts it): takes the POSTed CSV of
 * positions, gzip-compressed where the request says so, answers 200 and keeps each row and the user
 * name of the request's basic authorization. A request without a user name gets 401.
 */
public class TrackingServer {

    private static final char[] PASSWORD = "standin".toCharArray();

    private static TrackingServer sStarted;

    private final HttpsServer server;
    /** The rows received: "trip id,date time,latitude,longitude,vehicle type". */
    public final List<String> rows = new ArrayList<>();
    /** The user names the requests came with, one per request. */
    public final List<String> users = new ArrayList<>();

    public TrackingServer(int port) throws IOException, GeneralSecurityException {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream is = TrackingServer.class.getResourceAsStream("/tomtom/server.p12")) {
            keys.load(is, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            String user = user(exchange.getRequestHeaders().getFirst("Authorization"));
            if (user == null || !"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(user == null ? 401 : 405, -1);
                exchange.close();
                return;
            }
            InputStream body = exchange.getRequestBody();
            if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                body = new GZIPInputStream(body);
            }
            List<String> received = new ArrayList<>();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(body, StandardCharsets.UTF_8))) {
                for (String row; (row = reader.readLine()) != null; ) {
                    received.add(row);
                }
            }
            synchronized (this) {
                users.add(user);
                rows.addAll(received);
            }
            byte[] answer = "OK".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
    }

    public static void main(String[] args) throws Exception {
        TrackingServer server = new TrackingServer(args.length > 0 ? Integer.parseInt(args[0]) : 18410);
        System.out.println("TomTom tracking stand-in on https://127.0.0.1:" + server.getPort() + "/");
    }

    /**
     * Starts one server on 127.0.0.1:${tracking.port} (default 18410, tomtom_tracking_url), and
     * this JVM's HTTPS clients, the app's among them, trust its certificate (javax.net.ssl.trustStore).
     */
    public static synchronized void start() throws Exception {
        if (sStarted != null) return;
        sStarted = new TrackingServer(Integer.getInteger("tracking.port", 18410));
        System.setProperty("javax.net.ssl.trustStore", trustStore().getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.out.println("TomTom tracking stand-in on https://127.0.0.1:" + sStarted.getPort() + "/");
    }

    /**
     * A copy of tomtom/trust.p12 (PKCS12, password "standin") in a file, for javax.net.ssl.trustStore.
     */
    public static File trustStore() throws IOException {
        File file = File.createTempFile("tomtom-trust", ".p12");
        file.deleteOnExit();
        try (InputStream is = TrackingServer.class.getResourceAsStream("/tomtom/trust.p12")) {
            Files.copy(is, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static String user(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String credentials = new String(java.util.Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.ISO_8859_1);
        int colon = credentials.indexOf(':');
        return colon > 0 ? credentials.substring(0, colon) : null;
    }
}
