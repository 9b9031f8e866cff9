/*
 * Tests the stand-alone readers with fixed inputs and no Android or network: expiry text picked
 * out of scanned lines, product lists uploaded as bytes, and store-hour ranges turned into
 * minutes. Each test passes literal text or bytes straight to a static reader and checks the
 * returned value, row list or error message. The product list tests go through one helper that
 * pins today's date and supplies fixed category and barcode answers, so the outcomes never depend
 * on when the tests run.
 */
package com.example.pantrygo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;

/** The rules of the stand-alone readers: scanned expiry text, uploaded product lists and store hours. */
public class ParsersTest {

    @Test
    public void expiryLabelledLineIsReformatted() {
        // A day-month-year date after a label comes back spelled out as month, day and year; a
        // label followed by only a month and year keeps that shorter form.
        assertEquals("January 6, 2028", ExpiryDateParser.findInLine("EXP: 06 JAN 2028"));
        assertEquals("January 6, 2028", ExpiryDateParser.findInLine("Best before JAN 6, 2028"));
        assertEquals("October 2026", ExpiryDateParser.findInLine("EXP OCT 2026"));
        // Without a date label nothing is taken from the line.
        assertNull(ExpiryDateParser.findInLine("6 JAN 2028"));
        assertNull(ExpiryDateParser.findInLine(null));
    }

    @Test
    public void expiryAnyDatePrefersLatestAndRepairsMisreads() {
        // Of two dates on one line the later one wins: 06 JAN 2028 beats 01 JAN 2026.
        assertEquals("January 6, 2028", ExpiryDateParser.findAnyDate("MFG 01 JAN 2026 06 JAN 2028"));
        // Scan misreads are repaired before matching: "4PR" is read as APR and "2O27" as 2027.
        assertEquals("April 11, 2027", ExpiryDateParser.findAnyDate("11 4PR 2O27"));
        assertEquals("October 30, 2027", ExpiryDateParser.findAnyDate("30 0CT 2027"));
        // Numeric dates are only a fallback, returned as found.
        assertEquals("12/05/2027", ExpiryDateParser.findAnyDate("LOT 55 12/05/2027"));
        assertNull(ExpiryDateParser.findAnyDate("no date here"));
    }

    /**
     * Today is fixed at 2026-06-01, which is what makes "Already expired (2026-05-31)" a stable
     * result. The category resolver accepts only "snacks", in any case and with spaces trimmed,
     * and answers "Snacks"; anything else gets null. The barcode predicate answers true only for
     * "111".
     */
    private static ProductListFile.Result parse(String csv, double markup) throws Exception {
        Date today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse("2026-06-01");
        return ProductListFile.parse(csv.getBytes(StandardCharsets.UTF_8),
                typed -> typed.trim().equalsIgnoreCase("snacks") ? "Snacks" : null,
                barcode -> barcode.equals("111"), markup, today);
    }

    @Test
    public void productListReadsGoodRowsAndPricesByMarkup() throws Exception {
        // The blank third line produces no row, so four lines give three ready rows. For Chips the
        // unit is blank and becomes "Piece", and the selling price is blank, so it comes from the
        // cost: 80 × 1.25 = 100.00. The quoted "1,200" is read as 1200.
        ProductListFile.Result r = parse(ProductListFile.TEMPLATE_HEADER + "\n"
                + "480001,Chips,snacks,,80,,2027-12-31,\"1,200\"\n"
                + "\n"
                + "480002,Nuts,Snacks,Pack,\"₱1,250.00\",1500,\"Jan 5, 2027\",3\n"
                + "480003,Gum,Snacks,,5,,12/05/26,2\n", 25);
        assertNull(r.error);
        assertEquals(3, r.ready.size());
        ProductListFile.Row chips = r.ready.get(0);
        assertEquals("Snacks", chips.category);
        assertEquals("Piece", chips.unit);
        assertEquals("100.00", chips.sellingPrice);
        assertTrue(chips.priceFromMarkup);
        assertEquals(1200, chips.quantity);
        assertEquals("2027-12-31", chips.expiryDate);
        ProductListFile.Row nuts = r.ready.get(1);
        // The peso sign and the thousands comma are removed from the cost; a selling price that is
        // given (1500) is kept and shown with two decimals.
        assertEquals("1250.00", nuts.costPrice);
        assertEquals("1500.00", nuts.sellingPrice);
        assertEquals("2027-01-05", nuts.expiryDate);
        // Month/day/two-digit year, not the year 12.
        assertEquals("2026-12-05", r.ready.get(2).expiryDate);
    }

    @Test
    public void productListReportsEachRowsFirstProblem() throws Exception {
        // The columns are in a different order from the template, so they are matched by header
        // name. Eight of the nine rows fail, and each reports one problem. Row G, barcode 111, is
        // the only row accepted, even though its expiry is blank.
        ProductListFile.Result r = parse("Quantity,Expiry Date,Cost Price,Category,Product Name,Barcode\n"
                + "1,2027-01-01,10,Snacks,A,\n"
                + "1,2027-01-01,10,Snacks,B,4.8E+12\n"
                + "1,2027-01-01,10,Toys,C,3\n"
                + "1,2027-01-01,0,Snacks,D,4\n"
                + "2.5,2027-01-01,10,Snacks,E,5\n"
                + "1,,10,Snacks,F,6\n"
                + "1,,10,Snacks,G,111\n"
                + "1,2026-05-31,10,Snacks,H,7\n"
                + "1,31.12.27,10,Snacks,I,8\n", 10);
        assertNull(r.error);
        assertEquals(1, r.ready.size());
        assertNull(r.ready.get(0).expiryDate);
        String[] problems = r.bad.stream().map(row -> row.problem).toArray(String[]::new);
        assertArrayEquals(new String[] {
                "Barcode is required",
                "Barcode was shortened by Excel. Format that column as Text, or save as .xlsx",
                "\"Toys\" isn't one of your store's categories",
                "Cost Price must be a number above 0",
                "Quantity must be a whole number above 0",
                "Expiry Date is required",
                "Already expired (2026-05-31)",
                "Expiry Date isn't a valid date, e.g. 2027-12-31"}, problems);
        assertEquals(2, r.bad.get(0).line);
    }

    @Test
    public void productListRefusesUnreadableFiles() throws Exception {
        // The missing columns are named in a fixed order, Category before Quantity.
        assertEquals("These columns are missing: Category, Quantity. Use the template.",
                parse("Barcode,Product Name,Cost Price,Expiry Date\n1,A,2,2027-01-01\n", 0).error);
        // Rows made only of blanks and commas count as an empty file. A header with no rows below
        // it gets a different message.
        assertEquals("That file is empty.", parse("\n,,\n", 0).error);
        assertEquals("That file has no products in it.", parse(ProductListFile.TEMPLATE_HEADER + "\n", 0).error);
        // A three-byte input is expected to get the .xls message, and "PK broken" below is
        // expected to get the unreadable-file message.
        ProductListFile.Result xls = ProductListFile.parse(new byte[] {(byte) 0xD0, (byte) 0xCF, 0x11},
                t -> t, b -> false, 0, new Date());
        assertTrue(xls.error.startsWith("Old Excel .xls files can't be read"));
        ProductListFile.Result zip = ProductListFile.parse("PK broken".getBytes(StandardCharsets.UTF_8),
                t -> t, b -> false, 0, new Date());
        assertTrue(zip.error.startsWith("That file couldn't be read"));
    }

    @Test
    public void storeHoursParseFormatAndReject() {
        // Times come back as minutes after midnight: 9am is 540, and 5:30pm is 17 × 60 + 30 =
        // 1050.
        assertArrayEquals(new int[] {540, 1050}, StoreHours.parse("9am - 5:30pm"));
        // 12 a.m. is 0 and 12:30 p.m. is 750. Either dotted or plain am/pm is accepted, and either
        // "to" or "-" separates the two times.
        assertArrayEquals(new int[] {0, 750}, StoreHours.parse("12 a.m. to 12:30 p.m."));
        assertArrayEquals(new int[] {480, 1260}, StoreHours.parse("08:00-21:00"));
        // A range that closes earlier than it opens is rejected (9pm to 5am), as are out-of-range
        // hours and a single time.
        assertNull(StoreHours.parse("9pm - 5am"));
        assertNull(StoreHours.parse("25:00 - 26:00"));
        assertNull(StoreHours.parse("9am"));
        assertEquals("9 AM - 5:30 PM", StoreHours.normalize("9am-5:30pm"));
        // Text that cannot be read as hours is returned unchanged rather than rejected.
        assertEquals("whenever", StoreHours.normalize("whenever"));
    }
}
