package com.example.pantrygo;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Sends a receipt to a Bluetooth thermal (receipt) printer over the classic
 * Serial Port Profile.
 *
 * The printer has to be already paired at the Android system level; the chosen
 * one is remembered in SharedPreferences.
 */
public class ReceiptPrinter {

    private static final UUID SPP_UUID =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private static final String PREFS = "receipt_printer";
    private static final String KEY_ADDRESS = "address";
    private static final String KEY_NAME = "name";

    public interface Callback {
        void onSuccess();
        void onFailure(String message);
    }

    /** Devices already paired at the system level. */
    public static List<BluetoothDevice> pairedDevices() {
        List<BluetoothDevice> out = new ArrayList<>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) out.addAll(adapter.getBondedDevices());
        return out;
    }

    public static void saveSelected(Context context, BluetoothDevice device) {
        prefs(context).edit()
                .putString(KEY_ADDRESS, device.getAddress())
                .putString(KEY_NAME, device.getName())
                .apply();
    }

    public static String selectedName(Context context) {
        return prefs(context).getString(KEY_NAME, null);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Connects to the saved printer and sends the receipt. Runs off the UI thread. */
    public static void print(Context context, byte[] data, Callback callback) {
        final String address = prefs(context).getString(KEY_ADDRESS, null);
        new Thread(() -> {
            BluetoothSocket socket = null;
            try {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter == null || !adapter.isEnabled()) {
                    callback.onFailure("Turn on Bluetooth to print the receipt");
                    return;
                }
                if (address == null) {
                    callback.onFailure("No printer chosen yet");
                    return;
                }
                // Discovery hogs the bandwidth and makes connect() unreliable.
                try { adapter.cancelDiscovery(); } catch (SecurityException ignored) { }

                BluetoothDevice device = adapter.getRemoteDevice(address);
                socket = connect(device);
                if (socket == null) {
                    callback.onFailure("Couldn't connect to the printer - make sure it's turned on, nearby, and not connected to another phone");
                    return;
                }
                OutputStream out = socket.getOutputStream();
                // Give the peripheral's serial buffer a moment to open up.
                Thread.sleep(CONNECT_SETTLE_MS);
                int offset = 0;
                while (offset < data.length) {
                    int pieceLength = rasterCommandLength(data, offset);
                    if (pieceLength <= 0) {
                        pieceLength = textPieceLength(data, offset);
                    }
                    out.write(data, offset, pieceLength);
                    out.flush();
                    offset += pieceLength;
                    Thread.sleep(SEND_CHUNK_PAUSE_MS);
                }
                // Let the firmware drain its buffer before the socket closes.
                Thread.sleep(2000);
                callback.onSuccess();
            } catch (SecurityException e) {
                callback.onFailure("Allow the Bluetooth (Nearby devices) permission to print");
            } catch (Exception e) {
                callback.onFailure("Couldn't print - check the printer is on, paired, and has paper");
            } finally {
                if (socket != null) try { socket.close(); } catch (Exception ignored) { }
            }
        }).start();
    }

    // Socket creation or connect often needs a retry, so try a few strategies
    // before giving up. CONNECT_SETTLE_MS gives the peripheral's serial buffer
    // a beat to open up before we write.
    private static final long CONNECT_SETTLE_MS = 300;

    private static BluetoothSocket connect(BluetoothDevice device) throws InterruptedException {
        for (int attempt = 0; attempt < 2; attempt++) {
            for (int method = 0; method < 3; method++) {
                BluetoothSocket socket = null;
                try {
                    if (method == 0) {
                        socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                    } else if (method == 1) {
                        socket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                    } else {
                        // Hidden createRfcommSocket on channel 1, bypassing SDP.
                        Method m = device.getClass().getMethod("createRfcommSocket", int.class);
                        socket = (BluetoothSocket) m.invoke(device, 1);
                    }
                    socket.connect();
                    return socket;
                } catch (SecurityException e) {
                    throw e;
                } catch (Exception e) {
                    if (socket != null) try { socket.close(); } catch (Exception ignored) { }
                }
            }
            Thread.sleep(800);
        }
        return null;
    }

    // Text goes out in bursts of at most SEND_CHUNK_BYTES, with a pause after
    // every write.
    private static final int SEND_CHUNK_BYTES = 128;
    private static final long SEND_CHUNK_PAUSE_MS = 60;

    /** The length of a GS v 0 raster-image command starting at offset, or 0. */
    private static int rasterCommandLength(byte[] data, int offset) {
        if (offset + 8 <= data.length
                && data[offset] == 0x1D && data[offset + 1] == 'v'
                && data[offset + 2] == '0' && data[offset + 3] == 0x00) {
            int widthBytes = (data[offset + 4] & 0xFF) | ((data[offset + 5] & 0xFF) << 8);
            int height = (data[offset + 6] & 0xFF) | ((data[offset + 7] & 0xFF) << 8);
            return Math.min(data.length - offset, 8 + widthBytes * height);
        }
        return 0;
    }

    /** Text runs go out in <= SEND_CHUNK_BYTES pieces so long lines survive too. */
    private static int textPieceLength(byte[] data, int offset) {
        int end = Math.min(data.length, offset + SEND_CHUNK_BYTES);
        for (int i = offset + 1; i < end; i++) {
            if (rasterCommandLength(data, i) > 0) return i - offset;
        }
        return end - offset;
    }

    // ---- ESC/POS (32 chars per line) -----------------------

    private static final int LINE_WIDTH = 32;

    private static final int LOGO_WIDTH_PX = 176;

    /** Maximum height, in print-head rows, of a custom store logo. */
    private static final int STORE_LOGO_MAX_ROWS = 120;

    /** Rows per GS v 0 raster strip. */
    private static final int LOGO_STRIP_ROWS = 8;

    private static final int PAPER_WIDTH_DOTS = 384;

    /** Left edge (print-head dots) of the 176px default logo on the paper. */
    private static final int LOGO_LEFT_DOTS = 97;

    /**
     * Builds the full ESC/POS byte stream for a receipt.
     */
    public static byte[] buildReceipt(Context context,
                                      String storeName,
                                      String address,
                                      String phone,
                                      String tin,
                                      String cashierLine,
                                      String receiptNumber,
                                      String dateTime,
                                      List<CartItem> items,
                                      double subtotal,
                                      double discount,
                                      double total,
                                      String paymentMethod,
                                      double amountReceived,
                                      double change) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, new byte[]{0x1B, 0x40});
        write(out, new byte[]{0x1B, 0x61, 0x01});

        printLogo(out, context);
        write(out, new byte[]{0x1B, 0x45, 0x01});
        write(out, new byte[]{0x1D, 0x21, 0x01});

        line(out, storeName);
        write(out, new byte[]{0x1D, 0x21, 0x00, 0x1B, 0x45, 0x00});

        if (address != null && !address.isEmpty()) line(out, address);
        if (phone != null && !phone.isEmpty()) line(out, phone);
        if (tin != null && !tin.isEmpty()) line(out, tin);

        line(out, dateTime);
        if (cashierLine != null && !cashierLine.isEmpty()) line(out, cashierLine);
        write(out, new byte[]{0x1B, 0x61, 0x00});

        line(out, repeat('-'));
        for (CartItem item : items) {
            line(out, row(item.name, money(item.lineTotal())));
            line(out, "  " + money(item.unitPrice) + " x " + item.quantity);
        }
        line(out, repeat('-'));

        line(out, row("Subtotal", money(subtotal)));
        line(out, row("Discount", money(discount)));
        write(out, new byte[]{0x1B, 0x45, 0x01, 0x1D, 0x21, 0x01});

        line(out, row("TOTAL", money(total)));
        write(out, new byte[]{0x1D, 0x21, 0x00, 0x1B, 0x45, 0x00});

        line(out, repeat('-'));
        line(out, row("Payment (" + paymentMethod + ")", money(amountReceived)));
        write(out, new byte[]{0x1B, 0x45, 0x01});
        line(out, row("Change", money(change)));
        write(out, new byte[]{0x1B, 0x45, 0x00});
        line(out, repeat('-'));

        write(out, new byte[]{0x1B, 0x61, 0x01});
        line(out, "");
        line(out, "Thank you for shopping!");
        line(out, receiptNumber + " - Powered by PantryGo");

        write(out, new byte[]{0x1B, 0x64, 0x04});
        write(out, new byte[]{0x1D, 0x56, 0x01});
        return out.toByteArray();
    }

    /**
     * Prints the store's uploaded logo, or the bundled logo when the store has
     * none. Any failure is swallowed - a logo must never stop the receipt from
     * printing.
     */
    private static void printLogo(ByteArrayOutputStream out, Context context) {
        try {
            Bitmap storeLogo = StoreCustomization.storeLogo();
            int inkLevel = 127;
            if (storeLogo != null) {
                // Pick the ink cut-off from the logo itself; a blank logo prints nothing.
                inkLevel = inkThreshold(storeLogo);
                if (inkLevel < 0) return;
                // Crop away the margins so the art fills the width reserved for it.
                storeLogo = cropToArtwork(storeLogo, inkLevel);
                if (storeLogo == null) return;
            }
            Bitmap source = storeLogo != null
                    ? storeLogo
                    : BitmapFactory.decodeResource(context.getResources(), R.drawable.logo);
            if (source == null) return;

            int width = LOGO_WIDTH_PX;
            int height = Math.round((float) source.getHeight() / source.getWidth() * LOGO_WIDTH_PX);
            int leftDots = LOGO_LEFT_DOTS;
            if (storeLogo != null) {
                // Custom logos can be any shape - scale into the reserved width
                // and height and keep the aspect ratio.
                float scale = Math.min(LOGO_WIDTH_PX / (float) source.getWidth(),
                        STORE_LOGO_MAX_ROWS / (float) source.getHeight());
                width = Math.max(1, Math.round(source.getWidth() * scale));
                height = Math.max(1, Math.round(source.getHeight() * scale));
                // Centre the logo on the paper.
                leftDots = (PAPER_WIDTH_DOTS - width) / 2;
            }
            Bitmap scaled = Bitmap.createScaledBitmap(source, width, height, true);

            // Trim the scaled logo to its first and last rows of ink.
            int top = -1, bottom = -1;
            for (int y = 0; y < height; y++) {
                boolean hasInk = false;
                for (int x = 0; x < width; x++) {
                    if (isInk(scaled.getPixel(x, y), inkLevel)) { hasInk = true; break; }
                }
                if (hasInk) { if (top < 0) top = y; bottom = y; }
            }
            if (top < 0) return;   // no ink - nothing to print
            int heightUsed = bottom - top + 1;

            Bitmap bounded = Bitmap.createBitmap(PAPER_WIDTH_DOTS, heightUsed, Bitmap.Config.ARGB_8888);
            bounded.eraseColor(Color.TRANSPARENT);
            Canvas c = new Canvas(bounded);
            c.drawBitmap(scaled, leftDots, -top, null);

            // One bit per dot, packed into 48 bytes per raster row, sent in
            // strips of LOGO_STRIP_ROWS rows.
            int widthBytes = PAPER_WIDTH_DOTS / 8;
            byte[] raster = new byte[widthBytes * heightUsed];
            for (int y = 0; y < heightUsed; y++) {
                for (int x = 0; x < PAPER_WIDTH_DOTS; x++) {
                    if (isInk(bounded.getPixel(x, y), inkLevel)) {
                        int bit = x % 8;
                        raster[y * widthBytes + x / 8] |= (byte) (0x80 >> bit);
                    }
                }
            }
            for (int start = 0; start < heightUsed; start += LOGO_STRIP_ROWS) {
                int rows = Math.min(LOGO_STRIP_ROWS, heightUsed - start);
                write(out, new byte[]{0x1D, 0x76, 0x30, 0x00, (byte) widthBytes, (byte) (widthBytes >> 8), (byte) rows, (byte) (rows >> 8)});
                out.write(raster, start * widthBytes, rows * widthBytes);
            }
            write(out, new byte[]{0x0A});
        } catch (Exception ignored) {
            // Never let a logo problem block the receipt.
        }
    }

    /**
     * Crops the logo to the bounding box of its ink pixels. Null when the logo
     * has no ink at all.
     */
    private static Bitmap cropToArtwork(Bitmap logo, int inkLevel) {
        int width = logo.getWidth();
        int height = logo.getHeight();
        int[] pixels = new int[width * height];
        logo.getPixels(pixels, 0, width, 0, 0, width, height);
        int minX = width, minY = height, maxX = -1, maxY = -1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (isInk(pixels[y * width + x], inkLevel)) {
                    if (x < minX) minX = x;
                    if (x > maxX) maxX = x;
                    if (y < minY) minY = y;
                    if (y > maxY) maxY = y;
                }
            }
        }
        if (maxX < 0) return null;   // no ink
        return Bitmap.createBitmap(logo, minX, minY, maxX - minX + 1, maxY - minY + 1);
    }

    /**
     * Otsu's threshold over the logo's luminance histogram: the highest
     * luminance still printed as ink. -1 when the logo is empty or all white.
     */
    private static int inkThreshold(Bitmap logo) {
        int width = logo.getWidth();
        int height = logo.getHeight();
        int[] pixels = new int[width * height];
        logo.getPixels(pixels, 0, width, 0, 0, width, height);
        long[] histogram = new long[256];
        long count = 0;
        for (int px : pixels) {
            histogram[luminance(px)]++;
            count++;
        }
        if (count == 0 || histogram[255] == count) return -1;

        double sum = 0;
        for (int i = 0; i < 256; i++) sum += (double) i * histogram[i];
        double sumBelow = 0;
        long below = 0;
        int best = -1;
        double bestVariance = 0;
        for (int i = 0; i < 256; i++) {
            below += histogram[i];
            if (below == 0) continue;
            long above = count - below;
            if (above == 0) break;
            sumBelow += (double) histogram[i] * i;
            double diff = sumBelow / below - (sum - sumBelow) / above;
            double variance = (double) above * below * diff * diff;
            if (variance > bestVariance) {
                bestVariance = variance;
                best = i;
            }
        }
        // A single-colour logo has no split: every dot darker than white is ink.
        return best < 0 ? 254 : best;
    }

    /** Luminance of a pixel composited over white paper. */
    private static int luminance(int px) {
        int luma = (Color.red(px) * 299 + Color.green(px) * 587 + Color.blue(px) * 114) / 1000;
        return 255 - (255 - luma) * Color.alpha(px) / 255;
    }

    /** A pixel prints as ink when it is no lighter than the ink level. */
    private static boolean isInk(int px, int inkLevel) {
        return luminance(px) <= inkLevel;
    }

    private static String money(double v) {
        return String.format(Locale.US, "P%,.2f", v);
    }

    /** Left text and right text joined onto one 32-char line. */
    private static String row(String left, String right) {
        int maxLeft = LINE_WIDTH - right.length() - 1;
        String l = left.length() > maxLeft ? left.substring(0, Math.max(0, maxLeft)) : left;
        StringBuilder sb = new StringBuilder(l);
        while (sb.length() + right.length() < LINE_WIDTH) sb.append(' ');
        sb.append(right);
        return sb.toString();
    }

    private static String repeat(char c) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < LINE_WIDTH; i++) sb.append(c);
        return sb.toString();
    }

    /** Keeps text to plain ASCII: middle dots become dashes, anything else non-ASCII becomes '?'. */
    private static void line(ByteArrayOutputStream out, String s) {
        StringBuilder safe = new StringBuilder();
        for (char c : s.toCharArray()) {
            safe.append(c < 128 ? c : c == '\u00b7' ? '-' : '?');
        }
        safe.append('\n');
        write(out, safe.toString().getBytes(StandardCharsets.US_ASCII));
    }

    private static void write(ByteArrayOutputStream out, byte[] bytes) {
        out.write(bytes, 0, bytes.length);
    }
}
