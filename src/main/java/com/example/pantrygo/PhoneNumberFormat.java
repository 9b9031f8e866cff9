package com.example.pantrygo;

import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Groups a Philippine mobile number as it is typed or pasted: "09171234567" shows as
 * "0917 123 4567". Only digits are kept, at most 11 of them.
 */
final class PhoneNumberFormat {

    private static final int MAX_DIGITS = 11;

    private PhoneNumberFormat() {
    }

    /** Keeps the field in the 0917 123 4567 grouping while the user edits it. */
    static void attach(EditText field) {
        field.addTextChangedListener(new Formatter());
    }

    /** The digits of the text alone, e.g. "0917 123 4567" gives "09171234567"; null gives "". */
    static String digitsOf(CharSequence text) {
        return text == null ? "" : text.toString().replaceAll("\\D", "");
    }

    /** Groups raw digits 4-3-4: "0917123" becomes "0917 123". Digits past the 11th are dropped. */
    private static String format(CharSequence raw) {
        String digits = digitsOf(raw);
        if (digits.length() > MAX_DIGITS) digits = digits.substring(0, MAX_DIGITS);
        StringBuilder out = new StringBuilder();
        // End offsets into the digit string, not group lengths.
        int[] groups = {4, 7, MAX_DIGITS};
        int start = 0;
        for (int end : groups) {
            if (start >= digits.length()) break;
            if (out.length() > 0) out.append(' ');
            out.append(digits, start, Math.min(end, digits.length()));
            start = end;
        }
        return out.toString();
    }

    private static class Formatter implements TextWatcher {
        private boolean formatting;

        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override public void afterTextChanged(Editable s) {
            // The replace below fires this watcher again; the flag ends that nested call.
            if (formatting) return;
            int cursor = Math.max(0, Selection.getSelectionEnd(s));
            String digitsBeforeCursor = digitsOf(s.subSequence(0, Math.min(cursor, s.length())));
            String formatted = format(s);
            if (formatted.contentEquals(s)) return;

            formatting = true;
            s.replace(0, s.length(), formatted);
            formatting = false;

            // Put the cursor after the same number of digits it was after before the reformat.
            int newCursor = 0;
            int counted = 0;
            while (newCursor < formatted.length() && counted < digitsBeforeCursor.length()) {
                if (Character.isDigit(formatted.charAt(newCursor))) counted++;
                newCursor++;
            }
            Selection.setSelection(s, newCursor);
        }
    }
}
