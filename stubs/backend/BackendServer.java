/*
 * An HTTP handler checks each request's bearer token through IdTokens, reads its JSON body, and,
 * while holding the class lock, passes "METHOD path" and the decoded query to answer. That answer
 * is either a JSON value, which goes out with status 200, or an Integer status, which goes out
 * with no body. A token that fails gives 401, and a RuntimeException while answering gives 400.
 * The shared state is accounts keyed by user id, the vehicle list and security records keyed by
 * vehicle id. A record's email2 to email8 entries let other users see that vehicle and their own
 * slot in it. start must run first, because it loads the catalogue, clears all state and resets
 * ids to 1.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Stand-in for the app's own back end, which can't be had here: an HTTP server on 127.0.0.1 that keeps
 * accounts, vehicles and their security records in memory, for the user of the ID token (IdTokens) each
 * call carries, and serves the privacy terms, countries, serial catalogue and firmware of catalogue.json
 * beside it (or the file of -Dbackend.catalogue). Start: BackendServer.start(port), or
 * java backend.BackendServer [port]; stop: BackendServer.stop().
 */
public final class BackendServer {

    private static HttpServer server;
    private static JsonObject catalogue;
    private static final Map<String, JsonObject> accounts = new HashMap<>();
    /** Every user's vehicles, the newest first. */
    private static final List<JsonObject> vehicles = new ArrayList<>();
    private static final Map<Long, JsonObject> security = new HashMap<>();
    private static long nextId;

    private BackendServer() {
    }

    public static void main(String[] args) throws IOException {
        System.out.println("back end on port " + start(args.length > 0 ? Integer.parseInt(args[0]) : 18080));
    }

    /** Starts with empty accounts and vehicles; port 0 takes a free one. Returns the port. */
    public static synchronized int start(int port) throws IOException {
        try (Reader in = Files.newBufferedReader(Paths.get(System.getProperty("backend.catalogue", "stubs/backend/catalogue.json")))) {
            catalogue = JsonParser.parseReader(in).getAsJsonObject();
        }
        accounts.clear();
        vehicles.clear();
        security.clear();
        nextId = 1;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", BackendServer::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String[] user = IdTokens.verify(exchange.getRequestHeaders().getFirst("Authorization"));
        Object result = 401;
        if (user != null) {
            try (Reader in = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
                JsonElement body = JsonParser.parseReader(in);
                synchronized (BackendServer.class) {
                    result = answer(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath(),
                            query(exchange.getRequestURI().getRawQuery()), body, user[0], user[1]);
                }
            } catch (RuntimeException e) {
                result = 400;
            }
        }
        if (result instanceof Integer) {
            exchange.sendResponseHeaders((Integer) result, -1);
        } else {
            byte[] json = result.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, json.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(json);
            }
        }
        exchange.close();
    }

    /** A JSON answer, or the status of an answer without a body. */
    private static Object answer(String call, Map<String, String> query, JsonElement body, String uid, String tokenEmail) {
        JsonObject account = accounts.get(uid);
        if (account == null) {
            account = new JsonObject();
            account.addProperty("user_id", uid);
            account.addProperty("email", tokenEmail);
        }
        String email = account.has("email") ? account.get("email").getAsString() : tokenEmail;
        String lang = query.getOrDefault("lang", "en");
        switch (call) {
            case "GET /user":
                return account;
            case "PUT /user":
                for (Map.Entry<String, JsonElement> field : body.getAsJsonObject().entrySet()) {
                    if (!field.getKey().equals("user_id") && !field.getKey().equals("user_type")) {
                        account.add(field.getKey(), field.getValue());
                    }
                }
                accounts.put(uid, account);
                return 204;
            case "DELETE /user":
                accounts.remove(uid);
                for (JsonObject v : vehicles) {
                    if (owned(v, uid)) security.remove(v.get("id").getAsLong());
                }
                vehicles.removeIf(v -> owned(v, uid));
                return 204;
            case "GET /privacy": {
                JsonArray versions = catalogue.getAsJsonArray("privacy");
                JsonObject latest = versions.get(versions.size() - 1).getAsJsonObject();
                JsonObject version = new JsonObject();
                version.add("version", latest.get("version"));
                version.add("content", inLanguage(latest.getAsJsonObject("content"), lang));
                JsonArray list = new JsonArray();
                list.add(version);
                return list;
            }
            case "PUT /privacy": {
                JsonArray versions = catalogue.getAsJsonArray("privacy");
                account.add("pp_version", versions.get(versions.size() - 1).getAsJsonObject().get("version"));
                accounts.put(uid, account);
                return 204;
            }
            case "GET /countries": {
                JsonArray list = new JsonArray();
                for (JsonElement entry : catalogue.getAsJsonArray("countries")) {
                    JsonObject country = new JsonObject();
                    country.add("countryCode", entry.getAsJsonObject().get("countryCode"));
                    country.add("country", inLanguage(entry.getAsJsonObject().getAsJsonObject("names"), lang));
                    country.add("maxSpeed", entry.getAsJsonObject().get("maxSpeed"));
                    list.add(country);
                }
                JsonObject countries = new JsonObject();
                countries.add("countries", list);
                return countries;
            }
            case "GET /serials": {
                if (registeredToOther(query.get("serial"), uid, email)) return 409;
                JsonArray list = new JsonArray();
                for (JsonElement entry : catalogue.getAsJsonArray("serials")) {
                    if (entry.getAsJsonObject().get("serial").getAsString().equalsIgnoreCase(query.get("serial"))) list.add(entry);
                }
                return list;
            }
            case "GET /vehicles": {
                JsonArray list = new JsonArray();
                for (JsonObject vehicle : vehicles) {
                    if (owned(vehicle, uid)) list.add(vehicle);
                }
                for (JsonObject vehicle : vehicles) {
                    if (!owned(vehicle, uid) && slot(vehicle, email) > 0) list.add(vehicle);
                }
                return list;
            }
            case "PUT /vehicle": {
                JsonObject vehicle = body.getAsJsonObject();
                if (vehicle.has("serial") && registeredToOther(vehicle.get("serial").getAsString(), uid, null)) return 409;
                vehicle.addProperty("userId", uid);
                // the same vehicle is the user's one of that id or serial
                JsonObject old = null;
                for (JsonObject v : vehicles) {
                    if (owned(v, uid) && (v.get("id").equals(vehicle.get("id")) || Objects.equals(v.get("serial"), vehicle.get("serial")))) old = v;
                }
                vehicles.remove(old);
                vehicle.addProperty("id", old != null ? old.get("id").getAsLong() : nextId++);
                vehicles.add(0, vehicle);
                return 204;
            }
            case "GET /security": {
                JsonArray list = new JsonArray();
                for (JsonElement vehicle : (JsonArray) answer("GET /vehicles", query, body, uid, tokenEmail)) {
                    JsonObject record = security.get(vehicle.getAsJsonObject().get("id").getAsLong());
                    if (record == null) continue;
                    if (owned(vehicle.getAsJsonObject(), uid)) {
                        list.add(record);
                    } else {
                        // a user the owner added sees only the id and his own slot
                        int n = slot(vehicle.getAsJsonObject(), email);
                        JsonObject mine = new JsonObject();
                        for (String key : new String[] {"id", "email" + n, "pwd" + n, "seq" + n}) {
                            if (record.has(key)) mine.add(key, record.get(key));
                        }
                        list.add(mine);
                    }
                }
                return list;
            }
            case "PUT /security": {
                JsonObject record = body.getAsJsonObject();
                // for the user's vehicle of the record's id, else his newest
                JsonObject target = null;
                for (JsonObject v : vehicles) {
                    if (owned(v, uid) && (target == null || v.get("id").equals(record.get("id")))) target = v;
                }
                if (target == null) return 404;
                record.add("id", target.get("id"));
                security.put(target.get("id").getAsLong(), record);
                return 204;
            }
            case "PUT /userseq": {
                int updated = 0;
                for (JsonObject vehicle : vehicles) {
                    int n = owned(vehicle, uid) ? 0 : slot(vehicle, email);
                    if (n > 0) {
                        security.get(vehicle.get("id").getAsLong()).add("seq" + n, body.getAsJsonObject().get("seq"));
                        updated++;
                    }
                }
                return updated > 0 ? 204 : 404;
            }
            case "GET /firmware": {
                List<JsonObject> found = new ArrayList<>();
                for (JsonElement entry : catalogue.getAsJsonArray("firmware")) {
                    JsonObject firmware = entry.getAsJsonObject();
                    if (firmware.get("model").getAsInt() == Integer.parseInt(query.get("model"))
                            && firmware.get("version").getAsInt() > Integer.parseInt(query.get("cap"))) found.add(firmware);
                }
                found.sort((a, b) -> b.get("version").getAsInt() - a.get("version").getAsInt());
                JsonArray list = new JsonArray();
                found.forEach(list::add);
                return list;
            }
            default:
                return 404;
        }
    }

    private static boolean owned(JsonObject vehicle, String uid) {
        return vehicle.get("userId").getAsString().equals(uid);
    }

    /** Whether another user registered a vehicle of that serial (and didn't add the user of email to it). */
    private static boolean registeredToOther(String serial, String uid, String email) {
        for (JsonObject vehicle : vehicles) {
            if (!owned(vehicle, uid) && (email == null || slot(vehicle, email) == 0) && vehicle.get("serial") != null
                    && vehicle.get("serial").getAsString().equalsIgnoreCase(serial)) return true;
        }
        return false;
    }

    /** The slot, 2 to 8, that the vehicle's security record gives to email, or 0. */
    private static int slot(JsonObject vehicle, String email) {
        JsonObject record = security.get(vehicle.get("id").getAsLong());
        for (int n = 2; record != null && email != null && n <= 8; n++) {
            if (record.has("email" + n) && record.get("email" + n).getAsString().equalsIgnoreCase(email)) return n;
        }
        return 0;
    }

    private static JsonElement inLanguage(JsonObject texts, String lang) {
        return texts.has(lang) ? texts.get(lang) : texts.get("en");
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            String[] keyValue = pair.split("=", 2);
            query.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                    keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }
}
