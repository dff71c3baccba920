/*
 * Stand-in for the courier backend that the app calls, which can't be had here. It answers the
 * app's JSON POSTs (apiv3 and apiv4) on all of the app's host names, over http on port 80 and
 * https on port 443 of 127.0.0.1; only the path matters, but a request that carries a user's id
 * or API key is taken over https alone. It loads stubs/backend/data.json into memory
 * and computes every answer from that state; the calls change the state, the file is never written.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BackendStub {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /** Orders in one page of de_history_orders2. */
    private static final int PAGE = 5;
    /** For each target status, the statuses an order may move to it from. */
    private static final Map<String, List<String>> MOVES = Map.of(
            "ACCEPTED", List.of("PLACED"),
            "PICKED", List.of("ACCEPTED"),
            "DELIVERED", List.of("PICKED"),
            "CANCELLED", List.of("PLACED", "ACCEPTED", "PICKED"));
    /** The messages the callers compare ("Order Accepted", "Order cancelled"). */
    private static final Map<String, String> DONE = Map.of(
            "ACCEPTED", "Order Accepted",
            "PICKED", "Order Picked",
            "DELIVERED", "Order Delivered",
            "CANCELLED", "Order cancelled");

    private static JSONObject db;
    private static HttpServer http;

    /** Loads the data and serves http and https on the loopback; a second call does nothing. */
    public static synchronized void start() {
        if (http != null) {
            return;
        }
        reset();
        try {
            // The address that stubs/backend/hosts gives the app's host names, 127.0.0.1.
            InetAddress loopback = InetAddress.getByName("backend.example");
            HttpServer plain = HttpServer.create(
                    new InetSocketAddress(loopback, Integer.getInteger("backend.httpPort", 80)), 0);
            HttpsServer secure = HttpsServer.create(
                    new InetSocketAddress(loopback, Integer.getInteger("backend.httpsPort", 443)), 0);
            secure.setHttpsConfigurator(new HttpsConfigurator(tls()));
            for (HttpServer server : new HttpServer[] {plain, secure}) {
                server.createContext("/", BackendStub::handle);
                server.setExecutor(Executors.newCachedThreadPool(task -> {
                    Thread thread = new Thread(task, "backend-stub");
                    thread.setDaemon(true);
                    return thread;
                }));
            }
            // Started from a daemon thread, whose daemon state the servers' own threads inherit, so
            // the stand-in never keeps a finished JVM alive.
            Thread starter = new Thread(() -> {
                plain.start();
                secure.start();
            });
            starter.setDaemon(true);
            starter.start();
            starter.join();
            http = plain;
        } catch (Exception e) {
            throw new IllegalStateException("The backend stand-in could not start", e);
        }
    }

    /** Puts the state back to what data.json holds. */
    public static synchronized void reset() {
        try {
            String path = System.getProperty("backend.data", "stubs/backend/data.json");
            db = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("The backend data could not be read", e);
        }
    }

    /** The live state that the calls change. */
    public static synchronized JSONObject data() {
        if (db == null) {
            reset();
        }
        return db;
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Backend stand-in serving on 127.0.0.1, http port "
                + Integer.getInteger("backend.httpPort", 80) + ", https port "
                + Integer.getInteger("backend.httpsPort", 443));
        Thread.currentThread().join();
    }

    private static SSLContext tls() throws Exception {
        char[] password = System.getProperty("backend.keystorePassword", "backend").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(
                System.getProperty("backend.keystore", "target/backend-tls/backend.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        JSONObject answer;
        String path = exchange.getRequestURI().getPath();
        try (InputStream in = exchange.getRequestBody()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            JSONObject request = body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
            if (!"POST".equals(exchange.getRequestMethod())) {
                code = 405;
                answer = fail("Only POST is served");
            } else if (!(exchange instanceof HttpsExchange) && (request.has("user_id") || request.has("api_key"))) {
                code = 403;
                answer = fail("A user's id and key are taken over https only");
            } else {
                synchronized (BackendStub.class) {
                    answer = dispatch(path, request);
                }
                if (answer == null) {
                    code = 404;
                    answer = fail("No such path: " + path);
                }
            }
        } catch (JSONException e) {
            code = 400;
            answer = fail("The body is not a JSON object");
        } catch (RuntimeException e) {
            code = 500;
            answer = fail("Server error: " + e);
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The answer for one path, or null for an unknown one. */
    private static JSONObject dispatch(String path, JSONObject body) throws JSONException {
        switch (path) {
            case "/apiv3/api_login": return login(body);
            case "/apiv3/api_logout": return logout(body);
            case "/apiv3/dashboard_stats": return dashboard();
            case "/apiv3/cluster_list": return idNames("clusters");
            case "/apiv3/de_zones": return idNames("zones");
            case "/apiv3/de_merchant_list": return idNames("merchants");
            case "/apiv3/new_orders":
                JSONArray placed = orders("cluster_id", str(body, "cluster_id"), false, "PLACED");
                return placed.length() == 0 ? fail("No new orders") : withData("New orders", placed);
            case "/apiv3/de_order_list":
                return rows(orders("de_id", str(body, "user_id"), false, "ACCEPTED", "PICKED"));
            case "/apiv3/running_order_list":
                return rows(orders("cluster_id", str(body, "cluster_id"), false, "ACCEPTED", "PICKED"));
            case "/apiv4/cc_order_list":
                return rows(orders("cluster_id", str(body, "cluster_id"), true, "PLACED", "ACCEPTED", "PICKED"));
            case "/apiv4/cc_history_orders":
                return rows(orders("cluster_id", str(body, "cluster_id"), true, "DELIVERED", "CANCELLED"));
            case "/apiv3/de_history_orders2": return history(body);
            case "/apiv3/change_status": return changeStatus(body, str(body, "de_status"));
            case "/apiv4/change_order_status": return changeStatus(body, str(body, "status"));
            case "/apiv3/sup_de_list": return executives(body);
            case "/apiv3/approve_attendance": return approve(body);
            case "/apiv3/cluster_zone_locations_list": return locations(body);
            case "/apiv3/place_order": return placeOrder(body);
            case "/apiv3/de_locations": return keepLocation(body);
            default: return null;
        }
    }

    private static JSONObject login(JSONObject body) throws JSONException {
        JSONObject user = find("users", "username", str(body, "username"));
        if (user == null || !str(user, "password").equals(str(body, "password"))) {
            return fail("Invalid username or password");
        }
        String today = LocalDate.now().toString();
        user.put("api_key", UUID.randomUUID().toString().replace("-", ""))
                .put("reg_id", str(body, "reg_id"))
                .put("address", str(body, "address"))
                .put("login_date", today);
        JSONObject session = new JSONObject().put("user_id", str(user, "id"));
        for (String key : new String[] {"api_key", "user_type", "name", "is_supervisor", "location_id",
                "cluster_id", "login_date", "mobile"}) {
            session.put(key, str(user, key));
        }
        return ok("Login Successfully").put("data", session);
    }

    private static JSONObject logout(JSONObject body) throws JSONException {
        JSONObject user = find("users", "id", str(body, "user_id"));
        if (user == null) {
            return fail("Unknown user");
        }
        String reason = str(body, "logout_reason");
        if (reason.isEmpty()) {
            return fail("Enter the logout reason");
        }
        user.put("logout_reason", reason).put("logout_time", now()).remove("api_key");
        return ok("Logged out");
    }

    /** Total, running (ACCEPTED and PICKED), delivered, pending (PLACED) and cancelled orders. */
    private static JSONObject dashboard() throws JSONException {
        int total = 0, running = 0, delivered = 0, pending = 0, cancelled = 0;
        for (JSONObject order : all("orders")) {
            String status = str(order, "status");
            total++;
            if (status.equals("ACCEPTED") || status.equals("PICKED")) {
                running++;
            } else if (status.equals("DELIVERED")) {
                delivered++;
            } else if (status.equals("PLACED")) {
                pending++;
            } else if (status.equals("CANCELLED")) {
                cancelled++;
            }
        }
        JSONArray counts = new JSONArray()
                .put(new JSONObject().put("total_order", String.valueOf(total)))
                .put(new JSONObject().put("running_order", String.valueOf(running)))
                .put(new JSONObject().put("delivered_order", String.valueOf(delivered)))
                .put(new JSONObject().put("pending_order", String.valueOf(pending)))
                .put(new JSONObject().put("cancel_order", String.valueOf(cancelled)));
        return withData("Dashboard", counts);
    }

    private static JSONObject idNames(String table) throws JSONException {
        JSONArray items = new JSONArray();
        for (JSONObject item : all(table)) {
            items.put(new JSONObject().put("id", item.getInt("id")).put("name", str(item, "name")));
        }
        return items.length() == 0 ? fail("Nothing found") : withData("List", items);
    }

    /** The DE's delivered orders by order id, the page after the given order_id ("0" for the first). */
    private static JSONObject history(JSONObject body) throws JSONException {
        int after;
        try {
            after = Integer.parseInt(str(body, "order_id"));
        } catch (NumberFormatException e) {
            return fail("Invalid order_id");
        }
        List<JSONObject> sorted = all("orders");
        sorted.sort(Comparator.comparingInt(order -> order.optInt("order_id")));
        JSONArray page = new JSONArray();
        for (JSONObject order : sorted) {
            if (page.length() < PAGE && order.optInt("order_id") > after
                    && str(order, "status").equals("DELIVERED") && str(order, "de_id").equals(str(body, "user_id"))) {
                page.put(orderRow(order));
            }
        }
        return page.length() == 0 ? ok("No more orders") : withData("Delivered orders", page);
    }

    /** Moves an order along PLACED, ACCEPTED, PICKED, DELIVERED, or to CANCELLED, and stamps the time. */
    private static JSONObject changeStatus(JSONObject body, String status) throws JSONException {
        JSONObject order = find("orders", "order_id", str(body, "order_id"));
        if (order == null) {
            return fail("Order not found");
        }
        String from = str(order, "status");
        if (!MOVES.getOrDefault(status, List.of()).contains(from)) {
            return fail("An order that is " + from + " cannot become " + (status.isEmpty() ? "nothing" : status));
        }
        String now = now();
        if (status.equals("ACCEPTED")) {
            JSONObject user = find("users", "id", str(body, "user_id"));
            if (user == null) {
                return fail("Unknown user");
            }
            order.put("de_id", user.getInt("id")).put("accepted_time", now);
        } else if (status.equals("PICKED")) {
            order.put("picked_time", now);
        } else if (status.equals("DELIVERED")) {
            order.put("delivered_time", now)
                    .put("collected_amount", str(body, "collected_amount"))
                    .put("invoice", str(body, "invoice"));
            if (!str(body, "no_salik").isEmpty()) {
                order.put("salik", str(body, "no_salik"));
            }
        } else {
            order.put("cancelled_by", str(body, "cancelled_by")).put("cancelled_time", now);
        }
        order.put("status", status);
        return ok(DONE.get(status));
    }

    /** The attendance rows of the executives under the supervisor user_id. */
    private static JSONObject executives(JSONObject body) throws JSONException {
        JSONObject supervisor = find("users", "id", str(body, "user_id"));
        JSONArray rows = new JSONArray();
        for (JSONObject attendance : all("attendance")) {
            JSONObject executive = find("users", "id", str(attendance, "delivery_executive_id"));
            if (supervisor != null && executive != null
                    && str(executive, "supervisor_id").equals(str(supervisor, "id"))) {
                rows.put(new JSONObject().put("id", str(attendance, "id"))
                        .put("delivery_executive_id", str(executive, "id"))
                        .put("delivery_executive_name", str(executive, "name"))
                        .put("manager_approved", attendance.optInt("manager_approved")));
            }
        }
        return rows.length() == 0 ? fail("No executives under this user") : withData("Executives", rows);
    }

    private static JSONObject approve(JSONObject body) throws JSONException {
        JSONObject attendance = find("attendance", "id", str(body, "id"));
        if (attendance == null || !str(attendance, "delivery_executive_id").equals(str(body, "exe_id"))) {
            return fail("Attendance not found");
        }
        attendance.put("manager_approved", 1);
        return ok("Attendance approved");
    }

    private static JSONObject locations(JSONObject body) throws JSONException {
        JSONArray items = new JSONArray();
        for (JSONObject location : all("locations")) {
            if (str(location, "cluster_id").equals(str(body, "cluster_id"))
                    && str(location, "zone_id").equals(str(body, "zone_id"))) {
                items.put(new JSONObject().put("id", location.getInt("id")).put("name", str(location, "name")));
            }
        }
        return items.length() == 0 ? fail("No locations in this cluster and zone") : withData("Locations", items);
    }

    /** Adds a PLACED order for the merchant in user_id, to the location in del_add. */
    private static JSONObject placeOrder(JSONObject body) throws JSONException {
        JSONObject merchant = find("merchants", "id", str(body, "user_id"));
        JSONObject location = find("locations", "id", str(body, "del_add"));
        if (merchant == null) {
            return fail("Unknown merchant");
        }
        if (find("clusters", "id", str(body, "cluster_id")) == null || find("zones", "id", str(body, "zone_id")) == null) {
            return fail("Unknown cluster or zone");
        }
        if (location == null || !str(location, "cluster_id").equals(str(body, "cluster_id"))
                || !str(location, "zone_id").equals(str(body, "zone_id"))) {
            return fail("The location is not in that cluster and zone");
        }
        String mode = str(body, "mode");
        if (!mode.equals("0") && !mode.equals("1")) {
            return fail("Select the payment mode");
        }
        double amount;
        try {
            amount = Double.parseDouble(str(body, "mode_amount"));
        } catch (NumberFormatException e) {
            return fail("The amount is not a number");
        }
        if (!Double.isFinite(amount) || amount < 0) {
            return fail("The amount is not a number");
        }
        int id = 0;
        for (JSONObject order : all("orders")) {
            id = Math.max(id, order.optInt("order_id"));
        }
        id++;
        db.getJSONArray("orders").put(new JSONObject().put("order_id", id)
                .put("reference_no", "R" + (100000 + id))
                .put("merchant_id", merchant.getInt("id"))
                .put("location_id", location.getInt("id"))
                .put("status", "PLACED")
                .put("created", now())
                .put("salik", "0")
                .put("payment_mode", mode)
                .put("amount", String.format(Locale.ROOT, "%.2f", amount)));
        return ok("Order placed successfully");
    }

    /** Keeps a GPS fix, with its time, on the user. */
    private static JSONObject keepLocation(JSONObject body) throws JSONException {
        JSONObject user = find("users", "id", str(body, "user_id"));
        if (user == null) {
            return fail("Unknown user");
        }
        try {
            double lat = Double.parseDouble(str(body, "lat"));
            double lng = Double.parseDouble(str(body, "lng"));
            if (!user.has("locations")) {
                user.put("locations", new JSONArray());
            }
            user.getJSONArray("locations").put(new JSONObject().put("lat", lat).put("lng", lng).put("time", now()));
        } catch (NumberFormatException e) {
            return fail("Invalid location");
        }
        return ok("Location saved");
    }

    /** Order rows with the given statuses whose key (de_id or the location's cluster_id) is value. */
    private static JSONArray orders(String key, String value, boolean cc, String... statuses) throws JSONException {
        JSONArray rows = new JSONArray();
        for (JSONObject order : all("orders")) {
            JSONObject location = find("locations", "id", str(order, "location_id"));
            String actual = key.equals("cluster_id") ? str(location, key) : str(order, key);
            if (!value.isEmpty() && actual.equals(value) && Arrays.asList(statuses).contains(str(order, "status"))) {
                rows.put(cc ? ccRow(order) : orderRow(order));
            }
        }
        return rows;
    }

    /** The row that OrderItem is filled from. */
    private static JSONObject orderRow(JSONObject order) throws JSONException {
        JSONObject merchant = find("merchants", "id", str(order, "merchant_id"));
        JSONObject executive = find("users", "id", str(order, "de_id"));
        return new JSONObject()
                .put("order_id", str(order, "order_id"))
                .put("reference_no", str(order, "reference_no"))
                .put("created", str(order, "created"))
                .put("de_status", str(order, "status"))
                .put("merchant_name", str(merchant, "name"))
                .put("delivery_executive_name", str(executive, "name"))
                .put("order_accepted_time", str(order, "accepted_time"))
                .put("picked_time", str(order, "picked_time"))
                .put("delivered_time", str(order, "delivered_time"))
                .put("destination_zone", destination(order))
                .put("salik", str(order, "salik"))
                .put("payment_mode", str(order, "payment_mode"))
                .put("order_amount", str(order, "amount"))
                .put("merchant_contact", str(merchant, "contact"));
    }

    /** The row that Order is filled from (the apiv4 lists). */
    private static JSONObject ccRow(JSONObject order) throws JSONException {
        JSONObject merchant = find("merchants", "id", str(order, "merchant_id"));
        return new JSONObject()
                .put("order_id", str(order, "order_id"))
                .put("reference_no", str(order, "reference_no"))
                .put("created", str(order, "created"))
                .put("de_status", str(order, "status"))
                .put("customer_name", str(merchant, "name"))
                .put("accepted_time", str(order, "accepted_time"))
                .put("picked_time", str(order, "picked_time"))
                .put("delivered_time", str(order, "delivered_time"))
                .put("pickup_address", str(merchant, "address"))
                .put("drop_address", destination(order))
                .put("amount", str(order, "amount"));
    }

    /** The delivery location and its zone, e.g. "Al Rigga, North". */
    private static String destination(JSONObject order) throws JSONException {
        JSONObject location = find("locations", "id", str(order, "location_id"));
        JSONObject zone = find("zones", "id", str(location, "zone_id"));
        return str(location, "name") + ", " + str(zone, "name");
    }

    private static List<JSONObject> all(String table) throws JSONException {
        JSONArray array = db.getJSONArray(table);
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            items.add(array.getJSONObject(i));
        }
        return items;
    }

    private static JSONObject find(String table, String key, String value) throws JSONException {
        for (JSONObject item : all(table)) {
            if (!value.isEmpty() && str(item, key).equals(value)) {
                return item;
            }
        }
        return null;
    }

    /** A value as text; "" when the object, the key or its value is missing. */
    private static String str(JSONObject object, String key) {
        return object == null || object.isNull(key) ? "" : String.valueOf(object.opt(key));
    }

    private static String now() {
        return LocalDateTime.now().format(TIME);
    }

    /** A list answer; an empty list is sent with no data key, which the callers show as none. */
    private static JSONObject rows(JSONArray rows) throws JSONException {
        return rows.length() == 0 ? ok("No orders") : withData("Orders", rows);
    }

    private static JSONObject withData(String message, JSONArray data) throws JSONException {
        return ok(message).put("data", data);
    }

    private static JSONObject ok(String message) throws JSONException {
        return new JSONObject().put("success", "1").put("message", message);
    }

    private static JSONObject fail(String message) {
        try {
            return new JSONObject().put("success", "0").put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
