/*
 * Drives the USB label screen under Robolectric against the stub DYMO printer: each test builds a
 * production record as JSON, opens the activity with it and a format extra, then clicks and waits
 * on views found by their text prefix. await idles the main looper and sleeps in a loop, so
 * results that worker threads post reach the views before it searches again. Tests that touch the
 * printer call DymoLabelWriter4xl.plugIn first, which resets the stub's static state, and the
 * printing tests then check the raster rows the stub kept.
 */
package it.britero.tracciaiq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UsbLabelActivityTest {
    @Test
    public void productionLabelPaginatesAndRefusesDrafts() throws Exception {
        // Twelve ingredient blocks need two 54 × 101 labels but fit on one 104 × 159 sheet.
        assertEquals(2, new ProductionLabel(record("confirmed", 12), false).pageCount());
        assertEquals(1, new ProductionLabel(record("confirmed", 12), true).pageCount());
        // A record whose status is draft must be refused with a message on screen instead of being
        // offered for printing.
        Activity screen = open(record("draft", 1), "54x101");
        await(screen, "Scheda non confermata.");
    }

    @Test
    public void printsPageOneThenMovesToPageTwo() throws Exception {
        // Permission is granted up front, so the print goes straight to the stub without the
        // verification step.
        DymoLabelWriter4xl.plugIn(true);
        Activity screen = open(record("confirmed", 12), "54x101");
        await(screen, "Formato 54 × 101 mm");
        // Once page one is sent, the button must read 2/2; await keeps retrying until the worker's
        // result relabels it.
        click(screen, "Stampa etichetta 1/2");
        await(screen, "Stampa etichetta 2/2");
        await(screen, "Dati inviati · controlla l’etichetta");
        // One label: a row per dot of the 95 mm raster, 590 dots wide in 74 bytes.
        assertOneLabel(1122, 74);
        // Going back must turn the print button to page 1/2 again.
        click(screen, "‹ Precedente");
        await(screen, "Stampa etichetta 1/2");
    }

    @Test
    public void paperOutStartsNoJob() throws Exception {
        DymoLabelWriter4xl.plugIn(true);
        // 0x23 is the stub's paper-out byte, given in reply to ESC A, so the app must read the
        // status before any raster and leave labels empty.
        DymoLabelWriter4xl.status = 0x23;
        Activity screen = open(record("confirmed", 1), "54x101");
        click(screen, "Stampa etichetta 1/1");
        await(screen, "Stampa non avviata\nEtichette esaurite o non rilevate.");
        assertTrue(DymoLabelWriter4xl.labels.isEmpty());
    }

    @Test
    public void verificationObtainsMissingPermission() throws Exception {
        // Permission is withheld, so printing must fail until the verification button asks for it;
        // the stub Manager then grants it and sends the grant intent.
        UsbDevice device = DymoLabelWriter4xl.plugIn(false);
        Activity screen = open(null, "54x101");
        click(screen, "Stampa prova");
        await(screen, "Stampa non avviata\nEsegui prima Verifica accesso USB.");
        click(screen, "Verifica accesso USB");
        // Idling delivers the intent from the stub's PendingIntent to the activity before the
        // toast is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Accesso USB concesso. Ora puoi stampare.", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.getSystemService(UsbManager.class).hasPermission(device));
    }

    @Test
    public void testPrintSendsOneLabelAndCopiesItsLog() throws Exception {
        DymoLabelWriter4xl.plugIn(true);
        Activity screen = open(null, "104x159");
        click(screen, "Stampa prova");
        await(screen, "Dati inviati · controlla l’etichetta");
        // The fields start at 104 × 159 mm: 1181 dots in 148 bytes, 25 mm of raster rows.
        assertOneLabel(295, 148);
        click(screen, "Copia resoconto");
        String copied = screen.getSystemService(ClipboardManager.class).getPrimaryClip()
                .getItemAt(0).getText().toString();
        // The copied log must give the label size with one decimal and a comma separator.
        assertTrue(copied, copied.contains("Etichetta: 104,0 × 159,0 mm"));
    }

    /** The printer took exactly one label of rows raster rows, rowBytes bytes each. */
    private static void assertOneLabel(int rows, int rowBytes) {
        // Only the first row's length is checked, since the stub cuts every row to the width set
        // by the latest ESC D.
        assertEquals(1, DymoLabelWriter4xl.labels.size());
        List<byte[]> label = DymoLabelWriter4xl.labels.get(0);
        assertEquals(rows, label.size());
        assertEquals(rowBytes, label.get(0).length);
    }

    /** A production record as the page sends it, with count ingredients. */
    private static String record(String status, int count) throws Exception {
        JSONArray ingredients = new JSONArray();
        // Each ingredient differs by its index in name and lot, so count alone sets how many
        // ingredient blocks the label must lay out.
        for (int i = 0; i < count; i++) {
            ingredients.put(new JSONObject().put("name", "Farina di grano tenero " + i)
                    .put("quantity", 2.5).put("unit", "kg").put("lot", "MP-" + i)
                    .put("supplier", "Molino Rossi").put("expiry", "2026-03-31"));
        }
        return new JSONObject().put("id", "p1").put("version", 1).put("status", status)
                .put("productCode", 12).put("productName", "Pane comune").put("internalLot", "PC-0601")
                .put("productionDate", "2025-06-01").put("documentDate", "2025-06-02")
                .put("outputQty", 40).put("outputUnit", "kg").put("packages", JSONObject.NULL)
                .put("totalWeightKg", 40.5).put("processes", new JSONArray().put("Impasto").put("Cottura"))
                .put("notes", "").put("business", "Forno Bianchi").put("address", "Via Roma 1, Bologna")
                .put("responsible", "Mario Bianchi").put("ingredients", ingredients).toString();
    }

    /** Opens the screen with the extras Bridge.openUsbLabels puts in its intent. */
    private static Activity open(String production, String format) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UsbLabelActivity.class)
                .putExtra("format", format);
        // With a null record the intent carries only the format extra.
        if (production != null) intent.putExtra("production", production);
        return Robolectric.buildActivity(UsbLabelActivity.class, intent).setup().get();
    }

    /** Runs the main looper until a view's text starts with prefix, letting worker results in. */
    private static TextView await(Activity screen, String prefix) throws InterruptedException {
        // Up to 1000 rounds with a 10 ms sleep each, about ten seconds in all, before it fails
        // naming the missing text.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            TextView found = find(screen.getWindow().getDecorView(), prefix);
            if (found != null) return found;
            // The sleep gives worker threads real time to finish, which idling the main looper
            // alone does not.
            Thread.sleep(10);
        }
        throw new AssertionError("Testo assente: " + prefix);
    }

    /**
     * Depth-first in child order, returning the first match, so a prefix shared by two views picks
     * the one earlier in the tree.
     */
    private static TextView find(View view, String prefix) {
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(prefix)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), prefix);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void click(Activity screen, String prefix) throws InterruptedException {
        // The click waits until a view with that text exists, so it also waits for a worker that
        // creates or relabels the button.
        await(screen, prefix).performClick();
    }
}
