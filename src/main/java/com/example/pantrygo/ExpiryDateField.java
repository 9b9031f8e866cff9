package com.example.pantrygo;

import android.app.DatePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Expiry date input: a calendar picker for the field, and one reader for every way a date
 * reaches the field - typed ISO dates, and what the expiry scanner returns
 * ({@link ExpiryDateParser}: "January 6, 2028", "October 2026", or numbers as printed).
 * Dates are stored as yyyy-MM-dd.
 */
public final class ExpiryDateField {

    private static final String[] MONTHS = {
            "January", "February", "March", "April", "May", "June",
            "July", "August", "September", "October", "November", "December"
    };

    // 2026-12-31, 2026/12/31, 2026.12.31
    private static final Pattern YEAR_FIRST = Pattern.compile("(\\d{4})[-/.](\\d{1,2})[-/.](\\d{1,2})");
    // 31/12/2026, 12-31-26: day and month order is read from the numbers themselves
    private static final Pattern YEAR_LAST = Pattern.compile("(\\d{1,2})[-/.](\\d{1,2})[-/.](\\d{2}|\\d{4})");
    // January 6, 2028 / Jan. 6 2028
    private static final Pattern MONTH_DAY_YEAR = Pattern.compile("([A-Za-z]{3,})\\.?\\s*(\\d{1,2}),?\\s+(\\d{4})");
    // 6 January 2028 / 6 Jan, 2028
    private static final Pattern DAY_MONTH_YEAR = Pattern.compile("(\\d{1,2})\\s*([A-Za-z]{3,})\\.?,?\\s*(\\d{4})");
    // October 2026 / Oct-2026
    private static final Pattern MONTH_YEAR = Pattern.compile("([A-Za-z]{3,})\\.?[\\s,/-]*(\\d{4})");

    private ExpiryDateField() { }

    /**
     * Tapping {@code pickerIcon} opens a date picker that starts on the field's date (today when
     * the field holds none) and writes the picked day into the field as yyyy-MM-dd. A null icon
     * attaches nothing.
     */
    public static void attachPicker(Context context, EditText field, View pickerIcon) {
        if (pickerIcon == null) return;
        pickerIcon.setOnClickListener(v -> {
            Calendar start = Calendar.getInstance();
            String current = parse(field.getText().toString());
            if (current != null) {
                start.set(Integer.parseInt(current.substring(0, 4)),
                        Integer.parseInt(current.substring(5, 7)) - 1,
                        Integer.parseInt(current.substring(8, 10)));
            }
            new DatePickerDialog(context,
                    (picker, year, month, day) -> field.setText(iso(year, month + 1, day)),
                    start.get(Calendar.YEAR), start.get(Calendar.MONTH),
                    start.get(Calendar.DAY_OF_MONTH)).show();
        });
    }

    /**
     * Reads an expiry date and returns it as yyyy-MM-dd, or null when the text is not a real
     * date. A date with only a month and year ("October 2026", as printed "EXP 10/2026" on
     * labels) means the end of that month, so it reads as the month's last day. Numbers with the
     * year last are read day-first or month-first only when just one reading is a real date;
     * "06/01/2028" could be either and is refused, so the user confirms it.
     */
    public static String parse(String text) {
        if (text == null) return null;
        String s = text.trim();
        if (s.isEmpty()) return null;

        Matcher m = YEAR_FIRST.matcher(s);
        if (m.matches()) {
            return date(num(m.group(1)), num(m.group(2)), num(m.group(3)));
        }
        m = YEAR_LAST.matcher(s);
        if (m.matches()) {
            int a = num(m.group(1));
            int b = num(m.group(2));
            int year = m.group(3).length() == 2 ? 2000 + num(m.group(3)) : num(m.group(3));
            String dayFirst = date(year, b, a);
            String monthFirst = date(year, a, b);
            if (dayFirst == null) return monthFirst;
            if (monthFirst == null || monthFirst.equals(dayFirst)) return dayFirst;
            return null;   // both readings are real dates: ambiguous
        }
        m = MONTH_DAY_YEAR.matcher(s);
        if (m.matches()) {
            return date(num(m.group(3)), month(m.group(1)), num(m.group(2)));
        }
        m = DAY_MONTH_YEAR.matcher(s);
        if (m.matches()) {
            return date(num(m.group(3)), month(m.group(2)), num(m.group(1)));
        }
        m = MONTH_YEAR.matcher(s);
        if (m.matches()) {
            int year = num(m.group(2));
            int month = month(m.group(1));
            return month == 0 ? null : date(year, month, daysIn(year, month));
        }
        return null;
    }

    /** 1-12 for a month name or its abbreviation of 3+ letters ("Sept" too), else 0. */
    private static int month(String name) {
        String upper = name.toUpperCase(Locale.US);
        for (int i = 0; i < MONTHS.length; i++) {
            if (MONTHS[i].toUpperCase(Locale.US).startsWith(upper)) return i + 1;
        }
        return 0;
    }

    /** The ISO text of a real calendar day, or null (month 13, February 30, ...). */
    private static String date(int year, int month, int day) {
        if (year < 1000 || month < 1 || month > 12 || day < 1 || day > daysIn(year, month)) {
            return null;
        }
        return iso(year, month, day);
    }

    private static int daysIn(int year, int month) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, 1);
        return c.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    private static String iso(int year, int month, int day) {
        return String.format(Locale.US, "%04d-%02d-%02d", year, month, day);
    }

    private static int num(String digits) {
        return Integer.parseInt(digits);
    }
}
