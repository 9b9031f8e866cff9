/*
 * Stand-in for the PantryGo app's backend: an in-memory server for tests and local runs.
 * This file holds one store's data (profile, verification, access rules, branding, products and
 * batches, sales, refill requests, suppliers and orders) plus its accounts, and the stock
 * arithmetic the routes share (totals, FEFO order, reorder points, batch numbers, product JSON).
 */
package stub.backend;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class Store {

    static final String ON_DISPLAY = "On Display";
    static final String STOCKROOM = "Stockroom";

    final long id;
    /** The store id shown to users, e.g. "PG-0001". */
    final String code;
    String name;
    String address;
    String phone;
    String hours;
    long ownerId;

    // Verification
    String verStatus = "unsubmitted";
    String verReason;
    String tin;
    String businessName;
    String submittedAt;
    /** Uploaded document file names by type (DTI, BIR, BP). */
    final Map<String, String> documents = new LinkedHashMap<>();
    boolean customizationPending = true;

    // Notification preferences
    boolean expiryAlerts = true;
    int alertDaysBefore = 3;

    // Staff access
    boolean networkOnly;
    boolean hoursOnly;
    String hoursStart = "08:00";
    String hoursEnd = "21:00";
    String allowedIp;
    String allowedIpAlt;

    // Customization
    String primaryColor = "#033f24";
    String accentColor = "#198754";
    byte[] logo;
    String logoMime;
    long version = 1;
    double markupPercent = 20;
    final List<Category> categories = new ArrayList<>();
    int leadTimeDays = 3;
    int safetyDays = 2;
    int minimumStock = 5;

    // Inventory
    final Map<String, Product> products = new LinkedHashMap<>();
    final Map<String, Integer> batchSequence = new HashMap<>();
    final List<Loss> losses = new ArrayList<>();
    final List<RefillRequest> refills = new ArrayList<>();
    /** Box / pack layouts by piece barcode (may be saved before the first stock-in). */
    final Map<String, Packaging> packaging = new HashMap<>();

    // Sales
    final List<Sale> sales = new ArrayList<>();
    int receiptSequence;

    // Reorder
    final Map<Long, Supplier> suppliers = new LinkedHashMap<>();
    final Map<String, Long> categorySupplier = new HashMap<>();
    final List<Order> orders = new ArrayList<>();
    int orderSequence;

    Store(long id, String code) {
        this.id = id;
        this.code = code;
        categories.add(new Category("Canned Goods", "#B5651D", true, "ti-soup"));
        categories.add(new Category("Snacks", "#F4A300", true, "ti-cookie"));
        categories.add(new Category("Condiments", "#C0392B", true, "ti-salt"));
        categories.add(new Category("Beverages", "#2E86C1", true, "ti-bottle"));
        categories.add(new Category("Dairy", "#5DADE2", true, "ti-milk"));
        categories.add(new Category("Baking & Mixes", "#A0522D", true, "ti-bread"));
        categories.add(new Category("Candy", "#D63384", true, "ti-candy"));
        categories.add(new Category("Frozen Foods", "#17A2B8", true, "ti-ice-cream"));
    }

    // ── Records ──────────────────────────────────────────────────────────────

    static final class User {
        final long id;
        final long storeId;
        String email;
        String username;
        String passwordHash;
        String role;
        String firstName;
        String lastName;
        String contactNumber;
        String gender;
        boolean emailVerified;
        boolean suspended;
        String suspendMessage;
        byte[] photo;
        String photoMime;
        String otp;
        Instant otpExpires;
        final Set<String> pushTokens = new HashSet<>();
        final Set<String> readKeys = new HashSet<>();
        final Set<String> clearedKeys = new HashSet<>();
        final List<Ticket> tickets = new ArrayList<>();
        final List<ChatMessage> chat = new ArrayList<>();

        User(long id, long storeId) {
            this.id = id;
            this.storeId = storeId;
        }

        String displayName() {
            String full = ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
            return full.isEmpty() ? username : full;
        }
    }

    static final class Category {
        final String name;
        final String color;
        final boolean builtIn;
        final String icon;

        Category(String name, String color, boolean builtIn, String icon) {
            this.name = name;
            this.color = color;
            this.builtIn = builtIn;
            this.icon = icon;
        }
    }

    static final class Product {
        final long id;
        final String barcode;
        String name;
        String category;
        String unit;
        String size;
        String sellingPrice;
        String costPrice;
        /** Units ever stocked in. */
        int stocked;
        String location = ON_DISPLAY;
        Instant lastOrderedAt;
        final List<Batch> batches = new ArrayList<>();

        Product(long id, String barcode) {
            this.id = id;
            this.barcode = barcode;
        }

        int onHand() {
            int n = 0;
            for (Batch b : batches) n += b.quantity;
            return n;
        }

        int onDisplay() {
            int n = 0;
            for (Batch b : batches) n += b.display;
            return n;
        }

        /** Batches with stock, earliest expiry first (no expiry last), then oldest first. */
        List<Batch> fefo() {
            List<Batch> out = new ArrayList<>();
            for (Batch b : batches) {
                if (b.quantity > 0) out.add(b);
            }
            out.sort(Comparator.comparing((Batch b) -> b.expiry == null ? LocalDate.MAX : b.expiry)
                    .thenComparingLong(b -> b.id));
            return out;
        }

        double price() {
            return parseMoney(sellingPrice);
        }

        double cost() {
            return parseMoney(costPrice);
        }
    }

    static final class Packaging {
        String packUnit;
        int unitsPerPack;
        String packBarcode;
    }

    static final class Batch {
        final long id;
        final String number;
        LocalDate expiry;
        int quantity;
        /** Units of this batch on the shelf; the rest is in the stockroom. */
        int display;
        int received;
        boolean disposed;

        Batch(long id, String number, LocalDate expiry) {
            this.id = id;
            this.number = number;
            this.expiry = expiry;
        }

        int stockroom() {
            return quantity - display;
        }
    }

    /** Stock written off when an expired batch is disposed of or removed. */
    static final class Loss {
        final String barcode;
        final String batchNumber;
        final int quantity;
        final double value;
        final String reason;
        final LocalDateTime at;

        Loss(String barcode, String batchNumber, int quantity, double value, String reason, LocalDateTime at) {
            this.barcode = barcode;
            this.batchNumber = batchNumber;
            this.quantity = quantity;
            this.value = value;
            this.reason = reason;
            this.at = at;
        }
    }

    static final class Sale {
        final long id;
        final String receiptNumber;
        final LocalDateTime createdAt;
        final String cashierName;
        final String cashierRole;
        final List<SaleLine> lines = new ArrayList<>();
        double subtotal;
        double total;
        String paymentMethod;
        double amountReceived;
        double change;

        Sale(long id, String receiptNumber, LocalDateTime createdAt, String cashierName, String cashierRole) {
            this.id = id;
            this.receiptNumber = receiptNumber;
            this.createdAt = createdAt;
            this.cashierName = cashierName;
            this.cashierRole = cashierRole;
        }

        int itemCount() {
            int n = 0;
            for (SaleLine l : lines) n += l.quantity;
            return n;
        }
    }

    static final class SaleLine {
        final String barcode;
        final String name;
        final double unitPrice;
        final int quantity;

        SaleLine(String barcode, String name, double unitPrice, int quantity) {
            this.barcode = barcode;
            this.name = name;
            this.unitPrice = unitPrice;
            this.quantity = quantity;
        }

        double lineTotal() {
            return BackendStub.round2(unitPrice * quantity);
        }
    }

    static final class RefillRequest {
        final long id;
        final String barcode;
        final int quantity;
        final String aisle;
        final String shelf;
        final String requestedBy;
        final LocalDateTime createdAt;
        String status = "pending";

        RefillRequest(long id, String barcode, int quantity, String aisle, String shelf, String requestedBy,
                      LocalDateTime createdAt) {
            this.id = id;
            this.barcode = barcode;
            this.quantity = quantity;
            this.aisle = aisle;
            this.shelf = shelf;
            this.requestedBy = requestedBy;
            this.createdAt = createdAt;
        }

        String destination() {
            List<String> parts = new ArrayList<>();
            if (!aisle.isEmpty()) parts.add("Aisle " + aisle);
            if (!shelf.isEmpty()) parts.add("Shelf " + shelf);
            return parts.isEmpty() ? ON_DISPLAY : String.join(", ", parts);
        }
    }

    static final class Supplier {
        final long id;
        String name;
        String email;
        String contactPerson;
        String mobile;

        Supplier(long id) {
            this.id = id;
        }
    }

    static final class Order {
        final String number;
        final String supplierName;
        final int itemCount;
        final String action;

        Order(String number, String supplierName, int itemCount, String action) {
            this.number = number;
            this.supplierName = supplierName;
            this.itemCount = itemCount;
            this.action = action;
        }
    }

    static final class Ticket {
        final String type;
        final String category;
        final String subject;
        final String message;
        final String createdAt;
        String status = "Open";
        String adminReply;

        Ticket(String type, String category, String subject, String message, String createdAt) {
            this.type = type;
            this.category = category;
            this.subject = subject;
            this.message = message;
            this.createdAt = createdAt;
        }
    }

    static final class ChatMessage {
        final long id;
        final String sender;
        final String text;
        final String createdAt;
        boolean read;

        ChatMessage(long id, String sender, String text, String createdAt) {
            this.id = id;
            this.sender = sender;
            this.text = text;
            this.createdAt = createdAt;
            this.read = !"admin".equals(sender);
        }

        JSONObject toJson() {
            return BackendStub.obj("id", id, "sender", sender, "text", text, "createdAt", createdAt);
        }
    }

    // ── Stock arithmetic ─────────────────────────────────────────────────────

    Product product(String barcode) {
        return barcode == null ? null : products.get(barcode);
    }

    /** Finds a batch by id with its product, or null. */
    Object[] batch(long batchId) {
        for (Product p : products.values()) {
            for (Batch b : p.batches) {
                if (b.id == batchId) return new Object[]{p, b};
            }
        }
        return null;
    }

    /** Units of {@code barcode} sold from {@code from} (inclusive) to {@code to} (exclusive). */
    int sold(String barcode, LocalDateTime from, LocalDateTime to) {
        int n = 0;
        for (Sale s : sales) {
            if (s.createdAt.isBefore(from) || !s.createdAt.isBefore(to)) continue;
            for (SaleLine l : s.lines) {
                if (l.barcode.equals(barcode)) n += l.quantity;
            }
        }
        return n;
    }

    /** Average units sold per day over the 30 days before {@code now}. */
    double dailyRate(String barcode, LocalDateTime now) {
        return sold(barcode, now.minusDays(30), now) / 30.0;
    }

    /** Stock level at or under which a product needs reordering. */
    int reorderPoint(Product p, LocalDateTime now) {
        int demand = (int) Math.ceil(dailyRate(p.barcode, now) * (leadTimeDays + safetyDays));
        return Math.max(minimumStock, demand);
    }

    static String batchPrefix(String category) {
        String letters = category == null ? "" : category.replaceAll("[^A-Za-z]", "").toUpperCase();
        return letters.isEmpty() ? "GEN" : letters.substring(0, Math.min(4, letters.length()));
    }

    /** The batch number the next stock-in would get (an existing batch's for the same expiry). */
    String previewBatchNumber(String category, String barcode, LocalDate expiry) {
        Batch same = sameExpiryBatch(product(barcode), expiry);
        if (same != null) return same.number;
        String prefix = batchPrefix(category);
        return String.format("%s-%05d", prefix, batchSequence.getOrDefault(prefix, 0) + 1);
    }

    String takeBatchNumber(String category) {
        String prefix = batchPrefix(category);
        int next = batchSequence.getOrDefault(prefix, 0) + 1;
        batchSequence.put(prefix, next);
        return String.format("%s-%05d", prefix, next);
    }

    static Batch sameExpiryBatch(Product p, LocalDate expiry) {
        if (p == null) return null;
        for (Batch b : p.batches) {
            if (!b.disposed && (expiry == null ? b.expiry == null : expiry.equals(b.expiry))) return b;
        }
        return null;
    }

    /** Category names: the store's list plus any category a product uses. */
    List<String> categoryNames() {
        List<String> names = new ArrayList<>();
        for (Category c : categories) names.add(c.name);
        for (Product p : products.values()) {
            if (p.category != null && !names.contains(p.category)) names.add(p.category);
        }
        return names;
    }

    // ── Product JSON (the client's parseProduct shape) ───────────────────────

    /**
     * One product line. With a location, only the stock there counts: quantity is the units at
     * that location and the expiry / batch number are those of its earliest batch there.
     */
    JSONObject productJson(Product p, String location, LocalDateTime now) throws Exception {
        int quantity = 0;
        int count = 0;
        Batch first = null;
        for (Batch b : p.fefo()) {
            int here = location == null ? b.quantity
                    : ON_DISPLAY.equals(location) ? b.display : b.stockroom();
            if (here <= 0) continue;
            quantity += here;
            count++;
            if (first == null) first = b;
        }
        String where = location != null ? location
                : p.onDisplay() > 0 ? ON_DISPLAY : p.onHand() > 0 ? STOCKROOM : p.location;
        return common(p, now)
                .put("id", p.id)
                .put("quantity", quantity)
                .put("stocked_quantity", p.stocked)
                .put("display_quantity", p.onDisplay())
                .put("location", where)
                .put("expiry_date", orNullDate(first == null ? null : first.expiry))
                .put("batch_number", first == null ? JSONObject.NULL : first.number)
                .put("batchCount", Math.max(1, count));
    }

    JSONObject batchJson(Product p, Batch b, LocalDateTime now) throws Exception {
        return common(p, now)
                .put("id", b.id)
                .put("quantity", b.quantity)
                .put("stocked_quantity", b.received)
                .put("display_quantity", b.display)
                .put("location", b.display > 0 || b.quantity == 0 ? ON_DISPLAY : STOCKROOM)
                .put("expiry_date", orNullDate(b.expiry))
                .put("batch_number", b.number)
                .put("disposed", b.disposed)
                .put("batchCount", 1);
    }

    private JSONObject common(Product p, LocalDateTime now) throws Exception {
        return new JSONObject()
                .put("barcode", p.barcode)
                .put("name", p.name)
                .put("category", BackendStub.orNull(p.category))
                .put("unit", BackendStub.orNull(p.unit))
                .put("size", BackendStub.orNull(p.size))
                .put("selling_price", BackendStub.orNull(p.sellingPrice))
                .put("cost_price", BackendStub.orNull(p.costPrice))
                .put("reorder_point", reorderPoint(p, now));
    }

    private static Object orNullDate(LocalDate d) {
        return d == null ? JSONObject.NULL : d.toString();
    }

    static double parseMoney(String s) {
        if (s == null) return 0;
        try {
            return Double.parseDouble(s.replaceAll("[^0-9.\\-]", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static long daysBetween(LocalDate from, LocalDate to) {
        return ChronoUnit.DAYS.between(from, to);
    }

    JSONArray categoriesJson() throws Exception {
        JSONArray out = new JSONArray();
        for (Category c : categories) {
            out.put(new JSONObject().put("name", c.name).put("color", c.color)
                    .put("builtIn", c.builtIn).put("icon", c.icon));
        }
        return out;
    }
}
