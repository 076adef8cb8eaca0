/*
 * Sends a JSON body by POST and returns the reply as UTF-8 text, blocking until it is done. The
 * constructor only stores the URL and body, and each execute() opens and closes its own
 * connection.
 */
package android.taxi.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * One blocking JSON POST to a web service; execute() gives the reply body. Call it off the main
 * thread.
 */
public class HttpRequest {

    private final String url;
    private final String json;

    public HttpRequest(String url, String json) {
        this.url = url;
        this.json = json;
    }

    public String execute() throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Allows ten seconds for connecting and ten for reading; a slower server ends in a
            // SocketTimeoutException, which is an IOException.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream os = connection.getOutputStream()) {
                os.write(json.getBytes(StandardCharsets.UTF_8));
            }
            // Any status but 200 throws, other 2xx codes included, so callers get a body only on
            // HTTP 200.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
            }
            try (InputStream is = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                // All bytes are collected before decoding, so a multi-byte character split across
                // two reads is still decoded correctly.
                while ((n = is.read(buffer)) > 0) {
                    body.write(buffer, 0, n);
                }
                return body.toString(StandardCharsets.UTF_8.name());
            }
        } finally {
            // Runs on success and on every exception, so the connection is always released.
            connection.disconnect();
        }
    }
}
