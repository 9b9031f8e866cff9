package com.example.pantrygo;

import android.widget.EditText;

/**
 * Groups a Philippine mobile number as it is typed or pasted: "09171234567" shows as
 * "0917 123 4567". Only digits are kept, at most 11 of them. The as-you-type work is the TIN
 * field's, with the phone's groups.
 */
final class PhoneNumberFormat {

    /** End offsets into the digits (4-3-4), not group lengths; the last is the 11-digit limit. */
    private static final int[] GROUPS = {4, 7, 11};

    private PhoneNumberFormat() {
    }

    /** Keeps the field in the 0917 123 4567 grouping while the user edits it. */
    static void attach(EditText field) {
        field.addTextChangedListener(new StoreVerificationActivity.DigitGroupFormatter(GROUPS, ' '));
    }

    /** The digits of the text alone, e.g. "0917 123 4567" gives "09171234567"; null gives "". */
    static String digitsOf(CharSequence text) {
        return text == null ? "" : text.toString().replaceAll("\\D", "");
    }
}
