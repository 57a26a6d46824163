/*
 * Sends one label to a DYMO LabelWriter 4XL over Android USB and reports the outcome as a Result
 * with a readable log. print checks the device IDs and permission, renders a test label unless a
 * prepared job is given, opens the device, claims a printer-class interface with bulk IN and OUT
 * endpoints, drains stale replies and synchronizes. It then waits through settledStatus for a
 * ready status, sends the job exactly once and reads the status again to choose the Result text.
 * Every failure is caught and returned as a Result, the interface and connection are released on
 * every path, and nothing is ever resent.
 */
package it.britero.tracciaiq;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.SystemClock;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

final class DymoUsbPrinter {
    /**
     * The three stages are: nothing attempted, sending started but not completed (dataAttempted
     * only), and job fully passed to UsbWriteLoop.send (sent). readyForNext is true only when the
     * status after printing was ready; the five-argument constructor leaves it false.
     */
    static final class Result {
        final boolean sent;
        final boolean dataAttempted;
        final String title;
        final String detail;
        final String log;
        final boolean readyForNext;
        Result(boolean sent, boolean dataAttempted, String title, String detail, String log) {
            this(sent, dataAttempted, title, detail, log, false);
        }
        Result(boolean sent, boolean dataAttempted, String title, String detail, String log, boolean readyForNext) {
            this.sent = sent; this.dataAttempted = dataAttempted; this.title = title; this.detail = detail; this.log = log; this.readyForNext = readyForNext;
        }
    }

    static boolean supports(UsbDevice device) {
        return device.getVendorId() == Dymo4xlProtocol.VENDOR_ID
                && device.getProductId() == Dymo4xlProtocol.PRODUCT_ID;
    }

    static Result print(UsbManager manager, UsbDevice device, Dymo4xlProtocol.Layout layout) {
        // Renders the built-in test label and logs the layout's own height as the raster height.
        return print(manager, device, layout, null, layout.heightDots);
    }

    static Result print(UsbManager manager, UsbDevice device, Dymo4xlProtocol.Layout layout,
                        byte[] preparedJob, int rasterHeightDots) {
        StringBuilder log = new StringBuilder();
        log.append(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ITALY).format(new Date())).append('\n');
        log.append(String.format(Locale.ITALY, "Etichetta: %.1f × %.1f mm (larghezza × avanzamento)\n", layout.widthMm, layout.lengthMm));
        // The logged bytes per row repeat encode's rounding, (widthDots + 7) / 8.
        log.append("Raster: ").append(layout.widthDots).append('x').append(rasterHeightDots)
                .append(" dot, 300 dpi; bytes/riga: ").append((layout.widthDots + 7) / 8)
                .append("; lunghezza massima ricerca: ").append(layout.labelLengthDots).append(" dot\n");
        UsbDeviceConnection connection = null;
        UsbInterface usbInterface = null;
        UsbWriteLoop.Counter accepted = new UsbWriteLoop.Counter();
        boolean sent = false;
        boolean dataAttempted = false;
        try {
            if (!supports(device)) throw new IOException("Questa prova supporta solo DYMO LabelWriter 4XL (0922:001F).");
            if (!manager.hasPermission(device)) throw new IOException("Esegui prima Verifica accesso USB.");
            // A prepared job is sent as it is; rasterHeightDots is only written to the log and is
            // not checked against the job.
            byte[] job = preparedJob != null ? preparedJob : renderJob(layout);
            log.append("Dati di una etichetta: ").append(job.length).append(" byte\n");

            connection = manager.openDevice(device);
            if (connection == null) throw new IOException("Apertura USB non riuscita.");
            log.append("openDevice: OK\n");
            UsbEndpoint in = null;
            UsbEndpoint out = null;
            // Only printer-class interfaces at alternate setting 0 count; in and out are reset for
            // each candidate so both endpoints belong to the interface that gets claimed, and the
            // last bulk endpoint of each direction wins.
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface candidate = device.getInterface(i);
                if (candidate.getInterfaceClass() != UsbConstants.USB_CLASS_PRINTER
                        || candidate.getAlternateSetting() != 0) continue;
                in = null; out = null;
                for (int e = 0; e < candidate.getEndpointCount(); e++) {
                    UsbEndpoint endpoint = candidate.getEndpoint(e);
                    if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) in = endpoint;
                        else out = endpoint;
                    }
                }
                if (in != null && out != null) { usbInterface = candidate; break; }
            }
            if (usbInterface == null) throw new IOException("Interfaccia stampante con BULK IN e OUT assente.");
            // With force=false a driver already holding the interface is left alone, so the claim
            // can fail here.
            if (!connection.claimInterface(usbInterface, false)) {
                // Cleared so finally does not release an interface this call never claimed.
                usbInterface = null;
                throw new IOException("Interfaccia USB occupata.");
            }
            log.append(String.format(Locale.ROOT, "claimInterface(%d, force=false): OK; OUT 0x%02X, IN 0x%02X\n",
                    usbInterface.getId(), out.getAddress(), in.getAddress()));

            // Final copies let the lambda capture the connection and endpoint; every write then
            // goes through UsbWriteLoop.send with this port.
            final UsbDeviceConnection deviceConnection = connection;
            final UsbEndpoint outEndpoint = out;
            UsbWriteLoop.Port port = (data, offset, length, timeoutMillis) ->
                    deviceConnection.bulkTransfer(outEndpoint, data, offset, length, timeoutMillis);
            byte[] scratch = new byte[64];
            // Reads at most two leftover replies with a short 75 ms timeout so a stale status byte
            // is not taken as the answer to the next ESC A; an empty or failed read ends the
            // drain.
            for (int i = 0; i < 2; i++) {
                int n = connection.bulkTransfer(in, scratch, scratch.length, 75);
                if (n <= 0) break;
                log.append("Risposta precedente scartata: ").append(n).append(" byte\n");
            }
            UsbWriteLoop.send(port, Dymo4xlProtocol.synchronize(), accepted);
            log.append("Sincronizzazione protocollo: 157 ESC\n");

            // A missing or not-ready status throws here, before dataAttempted is set, so the
            // Result reports that printing did not start.
            int before = settledStatus(connection, in, port, accepted, log, "prima");
            if (!Dymo4xlProtocol.ready(before)) {
                throw new IOException(Dymo4xlProtocol.describeStatus(before)
                        + ". Controlla carta e allineamento prima di una nuova prova.");
            }

            // The counter also holds the synchronization and status request bytes, so the job's
            // share is the difference from this baseline.
            long baselineAccepted = accepted.accepted;
            // Set before sending so that a failure partway through still reports that data may
            // have reached the printer.
            dataAttempted = true;
            UsbWriteLoop.send(port, job, accepted);
            sent = true;
            log.append("Dati etichetta accettati da USB: ").append(accepted.accepted - baselineAccepted)
                    .append('/').append(job.length).append(" byte; 1 comando finale ESC E\n");

            int after = settledStatus(connection, in, port, accepted, log, "dopo");
            // No reply after sending still yields a sent Result and no retry, because the label
            // may already have printed.
            if (after < 0) {
                return new Result(true, true,
                        "Dati inviati · stato non ricevuto",
                        "Controlla l’etichetta uscita e copia il resoconto. La risposta finale non è arrivata; l’app non ripete la stampa.",
                        finish(log, accepted));
            }
            // Any error bit in 0xE0 takes precedence; a not-ready status without error bits falls
            // through to the last return with readyForNext false.
            if ((after & 0xE0) != 0) {
                return new Result(true, true,
                        "Dati inviati · controlla la stampante",
                        Dymo4xlProtocol.describeStatus(after) + ". Controlla l’etichetta e copia il resoconto.",
                        finish(log, accepted));
            }
            return new Result(true, true,
                    "Dati inviati · controlla l’etichetta",
                    "La DYMO ha risposto al controllo di stato. Verifica che sia uscita una sola etichetta e che il testo sia leggibile.",
                    finish(log, accepted), Dymo4xlProtocol.ready(after));
        } catch (IOException | RuntimeException error) {
            log.append("Errore: ").append(error.getClass().getSimpleName()).append(": ")
                    .append(error.getMessage()).append('\n');
            String title = sent
                    ? "Dati inviati · esito da verificare"
                    : dataAttempted ? "Invio interrotto · esito da verificare" : "Stampa non avviata";
            String detail = dataAttempted
                    ? "Controlla se è uscita un’etichetta e copia il resoconto. Nessun tentativo automatico aggiuntivo."
                    : error.getMessage() == null ? "Copia il resoconto USB." : error.getMessage();
            return new Result(sent, dataAttempted, title, detail, finish(log, accepted));
        } finally {
            // Runs on every return and exception; release failures are ignored so close is still
            // attempted.
            if (connection != null) {
                if (usbInterface != null) {
                    try { connection.releaseInterface(usbInterface); } catch (RuntimeException ignored) { }
                }
                try { connection.close(); } catch (RuntimeException ignored) { }
            }
        }
    }

    /**
     * Appends the total confirmed OUT bytes, commands included, and the fixed no-resend notes to
     * the shared builder, so it is called once per Result.
     */
    private static String finish(StringBuilder log, UsbWriteLoop.Counter accepted) {
        return log.append("Byte OUT confermati (inclusi comandi): ").append(accepted.accepted)
                .append("\nReinvio automatico: NO\nStampa fisica: da verificare sull’etichetta\n").toString();
    }

    private static int readStatus(UsbDeviceConnection connection, UsbEndpoint in, UsbWriteLoop.Port out,
                                  UsbWriteLoop.Counter counter, StringBuilder log, String phase) throws IOException {
        // Every poll sends its own ESC A, which also adds to the counter.
        UsbWriteLoop.send(out, Dymo4xlProtocol.requestStatus(), counter);
        byte[] response = new byte[64];
        int length = connection.bulkTransfer(in, response, response.length, 2000);
        log.append("Stato ").append(phase).append(" (ESC A): ").append(length).append(" byte");
        // bulkTransfer returns a negative value on failure, and Math.max keeps the hex dump from
        // running then.
        for (int i = 0; i < Math.max(0, length); i++) log.append(String.format(Locale.ROOT, " %02X", response[i] & 0xFF));
        log.append('\n');
        // Only a one-byte reply counts as status; zero, negative or longer replies become -1, the
        // no-reply value that describeStatus and the callers check for.
        if (length != 1) return -1;
        int value = response[0] & 0xFF;
        log.append(Dymo4xlProtocol.describeStatus(value)).append('\n');
        return value;
    }

    private static int settledStatus(UsbDeviceConnection connection, UsbEndpoint in, UsbWriteLoop.Port out,
                                     UsbWriteLoop.Counter counter, StringBuilder log, String phase)
            throws IOException {
        // Polls every 150 ms for about 3.5 s; each readStatus can itself wait up to 2 s, so the
        // total time can run past the deadline.
        long deadline = SystemClock.elapsedRealtime() + 3500;
        int status;
        do {
            status = readStatus(connection, in, out, counter, log, phase);
            // Stops early on no reply, on any error bit or on ready; otherwise it keeps polling
            // and at the deadline returns the last not-ready status, which print treats as not
            // ready.
            if (status < 0 || (status & 0xE0) != 0 || Dymo4xlProtocol.ready(status)) return status;
            // Restores the interrupt flag and turns the interruption into an IOException, which
            // print's catch converts into a Result.
            try { Thread.sleep(150); } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                throw new IOException("Attesa interrotta");
            }
        } while (SystemClock.elapsedRealtime() < deadline);
        return status;
    }

    /**
     * Draws the fixed test label on white (title, subtitle, timestamp and a 10 mm rule), then
     * encodes its pixels; the bitmap is recycled in finally even if encode throws.
     */
    private static byte[] renderJob(Dymo4xlProtocol.Layout layout) {
        Bitmap bitmap = Bitmap.createBitmap(layout.widthDots, layout.heightDots, Bitmap.Config.ARGB_8888);
        try {
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.BLACK);
            float margin = 24;
            float width = bitmap.getWidth() - margin * 2;
            float height = bitmap.getHeight();
            paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            // Baselines sit at 27%, 47% and 65% of the height; the title size follows the height
            // but is capped at 56.
            drawFitted(canvas, paint, "HaccpIQ", margin, height * 0.27f, Math.min(56, height * 0.23f), width);
            paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            drawFitted(canvas, paint, "PROVA USB · 4XL", margin, height * 0.47f, 32, width);
            drawFitted(canvas, paint, new SimpleDateFormat("dd/MM/yy HH:mm", Locale.ITALY).format(new Date()),
                    margin, height * 0.65f, 25, width);
            paint.setStrokeWidth(2);
            float ruleY = height * 0.84f;
            // riferimento lungo 10 mm a 300 dpi
            float ruleEnd = margin + 10 * Dymo4xlProtocol.DPI / 25.4f;
            canvas.drawLine(margin, ruleY, ruleEnd, ruleY, paint);
            // End ticks reach 7 dots above and below the rule.
            canvas.drawLine(margin, ruleY - 7, margin, ruleY + 7, paint);
            canvas.drawLine(ruleEnd, ruleY - 7, ruleEnd, ruleY + 7, paint);
            int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            return Dymo4xlProtocol.encode(bitmap.getWidth(), bitmap.getHeight(), layout.labelLengthDots, pixels);
        } finally {
            bitmap.recycle();
        }
    }

    private static void drawFitted(Canvas canvas, Paint paint, String text, float x, float y,
                                   float start, float maxWidth) {
        paint.setTextSize(start);
        float raw = paint.measureText(text);
        // Scales the size in proportion instead of measuring again, since text width grows
        // linearly with size: text measuring 300 at size 32 with maxWidth 200 is drawn at about
        // 21.3.
        if (raw > maxWidth) paint.setTextSize(start * maxWidth / raw);
        canvas.drawText(text, x, y, paint);
    }
}
