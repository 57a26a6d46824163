/*
 * Builds the byte stream for a DYMO LabelWriter 4XL over its ESC protocol: a 157-byte ESC
 * synchronization run, a two-byte status request whose one-byte reply describeStatus and ready
 * interpret, and a complete print job from encode. encode turns packed ARGB pixels into a job
 * header, then one 1-bit raster row per dot of height, then a closing ESC E. Layout converts a
 * label size in millimetres into the raster size and label length that encode expects, all at 300
 * dpi.
 */
package it.britero.tracciaiq;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/** Comandi ESC e raster per la DYMO LabelWriter 4XL. */
public final class Dymo4xlProtocol {
    public static final int VENDOR_ID = 0x0922;
    public static final int PRODUCT_ID = 0x001F;
    public static final int DPI = 300;
    public static final int MAX_WIDTH_DOTS = 1248;
    private static final int ESC = 27;

    private Dymo4xlProtocol() {
    }

    /** Sincronizzazione del protocollo: 157 byte ESC. */
    public static byte[] synchronize() {
        byte[] bytes = new byte[157];
        Arrays.fill(bytes, (byte) ESC);
        return bytes;
    }

    public static byte[] requestStatus() {
        return new byte[]{ESC, 'A'};
    }

    public static String describeStatus(int status) {
        if (status < 0) return "Nessuna risposta di stato";
        // The checks run in order, so a status with several bits set reports only the first
        // matching problem; a negative value is the no-reply case.
        if ((status & 0x20) != 0) return "Etichette esaurite o non rilevate";
        if ((status & 0x40) != 0) return "Percorso carta bloccato";
        if ((status & 0x80) != 0) return "Errore segnalato dalla stampante";
        if ((status & 0x01) == 0) return "Stampante non pronta";
        if ((status & 0x02) == 0) return "Etichetta non allineata all’inizio";
        return "Pronta, etichetta allineata";
    }

    public static boolean ready(int status) {
        // Ready means a single byte with no bit of 0xE0 set and both 0x01 and 0x02 set: 0x03 is
        // ready, while 0x23 and 0x01 are not.
        return status >= 0 && status <= 0xFF && (status & 0xE0) == 0 && (status & 0x03) == 0x03;
    }

    public static byte[] encode(int widthDots, int heightDots, int labelLengthDots, int[] packedArgb) {
        // labelLengthDots must exceed the raster height and fit in 15 bits, because it is sent as
        // a high byte and a low byte.
        if (widthDots < 1 || widthDots > MAX_WIDTH_DOTS || heightDots < 1 || heightDots > 4000
                || labelLengthDots <= heightDots || labelLengthDots >= (1 << 15)
                || packedArgb == null || packedArgb.length != widthDots * heightDots) {
            throw new IllegalArgumentException("Dimensioni raster non valide per la 4XL.");
        }
        // Rows are padded to whole bytes: 1181 dots give (1181 + 7) / 8 = 148 bytes, and the three
        // spare bits at the end stay 0.
        int widthBytes = (widthDots + 7) / 8;
        ByteArrayOutputStream out = new ByteArrayOutputStream((widthBytes + 1) * heightDots + 20);

        // Intestazione del lavoro, poi una riga raster per ogni dot di altezza.
        command(out, 'Q', 0, 0);
        command(out, 'B', 0);
        command(out, 'h');
        command(out, 'e');
        // command writes each argument with write(int), which keeps only the low 8 bits, so the
        // length is split by hand: 638 is sent as 2 and 126.
        command(out, 'L', labelLengthDots >>> 8, labelLengthDots & 0xFF);
        command(out, 'D', widthBytes);

        for (int y = 0; y < heightDots; y++) {
            out.write(0x16); // ogni riga raster inizia con 0x16
            for (int xByte = 0; xByte < widthBytes; xByte++) {
                int value = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int x = xByte * 8 + bit;
                    if (x < widthDots && isBlack(packedArgb[y * widthDots + x])) {
                        // The leftmost pixel is the most significant bit: x = 9 lands in byte 1 as
                        // 0x80 >>> 1 = 0x40.
                        value |= 0x80 >>> bit;
                    }
                }
                out.write(value);
            }
        }
        command(out, 'E'); // comando finale
        return out.toByteArray();
    }

    private static boolean isBlack(int argb) {
        int alpha = (argb >>> 24) & 0xFF;
        // The weights 77 + 150 + 29 sum to 256, so the shift by 8 yields a value from 0 to 255.
        int luminance = (((argb >>> 16) & 0xFF) * 77
                + ((argb >>> 8) & 0xFF) * 150
                + (argb & 0xFF) * 29) >>> 8;
        // Blends over white by alpha, so fully transparent pixels never print; black at alpha 128
        // gives (255 × 127) / 255 = 127, just under the 128 threshold.
        luminance = (luminance * alpha + 255 * (255 - alpha)) / 255;
        return luminance < 128;
    }

    private static void command(ByteArrayOutputStream out, int command, int... arguments) {
        out.write(ESC);
        out.write(command);
        for (int argument : arguments) out.write(argument);
    }

    public static final class Layout {
        public final double widthMm;
        public final double lengthMm;
        public final int widthDots;
        public final int heightDots;
        public final int labelLengthDots;

        public Layout(double widthMm, double lengthMm) {
            if (!Double.isFinite(widthMm) || widthMm < 25 || widthMm > 115) {
                throw new IllegalArgumentException("Larghezza ammessa per la prova: da 25 a 115 mm.");
            }
            if (!Double.isFinite(lengthMm) || lengthMm < 25 || lengthMm > 300) {
                throw new IllegalArgumentException("Lunghezza ammessa per la prova: da 25 a 300 mm.");
            }
            this.widthMm = widthMm;
            this.lengthMm = lengthMm;
            final double marginMm = 4, topBottomMm = 6;
            // For 104 × 50 mm this gives widthDots floor(100 × 300 / 25.4) = 1181, heightDots
            // floor(25 × 300 / 25.4) = 295 and labelLengthDots ceil(54 × 300 / 25.4) = 638; the
            // 104 mm and 25 mm caps keep the width at most 1228 dots and the height below the
            // label length, as encode requires.
            this.widthDots = (int) Math.floor(Math.min(widthMm - marginMm, 104) * DPI / 25.4);
            this.heightDots = (int) Math.floor(Math.min(lengthMm - topBottomMm, 25) * DPI / 25.4);
            this.labelLengthDots = (int) Math.ceil((lengthMm + marginMm) * DPI / 25.4);
        }
    }
}
