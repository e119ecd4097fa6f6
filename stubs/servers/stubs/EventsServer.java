/*
 * Stand-in for the events HTTP server that networking.Server calls (push tokens, events sync, settings, saving and
 * deleting events). A small working server for the tests and the start command; never compiled into the app.
 * Run alone: java stubs.EventsServer <port>
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class EventsServer {
    private final HttpServer server;
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, JsonObject> settings = new HashMap<>();
    private final Map<String, List<JsonObject>> events = new HashMap<>();
    private long lastId;
    private int syncId;

    public EventsServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /**
     * The events kept for the imei, deleted ones included.
     */
    public synchronized List<JsonObject> events(String imei) {
        return new ArrayList<>(events.getOrDefault(imei, new ArrayList<>()));
    }

    public synchronized String token(String imei) {
        return tokens.get(imei);
    }

    public synchronized void setSettings(String imei, JsonObject settings) {
        this.settings.put(imei, settings);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        JsonObject reply;
        try {
            reply = answer(exchange);
            if (reply == null) {
                code = 404;
                reply = error("no such endpoint");
            }
        } catch (RuntimeException e) {
            code = 400;
            reply = error(String.valueOf(e.getMessage()));
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(bytes);
        }
    }

    private synchronized JsonObject answer(HttpExchange exchange) {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        switch (exchange.getRequestURI().getPath()) {
            case "/push-token": {
                JsonObject body = body(exchange);
                tokens.put(string(body, "imei"), string(body, "token"));
                return status("ok");
            }
            case "/sync": {
                String imei = query.get("imei");
                JsonArray list = new JsonArray();
                for (JsonObject event : events.getOrDefault(imei, new ArrayList<>())) {
                    if (!event.has("deleted") || !event.get("deleted").getAsBoolean()) {
                        list.add(event);
                    }
                }
                JsonObject objectSettings = new JsonObject();
                objectSettings.addProperty("monitoringObject", imei);
                objectSettings.add("events", list);
                JsonArray data = new JsonArray();
                data.add(objectSettings);
                JsonObject sync = new JsonObject();
                sync.addProperty("guid", UUID.randomUUID().toString());
                sync.addProperty("syncId", ++syncId);
                sync.add("data", data);
                return sync;
            }
            case "/settings":
                return settings.getOrDefault(query.get("imei"), new JsonObject());
            case "/events": {
                JsonObject event = body(exchange);
                if (string(event, "summary") == null) {
                    return error("missing summary");
                }
                if (string(event, "id") == null) {
                    event.addProperty("id", ++lastId);
                }
                long id = event.get("id").getAsLong();
                List<JsonObject> list = events.computeIfAbsent(string(event, "imei"), imei -> new ArrayList<>());
                list.removeIf(kept -> kept.get("id").getAsLong() == id);
                list.add(event);
                JsonObject reply = status("ok");
                reply.addProperty("data", String.valueOf(id));
                return reply;
            }
            case "/events/delete": {
                long id = body(exchange).get("id").getAsLong();
                for (List<JsonObject> list : events.values()) {
                    for (JsonObject event : list) {
                        if (event.get("id").getAsLong() == id) {
                            event.addProperty("deleted", true);
                            return status("ok");
                        }
                    }
                }
                return error("no such event");
            }
            default:
                return null;
        }
    }

    private static JsonObject body(HttpExchange exchange) {
        return JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] nameAndValue = pair.split("=", 2);
                query.put(URLDecoder.decode(nameAndValue[0], StandardCharsets.UTF_8),
                        nameAndValue.length > 1 ? URLDecoder.decode(nameAndValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }

    private static String string(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    private static JsonObject status(String status) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", status);
        return reply;
    }

    private static JsonObject error(String message) {
        JsonObject reply = status("error");
        reply.addProperty("message", message);
        return reply;
    }

    public static void main(String[] args) throws IOException {
        EventsServer server = new EventsServer(Integer.parseInt(args[0]));
        server.start();
        System.out.println("EventsServer listening on port " + server.port());
    }
}
