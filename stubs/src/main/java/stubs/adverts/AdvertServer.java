package stubs.adverts;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A stand-in for the advert server (advertisement_host) on 127.0.0.1: serves the advert list
 * "AndroidTaxiAdverts.xml" ("advertlist/advert/file") built from the files it holds, the advert web
 * page "AndroidTaxiAdverts.aspx" showing the same files, and each file under its path. Keeps the
 * paths asked for.
 */
public class AdvertServer {

    private static AdvertServer sStarted;

    private final HttpServer server;
    private final Map<String, byte[]> files = new LinkedHashMap<>();
    public final List<String> requests = new ArrayList<>();

    public AdvertServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath().substring(1);
            byte[] body;
            synchronized (this) {
                requests.add(path);
                body = "AndroidTaxiAdverts.xml".equals(path) ? advertList()
                        : "AndroidTaxiAdverts.aspx".equals(path) ? advertPage() : files.get(path);
            }
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    /**
     * Starts one server on 127.0.0.1:${adverts.port} (default 18404, advertisement_host) with the
     * files ${adverts.files} names (comma-separated paths), each under its file name.
     */
    public static synchronized void start() throws IOException {
        if (sStarted != null) return;
        sStarted = new AdvertServer(Integer.getInteger("adverts.port", 18404));
        for (String path : System.getProperty("adverts.files", "").split(",")) {
            if (!path.trim().isEmpty()) sStarted.put(new File(path.trim()).getName(), Files.readAllBytes(new File(path.trim()).toPath()));
        }
        System.out.println("Advert stand-in at 127.0.0.1:" + sStarted.getPort() + " with " + sStarted.files.keySet());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * An advert file, e.g. "adverts/a.png", listed in the advert list from now on.
     */
    public synchronized void put(String path, byte[] content) {
        files.put(path, content);
    }

    private byte[] advertList() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><advertlist>");
        for (String path : files.keySet()) {
            xml.append("<advert><file>").append(path).append("</file></advert>");
        }
        return xml.append("</advertlist>").toString().getBytes(StandardCharsets.UTF_8);
    }

    private byte[] advertPage() {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><body style=\"margin:0;background:#000\">");
        for (String path : files.keySet()) {
            html.append(path.matches(".*\\.(?i:mp4|avi)") ? "<video autoplay muted src=\"" + path + "\"></video>"
                    : "<img style=\"width:100%\" src=\"" + path + "\">");
        }
        return html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8);
    }

    public void stop() {
        server.stop(0);
    }
}
