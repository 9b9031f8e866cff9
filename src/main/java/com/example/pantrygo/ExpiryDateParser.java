/*
 * Extracts expiry dates from OCR text, returning month-name dates as "January 6, 2028" or "January
 * 2028", or else a numeric date exactly as written. Both public methods first turn lookalike
 * letters near digits into digits. findInLine searches only a short slice after each date label,
 * while findAnyDate gathers all month-name candidates and keeps the latest. Candidates come from a
 * regular month-and-digits pattern, then a sliding search for month tokens containing misread
 * digits, then a separator-free scan for fully misread day-month-year runs. Every year must lie
 * between last year and fifteen years ahead.
 */
package com.example.pantrygo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses expiry dates out of OCR text, tolerating common letter/digit misreads.
 */
public final class ExpiryDateParser {

    /**
     * Order matters: sortKey uses each abbreviation's position as its month number, so JAN must
     * stay first and DEC last.
     */
    private static final String MONTHS = "JAN|FEB|MAR|APR|MAY|JUN|JUL|AUG|SEP|OCT|NOV|DEC";

    private static final Map<String, String> MONTH_FULL_NAMES = new HashMap<>();

    static {
        MONTH_FULL_NAMES.put("JAN", "January");
        MONTH_FULL_NAMES.put("FEB", "February");
        MONTH_FULL_NAMES.put("MAR", "March");
        MONTH_FULL_NAMES.put("APR", "April");
        MONTH_FULL_NAMES.put("MAY", "May");
        MONTH_FULL_NAMES.put("JUN", "June");
        MONTH_FULL_NAMES.put("JUL", "July");
        MONTH_FULL_NAMES.put("AUG", "August");
        MONTH_FULL_NAMES.put("SEP", "September");
        MONTH_FULL_NAMES.put("OCT", "October");
        MONTH_FULL_NAMES.put("NOV", "November");
        MONTH_FULL_NAMES.put("DEC", "December");
    }

    // "6 JAN 2028" / "11JAN2026" / "30OCT" / "JAN 2028" / "DEC-2025"
    private static final Pattern MONTH_WITH_DIGITS = Pattern.compile(
        "(\\d{0,4})\\s*[-/.]?\\s*(" + MONTHS + ")[A-Z]*\\.?\\s*[-/.,]?\\s*(\\d{0,6})"
        + "(?:[\\s,/.-]+(\\d{4})\\b)?", Pattern.CASE_INSENSITIVE);

    /**
     * Matches a day-month-year form with a 2- to 4-digit year, or a year-first form with a 4-digit
     * year; such matches are returned as written, never reformatted or range-checked.
     */
    private static final Pattern NUMERIC_DATE = Pattern.compile(
        "\\b\\d{1,2}[/\\-.]\\d{1,2}[/\\-.]\\d{2,4}\\b|\\b\\d{4}[/\\-.]\\d{1,2}[/\\-.]\\d{1,2}\\b");

    // Day, 3-character month and 4-character year, each possibly with OCR lookalikes.
    // Matched on the separator-stripped text (findMisreadFullDate).
    private static final Pattern MISREAD_FULL_DATE = Pattern.compile(
        "(?<!\\d)([0-9OoIl|ZSB]{1,2})([A-Za-z0-9|]{3})([0-9OoIl|ZSBGgq]{4})");

    // Date labels; a bare "EX" only counts when a digit or O follows it.
    private static final Pattern KEYWORD = Pattern.compile(
        "EXP(?:IRY|IRES|IRATION)?\\.?|\\bEX(?=[\\s:.\\-]*[0-9O])|BEST\\s*BEFORE|BEST\\s*BY|\\bBBD?\\b|USE\\s*BY|CONSUME\\s*BEFORE",
        Pattern.CASE_INSENSITIVE);

    /**
     * Only this many characters after a label are searched, so a date far along the line is not
     * tied to that label.
     */
    private static final int KEYWORD_REACH = 30;
    /**
     * Read once at class load, so a process still alive after New Year keeps checking against the
     * old year.
     */
    private static final int CURRENT_YEAR = Calendar.getInstance().get(Calendar.YEAR);

    private ExpiryDateParser() {
    }

    /** Reformats only when the line is labeled as a date — safe to use to auto-fill an expiry picker. */
    public static String findInLine(String text) {
        if (text == null) {
            return null;
        }
        // Each label is tried in order and the first one followed by a readable date wins: "EXP
        // 11JAN2026" passes " 11JAN2026" on, where the month pattern reads 11 before JAN and 2026
        // after it, giving "January 11, 2026" if 2026 is plausible.
        String s = fixCommonMisreads(text);
        Matcher kw = KEYWORD.matcher(s);
        while (kw.find()) {
            String after = s.substring(kw.end(), Math.min(s.length(), kw.end() + KEYWORD_REACH));
            String d = firstDate(after);
            if (d != null) {
                return d;
            }
        }
        return null;
    }

    /** Finds any reformatted date in the text, preferring the latest one. */
    public static String findAnyDate(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        String s = fixCommonMisreads(text);
        String bestFormatted = null;
        int bestKey = -1;
        // Keys compare calendar order and ties keep the earlier candidate; a month-only date has
        // day 0, so "January 2028" (20280100) beats "December 6, 2027" (20271206) but loses to any
        // day of January 2028.
        for (String c : monthDates(s)) {
            int key = sortKey(c);
            if (key > bestKey) {
                bestKey = key;
                bestFormatted = c;
            }
        }
        if (bestFormatted != null) {
            return bestFormatted;
        }
        // Numeric dates are used only when no month-name date exists, and the first one in the
        // text is returned, not the latest.
        Matcher m = NUMERIC_DATE.matcher(s);
        return m.find() ? m.group().trim() : null;
    }

    private static String firstDate(String text) {
        List<String> candidates = monthDates(text);
        if (!candidates.isEmpty()) {
            // Unlike findAnyDate, this takes the first candidate in text order, which suits the
            // short slice after a label.
            return candidates.get(0);
        }
        Matcher m = NUMERIC_DATE.matcher(text);
        return m.find() ? m.group().trim() : null;
    }

    private static List<String> monthDates(String text) {
        List<String> out = new ArrayList<>();
        Matcher m = MONTH_WITH_DIGITS.matcher(text);
        // Groups: 1 holds digits before the month, 2 the abbreviation (trailing letters of a full
        // name are skipped), 3 up to six digits after it, 4 an optional separate four-digit year.
        while (m.find()) {
            String full = MONTH_FULL_NAMES.get(m.group(2).toUpperCase(Locale.US));
            if (full == null) {
                continue;
            }
            String fmt = null;
            // When group 4 exists and group 3 has one or two digits, group 3 is the day: "JAN 6,
            // 2028" gives "January 6, 2028".
            if (m.group(4) != null && m.group(3).length() >= 1 && m.group(3).length() <= 2) {
                fmt = tryFormatDayYear(full, m.group(3), m.group(4));
            }
            if (fmt == null) {
                // Otherwise digits before the month are the day and digits after it feed the year,
                // e.g. "6 JAN 2028" gives day 6 and year 2028.
                fmt = resolveDayAndYear(full, m.group(1), m.group(3));
            }
            if (fmt != null) {
                out.add(fmt);
            }
        }
        // The fuzzy search runs only when the regular pattern found nothing, and adds at most one
        // date.
        if (out.isEmpty()) {
            String fuzzy = findFuzzyMonthDate(text);
            if (fuzzy != null) {
                out.add(fuzzy);
            }
        }
        // Unless a date with a day was already found, a misread full date
        // replaces everything found so far.
        boolean hasFormattedDay = false;
        for (String d : out) {
            // Only day-month-year output contains a comma, so it marks a candidate that has a day.
            hasFormattedDay |= d.contains(",");
        }
        if (!hasFormattedDay) {
            String vertical = findMisreadFullDate(text);
            if (vertical != null) {
                out.clear();
                out.add(vertical);
            }
        }
        return out;
    }

    /** Reads a day-month-year date with OCR letter/digit misreads, ignoring separators. */
    private static String findMisreadFullDate(String text) {
        // Dropping separators lines up spaced, dotted or dashed runs for the fixed-width pattern;
        // newlines are kept, so a date split across lines is not joined.
        String flat = text.replaceAll("[ \\t.,/\\-]+", "");
        Matcher m = MISREAD_FULL_DATE.matcher(flat);
        int start = 0;
        while (start < m.regionEnd() && m.find(start)) {
            // Restarting one character after the previous match start retries overlapping
            // positions, so a match that greedily took an extra leading character does not hide a
            // valid one inside it.
            start = m.start() + 1;
            String dayPart = m.group(1);
            String monthPart = m.group(2);
            String yearPart = m.group(3);
            // Month must read as a month with at least two letters, the day needs a digit
            // and the year at least three digits.
            String full = misreadMonth(monthPart);
            if (full == null || !dayPart.matches(".*\\d.*")
                || monthPart.replaceAll("[^A-Za-z]", "").length() < 2
                || yearPart.replaceAll("\\D", "").length() < 3) {
                continue;
            }
            // "O6 4PR 2O28" flattens to "O64PR2O28": the day "O6" becomes 06, "4PR" reads as April
            // and "2O28" becomes 2028, giving "April 6, 2028" when that year is plausible.
            String fmt = tryFormatDayYear(full, lookalikesToDigits(dayPart), lookalikesToDigits(yearPart));
            if (fmt != null) {
                return fmt;
            }
        }
        return null;
    }

    /** Reads a month token with digit/letter misreads, e.g. 4PR→APR, 1UN→JUN. */
    private static String misreadMonth(String raw) {
        StringBuilder sb = new StringBuilder(3);
        for (int i = 0; i < raw.length(); i++) {
            char c = Character.toUpperCase(raw.charAt(i));
            // 1/I/| read as J at the start (JAN, JUN), as L elsewhere (JUL)
            if (c == '1' || c == 'I' || c == '|') {
                // Examples: "1UN" gives JUN because the 1 is first, and "JU1" gives JUL because it
                // is not.
                sb.append(i == 0 ? 'J' : 'L');
            } else if (i == 0 && c == '3') {
                sb.append('J');
            } else if (c == '4') {
                sb.append('A');
            } else {
                Character letter = DIGIT_TO_LETTER.get(c);
                sb.append(letter != null ? letter : c);
            }
        }
        String token = sb.toString();
        String full = MONTH_FULL_NAMES.get(token);
        if (full == null) {
            // U and V are swapped as a last resort, so "JVN" resolves to June and "NOU" to
            // November.
            full = MONTH_FULL_NAMES.get(token.replace('V', 'U'));
        }
        if (full == null) {
            full = MONTH_FULL_NAMES.get(token.replace('U', 'V'));
        }
        return full;
    }

    private static String lookalikesToDigits(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            // Each lookalike becomes the digit at the same index in the second string: O and o to
            // 0; I, l and | to 1; Z to 2; S to 5; B to 8; G to 6; g and q to 9.
            int i = "OoIl|ZSBGgq".indexOf(c);
            sb.append(i < 0 ? c : "00111258699".charAt(i));
        }
        return sb.toString();
    }

    // Digits that OCR reads in place of month letters.
    private static final Map<Character, Character> DIGIT_TO_LETTER = new HashMap<>();
    static {
        // Filled during class initialization, before any static method can run, so declaring it
        // after its users is fine; '1', '3' and '4' are handled only in misreadMonth, so the fuzzy
        // search does not treat them as letters.
        DIGIT_TO_LETTER.put('0', 'O');
        DIGIT_TO_LETTER.put('8', 'B');
        DIGIT_TO_LETTER.put('5', 'S');
        DIGIT_TO_LETTER.put('7', 'T');
        DIGIT_TO_LETTER.put('6', 'G');
    }

    // Letters read where a digit belongs: between or beside digits, and right after an EX/EXP label.
    private static String fixCommonMisreads(String text) {
        String s = text;
        for (int i = 0; i < 2; i++) {
            // O becomes 0 and I, l or | become 1 when a digit sits on both sides, e.g. "2O26"
            // becomes "2026".
            s = s.replaceAll("(?<=\\d)[Oo](?=\\d)", "0")
                 .replaceAll("(?<=\\d)[Il|](?=\\d)", "1");
        }
        // An O after a digit and not before a letter, or before a digit and not after a letter,
        // also becomes 0; "30OCT" keeps its month because that O is followed by a letter.
        s = s.replaceAll("(?<=\\d)[Oo](?![A-Za-z])", "0")
            .replaceAll("(?<![A-Za-z])[Oo](?=\\d)", "0");
        // After an EX or EXP label an O right before a digit becomes 0 even with no separator,
        // e.g. "EXPO6" becomes "EXP06", a case the previous rule skips because the O follows a
        // letter.
        s = s.replaceAll("(?i)\\b(?<k>EXP?[\\s:.\\-]*)[Oo](?=\\d)", "${k}0");
        return s;
    }

    private static int sortKey(String c) {
        // Parses the formatter's own output back into year*10000 + month*100 + day, so "December
        // 6, 2027" gives 20271206; any other shape returns -1 and is never chosen, since
        // findAnyDate requires a key above -1.
        Matcher m = Pattern.compile("([A-Za-z]+) (?:(\\d{1,2}), )?(\\d{4})").matcher(c);
        if (!m.matches()) {
            return -1;
        }
        int month = 0;
        String[] names = MONTHS.split("\\|");
        for (int i = 0; i < names.length; i++) {
            // The month is found by prefix, e.g. "SEPTEMBER" starts with SEP at index 8, giving 9.
            if (m.group(1).toUpperCase(Locale.US).startsWith(names[i])) {
                month = i + 1;
            }
        }
        int day = m.group(2) != null ? Integer.parseInt(m.group(2)) : 0;
        return Integer.parseInt(m.group(3)) * 10000 + month * 100 + day;
    }

    /** Finds 3-character month tokens with at least one digit misread (0CT→OCT, 5EP→SEP). */
    private static String findFuzzyMonthDate(String text) {
        String upper = text.toUpperCase(Locale.US);
        // Each three-character window keeps letters, turns digits in DIGIT_TO_LETTER into letters
        // and is rejected on anything else; requiring a digit skips clean names the regular
        // pattern already covers. In "12 0CT 2026", "0CT" reads as OCT, 12 before and 2026 after
        // give "October 12, 2026".
        for (int i = 0; i + 3 <= upper.length(); i++) {
            String window = upper.substring(i, i + 3);
            boolean hasDigit = false;
            StringBuilder token = new StringBuilder(3);
            boolean ok = true;
            for (int j = 0; j < 3; j++) {
                char c = window.charAt(j);
                if (Character.isLetter(c)) {
                    token.append(c);
                } else if (DIGIT_TO_LETTER.containsKey(c)) {
                    token.append(DIGIT_TO_LETTER.get(c));
                    hasDigit = true;
                } else {
                    ok = false;
                    break;
                }
            }
            if (!ok || !hasDigit) {
                continue;
            }
            String full = MONTH_FULL_NAMES.get(token.toString());
            if (full == null) {
                continue;
            }
            String fmt = resolveDayAndYear(full,
                digitsImmediatelyBefore(text, i, 4),
                digitsImmediatelyAfter(text, i + 3, 6));
            if (fmt != null) {
                return fmt;
            }
        }
        return null;
    }

    private static String digitsImmediatelyBefore(String text, int index, int max) {
        int end = index;
        // Separators between the digits and the month are skipped first, then at most max digits
        // are taken, scanning outward from the month.
        while (end > 0 && isSeparatorChar(text.charAt(end - 1))) {
            end--;
        }
        int start = end;
        while (start > 0 && Character.isDigit(text.charAt(start - 1)) && end - start < max) {
            start--;
        }
        return text.substring(start, end);
    }

    private static String digitsImmediatelyAfter(String text, int index, int max) {
        int start = index;
        while (start < text.length() && isSeparatorChar(text.charAt(start))) {
            start++;
        }
        int end = start;
        while (end < text.length() && Character.isDigit(text.charAt(end)) && end - start < max) {
            end++;
        }
        return text.substring(start, end);
    }

    private static boolean isSeparatorChar(char c) {
        return c == ' ' || c == '-' || c == '.' || c == ',' || c == '/' || c == '\n' || c == '\t';
    }

    private static String resolveDayAndYear(String full, String dayDigits, String yearTail) {
        if (dayDigits != null && !dayDigits.isEmpty() && yearTail != null && !yearTail.isEmpty()) {
            // When a day was found before the month, a tail longer than four digits is cut to its
            // first four for the year.
            String year = yearTail.length() > 4 ? yearTail.substring(0, 4) : yearTail;
            String fmt = tryFormatDayYear(full, dayDigits, year);
            if (fmt != null) {
                return fmt;
            }
        }
        if (yearTail == null || yearTail.isEmpty()) {
            return null;
        }
        // Year directly after the month: month-only date ("OCT-2026", "MAY 26")
        if (yearTail.length() == 2 || yearTail.length() == 4) {
            String fmt = tryFormatYearOnly(full, yearTail);
            if (fmt != null) {
                return fmt;
            }
        }
        // Day and year run together after the month: split the day off the front
        for (int d = 1; d <= 2 && d < yearTail.length(); d++) {
            String year = yearTail.substring(d);
            if (year.length() == 2 || year.length() == 4) {
                String fmt = tryFormatDayYear(full, yearTail.substring(0, d), year);
                if (fmt != null) {
                    return fmt;
                }
            }
        }
        return null;
    }

    private static String tryFormatDayYear(String full, String dayDigits, String yearDigits) {
        int day;
        try {
            day = Integer.parseInt(dayDigits);
        } catch (NumberFormatException e) {
            return null;
        }
        // Only the range 1 to 31 is checked, without regard to the month's length.
        if (day < 1 || day > 31) {
            return null;
        }
        String year = normalizeYear(yearDigits);
        return isPlausibleYear(year) ? full + " " + day + ", " + year : null;
    }

    private static String tryFormatYearOnly(String full, String yearDigits) {
        String year = normalizeYear(yearDigits);
        return isPlausibleYear(year) ? full + " " + year : null;
    }

    private static String normalizeYear(String yearDigits) {
        // Two-digit years are read as 20xx; other lengths pass through unchanged and must still
        // pass isPlausibleYear.
        return yearDigits.length() == 2 ? "20" + yearDigits : yearDigits;
    }

    private static boolean isPlausibleYear(String year) {
        try {
            int y = Integer.parseInt(year);
            // With a current year Y, years Y-1 through Y+15 are accepted; non-numeric input fails
            // the parse and is rejected.
            return y >= CURRENT_YEAR - 1 && y <= CURRENT_YEAR + 15;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
