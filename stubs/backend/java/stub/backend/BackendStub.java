/*
 * Stand-in for the PantryGo app's backend: an in-memory server for tests and local runs.
 * It keeps accounts, stores, stock, sales and messages in memory and computes every reply from
 * them. This file holds the server, routing, JSON helpers, sessions, the event stream, the
 * online product lookup and the platform-admin / test hooks (the platform-admin ones also served
 * under /admin/...).
 */
package stub.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BackendStub {

    static final String ADMIN = "Admin";
    static final String STOCKROOM = "Stockroom";
    static final String CLERK = "Clerk";

    /** Route flags: needs a session; needs a verified store; a write the store's sessions hear of. */
    static final int AUTH = 1;
    static final int VERIFIED = 2 | AUTH;
    static final int CHANGES = 4;

    private static final long KEEP_ALIVE_SECONDS = 20;
    private static final String CLOSE = "\u0000close";

    private final HttpServer server;
    private final ExecutorService pool;
    private final List<Route> routes = new ArrayList<>();
    private final List<Subscriber> subscribers = new CopyOnWriteArrayList<>();
    private final SecureRandom random = new SecureRandom();

    /** Every read and write of the state below happens while holding this lock. */
    final Object lock = new Object();
    private volatile Clock clock = Clock.systemUTC();

    final Map<Long, Store> stores = new LinkedHashMap<>();
    final Map<Long, Store.User> users = new LinkedHashMap<>();
    final Map<String, Long> sessions = new HashMap<>();
    String lastOrderEmail;
    private long nextId = 1;
    private int nextStoreNumber = 1;
    private JSONObject lookupData;

    private BackendStub(HttpServer server) {
        this.server = server;
        this.pool = Executors.newCachedThreadPool();
        new AccountRoutes(this).register();
        new StockRoutes(this).register();
        new SalesRoutes(this).register();
        new MessageRoutes(this).register();
        server.createContext("/", this::handle);
        server.setExecutor(pool);
    }

    // ── Entry points ─────────────────────────────────────────────────────────

    /** Starts the server on 127.0.0.1 at {@code port} (0 = any free port). */
    public static BackendStub start(int port) {
        try {
            HttpServer server = HttpServer.create(
                    new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            BackendStub stub = new BackendStub(server);
            server.start();
            return stub;
        } catch (IOException e) {
            throw new IllegalStateException("Couldn't start the backend stand-in on port " + port, e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        for (Subscriber s : subscribers) s.queue.offer(CLOSE);
        server.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        BackendStub stub = start(port);
        System.out.println("PantryGo backend stand-in at " + stub.baseUrl());
    }

    // ── Platform-admin / test hooks ──────────────────────────────────────────

    /** Approves a store; {@code account} is its store id (e.g. "PG-0001") or an account of it. */
    public void verifyStore(String account) {
        synchronized (lock) {
            Store store = storeOf(account);
            store.verStatus = "verified";
            store.verReason = null;
            log("store " + store.code + " verified by the platform administrator");
            broadcastChanged(store);
        }
    }

    /** Rejects a store's verification with a note the owner sees. */
    public void rejectStore(String account, String reason) {
        synchronized (lock) {
            Store store = storeOf(account);
            store.verStatus = "rejected";
            store.verReason = reason;
            log("store " + store.code + " rejected: " + reason);
            broadcastChanged(store);
        }
    }

    /** Suspends an account (email or username): its calls answer 403 ACCOUNT_SUSPENDED. */
    public void suspendAccount(String account, String message) {
        synchronized (lock) {
            Store.User user = userOf(account);
            user.suspended = true;
            user.suspendMessage = message != null && !message.isEmpty() ? message
                    : "This account has been suspended. Contact PantryGo support.";
            JSONObject event = obj("type", "suspended", "message", user.suspendMessage);
            for (Subscriber s : subscribers) {
                if (s.userId == user.id) {
                    s.queue.offer(event.toString());
                    s.queue.offer(CLOSE);
                }
            }
            log("account " + user.email + " suspended");
        }
    }

    /** Lifts a suspension. */
    public void unsuspendAccount(String account) {
        synchronized (lock) {
            userOf(account).suspended = false;
        }
    }

    /** The platform administrator answers in an account's admin chat (pushes a chat event). */
    public void adminChatReply(String account, String text) {
        synchronized (lock) {
            Store.User user = userOf(account);
            Store.ChatMessage m = addChat(user, "admin", text);
            JSONObject event = obj("type", "chat", "message", m.toJson());
            for (Subscriber s : subscribers) {
                if (s.userId == user.id) s.queue.offer(event.toString());
            }
            log("admin chat to " + user.email + ": " + text);
        }
    }

    /** The platform administrator answers an account's latest support ticket, which is then resolved. */
    public void answerTicket(String account, String reply) {
        synchronized (lock) {
            Store.User user = userOf(account);
            if (user.tickets.isEmpty()) throw fail(404, "No support ticket from " + account);
            Store.Ticket ticket = user.tickets.get(user.tickets.size() - 1);
            ticket.status = "Resolved";
            ticket.adminReply = reply;
            log("support reply to " + user.email + ": " + reply);
        }
    }

    /** The code last e-mailed to {@code email} (also in the log) while it is still unused, or null. */
    public String lastOtp(String email) {
        synchronized (lock) {
            Store.User user = findUser(email);
            return user == null ? null : user.otp;
        }
    }

    /** The text of the last order e-mailed to a supplier (also in the log), or null. */
    public String lastOrderEmail() {
        synchronized (lock) {
            return lastOrderEmail;
        }
    }

    /** The push device tokens registered for an account (email or username). */
    public List<String> pushTokens(String account) {
        synchronized (lock) {
            return new ArrayList<>(userOf(account).pushTokens);
        }
    }

    /** Sets the clock the whole server uses for "now". */
    public void setClock(Clock clock) {
        this.clock = clock == null ? Clock.systemUTC() : clock;
    }

    /** Moves "now" to the given store-local time; the clock keeps ticking from there. */
    public void setNow(LocalDateTime storeLocalTime) {
        Instant target = storeLocalTime.atZone(ZoneId.systemDefault()).toInstant();
        setClock(Clock.offset(Clock.systemUTC(), Duration.between(Instant.now(), target)));
    }

    /** Forgets every account, store and message and ends every session. */
    public void reset() {
        synchronized (lock) {
            for (Subscriber s : subscribers) s.queue.offer(CLOSE);
            stores.clear();
            users.clear();
            sessions.clear();
            lastOrderEmail = null;
            nextStoreNumber = 1;
            clock = Clock.systemUTC();
        }
    }

    private JSONObject handleAdmin(String method, String path, JSONObject body) {
        switch (method + " " + path) {
            case "POST /admin/verify-store":
                if (body.optBoolean("approve", true)) {
                    verifyStore(body.optString("account"));
                } else {
                    rejectStore(body.optString("account"), body.optString("reason", "Documents unclear"));
                }
                return ok();
            case "POST /admin/suspend":
                if (body.optBoolean("suspended", true)) {
                    suspendAccount(body.optString("account"), str(body, "message"));
                } else {
                    unsuspendAccount(body.optString("account"));
                }
                return ok();
            case "POST /admin/chat-reply":
                adminChatReply(body.optString("account"), body.optString("text"));
                return ok();
            case "POST /admin/ticket-reply":
                answerTicket(body.optString("account"), body.optString("text"));
                return ok();
            default:
                throw fail(404, "Not found");
        }
    }

    // ── Clock ────────────────────────────────────────────────────────────────

    /** Store time is in the zone of the JVM, as the app's beside it: "today", sales dates and expiry. */
    LocalDateTime now() {
        return LocalDateTime.ofInstant(clock.instant(), ZoneId.systemDefault());
    }

    LocalDate today() {
        return now().toLocalDate();
    }

    Instant instant() {
        return clock.instant();
    }

    // ── Routing ──────────────────────────────────────────────────────────────

    interface Handler {
        Object handle(Req r) throws Exception;
    }

    private static final class Route {
        final String method;
        final String[] parts;
        final int flags;
        final Handler handler;

        Route(String method, String pattern, int flags, Handler handler) {
            this.method = method;
            this.parts = pattern.substring(1).split("/");
            this.flags = flags;
            this.handler = handler;
        }

        boolean match(String m, String[] segs, Map<String, String> params) {
            if (!method.equals(m) || segs.length != parts.length) return false;
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].startsWith("{")) {
                    params.put(parts[i].substring(1, parts[i].length() - 1), segs[i]);
                } else if (!parts[i].equals(segs[i])) {
                    params.clear();
                    return false;
                }
            }
            return true;
        }
    }

    /** Adds a route; literal routes must be added before routes with a {param} at the same place. */
    void route(String method, String pattern, int flags, Handler handler) {
        routes.add(new Route(method, pattern, flags, handler));
    }

    /** One request as the handlers see it. */
    static final class Req {
        final HttpExchange exchange;
        final String ip;
        final Map<String, String> query;
        final Map<String, String> params = new HashMap<>();
        private final byte[] raw;
        private JSONObject body;
        Store.User user;
        Store store;
        /** Set by handlers that write their own (streamed) reply; run after the lock is released. */
        Runnable after;

        Req(HttpExchange exchange, String ip, Map<String, String> query, byte[] raw) {
            this.exchange = exchange;
            this.ip = ip;
            this.query = query;
            this.raw = raw;
        }

        String param(String name) {
            return params.get(name);
        }

        /** The {id} path parameter as a number, or -1 when it isn't one. */
        long id() {
            try {
                return Long.parseLong(params.get("id"));
            } catch (NumberFormatException e) {
                return -1;
            }
        }

        String query(String name) {
            return query.get(name);
        }

        JSONObject body() {
            if (body == null) {
                String text = new String(raw, StandardCharsets.UTF_8).trim();
                try {
                    body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
                } catch (Exception e) {
                    throw fail(400, "The request isn't valid JSON");
                }
            }
            return body;
        }

        /** Fails with 403 unless the caller has one of the roles. */
        void requireRole(String message, String... roles) {
            for (String role : roles) {
                if (role.equals(user.role)) return;
            }
            throw fail(403, message);
        }
    }

    /** A reply with raw bytes (images). */
    static final class Binary {
        final String mime;
        final byte[] bytes;

        Binary(String mime, byte[] bytes) {
            this.mime = mime;
            this.bytes = bytes;
        }
    }

    /** An error reply: {success:false, message, code?} with the given status. */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final String code;

        ApiError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    static ApiError fail(int status, String message) {
        return new ApiError(status, null, message);
    }

    static ApiError fail(int status, String code, String message) {
        return new ApiError(status, code, message);
    }

    private void handle(HttpExchange ex) {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getRawPath();
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            byte[] raw = readAll(ex.getRequestBody());
            String ip = ex.getRemoteAddress().getAddress().getHostAddress();
            if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);

            if (path.startsWith("/admin/")) {
                if (!ex.getRemoteAddress().getAddress().isLoopbackAddress()) throw fail(403, "Loopback only");
                Req r = new Req(ex, ip, query, raw);
                sendJson(ex, 200, handleAdmin(method, path, r.body()));
                return;
            }
            if (path.startsWith("/api/v2/product/") && path.endsWith(".json") && "GET".equals(method)) {
                sendJson(ex, 200, lookup(decode(path.substring(16, path.length() - 5))));
                return;
            }

            String[] segs = path.substring(1).split("/");
            for (int i = 0; i < segs.length; i++) segs[i] = decode(segs[i]);
            Req r = new Req(ex, ip, query, raw);
            Route route = null;
            for (Route candidate : routes) {
                if (candidate.match(method, segs, r.params)) {
                    route = candidate;
                    break;
                }
            }
            if (route == null) throw fail(404, "Not found");

            Object result;
            synchronized (lock) {
                if ((route.flags & AUTH) != 0) authenticate(r, route.flags);
                result = route.handler.handle(r);
                if ((route.flags & CHANGES) != 0 && r.store != null) broadcastChanged(r.store);
            }
            if (r.after != null) {
                r.after.run();
            } else if (result instanceof Binary) {
                Binary b = (Binary) result;
                ex.getResponseHeaders().set("Content-Type", b.mime);
                ex.sendResponseHeaders(200, b.bytes.length);
                ex.getResponseBody().write(b.bytes);
            } else {
                JSONObject json = result instanceof JSONObject ? (JSONObject) result : ok();
                if (!json.has("success")) json.put("success", true);
                sendJson(ex, 200, json);
            }
        } catch (ApiError e) {
            sendJson(ex, e.status, obj("success", false, "message", e.getMessage(), "code", e.code));
        } catch (Exception e) {
            log("error: " + e);
            e.printStackTrace(System.out);
            sendJson(ex, 500, obj("success", false, "message", "Something went wrong on the server"));
        } finally {
            ex.close();
        }
    }

    /** Resolves the Bearer token and applies suspension, staff-access and verification rules. */
    private void authenticate(Req r, int flags) {
        String header = r.exchange.getRequestHeaders().getFirst("Authorization");
        String token = header != null && header.startsWith("Bearer ") ? header.substring(7).trim() : null;
        Long userId = token == null ? null : sessions.get(token);
        Store.User user = userId == null ? null : users.get(userId);
        if (user == null) throw fail(401, "Please log in again");
        r.user = user;
        r.store = stores.get(user.storeId);
        checkAccess(user, r.store, r.ip);
        if ((flags & VERIFIED) == VERIFIED && !"verified".equals(r.store.verStatus)) {
            throw fail(403, "STORE_NOT_VERIFIED", "Your store isn't verified yet.");
        }
    }

    /** Fails with 403 when the account is suspended or may not use the app from {@code ip} now. */
    void checkAccess(Store.User user, Store store, String ip) {
        if (user.suspended) throw fail(403, "ACCOUNT_SUSPENDED", user.suspendMessage);
        if (ADMIN.equals(user.role)) return;
        if (store.networkOnly && store.allowedIp != null
                && !ip.equals(store.allowedIp) && !ip.equals(store.allowedIpAlt)) {
            throw fail(403, "STAFF_ACCESS_BLOCKED", "PantryGo can only be used on the store's connection.");
        }
        if (store.hoursOnly) {
            LocalDateTime now = now();
            int nowMin = now.getHour() * 60 + now.getMinute();
            int start = minutes(store.hoursStart);
            int end = minutes(store.hoursEnd);
            boolean inside = start <= end ? nowMin >= start && nowMin < end : nowMin >= start || nowMin < end;
            if (!inside) {
                throw fail(403, "STAFF_ACCESS_BLOCKED", "PantryGo is only available during store hours ("
                        + store.hoursStart + " to " + store.hoursEnd + ").");
            }
        }
    }

    private static int minutes(String hhmm) {
        String[] p = hhmm.split(":");
        return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
    }

    // ── Sessions and events ──────────────────────────────────────────────────

    private static final class Subscriber {
        final long userId;
        final long storeId;
        final BlockingQueue<String> queue = new LinkedBlockingQueue<>();

        Subscriber(long userId, long storeId) {
            this.userId = userId;
            this.storeId = storeId;
        }
    }

    String newSession(Store.User user) {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        sessions.put(token, user.id);
        return token;
    }

    /** Ends every session of a user: their next call gets 401, their streams close. */
    void endSessions(Store.User user) {
        sessions.values().removeIf(id -> id == user.id);
        for (Subscriber s : subscribers) {
            if (s.userId == user.id) s.queue.offer(CLOSE);
        }
    }

    void broadcastChanged(Store store) {
        for (Subscriber s : subscribers) {
            if (s.storeId == store.id) s.queue.offer("{\"type\":\"changed\"}");
        }
    }

    /** GET /api/events: the change stream (called with the lock held; streams after it). */
    Object events(Req r) {
        Subscriber sub = new Subscriber(r.user.id, r.store.id);
        subscribers.add(sub);
        r.after = () -> stream(r.exchange, sub);
        return null;
    }

    private void stream(HttpExchange ex, Subscriber sub) {
        try {
            OutputStream out = startEvents(ex);
            writeEvent(out, "data: {\"type\":\"connected\"}\n\n");
            while (true) {
                String message = sub.queue.poll(KEEP_ALIVE_SECONDS, TimeUnit.SECONDS);
                if (CLOSE.equals(message)) break;
                writeEvent(out, message == null ? ": ping\n\n" : "data: " + message + "\n\n");
            }
        } catch (IOException | InterruptedException ignored) {
            // The client went away or the server is stopping.
        } finally {
            subscribers.remove(sub);
        }
    }

    /** Sends the headers of a server-sent-events reply and returns its body. */
    static OutputStream startEvents(HttpExchange ex) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "text/event-stream; charset=utf-8");
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(200, 0);
        return ex.getResponseBody();
    }

    static void writeEvent(OutputStream out, String text) throws IOException {
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    // ── Accounts and stores ──────────────────────────────────────────────────

    long nextId() {
        return nextId++;
    }

    Store newStore() {
        Store store = new Store(nextId(), String.format("PG-%04d", nextStoreNumber++));
        stores.put(store.id, store);
        return store;
    }

    /** Finds an account by e-mail, username or the store phone (owner); null when none. */
    Store.User findUser(String identifier) {
        if (identifier == null) return null;
        String id = identifier.trim();
        for (Store.User u : users.values()) {
            if (u.email.equalsIgnoreCase(id) || u.username.equalsIgnoreCase(id)) return u;
        }
        String digits = id.replaceAll("[^0-9]", "");
        if (digits.length() >= 10) {
            for (Store s : stores.values()) {
                if (s.phone != null && s.phone.replaceAll("[^0-9]", "").equals(digits)) return users.get(s.ownerId);
            }
        }
        return null;
    }

    private Store.User userOf(String account) {
        Store.User user = findUser(account);
        if (user == null) throw fail(404, "No such account: " + account);
        return user;
    }

    private Store storeOf(String account) {
        for (Store s : stores.values()) {
            if (s.code.equalsIgnoreCase(account)) return s;
        }
        return stores.get(userOf(account).storeId);
    }

    /** Makes a 6-digit code for the account, "e-mails" it (the log) and remembers it. */
    void sendOtp(Store.User user) {
        user.otp = String.format("%06d", random.nextInt(1_000_000));
        user.otpExpires = instant().plus(Duration.ofMinutes(10));
        log("e-mail to " + user.email + ": your PantryGo verification code is " + user.otp);
    }

    Store.ChatMessage addChat(Store.User user, String sender, String text) {
        Store.ChatMessage m = new Store.ChatMessage(nextId(), sender, text, stamp(now()));
        user.chat.add(m);
        return m;
    }

    static String hash(String password) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            StringBuilder sb = new StringBuilder();
            for (byte b : md.digest(("pantrygo:" + password).getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ── Online product lookup ────────────────────────────────────────────────

    private JSONObject lookup(String barcode) throws Exception {
        JSONObject data;
        synchronized (lock) {
            if (lookupData == null) lookupData = loadLookupData();
            data = lookupData;
        }
        JSONArray products = data.optJSONArray("products");
        for (int i = 0; products != null && i < products.length(); i++) {
            JSONObject p = products.optJSONObject(i);
            if (p != null && barcode.equals(p.optString("code"))) {
                JSONObject product = new JSONObject()
                        .put("product_name", p.optString("product_name"))
                        .put("categories", p.optString("categories"))
                        .put("brands", p.optString("brands"))
                        .put("quantity", p.optString("quantity"));
                return new JSONObject().put("status", 1).put("code", barcode).put("product", product);
            }
        }
        return new JSONObject().put("status", 0).put("code", barcode);
    }

    private static JSONObject loadLookupData() {
        try {
            return new JSONObject(Files.readString(Paths.get("stubs/backend/data/products.json")));
        } catch (Exception e) {
            log("product data unreadable: " + e);
            return new JSONObject();
        }
    }

    // ── JSON and HTTP helpers ────────────────────────────────────────────────

    static JSONObject ok() {
        return obj("success", true);
    }

    /** A JSON object from key, value pairs (a null value leaves the key out). */
    static JSONObject obj(Object... keysAndValues) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
                o.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    /** The string at key, or null when absent, JSON null or blank. */
    static String str(JSONObject o, String key) {
        if (o == null || !o.has(key) || o.isNull(key)) return null;
        String s = o.optString(key).trim();
        return s.isEmpty() ? null : s;
    }

    /** A value or JSON null, for keys the client reads as nullable. */
    static Object orNull(Object value) {
        return value == null ? JSONObject.NULL : value;
    }

    static double round2(double v) {
        return Math.round(v * 100.0) / 100.0;
    }

    static String money(double v) {
        return String.format(java.util.Locale.US, "%.2f", v);
    }

    /** Human-readable store-local time, e.g. "May 3, 2025 2:05 PM". */
    static String stamp(LocalDateTime t) {
        return t.format(java.time.format.DateTimeFormatter.ofPattern("MMM d, yyyy h:mm a", java.util.Locale.US));
    }

    static byte[] decodeBase64(String data) {
        if (data == null) throw fail(400, "The file is missing");
        String s = data.trim();
        int comma = s.indexOf(',');
        if (s.startsWith("data:") && comma > 0) s = s.substring(comma + 1);
        try {
            return Base64.getMimeDecoder().decode(s.replace('-', '+').replace('_', '/'));
        } catch (IllegalArgumentException e) {
            throw fail(400, "The file couldn't be read");
        }
    }

    static void log(String line) {
        System.out.println("[backend] " + line);
    }

    private static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return out;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void sendJson(HttpExchange ex, int status, JSONObject json) {
        try {
            byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(status, bytes.length);
            ex.getResponseBody().write(bytes);
        } catch (IOException ignored) {
            // Client went away.
        }
    }
}
