/*
 * Checks the pure rules under the label screen with plain JUnit, with no Android runner: how
 * LabelPagination splits heights into pages and refuses them, how UsbWriteLoop cuts a transfer
 * into chunks and stops on a bad answer, the bytes and status texts of Dymo4xlProtocol, and the
 * range limits of Layout.
 */
package it.britero.tracciaiq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class LabelRulesTest {
    @Test
    public void paginationSplitsAndRefuses() {
        // Spacing counts only between items: 40 + 10 + 30 fits 100, adding 10 + 50 does not.
        List<int[]> pages = LabelPagination.paginate(new int[] {40, 30, 50}, 100, 10);
        assertEquals(2, pages.size());
        // Each page is a half-open range of item indexes, so {0, 2} holds items 0 and 1, and {2,
        // 3} holds item 2.
        assertArrayEquals(new int[] {0, 2}, pages.get(0));
        assertArrayEquals(new int[] {2, 3}, pages.get(1));
        // Each height of 100 fills a page of 100 on its own with zero spacing. Twenty of them make
        // exactly 20 pages and pass, while all 21 are refused.
        int[] full = new int[21];
        Arrays.fill(full, 100);
        assertEquals(20, LabelPagination.paginate(Arrays.copyOf(full, 20), 100, 0).size());
        assertRefused("Etichetta vuota.", new int[0], 100);
        assertRefused("I testi non entrano", new int[] {101}, 100);
        assertRefused("Servono più di 20 etichette.", full, 100);
    }

    /**
     * Spacing is always 0 here. The actual message serves as the assertion text, so a wrong
     * refusal shows what was thrown.
     */
    private static void assertRefused(String message, int[] heights, int contentHeight) {
        Exception e = assertThrows(IllegalArgumentException.class,
                () -> LabelPagination.paginate(heights, contentHeight, 0));
        assertTrue(e.getMessage(), e.getMessage().startsWith(message));
    }

    @Test
    public void writeLoopChunksAndStopsOnBadWrites() throws IOException {
        List<Integer> calls = new ArrayList<>();
        UsbWriteLoop.Counter counter = new UsbWriteLoop.Counter();
        // The port accepts all it is given and records each length. Ten thousand bytes go out as
        // 4096 + 4096 + 1808.
        UsbWriteLoop.send((data, offset, length, timeout) -> {
            calls.add(length);
            return length;
        }, new byte[10000], counter);
        assertEquals(List.of(4096, 4096, 1808), calls);
        assertEquals(10000, counter.accepted);

        // A partial write resumes from where the port stopped.
        calls.clear();
        UsbWriteLoop.Counter partial = new UsbWriteLoop.Counter();
        // The port takes at most 3000 bytes per call. The first call, at offset 0, gets 3000 of
        // 4096, and the next starts at offset 3000 with the remaining 2000.
        UsbWriteLoop.send((data, offset, length, timeout) -> {
            calls.add(offset);
            return Math.min(length, 3000);
        }, new byte[5000], partial);
        assertEquals(List.of(0, 3000), calls);
        assertEquals(5000, partial.accepted);

        // After the first chunk, 5000 − 4096 = 904 bytes are left. An answer of 0 and an answer of
        // 905, more than was asked, both stop the loop.
        assertStopped(0);
        assertStopped(905);
    }

    /** The first chunk of 4096 bytes goes through, then the port answers the 904 left with answer. */
    private static void assertStopped(int answer) {
        UsbWriteLoop.Counter counter = new UsbWriteLoop.Counter();
        IOException e = assertThrows(IOException.class, () -> UsbWriteLoop.send(
                (data, offset, length, timeout) -> offset == 0 ? length : answer, new byte[5000], counter));
        assertEquals("Trasferimento USB fermato: " + answer + "; nessun reinvio", e.getMessage());
        // The bad answer is not added, so accepted stays at the first chunk's 4096.
        assertEquals(4096, counter.accepted);
    }

    @Test
    public void protocolEncodesRowsAndReadsStatus() {
        int black = 0xFF000000, white = 0xFFFFFFFF;
        int[] pixels = new int[20];
        Arrays.fill(pixels, white);
        pixels[0] = black;
        // The image is 10 × 2. A width of 10 needs ceil(10/8) = 2 bytes per row. Pixel 9 is the
        // second bit of row 0's second byte, hence 0x40, and the all-white row 1 gives 0, 0.
        pixels[9] = black;
        // Header with label length 300 as 1, 44 and 2 bytes per row, then one 0x16 row per dot
        // of height, leftmost pixel in the high bit, and ESC E.
        assertArrayEquals(new byte[] {27, 'Q', 0, 0, 27, 'B', 0, 27, 104, 27, 101, 27, 'L', 1, 44,
                27, 'D', 2, 0x16, (byte) 0x80, 0x40, 0x16, 0, 0, 27, 'E'},
                Dymo4xlProtocol.encode(10, 2, 300, pixels));

        // Each status is paired with its text, and only 0x03 counts as ready.
        int[] statuses = {-1, 0x23, 0x43, 0x83, 0x02, 0x01, 0x03};
        String[] texts = {"Nessuna risposta di stato", "Etichette esaurite o non rilevate",
                "Percorso carta bloccato", "Errore segnalato dalla stampante", "Stampante non pronta",
                "Etichetta non allineata all’inizio", "Pronta, etichetta allineata"};
        for (int i = 0; i < statuses.length; i++) {
            assertEquals(texts[i], Dymo4xlProtocol.describeStatus(statuses[i]));
            assertEquals(statuses[i] == 0x03, Dymo4xlProtocol.ready(statuses[i]));
        }
        // 0x103 has 0x03 as its low byte yet is not ready, so ready compares the whole value.
        assertFalse(Dymo4xlProtocol.ready(0x103));
    }

    @Test
    public void layoutSizesAndRanges() {
        Dymo4xlProtocol.Layout layout = new Dymo4xlProtocol.Layout(104, 50);
        assertEquals(1181, layout.widthDots);
        assertEquals(295, layout.heightDots);
        assertEquals(638, layout.labelLengthDots);
        // The limits 115 and 300 mm are accepted, while 24.9 and 300.1, just outside, are refused,
        // so both ends of each range are inclusive.
        layout = new Dymo4xlProtocol.Layout(115, 300);
        assertEquals(1228, layout.widthDots);
        assertEquals(3591, layout.labelLengthDots);
        assertEquals("Larghezza ammessa per la prova: da 25 a 115 mm.", assertThrows(
                IllegalArgumentException.class, () -> new Dymo4xlProtocol.Layout(24.9, 50)).getMessage());
        assertEquals("Lunghezza ammessa per la prova: da 25 a 300 mm.", assertThrows(
                IllegalArgumentException.class, () -> new Dymo4xlProtocol.Layout(104, 300.1)).getMessage());
    }
}
