package com.example.pantrygo;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads a spreadsheet a store uploads in one go, and turns it into product rows
 * it can add to the catalogue. No libraries: a .csv file is plain text, and an
 * .xlsx file is a zip of small XML files read with the platform's XML parser.
 */
final class ProductListFile {

    private ProductListFile() {}

    /** Whether a product, given its barcode, may leave its expiry date out. */
    interface ExpiryRule {
        boolean optional(String barcode);
    }

    /** Match the category the store typed against the ones it has, however it's spelled. */
    interface CategoryMatcher {
        /** The store's exact category name, or null when there's no match. */
        String match(String typed);
    }

    /**
     * One product line as read, plus whatever was wrong with it. The text fields start as empty
     * strings, never null; only expiryDate and problem may be null.
     */
    static final class Row {
        int line;                        // where it sat in the file, for the report
        String barcode = "";
        String name = "";
        String category = "";
        String unit = "";
        String costPrice = "";           // text exactly as to be saved
        String sellingPrice = "";
        int quantity;
        String expiryDate;               // yyyy-MM-dd, or null to leave it out
        boolean priceFromMarkup;         // the selling price was worked out, not typed
        String problem;                  // null means this row is good
    }

    /**
     * What came out of the file. ready rows can be added; bad rows come back as a
     * list that points at each mistake. One problem row never holds up the others.
     */
    static final class Result {
        /**
         * Whenever this is set, ready and bad are both empty: every path that sets it either
         * returns before any row is added or sets it because none were.
         */
        String error;                    // set when nothing at all could be read
        final List<Row> ready = new ArrayList<>();
        final List<Row> bad = new ArrayList<>();
    }

    /** The columns the template the app gives out has, in order. */
    static final String TEMPLATE_HEADER =
            "Barcode,Product Name,Category,Unit,Cost Price,Selling Price,Expiry Date,Quantity";

    /** How much a single zip entry may expand into before the file is refused. */
    private static final int MAX_UNZIPPED_BYTES = 20 * 1024 * 1024;

    /**
     * The shapes an "Expiry Date" column is allowed to come in. M/d/yy comes before yyyy/MM/dd,
     * which would read 12/05/26 as the year 12.
     */
    private static final String[] DATE_PATTERNS = {
            "yyyy-MM-dd", "M/d/yy", "yyyy/MM/dd", "M-d-yyyy",
            "MMM d, yyyy", "MMMM d, yyyy", "MMM d yyyy", "MMMM d yyyy", "M/d/yyyy"
    };

    /**
     * Never throws for a file it can't read; every failure comes back as Result.error.
     * markupPercent prices rows whose Selling Price is blank, and an expiry before the start of
     * today counts as past.
     */
    static Result parse(byte[] bytes, CategoryMatcher categories, ExpiryRule expiryRules,
                        double markupPercent, Date today) {
        Result result = new Result();
        final List<RawRow> raw;
        try {
            // D0 CF is how an old .xls compound file starts. It gets its own message instead of
            // being read as garbled CSV.
            if (bytes.length > 1 && bytes[0] == (byte) 0xD0 && bytes[1] == (byte) 0xCF) {
                result.error = "Old Excel .xls files can't be read. Save it as .xlsx or .csv and try again.";
                return result;
            }
            // An .xlsx is a zip, and a zip starts with "PK". Anything else is read as UTF-8 CSV.
            boolean isXlsx = bytes.length > 1 && bytes[0] == 'P' && bytes[1] == 'K';
            raw = isXlsx
                    ? readXlsx(bytes)
                    : readCsv(new String(bytes, StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Any failure while reading ends up here with one message, including a broken zip, bad
            // XML or an entry over MAX_UNZIPPED_BYTES.
            result.error = "That file couldn't be read. Use the template, saved as .xlsx or .csv.";
            return result;
        }

        // Blank rows at the top are skipped; the first row that isn't blank is the
        // header row.
        int index = 0;
        while (index < raw.size() && raw.get(index).isBlank()) {
            index++;
        }
        if (index == raw.size()) {
            result.error = "That file is empty.";
            return result;
        }
        // Columns are found by name, not position, so they may come in any order, and extra ones
        // are ignored.
        Map<String, Integer> columns = readHeader(raw.get(index));

        // Unit and Selling Price may be left out. The unit then falls back to "Piece" and the
        // price to the markup.
        List<String> missing = new ArrayList<>();
        addIfMissing(missing, columns, "barcode", "Barcode");
        addIfMissing(missing, columns, "name", "Product Name");
        addIfMissing(missing, columns, "category", "Category");
        addIfMissing(missing, columns, "cost", "Cost Price");
        addIfMissing(missing, columns, "expiry", "Expiry Date");
        addIfMissing(missing, columns, "quantity", "Quantity");
        if (!missing.isEmpty()) {
            result.error = "These columns are missing: " + String.join(", ", missing) + ". Use the template.";
            return result;
        }

        // Blank lines among the products are skipped, not reported.
        for (int i = index + 1; i < raw.size(); i++) {
            RawRow line = raw.get(i);
            if (line.isBlank()) {
                continue;
            }
            Row row = readRow(line, columns, categories, expiryRules, markupPercent, today);
            (row.problem == null ? result.ready : result.bad).add(row);
        }
        if (result.ready.isEmpty() && result.bad.isEmpty()) {
            result.error = "That file has no products in it.";
        }
        return result;
    }

    private static void addIfMissing(List<String> missing, Map<String, Integer> columns, String key, String label) {
        if (!columns.containsKey(key)) {
            missing.add(label);
        }
    }

    // ---- resolving the header row into the columns a store may have sorted its way ----

    private static Map<String, Integer> readHeader(RawRow header) {
        Map<String, Integer> columns = new HashMap<>();
        for (Map.Entry<Integer, String> cell : header.cells.entrySet()) {
            String text = cell.getValue();
            if (text == null) {
                continue;
            }
            // "Cost Price (₱)" and "cost_price" both become "costprice". Digits are dropped too,
            // so "Qty 2" reads as "qty".
            String compressed = text.toLowerCase(Locale.US).replaceAll("[^a-z]", "");
            String key = columnKey(compressed);
            // The first matching column wins. Two with the same name isn't a mistake
            // worth refusing the whole file over.
            if (key != null && !columns.containsKey(key)) {
                columns.put(key, cell.getKey());
            }
        }
        return columns;
    }

    private static String columnKey(String compressedHeader) {
        switch (compressedHeader) {
            case "barcode": return "barcode";
            case "productname": case "name": case "product": case "item": case "itemname": return "name";
            case "category": return "category";
            case "unit": return "unit";
            case "costprice": case "cost": return "cost";
            case "sellingprice": case "price": case "srp": return "selling";
            case "expirydate": case "expiry": case "expiration": case "expirationdate":
            case "bestbefore": return "expiry";
            case "quantity": case "qty": return "quantity";
            default: return null;
        }
    }

    // ----------------------------------------------------------------- one product line

    private static Row readRow(RawRow raw, Map<String, Integer> columns, CategoryMatcher categories,
                               ExpiryRule expiryRules, double markupPercent, Date today) {
        Row row = new Row();
        row.line = raw.line;
        // A column missing from the header gives null here, which RawRow.get turns into an empty
        // string.
        row.barcode = raw.get(columns.get("barcode"));
        row.name = raw.get(columns.get("name"));
        // A blank or missing unit defaults to "Piece".
        row.unit = raw.get(columns.get("unit"));
        if (row.unit.isEmpty()) {
            row.unit = "Piece";
        }

        String category = raw.get(columns.get("category"));
        String quantityText = raw.get(columns.get("quantity"));
        String expiryText = raw.get(columns.get("expiry"));
        BigDecimal cost = money(raw.get(columns.get("cost")));
        String sellingText = raw.get(columns.get("selling"));
        BigDecimal selling = money(sellingText);

        // Checks run in this order and only the first problem is kept, so a row with several
        // mistakes shows them one at a time.
        if (row.barcode.isEmpty()) {
            row.problem = "Barcode is required";
        } else if (row.barcode.matches("(?i)[0-9.]+e\\+?[0-9]+")) {
            row.problem = "Barcode was shortened by Excel. Format that column as Text, or save as .xlsx";
        } else if (row.barcode.length() > 64) {
            row.problem = "Barcode is too long";
        } else if (row.name.isEmpty()) {
            row.problem = "Product Name is required";
        } else if (category.isEmpty()) {
            row.problem = "Category is required";
        } else if (categories.match(category) == null) {
            row.problem = "\"" + category + "\" isn't one of your store's categories";
        } else if (cost == null || cost.signum() <= 0) {
            row.problem = "Cost Price must be a number above 0";
        } else if (!sellingText.isEmpty() && (selling == null || selling.signum() <= 0)) {
            row.problem = "Selling Price must be a number above 0, or blank to use your markup";
        } else if (!isWholeAboveZero(quantityText)) {
            row.problem = "Quantity must be a whole number above 0";
        } else {
            row.problem = checkExpiry(row, expiryText, expiryRules, today);
        }
        if (row.problem != null) {
            return row;
        }

        // Matched again so the store's own spelling of the category is saved, not the one typed.
        row.category = categories.match(category);
        // Can't throw here, because isWholeAboveZero already let this text through. "1,200"
        // becomes 1200.
        row.quantity = new BigDecimal(quantityText.replace(",", "")).intValueExact();
        row.costPrice = cost.setScale(2, RoundingMode.HALF_UP).toPlainString();
        if (sellingText.isEmpty()) {
            row.priceFromMarkup = true;
            // For example, cost 80 at a 25% markup gives 80 × 1.25 = 100.00. Rounding is half up
            // to two places, so 12.345 gives 12.35.
            row.sellingPrice = cost.multiply(BigDecimal.valueOf(1 + markupPercent / 100.0))
                    .setScale(2, RoundingMode.HALF_UP).toPlainString();
        } else {
            row.sellingPrice = selling.setScale(2, RoundingMode.HALF_UP).toPlainString();
        }
        return row;
    }

    private static String checkExpiry(Row row, String expiryText, ExpiryRule expiryRules, Date today) {
        // A blank date is allowed only for barcodes the rule marks as optional.
        if (expiryText.isEmpty()) {
            boolean optional = expiryRules.optional(row.barcode);
            return optional ? null : "Expiry Date is required";
        }
        Date expiry = parseDate(expiryText);
        if (expiry == null) {
            return "Expiry Date isn't a valid date, e.g. 2027-12-31";
        }
        // Compared with midnight at the start of today, so a product expiring today still goes in.
        if (expiry.before(startOfDay(today))) {
            return "Already expired (" + iso(expiry) + ")";
        }
        row.expiryDate = iso(expiry);
        return null;
    }

    /** A whole number from 1 to 1,000,000; thousands separators are allowed. */
    private static boolean isWholeAboveZero(String text) {
        try {
            // "2.0" passes, because intValueExact refuses only a non-zero fraction. "2.5" and "0"
            // don't pass.
            BigDecimal number = new BigDecimal(text.replace(",", ""));
            if (number.signum() <= 0 || number.compareTo(BigDecimal.valueOf(1_000_000)) > 0) {
                return false;
            }
            number.intValueExact();
            return true;
        } catch (ArithmeticException | NumberFormatException e) {
            return false;
        }
    }

    /** Reads "₱1,250.00", "PHP 1250" and such; anything else that isn't a number gives null. */
    private static BigDecimal money(String text) {
        // "₱1,250.00" becomes "1250.00". "php" is removed in any letter case and wherever it sits,
        // as are all commas and spaces.
        String cleaned = text.replaceAll("(?i)php|₱|,|\\s", "");
        if (cleaned.isEmpty()) {
            return null;
        }
        try {
            return new BigDecimal(cleaned);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------------- dates

    private static Date parseDate(String text) {
        // Only five-digit serials, 10000 to 99999, are read this way. Any fraction, which is the
        // time of day, is dropped by the cast.
        if (text.matches("[0-9]{5}(\\.[0-9]+)?")) {
            // A date cell that wasn't given a format: a count of days since 1899-12-30,
            // the day Excel's serial dates count from.
            Calendar c = Calendar.getInstance();
            c.clear();
            c.set(1899, Calendar.DECEMBER, 30);
            c.add(Calendar.DAY_OF_MONTH, (int) Double.parseDouble(text));
            return c.getTime();
        }
        // Patterns are tried in this order, and the first one that reads the whole text wins.
        for (String pattern : DATE_PATTERNS) {
            // No lenient parsing: 2026-13-45 should say what's wrong, rather than
            // quietly turning into some other day.
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(text, position);
            // A pattern that reads only the start of the text doesn't count, so "2026-01-05x" is
            // refused rather than cut short.
            if (date != null && position.getIndex() == text.length()) {
                return date;
            }
        }
        return null;
    }

    /**
     * Midnight in the default time zone, found by formatting the date and reading it back.
     */
    private static Date startOfDay(Date date) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(iso(date));
        } catch (ParseException e) {
            return date;
        }
    }

    private static String iso(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
    }

    // ------------------------------------------------------------------------- CSV

    private static final class RawRow {
        final int line;
        final Map<Integer, String> cells;

        RawRow(int line, Map<Integer, String> cells) {
            this.line = line;
            this.cells = cells;
        }

        String get(Integer column) {
            if (column == null) {
                return "";
            }
            String value = cells.get(column);
            return value == null ? "" : value.trim();
        }

        boolean isBlank() {
            for (String value : cells.values()) {
                if (value != null && !value.trim().isEmpty()) {
                    return false;
                }
            }
            return true;
        }
    }

    private static List<RawRow> readCsv(String text) {
        if (text.startsWith("\uFEFF")) {          // a byte order mark
            text = text.substring(1);
        }
        // The separator is decided from the first line of the file alone, even when that line is
        // blank.
        int newline = text.indexOf('\n');
        String firstLine = newline < 0 ? text : text.substring(0, newline);
        // A first line with semicolons but no commas means a semicolon-separated file.
        char separator = firstLine.indexOf(',') < 0 && firstLine.indexOf(';') >= 0 ? ';' : ',';

        List<RawRow> rows = new ArrayList<>();
        Map<Integer, String> cells = new HashMap<>();
        StringBuilder cell = new StringBuilder();
        boolean quoted = false;
        int column = 0;
        // Counts rows ended by an unquoted line break, so a quoted value that spans two lines
        // still counts as one.
        int line = 1;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quoted) {
                // Inside quotes, two quotes in a row stand for one quote character.
                if (c == '"' && i + 1 < text.length() && text.charAt(i + 1) == '"') {
                    cell.append('"');
                    i++;
                } else if (c == '"') {
                    quoted = false;
                } else {
                    cell.append(c);               // line breaks in here are part of the value
                }
            } else if (c == '"') {
                // A quote opens quoting wherever it appears in a cell, not only at its start. The
                // quote itself isn't kept.
                quoted = true;
            } else if (c == separator) {
                cells.put(column++, cell.toString());
                cell.setLength(0);
            } else if (c == '\n') {
                cells.put(column, cell.toString());
                rows.add(new RawRow(line++, cells));
                cells = new HashMap<>();
                cell.setLength(0);
                column = 0;
            } else if (c != '\r') {
                cell.append(c);
            }
        }
        // A last row with no closing line break is still kept, and a trailing line break adds no
        // empty row.
        if (cell.length() > 0 || column > 0) {
            cells.put(column, cell.toString());
            rows.add(new RawRow(line, cells));
        }
        return rows;
    }

    // ----------------------------------------------------------------------- XLSX

    private static List<RawRow> readXlsx(byte[] bytes) throws Exception {
        byte[] sharedStrings = null;
        byte[] firstSheet = null;
        String firstSheetName = null;
        // Entries may come in any order, so the shared strings and the chosen sheet are put
        // together only after the whole zip has been read.
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                String name = entry.getName();
                if (name.equals("xl/sharedStrings.xml")) {
                    sharedStrings = readEntry(zip);
                } else if (name.matches("xl/worksheets/sheet[0-9]*\\.xml")
                        && (firstSheetName == null || isEarlierSheet(name, firstSheetName))) {
                    firstSheet = readEntry(zip);
                    firstSheetName = name;
                }
            }
        }
        if (firstSheet == null) {
            throw new IOException("no worksheet");
        }
        // A workbook with no shared strings has no sharedStrings.xml at all.
        List<String> strings = sharedStrings == null ? new ArrayList<>()
                : readSharedStrings(sharedStrings);

        List<RawRow> rows = new ArrayList<>();
        NodeList nodes = parseXml(firstSheet).getElementsByTagName("row");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element rowElement = (Element) nodes.item(i);
            Map<Integer, String> cells = new HashMap<>();
            NodeList cellNodes = rowElement.getElementsByTagName("c");
            int next = 0;
            for (int j = 0; j < cellNodes.getLength(); j++) {
                Element cell = (Element) cellNodes.item(j);
                // Where a cell sits is written on the cell, and blank ones are left out,
                // so the next column along can't be assumed.
                int where = cell.hasAttribute("r") ? columnOf(cell.getAttribute("r")) : next;
                next = where + 1;
                cells.put(where, cellValue(cell, strings));
            }
            String lineAttr = rowElement.getAttribute("r");
            // Row numbers come from the sheet's own r attribute, so they match the numbers the
            // store sees in the spreadsheet.
            rows.add(new RawRow(lineAttr.isEmpty() ? i + 1 : Integer.parseInt(lineAttr), cells));
        }
        return rows;
    }

    private static boolean isEarlierSheet(String a, String b) {
        return sheetNumber(a) < sheetNumber(b);
    }

    private static int sheetNumber(String path) {
        String digits = path.replaceAll("[^0-9]", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    private static byte[] readEntry(ZipInputStream zip) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = zip.read(buffer)) > 0) {
            // A compressed entry can expand into far more than the file size says.
            // Refuse one that's about to.
            if (out.size() + read > MAX_UNZIPPED_BYTES) {
                throw new IOException("too large");
            }
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    private static Document parseXml(byte[] bytes) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            // Refuse DOCTYPE declarations, so no entity in the file gets resolved.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (Exception ignored) {
            // Some parsers don't have the switch.
        }
        try {
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception ignored) {
            // Some parsers don't have these switches either.
        }
        factory.setExpandEntityReferences(false);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(bytes));
    }

    private static List<String> readSharedStrings(byte[] bytes) throws Exception {
        List<String> strings = new ArrayList<>();
        NodeList items = parseXml(bytes).getElementsByTagName("si");
        for (int i = 0; i < items.getLength(); i++) {
            strings.add(joinText((Element) items.item(i)));
        }
        return strings;
    }

    private static String joinText(Element parent) {
        // Formatted text splits one value over several "t" elements; join them.
        StringBuilder text = new StringBuilder();
        NodeList parts = parent.getElementsByTagName("t");
        for (int i = 0; i < parts.getLength(); i++) {
            text.append(parts.item(i).getTextContent());
        }
        return text.toString();
    }

    private static String cellValue(Element cell, List<String> strings) {
        String type = cell.getAttribute("t");
        if (type.equals("inlineStr")) {
            return joinText(cell);
        }
        NodeList values = cell.getElementsByTagName("v");
        if (values.getLength() == 0) {
            return "";
        }
        String value = values.item(0).getTextContent();
        if (type.equals("s")) {
            // The value is a position in the shared strings list. A position past its end gives an
            // empty cell.
            int at = Integer.parseInt(value.trim());
            return at < strings.size() ? strings.get(at) : "";
        }
        if (type.equals("str") || type.equals("b") || type.equals("e")) {
            return value;
        }
        // A number, written out in plain form so a long barcode doesn't come out
        // as something like 1.2345E+12.
        try {
            BigDecimal number = new BigDecimal(value.trim());
            // "2.50" comes out as "2.5", and zero always comes out as "0".
            return number.signum() == 0 ? "0" : number.stripTrailingZeros().toPlainString();
        } catch (NumberFormatException e) {
            return value;
        }
    }

    /** "B3" is column 1, "AA1" is column 26. */
    private static int columnOf(String reference) {
        int column = 0;
        for (int i = 0; i < reference.length(); i++) {
            char c = reference.charAt(i);
            if (c < 'A' || c > 'Z') {
                break;
            }
            // This is base 26 with no zero digit: "AA" is 1 × 26 + 1 = 27, and 27 − 1 = 26.
            // Reading stops at the first character that isn't A–Z, which is where the row number
            // starts.
            column = column * 26 + (c - 'A' + 1);
        }
        return column - 1;
    }
}
