/*
 * Splits a sequence of item heights into pages of a fixed content height and returns each page as a
 * half-open [start, end) index range. Items on the same page are separated by spacing. An empty
 * list, an oversized item, or more than twenty pages is rejected with a user-facing exception.
 */
package it.britero.tracciaiq;

import java.util.ArrayList;
import java.util.List;

final class LabelPagination {
    static List<int[]> paginate(int[] heights, int contentHeight, int spacing) {
        if (heights.length == 0 || contentHeight <= 0 || spacing < 0) {
            throw new IllegalArgumentException("Etichetta vuota.");
        }
        List<int[]> pages = new ArrayList<>();
        int start = 0;
        int used = 0;
        for (int i = 0; i < heights.length; i++) {
            int height = heights[i];
            if (height <= 0 || height > contentHeight) {
                throw new IllegalArgumentException(
                        "I testi non entrano nel formato selezionato. Scegli 104 × 159 mm oppure la scheda PDF.");
            }
            // Spacing is charged only between items, so the first item of a page costs just its
            // height. For example, heights 40, 30, 50 with content height 100 and spacing 10
            // give pages [0,2] and [2,3].
            int portion = height + (i == start ? 0 : spacing);
            if (used + portion > contentHeight) {
                pages.add(new int[] {start, i});
                start = i;
                used = 0;
                portion = heights[i];
            }
            used += portion;
        }
        pages.add(new int[] {start, heights.length});
        if (pages.size() > 20) {
            throw new IllegalArgumentException(
                    "Servono più di 20 etichette. Usa la stampa della scheda completa.");
        }
        return pages;
    }
}
