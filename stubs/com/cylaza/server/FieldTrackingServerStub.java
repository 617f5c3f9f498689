/*
 * Stand-in for the CylaZa server, which can't be had here. A small HTTP server on 127.0.0.1, on a
 * port the OS picks, serving only what the app calls: POST /api/field-tracking/{sessionUuid}/points
 * with a JSON body {"points":[...]}. It keeps the points it accepted per session together with the
 * Cookie header of each request and answers 200; a malformed body gets 400, anything else 404.
 */
package com.cylaza.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FieldTrackingServerStub implements AutoCloseable {
    /** One accepted upload: its points and the Cookie header it came with. */
    public static final class Upload {
        public final JSONArray points;
        public final String cookie;

        Upload(JSONArray points, String cookie) {
            this.points = points;
            this.cookie = cookie;
        }
    }

    private final HttpServer server;
    private final Map<String, List<Upload>> uploads = new ConcurrentHashMap<>();

    public FieldTrackingServerStub() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/field-tracking/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public List<Upload> uploads(String sessionUuid) {
        return uploads.getOrDefault(sessionUuid, List.of());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        int status = 404;
        if ("POST".equals(exchange.getRequestMethod()) && path.length == 5 && "points".equals(path[4])) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            try {
                JSONArray points = new JSONObject(body).getJSONArray("points");
                uploads.computeIfAbsent(path[3], session -> new CopyOnWriteArrayList<>())
                        .add(new Upload(points, exchange.getRequestHeaders().getFirst("Cookie")));
                status = 200;
            } catch (JSONException malformed) {
                status = 400;
            }
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
