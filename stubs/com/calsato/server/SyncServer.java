/*
 * All requests under /api/v1/ go to handle, which routes each one while holding the instance lock.
 * It turns an HttpError into its status code and parse, state or null errors into 400, and always
 * answers with JSON. route first matches "METHOD path" against the account endpoints, then against
 * the four item kinds; item requests pass only for a user whose expiry is still ahead. Each user
 * keeps items per kind, keyed by uuid, and store gives every write a strictly rising clock stamp.
 * PUT gives back items stamped after last_synced by other devices, oldest first, and every item
 * answer carries the current clock as last_synced.
 */
package com.calsato.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * A stand-in for the app's own sync server, which can't be had here: the endpoints SyncApi
 * declares, under /api/v1/ on a loopback port, kept in memory.
 *
 * Users are known by their Google id token (the body of POST users, "Authorization: Bearer
 * <token>" elsewhere); a token in JWT form is known by its "sub" claim and gives the email. A
 * purchase posted to subscription makes the user's subscription valid for the sku's period, if
 * the store knows it (grantPurchase: there is no store here, so a run refuses every purchase
 * unless a test's own call grants it), and only a valid subscription may sync. Items get their uuid here; PUT answers with the items other
 * devices (Device-Uuid) changed after the given last_synced, deletions included.
 *
 * Run it with: java -cp target/classes:gson.jar com.calsato.server.SyncServer [port] (default 8080),
 * or in a test with SyncServer.start(0) and getBaseUrl().
 */
public class SyncServer {

    private static final String[] KINDS = {"tasklists", "subtasklists", "tasks", "subtasks"};

    private static class Item {
        JsonObject data;
        long stamp;
        String device;
    }

    private static class User {
        String uuid = UUID.randomUUID().toString();
        String email;
        long expiry;
        String purchaseToken;
        final Map<String, Map<String, Item>> items = new HashMap<>();
    }

    private final Gson gson = new Gson();
    private final Map<String, User> users = new HashMap<>();
    private final Set<String> purchases = new HashSet<>();
    private final List<JsonObject> errorReports = new ArrayList<>();
    private final HttpServer server;
    private long clock;

    private SyncServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/v1/", this::handle);
    }

    /** Starts a server on the loopback port given; 0 takes a free one. */
    public static SyncServer start(int port) throws IOException {
        SyncServer syncServer = new SyncServer(port);
        syncServer.server.start();
        return syncServer;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The base URL the app's client takes, e.g. http://127.0.0.1:8080/api/v1/ */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/api/v1/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The error reports posted so far, each with the Device-Uuid it came from. */
    public synchronized List<JsonObject> getErrorReports() {
        return new ArrayList<>(errorReports);
    }

    public static void main(String[] args) throws IOException {
        SyncServer syncServer = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Sync server stand-in at " + syncServer.getBaseUrl());
    }

    private static class HttpError extends Exception {
        final int code;

        HttpError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        JsonElement answer;
        try {
            synchronized (this) {
                answer = route(exchange);
            }
        } catch (HttpError e) {
            code = e.code;
            answer = error(e.getMessage());
        } catch (JsonParseException | IllegalStateException | NullPointerException e) {
            code = 400;
            answer = error("bad request: " + e.getMessage());
        }
        byte[] bytes = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonElement route(HttpExchange exchange) throws IOException, HttpError {
        String path = exchange.getRequestURI().getPath().substring("/api/v1/".length());
        String method = exchange.getRequestMethod();
        String device = exchange.getRequestHeaders().getFirst("Device-Uuid");
        String endpoint = method + " " + path;
        switch (endpoint) {
            case "POST users":
                return createUser(body(exchange).getAsJsonObject());
            case "GET users":
                return userInfo(user(exchange));
            case "DELETE users":
                users.remove(identity(bearer(exchange)));
                return new JsonObject();
            case "POST subscription":
                return updateSubscription(user(exchange), body(exchange).getAsJsonObject());
            case "GET probe":
                JsonObject time = new JsonObject();
                time.addProperty("time", System.currentTimeMillis());
                return time;
            case "POST sync_complete":
                subscriber(exchange);
                return new JsonObject();
            case "POST error":
                JsonObject report = body(exchange).getAsJsonObject();
                report.addProperty("device_uuid", device);
                errorReports.add(report);
                return new JsonObject();
        }
        for (String kind : KINDS) {
            if (path.equals(kind)) {
                Map<String, Item> items = subscriber(exchange).items.computeIfAbsent(kind, k -> new LinkedHashMap<>());
                switch (method) {
                    case "POST":
                        return created(kind, items, body(exchange).getAsJsonArray(), device);
                    case "PUT":
                        return updated(kind, items, body(exchange).getAsJsonObject(), device);
                    case "DELETE":
                        return deleted(kind, items, body(exchange).getAsJsonArray(), device);
                }
            }
        }
        throw new HttpError(404, "no such endpoint: " + endpoint);
    }

    private JsonObject createUser(JsonObject request) throws HttpError {
        String idToken = string(request, "id_token");
        if (idToken == null || idToken.isEmpty()) {
            throw new HttpError(400, "id_token missing");
        }
        User user = users.get(identity(idToken));
        if (user == null) {
            user = new User();
            user.email = claim(idToken, "email");
            users.put(identity(idToken), user);
        }
        return userInfo(user);
    }

    private JsonObject userInfo(User user) {
        JsonObject info = new JsonObject();
        info.addProperty("uuid", user.uuid);
        info.addProperty("email", user.email);
        info.addProperty("subscription_valid", user.expiry > System.currentTimeMillis());
        info.addProperty("subscription_expiry", user.expiry);
        return info;
    }

    /**
     * The store's record of a purchase. The real server checks each purchase token with the store;
     * here only the tokens a test's own call grants are known, and any other purchase is refused.
     */
    public synchronized void grantPurchase(String purchaseToken) {
        purchases.add(purchaseToken);
    }

    private JsonObject updateSubscription(User user, JsonObject request) throws HttpError {
        String purchaseToken = string(request, "purchase_token");
        String sku = string(request, "sku");
        int months;
        if ("tasks_sub_one_month".equals(sku)) {
            months = 1;
        } else if ("tasks_sub_twelve_months".equals(sku)) {
            months = 12;
        } else {
            throw new HttpError(400, "unknown sku: " + sku);
        }
        if (!purchases.contains(purchaseToken)) {
            throw new HttpError(402, "no such purchase");
        }
        // The same purchase posted again changes nothing.
        if (!purchaseToken.equals(user.purchaseToken)) {
            Calendar expiry = Calendar.getInstance();
            expiry.setTimeInMillis(Math.max(user.expiry, System.currentTimeMillis()));
            expiry.add(Calendar.MONTH, months);
            user.expiry = expiry.getTimeInMillis();
            user.purchaseToken = purchaseToken;
        }
        return new JsonObject();
    }

    private JsonObject created(String kind, Map<String, Item> items, JsonArray sent, String device) {
        JsonArray echo = new JsonArray();
        for (JsonElement element : sent) {
            JsonObject data = element.getAsJsonObject().deepCopy();
            data.addProperty("uuid", UUID.randomUUID().toString());
            store(items, data, device);
            echo.add(data);
        }
        return answer(kind, echo);
    }

    private JsonObject updated(String kind, Map<String, Item> items, JsonObject request, String device) {
        double since = request.get("last_synced").getAsDouble();
        for (JsonElement element : request.getAsJsonArray(kind)) {
            JsonObject data = element.getAsJsonObject();
            if (string(data, "uuid") != null) {
                store(items, data.deepCopy(), device);
            }
        }
        List<Item> changes = new ArrayList<>();
        for (Item item : items.values()) {
            if (item.stamp > since && !item.device.equals(String.valueOf(device))) {
                changes.add(item);
            }
        }
        changes.sort((a, b) -> Long.compare(a.stamp, b.stamp));
        JsonArray updated = new JsonArray();
        for (Item item : changes) {
            updated.add(item.data);
        }
        JsonObject answer = answer(kind, new JsonArray());
        answer.add("updated", updated);
        return answer;
    }

    private JsonObject deleted(String kind, Map<String, Item> items, JsonArray sent, String device) {
        for (JsonElement element : sent) {
            JsonObject data = element.getAsJsonObject().deepCopy();
            if (string(data, "uuid") != null) {
                data.addProperty("is_deleted", true);
                store(items, data, device);
            }
        }
        return answer(kind, sent);
    }

    private void store(Map<String, Item> items, JsonObject data, String device) {
        Item item = new Item();
        item.data = data;
        item.device = String.valueOf(device);
        // Each change gets its own stamp, later than every earlier one.
        clock = Math.max(clock + 1, System.currentTimeMillis());
        item.stamp = clock;
        items.remove(string(data, "uuid"));
        items.put(string(data, "uuid"), item);
    }

    private JsonObject answer(String kind, JsonArray list) {
        JsonObject answer = new JsonObject();
        answer.add(kind, list);
        answer.addProperty("last_synced", (double) clock);
        return answer;
    }

    private User user(HttpExchange exchange) throws HttpError {
        User user = users.get(identity(bearer(exchange)));
        if (user == null) {
            throw new HttpError(404, "unknown user");
        }
        return user;
    }

    private User subscriber(HttpExchange exchange) throws HttpError {
        User user = user(exchange);
        if (user.expiry <= System.currentTimeMillis()) {
            throw new HttpError(403, "no valid subscription");
        }
        return user;
    }

    private static String bearer(HttpExchange exchange) throws HttpError {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ")) {
            throw new HttpError(401, "no bearer token");
        }
        return authorization.substring("Bearer ".length());
    }

    /** A JWT id token stands for its "sub" claim, any other token for itself. */
    private static String identity(String idToken) {
        String subject = claim(idToken, "sub");
        return subject != null ? subject : idToken;
    }

    private static String claim(String idToken, String name) {
        String[] parts = idToken.split("\\.");
        if (parts.length != 3) {
            return null;
        }
        try {
            String payload = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
            return string(JsonParser.parseString(payload).getAsJsonObject(), name);
        } catch (IllegalArgumentException | JsonParseException | IllegalStateException e) {
            return null;
        }
    }

    private static String string(JsonObject object, String name) {
        JsonElement value = object.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static JsonElement body(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error;
    }
}
