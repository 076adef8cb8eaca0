package stubs.routing;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A stand-in for an OSRM route service (osrm_road_manager_service_url) on 127.0.0.1: answers
 * "/route/v1/driving/lon,lat;lon,lat;...?overview=full&geometries=geojson" with one route in GeoJSON.
 * It has no road map: between two waypoints the road runs north or south first, then east or west.
 * Fewer than two waypoints, or one it can't read, get the code "InvalidQuery". Keeps the waypoint
 * lists asked for.
 */
public class RoutingServer {

    private static RoutingServer sStarted;

    private final HttpServer server;
    public final List<String> requests = new ArrayList<>();

    public RoutingServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/route/v1/driving/", exchange -> {
            String waypoints = exchange.getRequestURI().getPath().substring("/route/v1/driving/".length());
            synchronized (this) {
                requests.add(waypoints);
            }
            byte[] body = route(waypoints).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
            exchange.close();
        });
        server.start();
    }

    public static void main(String[] args) throws IOException {
        RoutingServer server = new RoutingServer(args.length > 0 ? Integer.parseInt(args[0]) : 18408);
        System.out.println("OSRM routing stand-in on http://127.0.0.1:" + server.getPort() + "/route/v1/driving/");
    }

    /** Starts one server on 127.0.0.1:${routing.port} (default 18408, osrm_road_manager_service_url). */
    public static synchronized void start() throws IOException {
        if (sStarted != null) return;
        sStarted = new RoutingServer(Integer.getInteger("routing.port", 18408));
        System.out.println("OSRM routing stand-in on http://127.0.0.1:" + sStarted.getPort() + "/route/v1/driving/");
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static String route(String waypoints) {
        String[] points = waypoints.split(";");
        if (points.length < 2) {
            return "{\"code\":\"InvalidQuery\"}";
        }
        StringBuilder coordinates = new StringBuilder();
        double[] last = null;
        for (String point : points) {
            String[] lonLat = point.split(",");
            double[] next;
            try {
                next = new double[]{Double.parseDouble(lonLat[0]), Double.parseDouble(lonLat[1])};
            } catch (RuntimeException e) {
                return "{\"code\":\"InvalidQuery\"}";
            }
            if (last != null) {
                // the corner: the old longitude at the new latitude
                coordinates.append(",[").append(last[0]).append(',').append(next[1]).append(']');
            }
            coordinates.append(last == null ? "[" : ",[").append(next[0]).append(',').append(next[1]).append(']');
            last = next;
        }
        return "{\"code\":\"Ok\",\"routes\":[{\"geometry\":{\"type\":\"LineString\",\"coordinates\":[" + coordinates + "]}}]}";
    }
}
