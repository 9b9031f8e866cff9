/*
 * Stand-in for the PantryGo app's backend: an in-memory server for tests and local runs.
 * Message routes: notifications computed from stock, expiry and refill requests (with each
 * user's read / cleared state), push device tokens, support tickets, the admin chat and the
 * assistant. No language model exists here: a plain answer engine builds each reply from the
 * question and the store's data, sent as JSON or streamed as server-sent events.
 */
package stub.backend;

import static stub.backend.BackendStub.AUTH;
import static stub.backend.BackendStub.fail;
import static stub.backend.BackendStub.ok;
import static stub.backend.BackendStub.str;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class MessageRoutes {

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("MMM d, yyyy", Locale.US);
    private static final List<String> TICKET_TYPES = Arrays.asList("Help Request", "Feedback");
    private static final List<String> TICKET_CATEGORIES = Arrays.asList("Inventory", "Sales and POS", "Monitoring",
            "Analytics", "Account and Login", "Mobile App", "Other");
    private static final Pattern ASKS_FOR_PERSON = Pattern.compile(
            "\\b(human|person|admin|administrator|support|agent|someone|talk to)\\b");

    private final BackendStub b;

    MessageRoutes(BackendStub backend) {
        this.b = backend;
    }

    void register() {
        b.route("GET", "/api/notifications", AUTH, this::notifications);
        b.route("GET", "/api/notifications/preferences", AUTH, this::preferences);
        b.route("POST", "/api/notifications/dismiss-all", AUTH, this::dismissAll);
        b.route("POST", "/api/notifications/clear", AUTH, r -> mark(r, false));
        b.route("POST", "/api/notifications/read", AUTH, r -> mark(r, true));
        b.route("POST", "/api/push/device", AUTH, this::registerDevice);
        b.route("POST", "/api/support", AUTH, this::submitTicket);
        b.route("GET", "/api/support/my", AUTH, this::tickets);
        b.route("POST", "/api/assistant/chat", AUTH, this::assistant);
        b.route("POST", "/api/assistant/handoff", AUTH, this::handoff);
        b.route("GET", "/api/assistant/admin-chat", AUTH, this::adminChat);
        b.route("POST", "/api/assistant/admin-chat", AUTH, this::sendAdminChat);
        b.route("GET", "/api/assistant/admin-chat/unread", AUTH, this::unread);
    }

    // ── Notifications ────────────────────────────────────────────────────────

    /** Every notification the store's data gives right now, before per-user state. */
    private List<JSONObject> compute(Store s) throws Exception {
        LocalDateTime now = b.now();
        LocalDate today = now.toLocalDate();
        String todayText = today.format(DAY);
        List<JSONObject> out = new ArrayList<>();
        List<Store.RefillRequest> refills = new ArrayList<>(s.refills);
        java.util.Collections.reverse(refills);
        for (Store.RefillRequest req : refills) {
            Store.Product p = s.product(req.barcode);
            if (!"pending".equals(req.status) || p == null) continue;
            int inStockroom = p.onHand() - p.onDisplay();
            out.add(item("refill:" + req.id, "REFILL", "Refill Requests", "Refill " + p.name,
                    req.requestedBy + " asked for " + req.quantity + " " + unit(p) + " at " + req.destination() + ".",
                    inStockroom + " in the stockroom", req.requestedBy, BackendStub.stamp(req.createdAt),
                    meta("refill", p).put("id", req.id).put("to", req.destination())));
        }
        List<JSONObject> expired = new ArrayList<>();
        List<JSONObject> expiring = new ArrayList<>();
        List<JSONObject> restock = new ArrayList<>();
        List<JSONObject> low = new ArrayList<>();
        for (Store.Product p : s.products.values()) {
            for (Store.Batch batch : p.fefo()) {
                if (batch.expiry == null) continue;
                long days = Store.daysBetween(today, batch.expiry);
                String when = batch.expiry.format(DAY);
                JSONObject meta = meta(days < 0 ? "expired" : "expiring", p).put("expiryDate", batch.expiry.toString());
                if (days < 0) {
                    expired.add(item("expired:" + batch.id, "EXPIRED", "Expired", p.name + " has expired",
                            batch.quantity + " " + unit(p) + " of batch " + batch.number + " expired on " + when
                                    + ". Dispose of it or remove it.",
                            "Batch " + batch.number, "Inventory", when, meta));
                } else if (s.expiryAlerts && days <= s.alertDaysBefore) {
                    expiring.add(item("expiring:" + batch.id + ":" + batch.expiry, "EXPIRING", "Expiring Soon",
                            p.name + (days == 0 ? " expires today" : " expires in " + days + (days == 1 ? " day" : " days")),
                            batch.quantity + " " + unit(p) + " of batch " + batch.number + " expire on " + when + ".",
                            "Batch " + batch.number, "Inventory", todayText, meta));
                }
            }
            int onHand = p.onHand();
            int point = s.reorderPoint(p, now);
            int inStockroom = onHand - p.onDisplay();
            if (p.stocked > 0 && onHand <= point) {
                restock.add(item("restock:" + p.barcode + ":" + p.stocked, "RESTOCK", "Restock",
                        "Restock " + p.name,
                        p.name + " is running low: " + onHand + " " + unit(p) + " left (reorder at " + point + ").",
                        "Reorder point " + point, "Inventory", todayText, meta("restock", p)));
            } else if (inStockroom > 0 && p.onDisplay() < s.minimumStock) {
                low.add(item("low:" + p.barcode + ":" + p.stocked, "LOW_STOCK", "Low Stock",
                        p.name + " is low on display",
                        "Only " + p.onDisplay() + " " + unit(p) + " left on display; " + inStockroom
                                + " in the stockroom.",
                        null, "Inventory", todayText, meta("low_display", p).put("to", Store.ON_DISPLAY)));
            }
        }
        out.addAll(expired);
        out.addAll(expiring);
        out.addAll(restock);
        out.addAll(low);
        return out;
    }

    private static JSONObject item(String key, String type, String header, String title, String description,
                                   String extra, String source, String timestamp, JSONObject meta) throws Exception {
        return new JSONObject().put("key", key).put("type", type).put("categoryHeader", header).put("title", title)
                .put("description", description).put("extraInfo", BackendStub.orNull(extra)).put("source", source)
                .put("timestamp", timestamp).put("meta", meta);
    }

    private static JSONObject meta(String kind, Store.Product p) throws Exception {
        return new JSONObject().put("kind", kind).put("barcode", p.barcode).put("name", p.name)
                .put("category", BackendStub.orNull(p.category));
    }

    private static String unit(Store.Product p) {
        return p.unit == null ? "pcs" : p.unit;
    }

    private Object notifications(BackendStub.Req r) throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject n : compute(r.store)) {
            String key = n.optString("key");
            if (r.user.clearedKeys.contains(key)) continue;
            out.put(n.put("read", r.user.readKeys.contains(key)));
        }
        return ok().put("notifications", out);
    }

    private Object preferences(BackendStub.Req r) throws Exception {
        return ok().put("preferences", new JSONObject().put("expiry_alerts", r.store.expiryAlerts ? 1 : 0)
                .put("alert_days_before", r.store.alertDaysBefore));
    }

    private Object dismissAll(BackendStub.Req r) throws Exception {
        for (JSONObject n : compute(r.store)) r.user.clearedKeys.add(n.optString("key"));
        return ok();
    }

    private Object mark(BackendStub.Req r, boolean read) {
        String key = str(r.body(), "key");
        if (key == null) throw fail(400, "Which notification?");
        (read ? r.user.readKeys : r.user.clearedKeys).add(key);
        return ok();
    }

    private Object registerDevice(BackendStub.Req r) {
        String token = str(r.body(), "token");
        if (token == null) throw fail(400, "No device token");
        r.user.pushTokens.add(token);
        return ok();
    }

    // ── Support ──────────────────────────────────────────────────────────────

    private Object submitTicket(BackendStub.Req r) throws Exception {
        JSONObject body = r.body();
        String type = str(body, "ticket_type");
        String category = str(body, "category");
        String subject = str(body, "subject");
        String message = str(body, "message");
        if (!TICKET_TYPES.contains(type)) throw fail(400, "Choose Help Request or Feedback.");
        if (category != null && !TICKET_CATEGORIES.contains(category)) throw fail(400, "Choose a category.");
        if (subject == null) throw fail(400, "Please add a subject.");
        if (message == null || message.length() < 10) throw fail(400, "Please write at least 10 characters.");
        r.user.tickets.add(new Store.Ticket(type, category, subject, message, BackendStub.stamp(b.now())));
        BackendStub.log("support ticket from " + r.user.email + " [" + type + " / " + category + "]: " + subject);
        return ok().put("message", "Thanks! We received your message.");
    }

    private Object tickets(BackendStub.Req r) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = r.user.tickets.size() - 1; i >= 0; i--) {
            Store.Ticket t = r.user.tickets.get(i);
            out.put(new JSONObject().put("ticket_type", t.type).put("category", BackendStub.orNull(t.category))
                    .put("subject", t.subject).put("message", t.message).put("status", t.status)
                    .put("admin_reply", BackendStub.orNull(t.adminReply)).put("created_at", t.createdAt));
        }
        return ok().put("data", out);
    }

    // ── Admin chat ───────────────────────────────────────────────────────────

    private Object adminChat(BackendStub.Req r) throws Exception {
        JSONArray out = new JSONArray();
        for (Store.ChatMessage m : r.user.chat) {
            out.put(m.toJson());
            m.read = true;
        }
        return ok().put("messages", out);
    }

    private Object sendAdminChat(BackendStub.Req r) throws Exception {
        String text = str(r.body(), "text");
        if (text == null) throw fail(400, "Type a message first.");
        Store.ChatMessage m = b.addChat(r.user, "user", text);
        BackendStub.log("admin chat from " + r.user.email + ": " + text);
        return ok().put("message", m.toJson());
    }

    private Object unread(BackendStub.Req r) throws Exception {
        int n = 0;
        for (Store.ChatMessage m : r.user.chat) {
            if (!m.read) n++;
        }
        return ok().put("unread", n);
    }

    // ── Assistant ────────────────────────────────────────────────────────────

    private Object assistant(BackendStub.Req r) throws Exception {
        JSONObject body = r.body();
        JSONArray messages = body.optJSONArray("messages");
        String question = null;
        for (int i = 0; messages != null && i < messages.length(); i++) {
            JSONObject m = messages.optJSONObject(i);
            if (m != null && "user".equals(m.optString("role"))) question = str(m, "text");
        }
        if (question == null) throw fail(400, "Ask me something first.");
        String[] reply = new String[1];
        boolean offerAdmin = answer(r, question, str(body, "page"), reply);
        String accept = r.exchange.getRequestHeaders().getFirst("Accept");
        if (body.optBoolean("stream", false) || (accept != null && accept.contains("text/event-stream"))) {
            String text = reply[0];
            r.after = () -> stream(r.exchange, text, offerAdmin);
            return null;
        }
        return ok().put("reply", reply[0]).put("offerAdmin", offerAdmin);
    }

    /** Writes the reply as SSE: a few words per "delta" event, then "done". */
    private static void stream(HttpExchange ex, String text, boolean offerAdmin) {
        try {
            OutputStream out = BackendStub.startEvents(ex);
            String[] words = text.split("(?<= )");
            for (int i = 0; i < words.length; i += 3) {
                String piece = String.join("", Arrays.copyOfRange(words, i, Math.min(words.length, i + 3)));
                write(out, BackendStub.obj("type", "delta", "text", piece));
            }
            write(out, BackendStub.obj("type", "done", "reply", text, "offerAdmin", offerAdmin));
        } catch (IOException ignored) {
            // The app closed the stream.
        }
    }

    private static void write(OutputStream out, JSONObject event) throws IOException {
        BackendStub.writeEvent(out, "data: " + event + "\n\n");
    }

    /** Builds the reply into {@code reply[0]}; returns whether to offer the administrator. */
    private boolean answer(BackendStub.Req r, String question, String page, String[] reply) {
        Store s = r.store;
        String q = question.toLowerCase(Locale.US);
        LocalDateTime now = b.now();
        LocalDate today = now.toLocalDate();
        if (ASKS_FOR_PERSON.matcher(q).find()) {
            reply[0] = "I can send this conversation to the PantryGo administrator so a person can help you. "
                    + "Tap \"Tell the PantryGo administrator\" and they'll answer in your chat.";
            return true;
        }
        if (q.contains("expir")) {
            List<String> soon = new ArrayList<>();
            List<String> gone = new ArrayList<>();
            for (Store.Product p : s.products.values()) {
                for (Store.Batch batch : p.fefo()) {
                    if (batch.expiry == null) continue;
                    long days = Store.daysBetween(today, batch.expiry);
                    if (days < 0) gone.add(p.name + " (" + batch.quantity + " " + unit(p) + ")");
                    else if (days <= 30) soon.add(p.name + (days == 0 ? " (today)" : " (in " + days + " days)"));
                }
            }
            reply[0] = (soon.isEmpty() ? "Nothing expires in the next 30 days."
                    : soon.size() + (soon.size() == 1 ? " batch expires" : " batches expire")
                    + " in the next 30 days: " + String.join(", ", soon) + ".")
                    + (gone.isEmpty() ? "" : " " + gone.size() + (gone.size() == 1 ? " batch has" : " batches have")
                    + " already expired: " + String.join(", ", gone)
                    + ". You can dispose of them from Inventory Monitoring.");
            return false;
        }
        if (q.matches("(?s).*\\blow\\b.*") || q.contains("restock") || q.contains("reorder") || q.contains("running out")
                || q.contains("out of stock")) {
            List<String> names = new ArrayList<>();
            for (Store.Product p : s.products.values()) {
                if (p.stocked > 0 && p.onHand() <= s.reorderPoint(p, now)) {
                    names.add(p.name + " (" + p.onHand() + " left)");
                }
            }
            reply[0] = names.isEmpty() ? "Nothing is low on stock right now."
                    : names.size() + (names.size() == 1 ? " product needs" : " products need")
                    + " restocking: " + String.join(", ", names) + ".";
            return false;
        }
        if (q.contains("refill")) {
            List<String> pending = new ArrayList<>();
            for (Store.RefillRequest req : s.refills) {
                Store.Product p = s.product(req.barcode);
                if ("pending".equals(req.status) && p != null) pending.add(req.quantity + " " + p.name);
            }
            reply[0] = pending.isEmpty() ? "There are no open refill requests."
                    : "Open refill requests: " + String.join(", ", pending) + ".";
            return false;
        }
        if (q.contains("best") || q.contains("top") || q.contains("popular") || q.contains("selling")) {
            java.util.Map<String, Integer> counts = new java.util.LinkedHashMap<>();
            for (Store.Sale sale : s.sales) {
                if (sale.createdAt.isBefore(now.minusDays(7)) || sale.createdAt.isAfter(now)) continue;
                for (Store.SaleLine line : sale.lines) counts.merge(line.name, line.quantity, Integer::sum);
            }
            List<String> names = new ArrayList<>(counts.keySet());
            names.sort((x, y) -> counts.get(y) - counts.get(x));
            List<String> top = new ArrayList<>();
            for (String name : names.subList(0, Math.min(3, names.size()))) top.add(name + " (" + counts.get(name) + " sold)");
            reply[0] = top.isEmpty() ? "No sales in the last 7 days yet."
                    : "Your best sellers this week: " + String.join(", ", top) + ".";
            return false;
        }
        if (q.contains("sale") || q.contains("sold") || q.contains("revenue") || q.contains("earn")
                || q.contains("income") || q.contains("today")) {
            double revenue = 0;
            int count = 0;
            for (Store.Sale sale : s.sales) {
                if (sale.createdAt.toLocalDate().equals(today) && !sale.createdAt.isAfter(now)) {
                    revenue += sale.total;
                    count++;
                }
            }
            reply[0] = count == 0 ? "No sales yet today."
                    : "Today you made " + count + (count == 1 ? " sale" : " sales") + " worth ₱"
                    + BackendStub.money(revenue) + ".";
            return false;
        }
        if (q.contains("how many") || q.contains("inventory") || q.contains("stock") || q.contains("products")) {
            int lines = 0;
            int units = 0;
            int display = 0;
            for (Store.Product p : s.products.values()) {
                if (p.onHand() > 0) lines++;
                units += p.onHand();
                display += p.onDisplay();
            }
            reply[0] = "You have " + lines + (lines == 1 ? " product" : " products") + " in stock, " + units
                    + " units in all: " + display + " on display and " + (units - display) + " in the stockroom.";
            return false;
        }
        if (q.matches("^(hi|hello|hey|good (morning|afternoon|evening)).*")) {
            reply[0] = "Hello " + r.user.displayName() + "! Ask me about expiring products, low stock, "
                    + "today's sales or best sellers.";
            return false;
        }
        if (q.contains("thank")) {
            reply[0] = "You're welcome!";
            return false;
        }
        reply[0] = (page != null ? "You're on " + page + ". " : "")
                + "I can tell you what's expiring, what's low on stock, today's sales, best sellers and open "
                + "refill requests. Try \"What's expiring soon?\" If you need a person, ask for the administrator.";
        return false;
    }

    private Object handoff(BackendStub.Req r) throws Exception {
        JSONArray messages = r.body().optJSONArray("messages");
        StringBuilder transcript = new StringBuilder("Conversation with the assistant:");
        int count = 0;
        for (int i = 0; messages != null && i < messages.length(); i++) {
            JSONObject m = messages.optJSONObject(i);
            String text = m == null ? null : str(m, "text");
            if (text == null) continue;
            transcript.append('\n').append("user".equals(m.optString("role")) ? "User: " : "Assistant: ").append(text);
            count++;
        }
        if (count == 0) throw fail(400, "There's nothing to send yet.");
        b.addChat(r.user, "user", transcript.toString());
        BackendStub.log("assistant hand-off from " + r.user.email + ":\n" + transcript);
        return ok().put("message", "Sent to the PantryGo administrator. They'll reply in your chat.");
    }
}
