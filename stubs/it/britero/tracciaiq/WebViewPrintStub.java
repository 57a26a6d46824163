/*
 * Stand-in for the WebView engine's page load and print adapter, which Robolectric's WebView lacks:
 * a page loaded from data finishes loading at once, and createPrintDocumentAdapter returns an
 * adapter that lays out and writes nothing.
 */
package it.britero.tracciaiq;

import android.print.PrintDocumentAdapter;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public final class WebViewPrintStub extends ShadowWebView {
    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding,
            String historyUrl) {
        performSuccessfulPageLoadClientCallbacks();
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    @Implementation
    protected PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
        return new PrintDocumentAdapter() {
            @Override public void onLayout(android.print.PrintAttributes oldAttributes,
                    android.print.PrintAttributes newAttributes, android.os.CancellationSignal cancel,
                    LayoutResultCallback callback, android.os.Bundle metadata) {}
            @Override public void onWrite(android.print.PageRange[] pages,
                    android.os.ParcelFileDescriptor destination, android.os.CancellationSignal cancel,
                    WriteResultCallback callback) {}
        };
    }
}
