/*
 * Turns free-text hours into a pair of minutes since midnight and back into a fixed "h[:mm] AM -
 * h[:mm] PM" form; normalize chains parse and format and returns the input unchanged when it
 * cannot be parsed.
 */
package com.example.pantrygo;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Parses and formats store opening hours such as "9am - 5:30pm". */
public final class StoreHours {
    private StoreHours() { }

    /**
     * Hour of one or two digits, optional ":mm", optional am/pm with optional dots; matched
     * against lowercased text.
     */
    private static final Pattern TIME =
            Pattern.compile("(\\d{1,2})(?::(\\d{2}))?\\s*(a\\.?m\\.?|p\\.?m\\.?)?");

    /** Returns {open, close} in minutes since midnight, or null if the text holds no valid range. */
    public static int[] parse(String text) {
        if (text == null) return null;
        Matcher m = TIME.matcher(text.toLowerCase(Locale.US));
        int[] out = new int[2];
        int found = 0;
        while (found < 2 && m.find()) {
            int hour = Integer.parseInt(m.group(1));
            int minute = m.group(2) != null ? Integer.parseInt(m.group(2)) : 0;
            String meridiem = m.group(3) == null ? "" : m.group(3).replace(".", "");
            if (hour > 23 || minute > 59) return null;
            if (meridiem.equals("am") && hour == 12) hour = 0;
            if (meridiem.equals("pm") && hour < 12) hour += 12;
            out[found++] = hour * 60 + minute;
        }
        // Both an opening and a closing time are required.
        if (found < 2) return null;
        // A range that ends at or before it starts, such as "10pm - 2am", is rejected.
        if (out[1] <= out[0]) return null;
        return out;
    }

    public static String format(int openMinutes, int closeMinutes) {
        return time(openMinutes) + " - " + time(closeMinutes);
    }

    public static String normalize(String text) {
        int[] hours = parse(text);
        return hours != null ? format(hours[0], hours[1]) : text;
    }

    /**
     * 1050 gives hour 17, so "5:30 PM"; 0 gives "12 AM" and 720 gives "12 PM".
     */
    private static String time(int minutes) {
        int hour = minutes / 60;
        int display = hour % 12 == 0 ? 12 : hour % 12;
        String meridiem = hour < 12 ? "AM" : "PM";
        int minute = minutes % 60;
        return minute == 0
                ? String.format(Locale.US, "%d %s", display, meridiem)
                : String.format(Locale.US, "%d:%02d %s", display, minute, meridiem);
    }
}
