/*
 * Imports a product list from a user-picked file into the stockroom. The chosen document is read
 * on a background thread with a 5 MB cap and parsed by ProductListFile. The result is posted to
 * the main thread and shown as a summary, the rows to fix and a short preview, and only the ready
 * rows are kept. Importing sends those rows in chained requests of 50, each started from the
 * previous one's success. Added and restocked counts and per-row failures build up until the list
 * ends or a request fails. The importing and finished flags gate the picker, Back and the button.
 */
package com.example.pantrygo;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Import Products: adds a whole product list from a file. The screen offers a
 * CSV template, checks the chosen file, previews the rows that are ready and
 * lists the ones to fix, then sends the ready rows to the server in batches
 * and shows the per-row errors it returns.
 */
public class ImportProductsActivity extends AppCompatActivity {

    // Parsing runs off the UI thread; results are posted back through this.
    private final Handler main = new Handler(Looper.getMainLooper());

    // Rows sent in each import request.
    private static final int ROWS_PER_REQUEST = 50;
    // Problem and preview lines shown after a parse.
    private static final int PROBLEMS_SHOWN = 30;
    private static final int PREVIEW_ROWS = 5;
    // Largest list accepted in one import.
    private static final int MAX_ROWS = 1000;
    // Largest file read before it is rejected.
    private static final int MAX_FILE_BYTES = 5 * 1024 * 1024;

    /**
     * Shows progress while a file is read, then the parse outcome, then the import totals.
     */
    private TextView tvSummary;
    private TextView tvProblems;
    private TextView tvPreview;
    /**
     * Besides starting the import, its text shows batch progress while importing and it becomes
     * the close button once finished.
     */
    private TextView btnImport;
    private View cardResult;

    // The last parsed list's ready rows. Empty means nothing is waiting.
    private final List<ProductListFile.Row> ready = new ArrayList<>();
    // Running outcome across every batch of the current import.
    private final List<String> failures = new ArrayList<>();
    /**
     * These are sums of the server's "added" and "restocked" counts over every batch, reset by
     * startImport.
     */
    private int added;
    private int restocked;
    // The three states of this screen: a list is waiting, an import is running
    // (input is locked against picking a second file mid-flight), or the last
    // import is done and the button reads Done.
    private boolean importing;
    /**
     * finished is set by showDone and cleared only when a new file is parsed.
     */
    private boolean finished;

    // "Save Template": a save dialog, then the CSV is written into the chosen file.
    private final ActivityResultLauncher<String> saveTemplate =
            registerForActivityResult(
                    new ActivityResultContracts.CreateDocument("text/csv"),
                    this::writeTemplate);

    // "Choose File": Android's document picker.
    private final ActivityResultLauncher<String[]> pickFile =
            registerForActivityResult(
                    new ActivityResultContracts.OpenDocument(),
                    this::readFile);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Clerks cannot add products.
        if (PantryGoApiClient.isClerk()) {
            // The check runs before setContentView, so for a clerk no views are built. The return
            // stops the rest of onCreate.
            Toast.makeText(this, "Only Stockroom staff and the owner can add products",
                    Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        setContentView(R.layout.activity_import_products);
        EdgeInsets.applyToTopBarMargin(this, R.id.headerLayout);
        EdgeInsets.applyToBottomNav(this, R.id.importBar);

        tvSummary = findViewById(R.id.tvImportSummary);
        tvProblems = findViewById(R.id.tvImportProblems);
        tvPreview = findViewById(R.id.tvImportPreview);
        btnImport = findViewById(R.id.btnImport);
        cardResult = findViewById(R.id.cardImportResult);

        // The back arrow goes through onBackPressed, so it is blocked during an import just like
        // the system Back.
        findViewById(R.id.btnBack).setOnClickListener(v -> onBackPressed());
        findViewById(R.id.btnSaveTemplate).setOnClickListener(v ->
                saveTemplate.launch("pantrygo-product-list.csv"));
        findViewById(R.id.btnChooseFile).setOnClickListener(v -> {
            // No new file while an import is running.
            if (!importing) {
                // Any file type can be picked. The parser, not the MIME type, decides whether the
                // content is usable.
                pickFile.launch(new String[]{"*/*"});
            }
        });
        // Once finished, the button only closes the screen. Before that it starts an import only
        // when idle with rows waiting.
        btnImport.setOnClickListener(v -> {
            if (finished) {
                finish();
            } else if (!importing && !ready.isEmpty()) {
                startImport();
            }
        });
        // With nothing parsed yet, the button starts disabled and reads "Add to Stockroom".
        setImportButton();
    }

    // Back is blocked while an import is running.
    @Override
    public void onBackPressed() {
        if (importing) {
            Toast.makeText(this, "Please wait, your list is still being added",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        super.onBackPressed();
    }

    private void writeTemplate(Uri uri) {
        // A null uri is the dialog being cancelled - nothing to report.
        if (uri == null) {
            return;
        }
        // The sample row uses the store's first category when there is one.
        String category = StoreCustomization.categoryNames().length > 0
                ? StoreCustomization.categoryNames()[0] : "Snacks";
        // The content is a header of eight columns and one sample row with the Selling Price left
        // empty, and lines end in CRLF.
        String template = "Barcode,Product Name,Category,Unit,Cost Price,Selling Price,Expiry Date,Quantity\r\n"
                + "4800000000017,Sample Product 55g," + category
                + ",Piece,10.00,,2027-12-31,24\r\n";
        // A null stream is turned into an IOException, so it gets the same message as a write
        // failure. try-with-resources closes the stream either way.
        try (OutputStream out = getContentResolver().openOutputStream(uri)) {
            if (out == null) {
                throw new IOException("no stream");
            }
            out.write(template.getBytes(StandardCharsets.UTF_8));
            Toast.makeText(this, "Template saved. Replace the sample row with your products.",
                    Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            Toast.makeText(this, "Couldn't save the template", Toast.LENGTH_LONG).show();
        }
    }

    // ---------------------------------------------------------------------
    // Reading and parsing the chosen file
    // ---------------------------------------------------------------------

    private void readFile(Uri uri) {
        // null = the picker was dismissed; nothing to import.
        if (uri == null) {
            return;
        }
        // The list shown before is dropped now, so it can't be sent while the new one is read.
        ready.clear();
        // The button is disabled at once, before the background read starts.
        setImportButton();
        tvSummary.setText("Reading your list...");
        tvSummary.setVisibility(View.VISIBLE);
        // Each pick gets its own single-thread executor, so the read never blocks the UI thread.
        ExecutorService reader = Executors.newSingleThreadExecutor();
        reader.execute(() -> {
            String error;
            ProductListFile.Result result = null;
            try {
                byte[] bytes = readAll(uri);
                // readAll returns null only for an over-size file. That case is kept separate from
                // an unreadable one so the user gets a specific message.
                if (bytes == null) {
                    error = "That file is over 5 MB. Split it into smaller lists.";
                } else {
                    // The current time is taken once here and passed into the parse.
                    result = ProductListFile.parse(bytes,
                            StoreCustomization::findCategory,
                            ToInventoryDialog::isExpiryOptional,
                            StoreCustomization.defaultMarkupPercent(),
                            new Date());
                    error = null;
                }
            } catch (IOException | SecurityException e) {
                // I/O failures and a permission refusal from the content resolver both end in this
                // same message.
                error = "That file couldn't be opened. Try again.";
            }
            // These are effectively final copies, needed because error and result are assigned in
            // branches but read inside the posted lambda.
            String finalError = error;
            ProductListFile.Result finalResult = result;
            // The result is posted to the main looper, since views may only be touched on the UI
            // thread.
            main.post(() -> showParsed(finalResult, finalError));
        });
        // Its one task still runs; the idle thread then ends.
        reader.shutdown();
    }

    // Returns null when the file is larger than MAX_FILE_BYTES.
    private byte[] readAll(Uri uri) throws IOException {
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            if (in == null) {
                throw new IOException("no stream");
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) > 0) {
                // The cap is checked before each write, so no more than 5,242,880 bytes is ever
                // held. A chunk that would take the total to 5,242,881 returns null at once.
                if (out.size() + read > MAX_FILE_BYTES) {
                    return null;
                }
                out.write(buffer, 0, read);
            }
            // The loop ends when read signals the end of the stream, and the whole file is
            // returned as one array.
            return out.toByteArray();
        }
    }

    private void showParsed(ProductListFile.Result result, String fatalError) {
        // The screen may have been closed while the file was being read, so the result is then
        // dropped.
        if (isFinishing()) {
            return;
        }
        ready.clear();
        tvProblems.setVisibility(View.GONE);
        tvPreview.setVisibility(View.GONE);
        // finished is cleared so that a new list picked after a completed import can be imported
        // again.
        finished = false;
        cardResult.setVisibility(View.VISIBLE);

        // The order of precedence is a read error, then a missing result, then the parser's own
        // error. Any of them stops here with no rows kept.
        String fatal = fatalError != null ? fatalError
                : (result == null ? "That file couldn't be read." : result.error);
        if (fatal != null) {
            tvSummary.setText(fatal);
            setImportButton();
            return;
        }
        // Ready and bad rows are counted together. For example, 990 ready plus 20 bad makes 1010,
        // which rejects the whole list.
        if (result.ready.size() + result.bad.size() > MAX_ROWS) {
            tvSummary.setText("That list has more than 1000 products. Split it into smaller lists.");
            setImportButton();
            return;
        }
        ready.addAll(result.ready);

        // For example "1 product ready to add, 3 rows to fix".
        String summary = count(ready.size(), "product") + " ready to add";
        if (!result.bad.isEmpty()) {
            summary += ", " + count(result.bad.size(), "row") + " to fix";
        }
        tvSummary.setText(summary);

        if (!result.bad.isEmpty()) {
            StringBuilder problems = new StringBuilder(
                    "These rows will be skipped. Fix them and upload them again:\n");
            // With 45 bad rows, the first 30 are listed and then "...and 15 more".
            for (int i = 0; i < Math.min(PROBLEMS_SHOWN, result.bad.size()); i++) {
                ProductListFile.Row bad = result.bad.get(i);
                problems.append("\nRow ").append(bad.line).append(": ").append(bad.problem);
            }
            if (result.bad.size() > PROBLEMS_SHOWN) {
                problems.append("\n...and ").append(result.bad.size() - PROBLEMS_SHOWN).append(" more");
            }
            tvProblems.setText(problems.toString());
            tvProblems.setVisibility(View.VISIBLE);
        }

        // Preview the first rows, then note how many selling prices were
        // computed from the default markup.
        if (!ready.isEmpty()) {
            StringBuilder preview = new StringBuilder();
            // Markup-priced rows are counted over every ready row, not just the five previewed.
            int computed = 0;
            for (ProductListFile.Row row : ready) {
                if (row.priceFromMarkup) {
                    computed++;
                }
            }
            for (int i = 0; i < Math.min(PREVIEW_ROWS, ready.size()); i++) {
                ProductListFile.Row row = ready.get(i);
                if (i > 0) {
                    preview.append("\n");
                }
                // Each line reads as the quantity, " x ", the name, then the selling price after
                // the currency sign.
                preview.append(row.quantity).append(" x ").append(row.name)
                        .append(", sells at \u20B1").append(row.sellingPrice);
            }
            if (ready.size() > PREVIEW_ROWS) {
                preview.append("\n...and ").append(ready.size() - PREVIEW_ROWS).append(" more");
            }
            if (computed > 0) {
                preview.append("\n\n").append(count(computed, "selling price"))
                        .append(" computed from your ")
                        .append(MarkupFields.format(StoreCustomization.defaultMarkupPercent()))
                        .append("% markup.");
            }
            tvPreview.setText(preview.toString());
            tvPreview.setVisibility(View.VISIBLE);
        }
        setImportButton();
    }

    private void setImportButton() {
        // Done is always clickable. Otherwise the button is enabled only when idle with rows
        // waiting.
        boolean enabled = finished || (!importing && !ready.isEmpty());
        btnImport.setEnabled(enabled);
        btnImport.setAlpha(enabled ? 1f : 0.5f);
        // While importing, the text is left alone, so the progress text written by sendFrom stays.
        if (finished) {
            btnImport.setText("Done");
        } else if (!importing) {
            btnImport.setText(ready.isEmpty()
                    ? "Add to Stockroom"
                    : "Add " + count(ready.size(), "product") + " to Stockroom");
        }
    }

    // ---------------------------------------------------------------------
    // Importing: batches, each answered individually
    // ---------------------------------------------------------------------

    private void startImport() {
        // The counters and failures are reset, so totals from a previous import never carry over.
        importing = true;
        added = 0;
        restocked = 0;
        failures.clear();
        setImportButton();
        sendFrom(0);
    }

    private void sendFrom(int start) {
        // Going past the last row is the normal end of the chain, with no stop message.
        if (start >= ready.size()) {
            showDone(null);
            return;
        }
        // For example, with 120 rows the batches are 0–50, 50–100 and 100–120, and the button
        // shows "Adding 50 of 120...", then 100, then 120.
        int end = Math.min(start + ROWS_PER_REQUEST, ready.size());
        btnImport.setText("Adding " + end + " of " + ready.size() + "...");
        JSONArray rows = new JSONArray();
        try {
            // subList is a view of ready. ready cannot change mid-import, because the picker that
            // clears it is blocked while importing.
            for (ProductListFile.Row row : ready.subList(start, end)) {
                // The line number is sent so that the server's failure entries can point back to
                // the file row.
                rows.put(new JSONObject()
                        .put("line", row.line)
                        .put("barcode", row.barcode)
                        .put("name", row.name)
                        .put("category", row.category)
                        .put("unit", row.unit)
                        .put("costPrice", row.costPrice)
                        .put("sellingPrice", row.sellingPrice)
                        .put("expiryDate", row.expiryDate == null ? JSONObject.NULL : row.expiryDate)
                        .put("quantity", row.quantity));
            }
        } catch (JSONException e) {
            // Rows from earlier batches stay counted in the totals shown.
            showDone("Something went wrong preparing your list.");
            return;
        }
        PantryGoApiClient.importProducts(rows, new PantryGoApiClient.JsonCallback() {
            @Override
            public void onSuccess(JSONObject json) {
                // optInt defaults to 0, so a reply missing either count adds nothing and does not
                // throw.
                added += json.optInt("added", 0);
                restocked += json.optInt("restocked", 0);
                JSONArray failed = json.optJSONArray("failed");
                if (failed != null) {
                    for (int i = 0; i < failed.length(); i++) {
                        JSONObject failedRow = failed.optJSONObject(i);
                        if (failedRow != null) {
                            // For example "Row 12: " followed by the server's message for that
                            // row.
                            failures.add("Row " + failedRow.optInt("line") + ": " + failedRow.optString("message"));
                        }
                    }
                }
                // The next batch starts only from this success callback, so requests never overlap
                // and run in file order.
                sendFrom(end);
            }

            @Override
            public void onFailure(String message) {
                // Stop at the first failed batch.
                showDone("Stopped before the end: " + message);
            }
        });
    }

    private void showDone(String stoppedMessage) {
        importing = false;
        finished = true;
        // ready is emptied so the same list cannot be sent a second time.
        ready.clear();
        tvPreview.setVisibility(View.GONE);

        // count appends "s", and the replace fixes the plural. For example, count(3, "new batch")
        // gives "3 new batchs", which becomes "3 new batches", while "1 new batch" is left as it
        // is.
        StringBuilder summary = new StringBuilder()
                .append(count(added, "new batch").replace("batchs", "batches"))
                .append(" added to Stockroom");
        // The added count is always shown, even when it is zero, but the restocked part appears
        // only when it is above zero.
        if (restocked > 0) {
            summary.append(", ").append(count(restocked, "batch").replace("batchs", "batches"))
                    .append(" restocked");
        }
        tvSummary.setText(summary.toString());

        StringBuilder problems = new StringBuilder();
        if (stoppedMessage != null) {
            problems.append(stoppedMessage).append('\n')
                    .append("Check Inventory before uploading this list again.\n");
        }
        for (String failure : failures) {
            problems.append('\n').append(failure);
        }
        // trim drops the leading newline that the first failure adds when there is no stop
        // message.
        tvProblems.setText(problems.toString().trim());
        tvProblems.setVisibility(problems.length() > 0 ? View.VISIBLE : View.GONE);
        setImportButton();
    }

    private static String count(int number, String noun) {
        // The "s" is added for every number except 1, so zero reads "0 products".
        return number + " " + noun + (number == 1 ? "" : "s");
    }
}
