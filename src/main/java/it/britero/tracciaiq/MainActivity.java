/*
 * Hosts a single-page web app inside a WebView that is served only from packaged assets under a
 * fixed virtual HTTPS origin. Through a JavaScript bridge named Android, the page reads and writes
 * one JSON state file, prints HTML, opens USB label printing, and exports or imports backups via
 * the system document picker. Account permission checks gate the bridge operations, and account
 * results are pushed back into the page through window.onAccountResult. Slow I/O runs on worker
 * threads, while WebView, print and intent work is posted to the UI thread. The printing flag and
 * pendingExport keep at most one print job and one export in flight.
 */
package it.britero.tracciaiq;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.Settings;
import android.util.AtomicFile;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

// Shell locale per Android.
// Il WebView carica solo asset inclusi nell'APK e non abilita magazzino DOM.
// Lo stato operativo viene salvato localmente.

public final class MainActivity extends Activity {
    /**
     * Virtual origin: LocalClient answers every request the app view makes, so this host is never
     * resolved. It is also the base URL for printed documents.
     */
    private static final String ORIGIN = "https://app.tracciaiq.local";
    /**
     * Shared cap of 20 × 1024 × 1024 = 20,971,520, applied to state saves and file reads in bytes.
     * The print HTML and export checks compare String length in chars instead.
     */
    private static final int MAX_BYTES = 20 * 1024 * 1024;
    /**
     * Request codes that let onActivityResult tell a finished save-document picker from an
     * open-document picker.
     */
    private static final int EXPORT = 101;
    private static final int IMPORT = 102;
    private AccountManager accountManager;
    private AtomicFile stateFile;
    private WebView appView;
    private WebView printView;
    /**
     * True from startPrint until endPrint. It refuses a second print job, and refuses opening the
     * USB label screen, while a print dialog is active.
     */
    private boolean printing;
    /**
     * JSON text waiting for the user to choose an export destination. Non-null means an export is
     * in flight. It is cleared on a result, on a cancellation, or when the picker cannot be
     * launched.
     */
    private String pendingExport;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // The account callback is reposted to the UI thread before it touches the WebView or
        // starts activities. Status and body are embedded as quoted JS string literals, and the
        // body is rebuilt with JSON.parse in the page.
        accountManager = new AccountManager(this, (status, body) -> runOnUiThread(() -> {
            if (appView != null && !isFinishing()) {
                appView.evaluateJavascript("window.onAccountResult && window.onAccountResult("
                        + JSONObject.quote(status) + ",JSON.parse("
                        + JSONObject.quote(body.toString()) + "))", null);
            }
            // A checkout_url is opened in an external browser only when it is HTTPS on exactly the
            // checked host. Any other value is ignored without a message.
            String checkout = body.optString("checkout_url");
            if (!checkout.isEmpty() && !isFinishing()) {
                Uri uri = Uri.parse(checkout);
                if ("https".equals(uri.getScheme()) && "checkout.stripe.com".equals(uri.getHost())) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, uri));
                    } catch (Exception e) {
                        message("Impossibile aprire Stripe. Verifica il browser del dispositivo.");
                    }
                }
            }
        }));
        // loadState also looks for a sibling .bak file before concluding that no state exists yet.
        stateFile = new AtomicFile(new File(getFilesDir(), "tracciaiq-state.json"));

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.rgb(18, 61, 54));
        getWindow().setStatusBarColor(Color.rgb(18, 61, 54));
        getWindow().setNavigationBarColor(Color.rgb(18, 61, 54));
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        // Pads the root by the system bar insets and consumes them, so the WebView sits clear of
        // the status and navigation bars tinted above.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets.consumeSystemWindowInsets();
        });
        appView = new WebView(this);
        WebSettings settings = appView.getSettings();
        // JavaScript is required for the app and the bridge. DOM storage, file access and content
        // access are off, so the page persists data only through saveState and loadState.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSupportZoom(false);
        settings.setTextZoom(100);
        appView.setBackgroundColor(Color.rgb(246, 247, 243));
        appView.setWebViewClient(new LocalClient());
        appView.setWebChromeClient(new WebChromeClient());
        // Exposes Bridge as window.Android. Its @JavascriptInterface methods are invoked on a
        // WebView background thread, not the UI thread.
        appView.addJavascriptInterface(new Bridge(), "Android");
        root.addView(appView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
        // Requested after setContentView so the inset listener runs once the root is attached.
        root.requestApplyInsets();
        appView.loadUrl(ORIGIN + "/assets/index.html");
    }

    /**
     * Reads the whole stream into memory and decodes it as UTF-8. It throws as soon as the running
     * total would pass MAX_BYTES. With 8192-byte chunks, a 20,971,521-byte input fails on the
     * chunk that crosses the limit, before the rest is read. A null stream is reported as an
     * inaccessible file, and callers close the stream themselves.
     */
    private String readLimited(InputStream input) throws Exception {
        if (input == null) throw new Exception("File non accessibile");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = input.read(buffer)) != -1) {
            if (out.size() + read > MAX_BYTES) throw new Exception("File troppo grande");
            out.write(buffer, 0, read);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Must run on the UI thread. Loads the HTML into a throwaway WebView with JavaScript off. When
     * the page finishes loading, it hands a wrapping print adapter to PrintManager. The wrapper
     * forwards every callback and calls endPrint in onFinish, which releases the view once the
     * print dialog closes.
     */
    private void startPrint(String html, String title) {
        if (printing) {
            message("Completa o chiudi la stampa in corso.");
            return;
        }
        PrintManager manager = (PrintManager) getSystemService(PRINT_SERVICE);
        if (manager == null) {
            message("Servizio di stampa non disponibile.");
            return;
        }
        printing = true;
        printView = new WebView(this);
        printView.getSettings().setJavaScriptEnabled(false);
        printView.getSettings().setAllowFileAccess(false);
        printView.getSettings().setAllowContentAccess(false);
        printView.setWebViewClient(new WebViewClient() {
            // onPageFinished can fire more than once for a load, so this flag limits each print
            // view to a single job.
            private boolean started;

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Blocks any navigation from the document being printed.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String ignored) {
                if (started) return;
                started = true;
                try {
                    PrintDocumentAdapter source = view.createPrintDocumentAdapter(title);
                    PrintDocumentAdapter adapter = new PrintDocumentAdapter() {
                        @Override public void onStart() { source.onStart(); }
                        @Override public void onLayout(PrintAttributes oldAttributes,
                                PrintAttributes newAttributes, CancellationSignal cancel,
                                LayoutResultCallback callback, Bundle metadata) {
                            source.onLayout(oldAttributes, newAttributes, cancel, callback, metadata);
                        }
                        @Override public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                                CancellationSignal cancel, WriteResultCallback callback) {
                            source.onWrite(pages, destination, cancel, callback);
                        }
                        @Override public void onFinish() {
                            source.onFinish();
                            endPrint();
                        }
                    };
                    // Preselected page setup: landscape A4, monochrome, and 350-mil (0.35 inch)
                    // minimum margins on every side.
                    PrintAttributes attributes = new PrintAttributes.Builder()
                            .setMediaSize(PrintAttributes.MediaSize.ISO_A4.asLandscape())
                            .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME)
                            .setMinMargins(new PrintAttributes.Margins(350, 350, 350, 350))
                            .build();
                    manager.print(title, adapter, attributes);
                } catch (Exception e) {
                    // Resets the flag and the view so a failed dialog does not block every later
                    // print attempt.
                    endPrint();
                    message("Impossibile aprire il pannello di stampa.");
                }
            }
        });
        // Relative references in the HTML resolve against /print/ on the virtual origin. Finishing
        // this load triggers onPageFinished above.
        printView.loadDataWithBaseURL(ORIGIN + "/print/", html, "text/html", "UTF-8", null);
    }

    /**
     * Called from the adapter's onFinish or after a failure to open the dialog. It re-enables
     * printing and frees the print WebView.
     */
    private void endPrint() {
        printing = false;
        if (printView != null) {
            printView.destroy();
            printView = null;
        }
    }

    /**
     * Posts a long toast to the UI thread, so it can be called from bridge and worker threads.
     */
    private void message(String text) {
        runOnUiThread(() -> Toast.makeText(MainActivity.this, text, Toast.LENGTH_LONG).show());
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A cancelled or empty picker result drops the pending export payload, so the next export
        // is not refused as still in progress.
        if (result != Activity.RESULT_OK || data == null || data.getData() == null) {
            if (request == EXPORT) pendingExport = null;
            return;
        }
        Uri uri = data.getData();
        if (request == EXPORT) {
            // The payload is taken and cleared before writing, so a new export can start whatever
            // the write outcome.
            String payload = pendingExport;
            pendingExport = null;
            if (payload == null) {
                message("Esportazione interrotta. Riprova.");
                return;
            }
            // Writes on a worker thread. Mode "wt" truncates the target, so a shorter backup
            // leaves no trailing bytes from the file it overwrites.
            new Thread(() -> {
                try (OutputStream out = getContentResolver().openOutputStream(uri, "wt")) {
                    if (out == null) throw new Exception("File non accessibile");
                    out.write(payload.getBytes(StandardCharsets.UTF_8));
                    out.flush();
                    message("Copia di sicurezza salvata.");
                } catch (Exception e) {
                    message("Copia non salvata. Verifica la cartella di destinazione.");
                }
            }).start();
            return;
        }
        if (request == IMPORT) {
            // Reads at most MAX_BYTES on a worker thread, then passes the text to
            // window.receiveBackup as a quoted string literal on the UI thread. It is skipped if
            // the activity is finishing.
            new Thread(() -> {
                try (InputStream in = getContentResolver().openInputStream(uri)) {
                    String backup = readLimited(in);
                    runOnUiThread(() -> {
                        if (!isFinishing()) {
                            appView.evaluateJavascript("window.receiveBackup("
                                    + JSONObject.quote(backup) + ")", null);
                        }
                    });
                } catch (Exception e) {
                    message("Impossibile leggere la copia di sicurezza.");
                }
            }).start();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Forwards every return to the foreground to the account manager.
        if (accountManager != null) accountManager.resume();
    }

    @Override
    public void onBackPressed() {
        // The page gets first chance to handle Back. Only a literal true result counts as handled.
        // Anything else, such as a missing appBack, false, or null, falls through to the default
        // behaviour, which finishes the activity.
        appView.evaluateJavascript("window.appBack ? window.appBack() : false", value -> {
            if (!"true".equals(value)) super.onBackPressed();
        });
    }

    @Override
    protected void onDestroy() {
        if (accountManager != null) accountManager.close();
        // The bridge is detached before the app view is destroyed.
        if (appView != null) {
            appView.removeJavascriptInterface("Android");
            appView.destroy();
        }
        if (printView != null) printView.destroy();
        super.onDestroy();
    }

    /**
     * Maps HTTPS requests for the virtual host under /assets/, without "..", to the asset at the
     * same relative path. For example, /assets/app.js becomes asset app.js, served as
     * application/javascript. Any other name is typed as .css or else HTML. Every other request,
     * and any missing asset, gets an empty text/plain response.
     */
    private final class LocalClient extends WebViewClient {
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            String path = uri.getPath();
            if ("https".equals(uri.getScheme()) && "app.tracciaiq.local".equals(uri.getHost())
                    && path != null && path.startsWith("/assets/") && !path.contains("..")) {
                try {
                    String name = path.substring("/assets/".length());
                    String type = name.endsWith(".css") ? "text/css"
                            : name.endsWith(".js") ? "application/javascript" : "text/html";
                    return new WebResourceResponse(type, "UTF-8", getAssets().open(name));
                } catch (Exception ignored) {}
            }
            return new WebResourceResponse("text/plain", "UTF-8",
                    new ByteArrayInputStream(new byte[0]));
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Cancels every navigation in the app view, so the page cannot leave the bundled app.
            return true;
        }
    }

    /**
     * Methods here run on a background thread. UI work is posted with runOnUiThread, and
     * state-file access is serialized on the activity's monitor.
     */
    public final class Bridge {
        @JavascriptInterface
        public String accountSnapshot() {
            return accountManager.snapshot().toString();
        }

        @JavascriptInterface
        public void accountRequest(String payload) {
            accountManager.request(payload);
        }

        @JavascriptInterface
        public void openAccountSupport() {
            // Opens a prefilled chat link. If no app can handle it, a toast shows the contact
            // details instead.
            runOnUiThread(() -> {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                            "https://wa.me/390000000000?text=Ciao%2C%20vorrei%20assistenza%20per%20il%20mio%20account%20HaccpIQ.")));
                } catch (Exception e) {
                    message("Contatta assistenza@support.example oppure 000 000 0000.");
                }
            });
        }

        @JavascriptInterface
        public String loadState() {
            // Returns the stored JSON text on success and the empty string when neither the file
            // nor its .bak exists. Any other outcome returns a message prefixed with ERROR:, so
            // callers must check the prefix before parsing.
            if (!accountManager.canRead()) return "ERROR:Accedi con l’account associato ai registri di questo dispositivo.";
            synchronized (MainActivity.this) {
                if (!stateFile.getBaseFile().exists()
                        && !new File(stateFile.getBaseFile() + ".bak").exists()) return "";
                try (InputStream in = stateFile.openRead()) {
                    return readLimited(in);
                } catch (Exception e) {
                    return "ERROR:Impossibile aprire l’archivio locale. Contatta l’assistenza conservando i dati dell’app.";
                }
            }
        }

        @JavascriptInterface
        public String saveState(String payload) {
            // Returns "ok" on success and a message otherwise. To be written, the payload must fit
            // MAX_BYTES, parse as a JSON object with schema 1, and contain the four arrays.
            // Validation happens before startWrite, so rejected input never touches the file.
            if (!accountManager.canWrite()) {
                return "Account in sola consultazione. Aggiorna l’accesso o contatta Exampla per lo sblocco.";
            }
            synchronized (MainActivity.this) {
                FileOutputStream out = null;
                try {
                    byte[] data = payload.getBytes(StandardCharsets.UTF_8);
                    if (data.length > MAX_BYTES) throw new Exception("Archivio troppo grande");
                    JSONObject state = new JSONObject(payload);
                    if (state.getInt("schema") != 1) {
                        throw new Exception("Formato non valido");
                    }
                    // Each call throws if the required array is missing
                    state.getJSONArray("ingredients");
                    state.getJSONArray("loads");
                    state.getJSONArray("products");
                    state.getJSONArray("productions");
                    // finishWrite commits the new file as a whole. On any exception, failWrite
                    // discards the partial write and keeps the last committed state.
                    out = stateFile.startWrite();
                    out.write(data);
                    stateFile.finishWrite(out);
                    return "ok";
                } catch (JSONException e) {
                    return "Formato non valido";
                } catch (Exception e) {
                    if (out != null) stateFile.failWrite(out);
                    return e instanceof IOException ? "Verifica lo spazio disponibile sul tablet." : e.getMessage();
                }
            }
        }

        @JavascriptInterface
        public void printDocument(String html, String title) {
            // Read rights are enough to print. Null HTML or HTML over MAX_BYTES chars is dropped
            // without a message.
            if (!accountManager.canRead()) { message("Accedi con il tuo account."); return; }
            if (html == null || html.length() > MAX_BYTES) return;
            runOnUiThread(() -> startPrint(html, title));
        }

        @JavascriptInterface
        public void openPrintSettings() {
            runOnUiThread(() -> {
                try {
                    startActivity(new Intent(Settings.ACTION_PRINT_SETTINGS));
                } catch (Exception e) {
                    message("Impostazioni stampa non disponibili su questo dispositivo.");
                }
            });
        }

        @JavascriptInterface
        public void openUsbLabels(String labelsJson, String format) {
            if (!accountManager.canRead()) { message("Accedi con il tuo account."); return; }
            // The label list is capped at 128 × 1024 = 131,072 chars before it is passed as an
            // Intent extra.
            if (labelsJson != null && labelsJson.length() > 128 * 1024) {
                message("Elenco troppo lungo per le etichette USB. Usa la stampa della scheda.");
                return;
            }
            runOnUiThread(() -> {
                // Checked on the UI thread, where printing is set and cleared.
                if (printing) {
                    message("Completa o chiudi la stampa in corso.");
                    return;
                }
                Intent intent = new Intent(MainActivity.this, UsbLabelActivity.class);
                if (labelsJson != null && !labelsJson.isEmpty()) {
                    intent.putExtra("production", labelsJson);
                }
                // Any format other than exactly "104x159", including null, falls back to "54x101".
                intent.putExtra("format",
                        "104x159".equals(format) ? "104x159" : "54x101");
                startActivity(intent);
            });
        }

        @JavascriptInterface
        public void exportBackup(String payload, String fileName) {
            if (!accountManager.canRead()) { message("Accedi con il tuo account."); return; }
            if (payload == null || payload.length() > MAX_BYTES) return;
            runOnUiThread(() -> {
                // One export at a time: the payload waits in pendingExport until onActivityResult
                // writes it to the chosen document.
                if (pendingExport != null) {
                    message("Completa prima l’esportazione in corso.");
                    return;
                }
                pendingExport = payload;
                Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("application/json")
                        .putExtra(Intent.EXTRA_TITLE, fileName);
                try {
                    startActivityForResult(intent, EXPORT);
                } catch (Exception e) {
                    // Cleared when the picker cannot launch, so later exports are not blocked.
                    pendingExport = null;
                    message("Nessuna app disponibile per salvare il file.");
                }
            });
        }

        @JavascriptInterface
        public void importBackup() {
            // Import requires write rights, while export needs only read rights. The chosen file
            // is read in onActivityResult.
            if (!accountManager.canWrite()) { message("Aggiorna l’accesso per importare una copia."); return; }
            runOnUiThread(() -> {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("*/*")
                        .putExtra(Intent.EXTRA_MIME_TYPES,
                                new String[] {"application/json", "text/plain", "application/octet-stream"});
                try {
                    startActivityForResult(intent, IMPORT);
                } catch (Exception e) {
                    message("Nessuna app disponibile per aprire il file.");
                }
            });
        }
    }
}
