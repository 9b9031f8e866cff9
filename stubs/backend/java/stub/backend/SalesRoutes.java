/*
 * Stand-in for the PantryGo app's backend: an in-memory server for tests and local runs.
 * Sales routes: checkout (display stock taken FEFO), the period summary, recent sales and
 * receipts, and the predictions and insights computed from the recorded sales.
 */
package stub.backend;

import static stub.backend.BackendStub.ADMIN;
import static stub.backend.BackendStub.CHANGES;
import static stub.backend.BackendStub.CLERK;
import static stub.backend.BackendStub.VERIFIED;
import static stub.backend.BackendStub.fail;
import static stub.backend.BackendStub.ok;
import static stub.backend.BackendStub.round2;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class SalesRoutes {

    private static final String OWNER_ONLY = "Only the store owner can see this.";

    private final BackendStub b;

    SalesRoutes(BackendStub backend) {
        this.b = backend;
    }

    void register() {
        b.route("POST", "/api/sales", VERIFIED | CHANGES, this::checkout);
        b.route("GET", "/api/sales/summary", VERIFIED, this::summary);
        b.route("GET", "/api/sales/recent", VERIFIED, this::recent);
        b.route("GET", "/api/sales/{id}", VERIFIED, this::detail);
        b.route("GET", "/api/predictive/categories", VERIFIED, this::recommendedStock);
        b.route("GET", "/api/predictive/sales", VERIFIED, this::forecast);
        b.route("GET", "/api/insights/weekday-patterns", VERIFIED, this::weekdays);
        b.route("GET", "/api/insights/product-velocity", VERIFIED, this::velocity);
    }

    // ── Checkout ─────────────────────────────────────────────────────────────

    private Object checkout(BackendStub.Req r) throws Exception {
        r.requireRole("Stockroom accounts can't make sales.", ADMIN, CLERK);
        Store s = r.store;
        JSONObject body = r.body();
        JSONArray items = body.optJSONArray("items");
        if (items == null || items.length() == 0) throw fail(400, "The cart is empty.");
        Map<String, Integer> quantities = new LinkedHashMap<>();
        Map<String, Double> clientPrices = new LinkedHashMap<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            String barcode = item == null ? null : BackendStub.str(item, "barcode");
            int quantity = item == null ? 0 : item.optInt("quantity", 0);
            if (barcode == null || s.product(barcode) == null) {
                throw fail(400, (item == null ? "An item" : item.optString("name", "An item"))
                        + " isn't in your inventory.");
            }
            if (quantity < 1) throw fail(400, "Quantities must be at least 1.");
            quantities.merge(barcode, quantity, Integer::sum);
            clientPrices.put(barcode, item.optDouble("unitPrice", 0));
        }
        List<Store.SaleLine> lines = new ArrayList<>();
        double subtotal = 0;
        for (Map.Entry<String, Integer> e : quantities.entrySet()) {
            Store.Product p = s.product(e.getKey());
            if (p.onDisplay() < e.getValue()) {
                throw fail(400, "Only " + p.onDisplay() + " " + p.name + " left on display.");
            }
            double price = p.price() > 0 ? p.price() : clientPrices.get(e.getKey());
            lines.add(new Store.SaleLine(p.barcode, p.name, price, e.getValue()));
            subtotal += price * e.getValue();
        }
        String paymentMethod = body.optString("paymentMethod", "Cash");
        double total = round2(subtotal);
        double received = round2(body.optDouble("amountReceived", 0));
        if (!"Cash".equalsIgnoreCase(paymentMethod) && received == 0) received = total;
        if (received + 0.0001 < total) {
            throw fail(400, "Amount received is less than the total (" + BackendStub.money(total) + ").");
        }
        Store.Sale sale = new Store.Sale(b.nextId(), receiptNumber(s), b.now(), r.user.displayName(), r.user.role);
        sale.lines.addAll(lines);
        sale.subtotal = total;
        sale.total = total;
        sale.paymentMethod = paymentMethod;
        sale.amountReceived = received;
        sale.change = round2(received - total);
        for (Store.SaleLine line : sale.lines) {
            int left = line.quantity;
            for (Store.Batch batch : s.product(line.barcode).fefo()) {
                int take = Math.min(left, batch.display);
                batch.display -= take;
                batch.quantity -= take;
                left -= take;
            }
        }
        s.sales.add(sale);
        BackendStub.log("sale " + sale.receiptNumber + " by " + sale.cashierName + ": " + BackendStub.money(sale.total));
        return ok().put("receiptNumber", sale.receiptNumber).put("subtotal", sale.subtotal)
                .put("discount", 0.0).put("total", sale.total).put("paymentMethod", sale.paymentMethod)
                .put("amountReceived", sale.amountReceived).put("change", sale.change);
    }

    private String receiptNumber(Store s) {
        return "OR-" + b.today().format(DateTimeFormatter.BASIC_ISO_DATE) + "-" + String.format("%04d", ++s.receiptSequence);
    }

    // ── Summary, recent, detail ──────────────────────────────────────────────

    private Object summary(BackendStub.Req r) throws Exception {
        Store s = r.store;
        String period = r.query("period") == null ? "today" : r.query("period");
        LocalDate today = b.today();
        LocalDateTime end = today.plusDays(1).atStartOfDay();
        int days;
        String label;
        switch (period) {
            case "today": days = 1; label = "vs yesterday"; break;
            case "week": days = 7; label = "vs last week"; break;
            case "month": days = 30; label = "vs last month"; break;
            default: throw fail(400, "Unknown period: " + period);
        }
        LocalDateTime start = end.minusDays(days);
        LocalDateTime prevStart = start.minusDays(days);
        if (days == 30) {
            // The month is the calendar month, charted by week (days 1-7, 8-14, ...), against last month.
            start = today.withDayOfMonth(1).atStartOfDay();
            end = start.plusMonths(1);
            prevStart = start.minusMonths(1);
        }
        double revenue = 0;
        double previous = 0;
        int count = 0;
        int bucketCount = days == 1 ? 24 : days == 7 ? 7 : (today.lengthOfMonth() + 6) / 7;
        double[] bucketRevenue = new double[bucketCount];
        int[] bucketSales = new int[bucketCount];
        Map<String, double[]> top = new LinkedHashMap<>();
        Map<String, String> names = new LinkedHashMap<>();
        for (Store.Sale sale : s.sales) {
            if (!sale.createdAt.isBefore(prevStart) && sale.createdAt.isBefore(start)) previous += sale.total;
            if (sale.createdAt.isBefore(start) || !sale.createdAt.isBefore(end)) continue;
            revenue += sale.total;
            count++;
            int bucket = days == 1 ? sale.createdAt.getHour()
                    : days == 7 ? (int) Store.daysBetween(start.toLocalDate(), sale.createdAt.toLocalDate())
                    : (sale.createdAt.getDayOfMonth() - 1) / 7;
            bucketRevenue[bucket] += sale.total;
            bucketSales[bucket]++;
            for (Store.SaleLine line : sale.lines) {
                double[] t = top.computeIfAbsent(line.barcode, k -> new double[2]);
                t[0] += line.quantity;
                t[1] += line.lineTotal();
                names.put(line.barcode, line.name);
            }
        }
        JSONArray trend = new JSONArray();
        for (int i = 0; i < bucketCount; i++) {
            String pointLabel = days == 1 ? hourLabel(i)
                    : days == 7 ? start.toLocalDate().plusDays(i).getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.US)
                    : start.toLocalDate().plusDays(7 * i).format(DateTimeFormatter.ofPattern("MMM d", Locale.US))
                            + "-" + Math.min(7 * i + 7, today.lengthOfMonth());
            trend.put(new JSONObject().put("label", pointLabel).put("value", round2(bucketRevenue[i]))
                    .put("count", bucketSales[i]));
        }
        List<String> barcodes = new ArrayList<>(top.keySet());
        barcodes.sort((x, y) -> top.get(y)[0] != top.get(x)[0]
                ? Double.compare(top.get(y)[0], top.get(x)[0]) : Double.compare(top.get(y)[1], top.get(x)[1]));
        JSONArray topProducts = new JSONArray();
        for (String barcode : barcodes.subList(0, Math.min(5, barcodes.size()))) {
            topProducts.put(new JSONObject().put("name", names.get(barcode))
                    .put("quantity", (int) top.get(barcode)[0]).put("revenue", round2(top.get(barcode)[1])));
        }
        double change = previous == 0 ? (revenue > 0 ? 100 : 0) : (revenue - previous) / previous * 100;
        return ok().put("revenue", round2(revenue)).put("transactionCount", count)
                .put("avgSale", count == 0 ? 0 : round2(revenue / count))
                .put("percentChange", Math.round(change * 10) / 10.0).put("comparisonLabel", label)
                .put("trend", trend).put("topProducts", topProducts);
    }

    private static String hourLabel(int hour) {
        int h = hour % 12 == 0 ? 12 : hour % 12;
        return h + (hour < 12 ? " AM" : " PM");
    }

    private Object recent(BackendStub.Req r) throws Exception {
        r.requireRole("Stockroom accounts can't see sales.", ADMIN, CLERK);
        int limit = Math.max(1, Math.min(100, parseInt(r.query("limit"), 20)));
        int offset = Math.max(0, parseInt(r.query("offset"), 0));
        List<Store.Sale> sales = newestFirst(r.store);
        JSONArray out = new JSONArray();
        for (int i = offset; i < Math.min(sales.size(), offset + limit); i++) {
            Store.Sale sale = sales.get(i);
            out.put(new JSONObject().put("id", sale.id).put("receiptNumber", sale.receiptNumber)
                    .put("total", sale.total).put("paymentMethod", sale.paymentMethod)
                    .put("createdAt", BackendStub.stamp(sale.createdAt)).put("itemCount", sale.itemCount())
                    .put("cashierName", sale.cashierName));
        }
        return ok().put("transactions", out);
    }

    private static List<Store.Sale> newestFirst(Store s) {
        List<Store.Sale> sales = new ArrayList<>(s.sales);
        sales.sort((x, y) -> !x.createdAt.equals(y.createdAt) ? y.createdAt.compareTo(x.createdAt)
                : Long.compare(y.id, x.id));
        return sales;
    }

    private Object detail(BackendStub.Req r) throws Exception {
        r.requireRole("Stockroom accounts can't see sales.", ADMIN, CLERK);
        Store.Sale sale = null;
        for (Store.Sale candidate : r.store.sales) {
            if (String.valueOf(candidate.id).equals(r.param("id"))) sale = candidate;
        }
        if (sale == null) throw fail(404, "That sale wasn't found.");
        JSONArray items = new JSONArray();
        for (Store.SaleLine line : sale.lines) {
            items.put(new JSONObject().put("name", line.name).put("unitPrice", line.unitPrice)
                    .put("quantity", line.quantity).put("lineTotal", line.lineTotal()));
        }
        JSONObject json = new JSONObject().put("receiptNumber", sale.receiptNumber).put("subtotal", sale.subtotal)
                .put("discount", 0.0).put("total", sale.total).put("paymentMethod", sale.paymentMethod)
                .put("amountReceived", sale.amountReceived).put("changeAmount", sale.change)
                .put("createdAt", sale.createdAt.withNano(0).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME))
                .put("cashierName", sale.cashierName).put("cashierRole", sale.cashierRole);
        return ok().put("sale", json).put("items", items);
    }

    // ── Predictions ──────────────────────────────────────────────────────────

    /** Units of each product to add for next month: expected demand minus stock on hand. */
    private Object recommendedStock(BackendStub.Req r) throws Exception {
        r.requireRole(OWNER_ONLY, ADMIN, CLERK);
        Store s = r.store;
        LocalDateTime now = b.now();
        YearMonth next = YearMonth.from(now).plusMonths(1);
        YearMonth lastYear = next.minusYears(1);
        Map<String, JSONArray> byCategory = new LinkedHashMap<>();
        for (Store.Product p : s.products.values()) {
            double recentMonthly = s.sold(p.barcode, now.minusDays(90), now) / 3.0;
            int seasonal = s.sold(p.barcode, lastYear.atDay(1).atStartOfDay(),
                    lastYear.plusMonths(1).atDay(1).atStartOfDay());
            double expected = seasonal > 0 ? seasonal * 0.6 + recentMonthly * 0.4 : recentMonthly;
            int recommended = (int) Math.ceil(expected) - p.onHand();
            if (expected <= 0 || recommended <= 0) continue;
            String category = p.category == null ? "Other" : p.category;
            byCategory.computeIfAbsent(category, k -> new JSONArray()).put(new JSONObject()
                    .put("product_name", p.name).put("recommended_stock", recommended).put("unit", p.unit));
        }
        JSONArray categories = new JSONArray();
        for (Map.Entry<String, JSONArray> e : byCategory.entrySet()) {
            categories.put(new JSONObject().put("category", e.getKey()).put("items", e.getValue()));
        }
        JSONObject data = new JSONObject()
                .put("next_month", next.getMonth().getDisplayName(TextStyle.FULL, Locale.US))
                .put("categories", categories);
        return ok().put("data", data);
    }

    /** Monthly revenue for the last six months with what was predicted, and next month's forecast. */
    private Object forecast(BackendStub.Req r) throws Exception {
        r.requireRole(OWNER_ONLY, ADMIN);
        Store s = r.store;
        LocalDate today = b.today();
        YearMonth current = YearMonth.from(today);
        JSONArray history = new JSONArray();
        for (int back = 5; back >= 0; back--) {
            YearMonth month = current.minusMonths(back);
            Double predicted = predictMonth(s, month);
            if (predicted != null && back == 0) {
                predicted = predicted * today.getDayOfMonth() / month.lengthOfMonth();
            }
            history.put(new JSONObject()
                    .put("label", month.getMonth().getDisplayName(TextStyle.SHORT, Locale.US))
                    .put("revenue", round2(revenue(s, month)))
                    .put("predicted_to_date", predicted == null ? JSONObject.NULL : round2(predicted)));
        }
        // This month isn't complete, so next month is predicted from the same complete months as this one.
        Double next = predictMonth(s, current);
        double runRate = revenue(s, current) / today.getDayOfMonth() * current.lengthOfMonth();
        double forecast = next == null ? runRate : runRate > 0 ? (next + runRate) / 2 : next;
        JSONObject data = new JSONObject().put("history", history).put("forecast", new JSONObject()
                .put("next_month_short", current.plusMonths(1).getMonth().getDisplayName(TextStyle.SHORT, Locale.US))
                .put("predicted_revenue", round2(forecast)));
        return ok().put("data", data);
    }

    /** The average revenue of the (up to three) complete months with sales before {@code month}. */
    private static Double predictMonth(Store s, YearMonth month) {
        double sum = 0;
        int n = 0;
        for (int back = 1; back <= 3; back++) {
            double revenue = revenue(s, month.minusMonths(back));
            if (revenue > 0) {
                sum += revenue;
                n++;
            }
        }
        return n == 0 ? null : sum / n;
    }

    private static double revenue(Store s, YearMonth month) {
        double total = 0;
        for (Store.Sale sale : s.sales) {
            if (YearMonth.from(sale.createdAt).equals(month)) total += sale.total;
        }
        return total;
    }

    // ── Insights ─────────────────────────────────────────────────────────────

    private Object weekdays(BackendStub.Req r) throws Exception {
        r.requireRole(OWNER_ONLY, ADMIN);
        Store s = r.store;
        LocalDate today = b.today();
        LocalDate first = null;
        for (Store.Sale sale : s.sales) {
            LocalDate d = sale.createdAt.toLocalDate();
            if (!d.isAfter(today) && (first == null || d.isBefore(first))) first = d;
        }
        int daysOfHistory = first == null ? 0 : (int) Store.daysBetween(first, today) + 1;
        double[] revenue = new double[7];
        int[] transactions = new int[7];
        int[] occurrences = new int[7];
        for (int i = 0; i < daysOfHistory; i++) occurrences[first.plusDays(i).getDayOfWeek().getValue() - 1]++;
        for (Store.Sale sale : s.sales) {
            if (sale.createdAt.toLocalDate().isAfter(today)) continue;
            int day = sale.createdAt.getDayOfWeek().getValue() - 1;
            revenue[day] += sale.total;
            transactions[day]++;
        }
        JSONArray days = new JSONArray();
        for (int i = 0; i < 7; i++) {
            days.put(new JSONObject()
                    .put("label", DayOfWeek.of(i + 1).getDisplayName(TextStyle.SHORT, Locale.US))
                    .put("avgRevenue", occurrences[i] == 0 ? 0 : round2(revenue[i] / occurrences[i]))
                    .put("occurrences", occurrences[i]).put("totalTransactions", transactions[i]));
        }
        return ok().put("hasEnoughData", daysOfHistory >= 14).put("daysOfHistory", daysOfHistory).put("days", days);
    }

    private Object velocity(BackendStub.Req r) throws Exception {
        r.requireRole(OWNER_ONLY, ADMIN);
        Store s = r.store;
        int days = Math.max(1, Math.min(365, parseInt(r.query("days"), 30)));
        LocalDateTime now = b.now();
        List<Store.Product> sold = new ArrayList<>();
        List<Store.Product> candidates = new ArrayList<>();
        Map<String, Integer> quantity = new LinkedHashMap<>();
        for (Store.Product p : s.products.values()) {
            int n = s.sold(p.barcode, now.minusDays(days), now);
            quantity.put(p.barcode, n);
            if (n > 0) sold.add(p);
            if (n > 0 || p.onHand() > 0) candidates.add(p);
        }
        sold.sort((x, y) -> Integer.compare(quantity.get(y.barcode), quantity.get(x.barcode)));
        List<Store.Product> fast = sold.subList(0, Math.min(5, sold.size()));
        candidates.removeAll(fast);
        // Without any sales in the window there is nothing to call slow either.
        if (sold.isEmpty()) candidates.clear();
        candidates.sort((x, y) -> Integer.compare(quantity.get(x.barcode), quantity.get(y.barcode)));
        JSONArray fastJson = new JSONArray();
        for (Store.Product p : fast) fastJson.put(velocityJson(p, quantity.get(p.barcode)));
        JSONArray slowJson = new JSONArray();
        for (Store.Product p : candidates.subList(0, Math.min(5, candidates.size()))) {
            slowJson.put(velocityJson(p, quantity.get(p.barcode)));
        }
        return ok().put("hasEnoughData", !sold.isEmpty()).put("fastMoving", fastJson).put("slowMoving", slowJson);
    }

    private static JSONObject velocityJson(Store.Product p, int quantitySold) throws Exception {
        return new JSONObject().put("barcode", p.barcode).put("name", p.name)
                .put("category", p.category == null ? "" : p.category).put("quantitySold", quantitySold);
    }

    private static int parseInt(String text, int fallback) {
        try {
            return text == null ? fallback : Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
