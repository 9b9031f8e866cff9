/*
 * Stand-in for the PantryGo app's backend: an in-memory server for tests and local runs.
 * Stock routes: products and their batches (stock-in, edit, list import, move to display,
 * dispose / remove, batch-number preview), pack barcodes, refill
 * requests, and the reorder list with suppliers, category assignments and sent orders.
 */
package stub.backend;

import static stub.backend.BackendStub.ADMIN;
import static stub.backend.BackendStub.CHANGES;
import static stub.backend.BackendStub.STOCKROOM;
import static stub.backend.BackendStub.VERIFIED;
import static stub.backend.BackendStub.fail;
import static stub.backend.BackendStub.ok;
import static stub.backend.BackendStub.orNull;
import static stub.backend.BackendStub.str;

import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class StockRoutes {

    private static final String STOCK_ROLES = "Only the owner and stockroom staff can change stock.";
    private static final String[] DAY_FORMATS = {"yyyy-M-d", "yyyy/M/d", "M/d/yyyy", "M-d-yyyy", "MMM d, yyyy",
            "MMMM d, yyyy", "MMM d yyyy", "MMMM d yyyy", "d MMM yyyy", "d MMMM yyyy", "yyyyMMdd"};
    private static final String[] MONTH_FORMATS = {"MMM yyyy", "MMMM yyyy", "yyyy-M", "M/yyyy", "MM/yy"};

    private final BackendStub b;

    StockRoutes(BackendStub backend) {
        this.b = backend;
    }

    void register() {
        b.route("GET", "/api/products", VERIFIED, this::list);
        b.route("GET", "/api/products/batch-number/preview", VERIFIED, this::preview);
        b.route("GET", "/api/products/{barcode}", VERIFIED, this::find);
        b.route("POST", "/api/products", VERIFIED | CHANGES, this::save);
        b.route("POST", "/api/products/import", VERIFIED | CHANGES, this::importRows);
        b.route("POST", "/api/products/refill-requests", VERIFIED | CHANGES, this::requestRefill);
        b.route("POST", "/api/products/refill-requests/{id}/fulfill", VERIFIED | CHANGES, r -> resolveRefill(r, true));
        b.route("POST", "/api/products/refill-requests/{id}/reject", VERIFIED | CHANGES, r -> resolveRefill(r, false));
        b.route("POST", "/api/products/batch/{id}/dispose", VERIFIED | CHANGES, r -> dropBatch(r, false));
        b.route("DELETE", "/api/products/batch/{id}", VERIFIED | CHANGES, r -> dropBatch(r, true));
        b.route("POST", "/api/products/{barcode}/location", VERIFIED | CHANGES, this::move);
        b.route("GET", "/api/product-packaging/{barcode}", VERIFIED, this::packaging);
        b.route("PUT", "/api/product-packaging/{barcode}", VERIFIED | CHANGES, this::savePackaging);

        b.route("GET", "/api/reorder", VERIFIED, this::reorderList);
        b.route("POST", "/api/reorder/send", VERIFIED | CHANGES, r -> order(r, true));
        b.route("POST", "/api/reorder/log", VERIFIED | CHANGES, r -> order(r, false));
        b.route("POST", "/api/reorder/suppliers", VERIFIED | CHANGES, r -> saveSupplier(r, false));
        b.route("PUT", "/api/reorder/suppliers/{id}", VERIFIED | CHANGES, r -> saveSupplier(r, true));
        b.route("DELETE", "/api/reorder/suppliers/{id}", VERIFIED | CHANGES, this::deleteSupplier);
        b.route("PUT", "/api/reorder/assignments", VERIFIED | CHANGES, this::assign);
    }

    // ── Products ─────────────────────────────────────────────────────────────

    private Object list(BackendStub.Req r) throws Exception {
        String category = r.query("category");
        String location = r.query("location");
        if (location != null && !Store.ON_DISPLAY.equals(location) && !Store.STOCKROOM.equals(location)) {
            throw fail(400, "Unknown location: " + location);
        }
        JSONArray out = new JSONArray();
        for (Store.Product p : r.store.products.values()) {
            if (category != null && !category.equalsIgnoreCase(p.category == null ? "" : p.category)) continue;
            JSONObject json = r.store.productJson(p, location, b.now());
            if (location != null && json.optInt("quantity") <= 0) continue;
            out.put(json);
        }
        return ok().put("products", out);
    }

    private Object find(BackendStub.Req r) throws Exception {
        Store.Product p = findProduct(r.store, r.param("barcode"));
        JSONArray batches = new JSONArray();
        List<Store.Batch> ordered = new ArrayList<>(p.batches);
        ordered.sort((x, y) -> x.expiry == null ? (y.expiry == null ? 0 : 1)
                : y.expiry == null ? -1 : x.expiry.compareTo(y.expiry));
        for (Store.Batch batch : ordered) batches.put(r.store.batchJson(p, batch, b.now()));
        return ok().put("product", r.store.productJson(p, null, b.now())).put("batches", batches);
    }

    private Object preview(BackendStub.Req r) throws Exception {
        LocalDate expiry = parseExpiry(r.query("expiry"));
        return ok().put("batchNumber", r.store.previewBatchNumber(r.query("category"), r.query("barcode"), expiry));
    }

    /** POST /api/products: stock-in ("addQuantity") or edit with an exact total ("quantity"). */
    private Object save(BackendStub.Req r) throws Exception {
        r.requireRole(STOCK_ROLES, ADMIN, STOCKROOM);
        JSONObject body = r.body();
        boolean adding = body.has("addQuantity");
        int quantity = adding ? body.optInt("addQuantity", -1) : body.optInt("quantity", -1);
        if (adding && quantity < 1) throw fail(400, "Quantity must be at least 1.");
        if (!adding && quantity < 0) throw fail(400, "Quantity can't be negative.");
        LocalDate expiry = parseExpiry(str(body, "expiryDate"));
        String location = location(body);
        Store.Product p = upsert(r.store, body);
        Store.Batch batch;
        if (adding) {
            batch = stockIn(r.store, p, expiry, location, quantity);
        } else {
            batch = setTotal(r.store, p, expiry, location, quantity);
        }
        return ok().put("batchNumber", batch == null ? JSONObject.NULL : batch.number).put("quantity", p.onHand());
    }

    /** The store's product line for {@code barcode}; 404 when there is none. */
    private static Store.Product findProduct(Store store, String barcode) {
        Store.Product p = store.product(barcode);
        if (p == null) throw fail(404, "This item isn't in your inventory yet.");
        return p;
    }

    private static String location(JSONObject body) {
        String location = body.optString("location", Store.ON_DISPLAY);
        if (!Store.STOCKROOM.equals(location) && !Store.ON_DISPLAY.equals(location)) {
            throw fail(400, "Choose On Display or Stockroom.");
        }
        return location;
    }

    /** Creates the product line or updates its details from the body. */
    private Store.Product upsert(Store store, JSONObject body) {
        String barcode = str(body, "barcode");
        if (barcode == null) throw fail(400, "Barcode is required.");
        Store.Product p = store.product(barcode);
        String name = str(body, "name");
        if (p == null && name == null) throw fail(400, "Product name is required.");
        String selling = str(body, "sellingPrice");
        String cost = str(body, "costPrice");
        checkPrice(selling, "Selling price");
        checkPrice(cost, "Cost price");
        if (p == null) {
            p = new Store.Product(b.nextId(), barcode);
            store.products.put(barcode, p);
        }
        if (name != null) p.name = name;
        if (str(body, "category") != null) p.category = str(body, "category");
        if (str(body, "unit") != null) p.unit = str(body, "unit");
        if (str(body, "size") != null) p.size = str(body, "size");
        if (selling != null) p.sellingPrice = BackendStub.money(Store.parseMoney(selling));
        if (cost != null) p.costPrice = BackendStub.money(Store.parseMoney(cost));
        return p;
    }

    private static void checkPrice(String price, String label) {
        if (price == null) return;
        String clean = price.replace("₱", "").replace(",", "").trim();
        try {
            if (Double.parseDouble(clean) < 0) throw fail(400, label + " can't be negative.");
        } catch (NumberFormatException e) {
            throw fail(400, label + " must be a number.");
        }
    }

    /** Adds units as a batch (topping up the batch with the same expiry). */
    private Store.Batch stockIn(Store store, Store.Product p, LocalDate expiry, String location, int quantity) {
        Store.Batch batch = Store.sameExpiryBatch(p, expiry);
        if (batch == null) {
            batch = new Store.Batch(b.nextId(), store.takeBatchNumber(p.category), expiry);
            p.batches.add(batch);
        }
        batch.quantity += quantity;
        batch.received += quantity;
        if (Store.ON_DISPLAY.equals(location)) batch.display += quantity;
        p.stocked += quantity;
        p.location = location;
        return batch;
    }

    /**
     * Edit: the line's total becomes {@code total}. Added units go in as a stock-in with the new
     * expiry (the batch the preview named); otherwise the earliest batch takes the new expiry.
     */
    private Store.Batch setTotal(Store store, Store.Product p, LocalDate expiry, String location, int total) {
        List<Store.Batch> fefo = p.fefo();
        Store.Batch first = fefo.isEmpty() ? null : fefo.get(0);
        if (first == null) {
            return total > 0 ? stockIn(store, p, expiry, location, total) : null;
        }
        int diff = total - p.onHand();
        if (diff > 0) return stockIn(store, p, expiry, location, diff);
        first.expiry = expiry;
        // Fewer units: take them from the stockroom first, then the shelf, earliest batch first.
        for (int pass = 0; pass < 2 && diff < 0; pass++) {
            for (Store.Batch batch : fefo) {
                int available = pass == 0 ? batch.stockroom() : batch.display;
                int take = Math.min(available, -diff);
                batch.quantity -= take;
                if (pass == 1) batch.display -= take;
                diff += take;
            }
        }
        return first;
    }

    private Object importRows(BackendStub.Req r) throws Exception {
        r.requireRole(STOCK_ROLES, ADMIN, STOCKROOM);
        JSONArray rows = r.body().optJSONArray("rows");
        if (rows == null || rows.length() == 0) throw fail(400, "There are no rows to import.");
        if (rows.length() > 50) throw fail(400, "Send at most 50 rows at a time.");
        int added = 0;
        int restocked = 0;
        JSONArray failed = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            int line = row == null ? i + 1 : row.optInt("line", i + 1);
            try {
                if (row == null) throw fail(400, "Not a row");
                int quantity = row.optInt("quantity", 0);
                if (quantity < 1) throw fail(400, "Quantity must be at least 1.");
                LocalDate expiry = parseExpiry(str(row, "expiryDate"));
                Store.Product existing = r.store.product(str(row, "barcode"));
                boolean topUp = existing != null && Store.sameExpiryBatch(existing, expiry) != null;
                Store.Product p = upsert(r.store, row);
                stockIn(r.store, p, expiry, Store.STOCKROOM, quantity);
                if (topUp) restocked++; else added++;
            } catch (BackendStub.ApiError e) {
                failed.put(new JSONObject().put("line", line).put("message", e.getMessage()));
            }
        }
        return ok().put("added", added).put("restocked", restocked).put("failed", failed);
    }

    private Object move(BackendStub.Req r) throws Exception {
        r.requireRole(STOCK_ROLES, ADMIN, STOCKROOM);
        Store.Product p = findProduct(r.store, r.param("barcode"));
        String to = location(r.body());
        int quantity = r.body().optInt("quantity", 0);
        if (quantity < 1) throw fail(400, "Quantity must be at least 1.");
        moveUnits(p, to, quantity);
        p.location = to;
        return ok().put("message", quantity + " moved to " + to + ".");
    }

    /** Moves units between stockroom and shelf, earliest-expiring batches first. */
    private static void moveUnits(Store.Product p, String to, int quantity) {
        boolean toDisplay = Store.ON_DISPLAY.equals(to);
        int available = toDisplay ? p.onHand() - p.onDisplay() : p.onDisplay();
        if (quantity > available) {
            throw fail(400, "Only " + available + " " + (toDisplay ? "in the stockroom" : "on display") + ".");
        }
        int left = quantity;
        for (Store.Batch batch : p.fefo()) {
            int take = Math.min(left, toDisplay ? batch.stockroom() : batch.display);
            batch.display += toDisplay ? take : -take;
            left -= take;
        }
    }

    private Object dropBatch(BackendStub.Req r, boolean delete) throws Exception {
        r.requireRole("Clerks can't dispose of batches.", ADMIN, STOCKROOM);
        Object[] found = r.store.batch(r.id());
        if (found == null) throw fail(404, "That batch wasn't found.");
        Store.Product p = (Store.Product) found[0];
        Store.Batch batch = (Store.Batch) found[1];
        if (batch.quantity > 0) {
            r.store.losses.add(new Store.Loss(p.barcode, batch.number, batch.quantity,
                    BackendStub.round2(batch.quantity * p.cost()), delete ? "removed" : "disposed", b.now()));
        }
        batch.quantity = 0;
        batch.display = 0;
        batch.disposed = true;
        if (delete) p.batches.remove(batch);
        return ok().put("message", delete ? "Batch removed." : "Batch disposed.");
    }

    // ── Packaging ────────────────────────────────────────────────────────────

    private Object packaging(BackendStub.Req r) throws Exception {
        String scanned = r.param("barcode");
        String piece = scanned;
        boolean matchedPack = false;
        for (java.util.Map.Entry<String, Store.Packaging> e : r.store.packaging.entrySet()) {
            if (scanned.equals(e.getValue().packBarcode)) {
                piece = e.getKey();
                matchedPack = true;
            }
        }
        Store.Packaging pack = r.store.packaging.get(piece);
        Store.Product p = r.store.product(piece);
        JSONObject out = ok().put("matchedPack", matchedPack).put("barcode", piece)
                .put("unit", p == null ? JSONObject.NULL : orNull(p.unit))
                .put("packUnit", pack == null ? JSONObject.NULL : pack.packUnit)
                .put("unitsPerPack", pack == null ? JSONObject.NULL : pack.unitsPerPack)
                .put("packBarcode", pack == null ? JSONObject.NULL : orNull(pack.packBarcode));
        if (p != null) {
            out.put("product", new JSONObject().put("name", p.name).put("category", orNull(p.category))
                    .put("size", orNull(p.size)).put("costPrice", orNull(p.costPrice))
                    .put("sellingPrice", orNull(p.sellingPrice)));
        } else {
            out.put("product", JSONObject.NULL);
        }
        return out;
    }

    private Object savePackaging(BackendStub.Req r) throws Exception {
        r.requireRole(STOCK_ROLES, ADMIN, STOCKROOM);
        String barcode = r.param("barcode");
        JSONObject body = r.body();
        String packUnit = str(body, "packUnit");
        if (packUnit == null) {
            r.store.packaging.remove(barcode);
            return ok();
        }
        int perPack = body.optInt("unitsPerPack", 0);
        if (perPack < 2) throw fail(400, "A " + packUnit.toLowerCase() + " must hold at least 2 units.");
        String packBarcode = str(body, "packBarcode");
        if (packBarcode != null) {
            if (packBarcode.equals(barcode) || r.store.product(packBarcode) != null) {
                throw fail(409, "That pack barcode belongs to a product.");
            }
            for (java.util.Map.Entry<String, Store.Packaging> e : r.store.packaging.entrySet()) {
                if (!e.getKey().equals(barcode) && packBarcode.equals(e.getValue().packBarcode)) {
                    Store.Product other = r.store.product(e.getKey());
                    throw fail(409, "That pack barcode is already used by "
                            + (other == null ? e.getKey() : other.name) + ".");
                }
            }
        }
        Store.Packaging pack = new Store.Packaging();
        pack.packUnit = packUnit;
        pack.unitsPerPack = perPack;
        pack.packBarcode = packBarcode;
        r.store.packaging.put(barcode, pack);
        return ok();
    }

    // ── Refill requests ──────────────────────────────────────────────────────

    private Object requestRefill(BackendStub.Req r) throws Exception {
        JSONObject body = r.body();
        Store.Product p = findProduct(r.store, str(body, "barcode"));
        int quantity = body.optInt("requestedQuantity", 0);
        if (quantity < 1) throw fail(400, "Enter how many to bring out.");
        Store.RefillRequest req = new Store.RefillRequest(b.nextId(), p.barcode, quantity,
                body.optString("aisle", "").trim(), body.optString("shelf", "").trim(),
                r.user.displayName(), b.now());
        r.store.refills.add(req);
        BackendStub.log("refill request " + req.id + ": " + quantity + " x " + p.name + " to " + req.destination());
        return ok().put("message", "Refill request sent.").put("id", req.id);
    }

    private Object resolveRefill(BackendStub.Req r, boolean fulfil) throws Exception {
        r.requireRole("Only the owner and stockroom staff can handle refill requests.", ADMIN, STOCKROOM);
        Store.RefillRequest req = null;
        for (Store.RefillRequest candidate : r.store.refills) {
            if (String.valueOf(candidate.id).equals(r.param("id"))) req = candidate;
        }
        if (req == null) throw fail(404, "That refill request wasn't found.");
        if (!"pending".equals(req.status)) throw fail(400, "That request was already " + req.status + ".");
        String message = "Refill request rejected.";
        if (fulfil) {
            Store.Product p = r.store.product(req.barcode);
            int inStockroom = p == null ? 0 : p.onHand() - p.onDisplay();
            if (inStockroom <= 0) throw fail(400, "There's nothing in the stockroom to bring out.");
            int moved = Math.min(inStockroom, req.quantity);
            moveUnits(p, Store.ON_DISPLAY, moved);
            message = moved + " " + p.name + " moved to display.";
        }
        req.status = fulfil ? "fulfilled" : "rejected";
        return ok().put("message", message);
    }

    // ── Reorder ──────────────────────────────────────────────────────────────

    private Object reorderList(BackendStub.Req r) throws Exception {
        r.requireRole("Only the store owner can order stock.", ADMIN);
        Store s = r.store;
        LocalDateTime now = b.now();
        JSONArray suppliers = new JSONArray();
        for (Store.Supplier sup : s.suppliers.values()) suppliers.put(supplierJson(sup));
        JSONArray items = new JSONArray();
        for (Store.Product p : s.products.values()) {
            int onHand = p.onHand();
            int point = s.reorderPoint(p, now);
            if (p.stocked <= 0 || onHand > point) continue;
            Long supplier = p.category == null ? null : s.categorySupplier.get(p.category);
            boolean recent = p.lastOrderedAt != null
                    && Duration.between(p.lastOrderedAt, b.instant()).toDays() < 7;
            double rate = s.dailyRate(p.barcode, now);
            Object suggested = JSONObject.NULL;
            if (rate > 0) {
                int target = (int) Math.ceil(rate * (s.leadTimeDays + s.safetyDays + 14));
                suggested = Math.max(1, target - onHand);
            }
            items.put(new JSONObject().put("barcode", p.barcode).put("name", p.name)
                    .put("category", orNull(p.category)).put("unit", p.unit == null ? "pcs" : p.unit)
                    .put("quantity", onHand).put("reorderPoint", point).put("supplierId", orNull(supplier))
                    .put("lastOrderedAt", recent ? p.lastOrderedAt.atOffset(ZoneOffset.UTC)
                            .truncatedTo(ChronoUnit.SECONDS).toLocalDateTime().toString() + "Z" : JSONObject.NULL)
                    .put("suggestedOrder", suggested));
        }
        JSONArray categories = new JSONArray();
        for (String name : s.categoryNames()) {
            categories.put(new JSONObject().put("name", name).put("supplierId", orNull(s.categorySupplier.get(name))));
        }
        JSONArray recent = new JSONArray();
        List<Store.Order> orders = new ArrayList<>(s.orders);
        Collections.reverse(orders);
        for (Store.Order o : orders.subList(0, Math.min(10, orders.size()))) {
            recent.put(new JSONObject().put("orderNumber", o.number).put("supplierName", o.supplierName)
                    .put("itemCount", o.itemCount).put("action", o.action));
        }
        return ok().put("storeName", orNull(s.name)).put("storeAddress", orNull(s.address))
                .put("storePhone", orNull(s.phone)).put("suppliers", suppliers).put("items", items)
                .put("categories", categories).put("recentOrders", recent);
    }

    private static JSONObject supplierJson(Store.Supplier s) throws Exception {
        return new JSONObject().put("id", s.id).put("name", s.name).put("email", s.email)
                .put("contactPerson", orNull(s.contactPerson)).put("mobile", orNull(s.mobile));
    }

    private Store.Supplier supplier(Store s, long id) {
        Store.Supplier sup = s.suppliers.get(id);
        if (sup == null) throw fail(404, "That supplier wasn't found.");
        return sup;
    }

    private Object order(BackendStub.Req r, boolean send) throws Exception {
        r.requireRole("Only the store owner can order stock.", ADMIN);
        Store s = r.store;
        JSONObject body = r.body();
        Store.Supplier sup = supplier(s, body.optLong("supplierId", 0));
        String email = str(body, "email");
        if (email == null) email = sup.email;
        if (send && (email == null || !AccountRoutes.EMAIL.matcher(email).matches())) {
            throw fail(400, "Enter the supplier's email address.");
        }
        JSONArray items = body.optJSONArray("items");
        if (items == null || items.length() == 0) throw fail(400, "Tick at least one item to order.");
        StringBuilder lines = new StringBuilder();
        List<Store.Product> ordered = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            Store.Product p = item == null ? null : s.product(str(item, "barcode"));
            int quantity = item == null ? 0 : item.optInt("quantity", 0);
            if (p == null) throw fail(400, "An item on the order isn't in your inventory.");
            if (quantity < 1) throw fail(400, "Enter a quantity for " + p.name + ".");
            ordered.add(p);
            lines.append("  - ").append(p.name).append(" (").append(p.barcode).append("): ")
                    .append(quantity).append(' ').append(p.unit == null ? "pcs" : p.unit).append('\n');
        }
        String number = String.format("PO-%05d", ++s.orderSequence);
        String action = send ? "email" : body.optString("action", "pdf");
        for (Store.Product p : ordered) p.lastOrderedAt = b.instant();
        s.orders.add(new Store.Order(number, sup.name, ordered.size(), action));
        if (send) {
            String storeName = s.name == null ? "our store" : s.name;
            String mail = "To: " + email + "\n"
                    + "Subject: Purchase order " + number + " from " + storeName + "\n\n"
                    + "Hello " + (sup.contactPerson != null ? sup.contactPerson : sup.name) + ",\n\n"
                    + "Please supply the following for " + storeName + ":\n" + lines
                    + "\nDeliver to: " + (s.address == null ? "-" : s.address)
                    + "\nContact: " + (s.phone == null ? "-" : s.phone) + "\n";
            b.lastOrderEmail = mail;
            BackendStub.log("order e-mail:\n" + mail);
        } else {
            BackendStub.log("order " + number + " shared as " + action + " for " + sup.name);
        }
        return ok().put("orderNumber", number);
    }

    private Object saveSupplier(BackendStub.Req r, boolean existing) throws Exception {
        r.requireRole("Only the store owner can manage suppliers.", ADMIN);
        JSONObject body = r.body();
        String name = str(body, "name");
        String email = str(body, "email");
        if (name == null) throw fail(400, "Enter the supplier's name.");
        if (email == null || !AccountRoutes.EMAIL.matcher(email).matches()) {
            throw fail(400, "Enter a valid email address.");
        }
        Store.Supplier sup;
        if (existing) {
            sup = supplier(r.store, r.id());
        } else {
            sup = new Store.Supplier(b.nextId());
            r.store.suppliers.put(sup.id, sup);
        }
        sup.name = name;
        sup.email = email;
        sup.contactPerson = str(body, "contactPerson");
        sup.mobile = str(body, "mobile");
        return ok().put("supplier", supplierJson(sup));
    }

    private Object deleteSupplier(BackendStub.Req r) throws Exception {
        r.requireRole("Only the store owner can manage suppliers.", ADMIN);
        Store.Supplier sup = supplier(r.store, r.id());
        r.store.suppliers.remove(sup.id);
        r.store.categorySupplier.values().removeIf(v -> v == sup.id);
        return ok();
    }

    private Object assign(BackendStub.Req r) throws Exception {
        r.requireRole("Only the store owner can manage suppliers.", ADMIN);
        JSONObject body = r.body();
        String category = str(body, "category");
        if (category == null) throw fail(400, "Choose a category.");
        if (body.isNull("supplierId")) {
            r.store.categorySupplier.remove(category);
        } else {
            r.store.categorySupplier.put(category, supplier(r.store, body.optLong("supplierId", 0)).id);
        }
        return ok();
    }

    // ── Dates ────────────────────────────────────────────────────────────────

    /** Reads a typed or scanned expiry date; null for none ("", "—"); 400 when unreadable. */
    static LocalDate parseExpiry(String text) {
        if (text == null) return null;
        String t = text.trim().replaceAll("\\s+", " ");
        if (t.isEmpty() || t.matches("[—–-]+")) return null;
        if (t.length() >= 10 && t.charAt(4) == '-' && t.charAt(7) == '-') t = t.substring(0, 10);
        for (String pattern : DAY_FORMATS) {
            try {
                return LocalDate.parse(t, formatter(pattern));
            } catch (Exception ignored) {
                // next pattern
            }
        }
        for (String pattern : MONTH_FORMATS) {
            try {
                return YearMonth.parse(t, formatter(pattern)).atEndOfMonth();
            } catch (Exception ignored) {
                // next pattern
            }
        }
        throw fail(400, "Couldn't read the expiry date \"" + text + "\". Use YYYY-MM-DD.");
    }

    private static DateTimeFormatter formatter(String pattern) {
        return new DateTimeFormatterBuilder().parseCaseInsensitive().appendPattern(pattern).toFormatter(Locale.US);
    }
}
