package com.example.pantrygo;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

/**
 * Makes a cost / markup % / price trio move as one: editing cost or markup re-prices,
 * editing price back-solves the markup. Prices are written as plain decimals
 * ({@code 1.00}).
 */
final class MarkupFields {

    private final EditText cost;
    private final EditText price;
    private final EditText markup;

    MarkupFields(EditText cost, EditText price, EditText markup) {
        this.cost = cost;
        this.price = price;
        this.markup = markup;

        // Each watcher acts only while its own field has focus. When reprice writes the price,
        // showMarkup does not run back.
        cost.addTextChangedListener(new Changed(cost, this::reprice));
        markup.addTextChangedListener(new Changed(markup, this::reprice));
        price.addTextChangedListener(new Changed(price, this::showMarkup));
    }

    /**
     * Shows the markup matching the current cost and price when both are set;
     * otherwise applies the default markup and, if a cost is set, the price it gives.
     */
    void sync() {
        double costValue = read(cost);
        double priceValue = read(price);
        // Both are set, so the existing pair decides the markup instead of the default.
        if (costValue > 0 && priceValue > 0) {
            showMarkup();
            return;
        }
        double defaultMarkup = StoreCustomization.defaultMarkupPercent();
        markup.setText(format(defaultMarkup));
        if (costValue > 0) {
            price.setText(priceFrom(costValue, defaultMarkup));
        }
    }

    /** Recomputes the price from cost + markup; a no-op while either is blank. */
    void reprice() {
        double costValue = read(cost);
        double markupValue = read(markup);
        // !(x > 0) also rejects NaN. A markup below -100 would make the price negative; -100 gives
        // 0.00.
        if (!(costValue > 0) || Double.isNaN(markupValue) || markupValue < -100) {
            return;
        }
        price.setText(priceFrom(costValue, markupValue));
    }

    /** Back-solves the markup from cost + price; a no-op while either is blank. */
    private void showMarkup() {
        double costValue = read(cost);
        double priceValue = read(price);
        if (!(costValue > 0) || !(priceValue > 0)) {
            return;
        }
        // Cost 80 and price 100 gives (100 - 80) / 80 * 100 = 25.
        markup.setText(format((priceValue - costValue) / costValue * 100));
    }

    private static String priceFrom(double cost, double markupPercent) {
        // Cost 80 at 25% gives "100.00", rounded half-up to two places.
        return String.format(Locale.US, "%.2f", cost * (1 + markupPercent / 100));
    }

    static String format(double value) {
        // Trailing zeros are stripped, so 25.00 shows as "25" and 12.50 as "12.5". toPlainString
        // keeps 10 from showing as "1E+1".
        return new BigDecimal(value).setScale(2, RoundingMode.HALF_UP)
                .stripTrailingZeros().toPlainString();
    }

    private static double read(EditText field) {
        // Keeps only digits, dots and minus, so "₱1,234.50" reads 1234.50 and "1,5" reads 15. Two
        // dots or a misplaced minus fail to parse and give NaN, which callers treat as blank.
        String text = field.getText().toString().replaceAll("[^0-9.\\-]", "");
        try {
            return text.isEmpty() ? Double.NaN : Double.parseDouble(text);
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    /** Runs the action only while its field has focus, so programmatic updates don't cascade. */
    private static final class Changed implements TextWatcher {

        private final EditText box;
        private final Runnable action;

        Changed(EditText box, Runnable action) {
            this.box = box;
            this.action = action;
        }

        @Override
        public void beforeTextChanged(CharSequence seq, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence seq, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable editable) {
            if (box.hasFocus()) {
                action.run();
            }
        }
    }
}
