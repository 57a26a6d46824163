/*
 * USB label screen opened by Bridge.openUsbLabels. With a production record in the "production"
 * extra it builds a ProductionLabel in the "format" extra's size, previews one page at a time and
 * prints the current page on a DYMO LabelWriter 4XL, moving on when the printer is ready for the
 * next label. Without one it still offers the test label. Verifica accesso USB finds the printer
 * and asks for permission, and Copia resoconto copies the last print log. Rendering and printing
 * run in order on one worker thread, while views are touched only on the UI thread.
 */
package it.britero.tracciaiq;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

public final class UsbLabelActivity extends Activity {
    /** Action of the PendingIntent that brings back the user's answer to requestPermission. */
    private static final String USB_PERMISSION = "it.britero.tracciaiq.USB_PERMISSION";
    /**
     * A single worker, so a print never draws the label's layouts while the preview does, and a
     * page change waits for the print in progress.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private UsbManager manager;
    private ProductionLabel label;
    /** Zero-based index of the page in the preview. */
    private int page;
    /** True from the start of a print until its Result is shown, so taps cannot queue a second. */
    private boolean printing;
    /** Log of the last Result, for Copia resoconto. */
    private String log;
    private TextView info;
    private ImageView preview;
    private LinearLayout pageRow;
    private TextView pageMark;
    private Button printPage;
    private EditText widthField;
    private EditText lengthField;
    private TextView result;

    private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            message(intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)
                    ? "Accesso USB concesso. Ora puoi stampare."
                    : "Accesso USB negato. La stampa USB non è disponibile.");
        }
    };

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        manager = (UsbManager) getSystemService(USB_SERVICE);
        String json = getIntent().getStringExtra("production");
        boolean sheet = "104x159".equals(getIntent().getStringExtra("format"));

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(24, 24, 24, 24);
        info = text(root, json == null ? "Nessuna scheda: è disponibile la stampa di prova."
                : "Preparazione anteprima…");
        preview = new ImageView(this);
        preview.setAdjustViewBounds(true);
        root.addView(preview);
        // Hidden until the first page is drawn, so these buttons always have a label to act on.
        pageRow = row(root);
        pageRow.setVisibility(View.GONE);
        button(pageRow, "‹ Precedente", v -> move(-1));
        pageMark = text(pageRow, "");
        button(pageRow, "Successiva ›", v -> move(1));
        printPage = button(pageRow, "", v -> printPage());
        LinearLayout usbRow = row(root);
        button(usbRow, "Verifica accesso USB", v -> verify());
        button(usbRow, "Copia resoconto", v -> copyLog());
        LinearLayout testRow = row(root);
        widthField = field(testRow, sheet ? "104" : "54");
        text(testRow, " × ");
        lengthField = field(testRow, sheet ? "159" : "101");
        text(testRow, " mm ");
        button(testRow, "Stampa prova", v -> printTest());
        result = text(root, "");
        ScrollView scroll = new ScrollView(this);
        scroll.addView(root);
        setContentView(scroll);

        IntentFilter filter = new IntentFilter(USB_PERMISSION);
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(permissionReceiver, filter, RECEIVER_NOT_EXPORTED);
        else registerReceiver(permissionReceiver, filter);

        if (json != null) {
            worker.execute(() -> {
                try {
                    ProductionLabel built = new ProductionLabel(json, sheet);
                    runOnUiThread(() -> {
                        label = built;
                        info.setText("Formato " + built.format());
                        showPage(0);
                    });
                } catch (Exception e) {
                    // Refusals carry their own Italian text, such as "Scheda non confermata.".
                    runOnUiThread(() -> info.setText(e.getMessage()));
                }
            });
        }
    }

    private TextView text(LinearLayout parent, String value) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(18);
        parent.addView(view);
        return view;
    }

    private Button button(LinearLayout parent, String value, View.OnClickListener click) {
        Button view = new Button(this);
        view.setText(value);
        view.setOnClickListener(click);
        parent.addView(view);
        return view;
    }

    private EditText field(LinearLayout parent, String value) {
        EditText view = new EditText(this);
        view.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        view.setEms(4);
        view.setText(value);
        parent.addView(view);
        return view;
    }

    private LinearLayout row(LinearLayout parent) {
        LinearLayout view = new LinearLayout(this);
        parent.addView(view);
        return view;
    }

    /**
     * Renders the page on the worker and shows it with its "n/m" mark; page changes only when the
     * image does, so the print button always names the page on screen.
     */
    private void showPage(int target) {
        // A result posted after onDestroy finds the worker shut down.
        if (isDestroyed()) return;
        ProductionLabel current = label;
        worker.execute(() -> {
            Bitmap bitmap = current.render(target);
            runOnUiThread(() -> {
                page = target;
                preview.setImageBitmap(bitmap);
                String mark = (target + 1) + "/" + current.pageCount();
                pageMark.setText(mark);
                printPage.setText("Stampa etichetta " + mark);
                pageRow.setVisibility(View.VISIBLE);
            });
        });
    }

    private void move(int step) {
        int target = page + step;
        if (target >= 0 && target < label.pageCount()) showPage(target);
    }

    private UsbDevice printer() {
        for (UsbDevice device : manager.getDeviceList().values()) {
            if (DymoUsbPrinter.supports(device)) return device;
        }
        message("DYMO LabelWriter 4XL non trovata. Collegala via USB e riprova.");
        return null;
    }

    private void verify() {
        UsbDevice device = printer();
        if (device == null) return;
        if (manager.hasPermission(device)) {
            message("DYMO LabelWriter 4XL collegata e autorizzata.");
            return;
        }
        // The system adds the device and EXTRA_PERMISSION_GRANTED to this intent, so it must be
        // mutable, and a mutable PendingIntent must name its package.
        Intent answer = new Intent(USB_PERMISSION).setPackage(getPackageName());
        manager.requestPermission(device, PendingIntent.getBroadcast(this, 0, answer,
                Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0));
    }

    private void printPage() {
        ProductionLabel current = label;
        int printed = page;
        print(device -> DymoUsbPrinter.print(manager, device, current.paper, current.encode(printed),
                current.height), printed + 1);
    }

    private void printTest() {
        Dymo4xlProtocol.Layout layout;
        try {
            layout = new Dymo4xlProtocol.Layout(millimetres(widthField), millimetres(lengthField));
        } catch (NumberFormatException e) {
            message("Inserisci larghezza e lunghezza in mm.");
            return;
        } catch (IllegalArgumentException e) {
            // The Layout's own range message, such as "Larghezza ammessa per la prova: da 25 a 115 mm.".
            message(e.getMessage());
            return;
        }
        print(device -> DymoUsbPrinter.print(manager, device, layout), -1);
    }

    private static double millimetres(EditText field) {
        // Accepts the Italian decimal comma as well as a point.
        return Double.parseDouble(field.getText().toString().replace(',', '.'));
    }

    /**
     * Runs one job on the worker and shows its Result. nextPage is shown afterwards when the
     * printer is ready for another label and the label has that page; the test print passes -1.
     */
    private void print(Function<UsbDevice, DymoUsbPrinter.Result> job, int nextPage) {
        if (printing) {
            message("Attendi la fine della stampa in corso.");
            return;
        }
        UsbDevice device = printer();
        if (device == null) return;
        printing = true;
        result.setText("Stampa in corso…");
        worker.execute(() -> {
            DymoUsbPrinter.Result outcome = job.apply(device);
            runOnUiThread(() -> {
                printing = false;
                log = outcome.log;
                result.setText(outcome.title + "\n" + outcome.detail);
                if (outcome.readyForNext && nextPage > 0 && nextPage < label.pageCount()) showPage(nextPage);
            });
        });
    }

    private void copyLog() {
        if (log == null) {
            message("Nessun resoconto da copiare: esegui prima una stampa.");
            return;
        }
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("Resoconto USB", log));
        message("Resoconto copiato.");
    }

    /**
     * Posts a long toast to the UI thread, so it can be called from the worker and the receiver.
     */
    private void message(String text) {
        runOnUiThread(() -> Toast.makeText(UsbLabelActivity.this, text, Toast.LENGTH_LONG).show());
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(permissionReceiver);
        // A print already running finishes; nothing new starts.
        worker.shutdown();
        super.onDestroy();
    }
}
