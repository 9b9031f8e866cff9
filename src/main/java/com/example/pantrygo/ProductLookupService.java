package com.example.pantrygo;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Looks a barcode up in the Open Food Facts product database when the store's own backend has no
 * record of it. The answer fills the new-item dialog, so only the name, category, brand and size
 * are read. Callbacks always arrive on the main thread.
 *
 * <p>The host is read from the system property {@code pantrygo.lookup.url} on every call, so a
 * local stand-in can answer instead of the public service.</p>
 */
public final class ProductLookupService {

    private static final String DEFAULT_HOST = "https://world.openfoodfacts.org";
    /** The display name of the service, shown as "Auto-filled from …". */
    private static final String SOURCE_NAME = "Open Food Facts";

    // Its own thread, so a slow public service never delays the backend calls.
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private ProductLookupService() {
    }

    /** What the online database knows about a product. Every field is non-null. */
    public static class ProductInfo {
        public final String name;
        /** The raw category list, e.g. "Beverages, Sodas"; CategoryMapper maps it. */
        public final String category;
        /** The first brand listed, or "" when none is. */
        public final String brand;
        /** The display name of the service that answered. */
        public final String source;
        /** The package size as printed, e.g. "500 g", or "". */
        public final String size;

        ProductInfo(String name, String category, String brand, String source, String size) {
            this.name = name;
            this.category = category;
            this.brand = brand;
            this.source = source;
            this.size = size;
        }
    }

    public interface Callback {
        void onFound(ProductInfo info);

        void onNotFound();

        void onError(Exception e);
    }

    /** Looks the barcode up; exactly one callback method runs, on the main thread. */
    public static void lookup(String barcode, Callback callback) {
        EXECUTOR.execute(() -> {
            HttpURLConnection conn = null;
            try {
                String host = System.getProperty("pantrygo.lookup.url", DEFAULT_HOST);
                if (host.endsWith("/")) host = host.substring(0, host.length() - 1);
                URL url = new URL(host + "/api/v2/product/"
                        + URLEncoder.encode(barcode.trim(), "UTF-8") + ".json");
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(8_000);
                conn.setReadTimeout(8_000);
                // The public service asks every app to name itself.
                conn.setRequestProperty("User-Agent", "PantryGo Android");
                conn.setRequestProperty("Accept", "application/json");

                int status = conn.getResponseCode();
                // An unknown code comes back as 404 with {"status":0}, so 404 is read like 200.
                if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_NOT_FOUND) {
                    throw new java.io.IOException("Product lookup answered HTTP " + status);
                }
                InputStream stream = status == HttpURLConnection.HTTP_OK ? conn.getInputStream() : conn.getErrorStream();
                JSONObject json = new JSONObject(PantryGoApiClient.readStream(stream));
                ProductInfo info = parse(json);
                if (info != null) {
                    MAIN_HANDLER.post(() -> callback.onFound(info));
                } else {
                    MAIN_HANDLER.post(callback::onNotFound);
                }
            } catch (Exception e) {
                // Timeouts, refused connections and bodies that aren't JSON all land here.
                MAIN_HANDLER.post(() -> callback.onError(e));
            } finally {
                if (conn != null) conn.disconnect();
            }
        });
    }

    /** The product in a reply, or null when the service doesn't know it or it has no name. */
    private static ProductInfo parse(JSONObject json) {
        JSONObject product = json.optJSONObject("product");
        if (json.optInt("status", 0) != 1 || product == null) {
            return null;
        }
        String name = textOf(product, "product_name");
        if (name.isEmpty()) name = textOf(product, "generic_name");
        // A record without any name can't fill the dialog, so it counts as not found.
        if (name.isEmpty()) {
            return null;
        }
        String brands = textOf(product, "brands");
        int comma = brands.indexOf(',');
        String brand = (comma >= 0 ? brands.substring(0, comma) : brands).trim();
        return new ProductInfo(name, textOf(product, "categories"), brand, SOURCE_NAME,
                textOf(product, "quantity"));
    }

    private static String textOf(JSONObject json, String key) {
        // optString turns a JSON null into "null", so nulls and missing keys both become "".
        return json.isNull(key) ? "" : json.optString(key).trim();
    }
}
