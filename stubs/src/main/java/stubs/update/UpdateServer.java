/*
 * Stand-in for NetCab's update host (update_host), which can't be reached from here: an HTTP server
 * on 127.0.0.1 that serves the files it is given under their names, such as the IPS payment app
 * "IPSInstantPlacanje.apk" that the IPS setup downloads, and answers 404 for any other.
 *
 * Run: java -cp <stubs classes> stubs.update.UpdateServer [port] [file...]   (default 18406)
 */
package stubs.update;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UpdateServer {

    public static final int DEFAULT_PORT = 18406;

    private static UpdateServer sStarted;

    private final HttpServer mServer;
    private final Map<String, byte[]> mFiles = new ConcurrentHashMap<>();

    /**
     * @param port the port on 127.0.0.1, 0 for any free one
     */
    public UpdateServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", exchange -> {
            byte[] body = mFiles.get(exchange.getRequestURI().getPath().substring(1));
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        mServer.start();
    }

    public static void main(String[] args) throws IOException {
        UpdateServer server = new UpdateServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        for (int i = 1; i < args.length; i++) {
            File file = new File(args[i]);
            server.putFile(file.getName(), Files.readAllBytes(file.toPath()));
        }
        System.out.println("Update host stand-in at 127.0.0.1:" + server.getPort());
    }

    /**
     * Starts one server on 127.0.0.1:${update.port} (default 18406, update_host) with the files
     * ${update.files} names (comma-separated paths), each under its file name.
     */
    public static synchronized void start() throws IOException {
        if (sStarted != null) return;
        sStarted = new UpdateServer(Integer.getInteger("update.port", DEFAULT_PORT));
        for (String path : System.getProperty("update.files", "").split(",")) {
            if (!path.trim().isEmpty()) sStarted.putFile(new File(path.trim()).getName(), Files.readAllBytes(new File(path.trim()).toPath()));
        }
        System.out.println("Update host stand-in at 127.0.0.1:" + sStarted.getPort() + " with " + sStarted.mFiles.keySet());
    }

    /** Serves content under /name. */
    public void putFile(String name, byte[] content) {
        mFiles.put(name, content);
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }
}
