// Stand-in for an OSRM routing server, which can't be had here; the tests and the start run it on
// 127.0.0.1. It serves GET /route/v1/foot/{lng},{lat};{lng},{lat}... on a square street grid of
// GRID_METERS laid from the first point: each point is snapped to the nearest crossing, and each
// leg goes along its north-south street, then along the east-west one. It answers OSRM's
// {"code":"Ok","routes":[{"distance":metres,"geometry":{"coordinates":[[lng,lat],...]}}]}, and a
// malformed request gets 400 with {"code":"InvalidUrl"}.
// Run by itself: java stubs/osrm/OsrmStub.java [port]
package osrm;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class OsrmStub {
    public static final double GRID_METERS = 100.0;
    private static final double METERS_PER_DEGREE = 111_320.0;
    private static final String PREFIX = "/route/v1/foot/";

    private final HttpServer server;

    private OsrmStub(HttpServer server) {
        this.server = server;
    }

    /** Starts serving on 127.0.0.1; port 0 takes a free one. */
    public static OsrmStub start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", OsrmStub::handle);
        server.start();
        return new OsrmStub(server);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static void main(String[] args) throws IOException {
        OsrmStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 5000);
        System.out.println("OSRM stand-in at " + stub.baseUrl());
    }

    private static void handle(HttpExchange exchange) throws IOException {
        // Only the path is read, so query options such as geometries or overview change nothing.
        // OSRM answers with an encoded polyline unless geometries=geojson is asked for; this stub
        // always sends GeoJSON coordinates.
        String path = exchange.getRequestURI().getPath();
        String body;
        int status = 200;
        try {
            if (!"GET".equals(exchange.getRequestMethod()) || !path.startsWith(PREFIX)) {
                throw new IllegalArgumentException(path);
            }
            List<double[]> points = new ArrayList<>();
            for (String pair : path.substring(PREFIX.length()).split(";")) {
                String[] lngLat = pair.split(",");
                double lng = Double.parseDouble(lngLat[0]);
                double lat = Double.parseDouble(lngLat[1]);
                if (lngLat.length != 2 || !(Math.abs(lat) <= 90) || !(Math.abs(lng) <= 180)) {
                    throw new IllegalArgumentException(pair);
                }
                points.add(new double[] {lat, lng});
            }
            if (points.size() < 2) throw new IllegalArgumentException(path);
            body = route(points);
        } catch (RuntimeException e) {
            status = 400;
            body = "{\"code\":\"InvalidUrl\",\"message\":\"URL string malformed\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The grid route through the points, as OSRM's JSON. */
    private static String route(List<double[]> points) {
        double[] anchor = points.get(0);
        double metersPerLng = METERS_PER_DEGREE * Math.cos(Math.toRadians(anchor[0]));
        double latStep = GRID_METERS / METERS_PER_DEGREE;
        double lngStep = GRID_METERS / metersPerLng;
        List<double[]> line = new ArrayList<>();
        for (double[] p : points) {
            double[] node = {
                anchor[0] + Math.round((p[0] - anchor[0]) / latStep) * latStep,
                anchor[1] + Math.round((p[1] - anchor[1]) / lngStep) * lngStep,
            };
            if (!line.isEmpty()) {
                double[] last = line.get(line.size() - 1);
                if (last[0] != node[0] && last[1] != node[1]) line.add(new double[] {node[0], last[1]});
                if (last[0] == node[0] && last[1] == node[1]) continue;
            }
            line.add(node);
        }
        if (line.size() == 1) line.add(line.get(0));
        double distance = 0;
        StringBuilder coordinates = new StringBuilder();
        for (int i = 0; i < line.size(); i++) {
            double[] p = line.get(i);
            if (i > 0) {
                double[] q = line.get(i - 1);
                distance += Math.abs(p[0] - q[0]) * METERS_PER_DEGREE + Math.abs(p[1] - q[1]) * metersPerLng;
                coordinates.append(',');
            }
            coordinates.append('[').append(p[1]).append(',').append(p[0]).append(']');
        }
        // Unlike OSRM's route answer, this one has no duration, legs or waypoints.
        return "{\"code\":\"Ok\",\"routes\":[{\"distance\":" + distance
            + ",\"geometry\":{\"type\":\"LineString\",\"coordinates\":[" + coordinates + "]}}]}";
    }
}
