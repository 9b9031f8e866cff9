package com.example.pantrygo;

import java.util.regex.Pattern;

/**
 * Maps a raw API category string (e.g. "Canned Food", "beverages", "Carbonated beverages")
 * to one of the store's display categories.
 */
public final class CategoryMapper {

    /** The built-in display categories. */
    public static final String[] CATEGORIES = {"Canned Goods", "Snacks", "Condiments", "Beverages", "Dairy",
            "Baking & Mixes", "Candy", "Frozen Foods"};

    private CategoryMapper() {}

    /**
     * Returns which category the product best belongs to, or {@code null} if nothing
     * matches.
     *
     * <p>Customer additions get first claim: when an extra category's own name appears in the
     * raw API category text or the product name (whole-word, case-insensitive), that category
     * wins.</p>
     *
     * @param rawCategory raw category text from the API, may be null
     * @param productName product name from the API, may be null — lets brand names like
     *                    "Piattos" narrow a vague API category like "Snacks"
     */
    public static String mapToKnownCategory(String rawCategory, String productName) {
        // Joining with a space keeps the category and product name as separate words, so a keyword
        // cannot match across the join. A null on either side contributes nothing.
        String raw = (rawCategory == null ? "" : rawCategory)
                + " " + (productName == null ? "" : productName);
        // All keywords below are lower-case, so lower-casing here makes every match
        // case-insensitive.
        raw = raw.toLowerCase();

        // Customer-added categories match by their own name, never by the built-in keywords.
        for (StoreCustomization.Category c : StoreCustomization.categories()) {
            // The first non-built-in category in categories() order whose name matches wins.
            // Built-in entries are skipped here and reached only through the keyword guess.
            if (!c.builtIn && containsAny(raw, c.name.toLowerCase())) {
                return c.name;
            }
        }

        // Match the most specific category first. Keywords are matched on WORD boundaries
        // against the combined "category product" text.
        return StoreCustomization.findCategory(guessStandardCategory(raw));
    }

    /**
     * Maps to one of the standard categories by keyword, or {@code null} if none fits.
     */
    private static String guessStandardCategory(String raw) {
        // Strong brand/product hints outrank generic API words like "Snacks" and "Beverages".
        if (containsAny(raw, "coca-cola", "coke", "pepsi", "sprite", "royal",
                "mountain dew", "sarsi", "mirinda", "nescafe", "nescafé")) {
            return "Beverages";
        }
        if (containsAny(raw, "alaska", "bear brand", "anchor", "nestogen")) {
            return "Dairy";
        }
        if (containsAny(raw, "magic sarap", "maggi", "knorr", "datu puti", "silver swan", "mama sita", "ufc")) {
            return "Condiments";
        }
        if (containsAny(raw, "piattos", "oishi", "jack n jill", "chippy", "nova", "lucky me",
                "cracklings", "crackling", "chicharon", "chicharron", "chip", "chips", "crisp", "crisps")) {
            return "Snacks";
        }
        // Word boundaries also apply to digits, so "555" needs a non-word character or a string
        // end on both sides.
        if (containsAny(raw, "argentina", "century tuna", "555")) {
            return "Canned Goods";
        }
        if (containsAny(raw, "frozen", "ice cream", "hotdog", "hot dog", "tocino",
                "longganisa", "longanisa", "nugget", "nuggets", "siomai", "dumpling",
                "embutido", "skinless")) {
            return "Frozen Foods";
        }
        // Generic API words are only the fallback after brand/product-name signals.
        if (containsAny(raw, "beverage", "beverages", "drink", "juice", "soda", "water", "cola",
                "soft drink", "carbonated", "pop", "coffee")) {
            return "Beverages";
        }
        if (containsAny(raw, "dairy", "milk", "cheese", "yogurt", "yoghurt")) {
            return "Dairy";
        }
        if (containsAny(raw, "condiment", "sauce", "ketchup", "catsup", "vinegar",
                "spread", "seasoning", "sarap")) {
            return "Condiments";
        }
        if (containsAny(raw, "snack", "snacks", "noodle", "noodles", "instant", "pancit canton")) {
            return "Snacks";
        }
        if (containsAny(raw, "candy", "candies", "lollipop", "gummy", "gummies",
                "bubble gum", "chewing gum", "toffee", "marshmallow")) {
            return "Candy";
        }
        if (containsAny(raw, "gelatin", "gulaman", "baking powder", "baking soda",
                "flour", "cornstarch", "yeast", "cake mix", "gelatin mix")) {
            return "Baking & Mixes";
        }
        if (containsAny(raw, "canned", "corned beef", "sardine", "tuna",
                "luncheon meat", "spam")) {
            return "Canned Goods";
        }
        return null;
    }

    /** Whole-word containment check - "pop" must not match "popcorn". */
    private static boolean containsAny(String haystack, String... needles) {
        for (String needle : needles) {
            // Pattern.quote makes the needle literal, so "-" and "&" carry no regex meaning.
            // Plural forms need their own needle, as with "nugget" and "nuggets", because "chip"
            // alone does not match "chips".
            Pattern p = Pattern.compile("\\b" + Pattern.quote(needle) + "\\b");
            if (p.matcher(haystack).find()) {
                return true;
            }
        }
        return false;
    }
}
