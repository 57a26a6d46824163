/*
 * Starts the app as the tablet would, with the stand-ins in place of the host: the keystore, the
 * account server and the DYMO LabelWriter 4XL on USB. Run by the README's start command
 * (mvn test -Dtest=Launcher); the test command leaves it out. It prints the page that the WebView
 * loaded, what LocalClient serves for it, and the account snapshot.
 */
package it.britero.tracciaiq;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void start() throws Exception {
        AndroidKeyStoreStub.install();
        AccountServerStub.start();
        DymoLabelWriter4xl.plugIn(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView view = appView(activity);
        String url = shadowOf(view).getLastLoadedUrl();
        WebResourceResponse page = serve(view, url);
        System.out.println("Pagina caricata: " + url);
        System.out.println("LocalClient: " + page.getMimeType() + ", "
                + page.getData().readAllBytes().length + " byte");
        System.out.println("Account: " + ((MainActivity.Bridge) shadowOf(view)
                .getJavascriptInterface("Android")).accountSnapshot());
    }

    static WebView appView(MainActivity activity) {
        FrameLayout content = activity.findViewById(android.R.id.content);
        return (WebView) ((FrameLayout) content.getChildAt(0)).getChildAt(0);
    }

    /** Asks the app view's WebViewClient for a URL, as the WebView engine does for each request. */
    static WebResourceResponse serve(WebView view, String url) {
        Uri uri = Uri.parse(url);
        return shadowOf(view).getWebViewClient().shouldInterceptRequest(view, new WebResourceRequest() {
            @Override public Uri getUrl() { return uri; }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }
}
