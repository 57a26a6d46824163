/*
 * Stand-in for the device's print service, which Robolectric lacks: PrintManager.print records the
 * job it is given instead of opening the system print dialog.
 */
package it.britero.tracciaiq;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(PrintManager.class)
public final class PrintManagerStub {
    static String title;
    static PrintDocumentAdapter adapter;
    static PrintAttributes attributes;
    static int jobs;

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter,
            PrintAttributes printAttributes) {
        title = printJobName;
        adapter = documentAdapter;
        attributes = printAttributes;
        jobs++;
        return null;
    }
}
