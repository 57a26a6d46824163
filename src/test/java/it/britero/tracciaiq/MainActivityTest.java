/*
 * Runs each job of the page's bridge as the page calls it, on the object that MainActivity hands
 * to the WebView as window.Android, with the account server, keystore and print stand-ins in place
 * of the host.
 */
package it.britero.tracciaiq;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.print.PrintAttributes;
import android.provider.Settings;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Robolectric runs MainActivity's full setup, so the WebView, its client and the object registered
 * as "Android" all exist before each test.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * This is the smallest state the checks accept: schema 1 and all five lists. Tests compare
     * loadState to this exact text, so saveState must keep it as given.
     */
    private static final String STATE = "{\"schema\":1,\"settings\":{},\"ingredients\":[{\"id\":\"i1\",\"name\":\"Latte\","
            + "\"unit\":\"l\"}],\"loads\":[],\"products\":[],\"productions\":[]}";
    /**
     * Tests change accounts in this server's map to imitate a payment made outside the app.
     */
    private AccountServerStub server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView view;
    private MainActivity.Bridge bridge;

    @Before public void setUp() {
        AndroidKeyStoreStub.install();
        server = AccountServerStub.start();
        // The job counter is static, so it is reset here; otherwise counts would carry over
        // between tests.
        PrintManagerStub.jobs = 0;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        view = Launcher.appView(activity);
        // This is the same object the page calls as window.Android, but here it is called from the
        // test thread.
        bridge = (MainActivity.Bridge) shadowOf(view).getJavascriptInterface("Android");
    }

    /** Runs the main looper until the worker threads' results arrive. */
    private static void await(Callable<Boolean> done) throws Exception {
        // The loop runs for up to 1000 rounds of 10 ms. idle runs what the workers posted to the
        // main looper, and sleep gives the workers time. The final assert fails if the condition
        // never held.
        for (int i = 0; i < 1000 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }

    private boolean snapshot(String key) throws Exception {
        return new JSONObject(bridge.accountSnapshot()).getBoolean(key);
    }

    /** Signs in a new account, the device's owner; a paid one is made so here, in test code. */
    private String signIn(boolean paid) throws Exception {
        String email = "m" + System.nanoTime() + "@example.it";
        bridge.accountRequest(new JSONObject().put("action", "login").put("email", email)
                .put("password", "pw").toString());
        // The wait is on canRead rather than signedIn, because reading needs both a token and an
        // account email equal to the owner.
        await(() -> snapshot("canRead"));
        if (paid) pay(email);
        return email;
    }

    /** Access bought in the browser shows when the user comes back to the app. */
    private void pay(String email) throws Exception {
        server.accounts.get(email).put("access", "write").put("expiresAt", System.currentTimeMillis() + 3_600_000);
        // The pause and resume cycle brings the status request that fetches the changed account;
        // the wait ends once the snapshot reports writing.
        controller.pause().resume();
        await(() -> snapshot("canWrite"));
    }

    @Test public void pageIsServedOnlyFromTheAssets() throws Exception {
        String url = shadowOf(view).getLastLoadedUrl();
        assertEquals("https://app.tracciaiq.local/assets/index.html", url);
        WebResourceResponse page = Launcher.serve(view, url);
        assertEquals("text/html", page.getMimeType());
        assertArrayEquals(activity.getAssets().open("index.html").readAllBytes(), page.getData().readAllBytes());
        assertEquals("application/javascript",
                Launcher.serve(view, "https://app.tracciaiq.local/assets/app.js").getMimeType());
        // A foreign host, plain http, a path outside /assets/ and a path that climbs out with ../
        // all get an empty text/plain response rather than a file.
        for (String other : new String[] {"https://other.example/assets/index.html",
                "http://app.tracciaiq.local/assets/index.html", "https://app.tracciaiq.local/index.html",
                "https://app.tracciaiq.local/assets/../AndroidManifest.xml"}) {
            WebResourceResponse empty = Launcher.serve(view, other);
            assertEquals("text/plain", empty.getMimeType());
            assertEquals(0, empty.getData().readAllBytes().length);
        }
    }

    @Test public void recordsNeedTheOwnerAndAPaidAccountToChange() throws Exception {
        // Bridge methods report refusals as text with an "ERROR:" prefix rather than throwing into
        // the page.
        assertTrue(bridge.loadState().startsWith("ERROR:Accedi con l’account associato"));
        String email = signIn(false);
        // The owner can read but has nothing saved yet, so the result is an empty string.
        assertEquals("", bridge.loadState());
        assertTrue(bridge.saveState(STATE).startsWith("Account in sola consultazione."));
        // A read-only account gets a toast and no file picker. The toast is posted to the main
        // looper, hence the idle before reading it.
        bridge.importBackup();
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Aggiorna l’accesso per importare una copia.", ShadowToast.getTextOfLatestToast());

        pay(email);
        assertEquals("ok", bridge.saveState(STATE));
        assertEquals(STATE, bridge.loadState());
        // A different schema, a renamed list and a bare array are each refused, and the check
        // after the loop shows the stored state is unchanged.
        for (String refused : new String[] {STATE.replace("\"schema\":1", "\"schema\":2"),
                STATE.replace("\"loads\"", "\"carichi\""), "[]"}) {
            assertEquals("Formato non valido", bridge.saveState(refused));
        }
        assertEquals(STATE, bridge.loadState());

        bridge.accountRequest("{\"action\":\"logout\"}");
        await(() -> !snapshot("signedIn"));
        // After logout the same call is refused again, because canRead now fails.
        assertTrue(bridge.loadState().startsWith("ERROR:"));
    }

    @Test public void printsTheSheetA4LandscapeOneJobAtATime() throws Exception {
        signIn(false);
        bridge.printDocument("<h1>Scheda</h1>", "Scheda lotto 7");
        shadowOf(Looper.getMainLooper()).idle();
        // A single job goes out on A4 landscape in monochrome, under the title given.
        assertEquals(1, PrintManagerStub.jobs);
        assertEquals("Scheda lotto 7", PrintManagerStub.title);
        assertEquals(PrintAttributes.MediaSize.ISO_A4.asLandscape(), PrintManagerStub.attributes.getMediaSize());
        assertEquals(PrintAttributes.COLOR_MODE_MONOCHROME, PrintManagerStub.attributes.getColorMode());

        // A second request while the first job is open only raises a toast. Calling onFinish on
        // that job's adapter frees the slot, and the third request is printed.
        bridge.printDocument("<h1>Altra</h1>", "Altra");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, PrintManagerStub.jobs);
        assertEquals("Completa o chiudi la stampa in corso.", ShadowToast.getTextOfLatestToast());
        PrintManagerStub.adapter.onFinish();
        bridge.printDocument("<h1>Altra</h1>", "Altra");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, PrintManagerStub.jobs);

        bridge.openPrintSettings();
        assertEquals(Settings.ACTION_PRINT_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test public void usbLabelsOpenWithTheProductionAndItsFormat() throws Exception {
        signIn(false);
        // The production goes in the "production" extra. A "104x159" format is passed on, while
        // "A4" becomes "54x101". With no production the extra is absent, which UsbLabelActivity
        // takes as offering the test label only.
        bridge.openUsbLabels("{\"id\":\"p1\"}", "104x159");
        Intent labels = shadowOf(activity).getNextStartedActivity();
        assertEquals(UsbLabelActivity.class.getName(), labels.getComponent().getClassName());
        assertEquals("{\"id\":\"p1\"}", labels.getStringExtra("production"));
        assertEquals("104x159", labels.getStringExtra("format"));
        bridge.openUsbLabels(null, "A4");
        labels = shadowOf(activity).getNextStartedActivity();
        assertFalse(labels.hasExtra("production"));
        assertEquals("54x101", labels.getStringExtra("format"));
    }

    @Test public void backupGoesToAndComesFromTheChosenFile() throws Exception {
        // A paid account is needed here. The file name becomes the create-document title, and the
        // state is written to the chosen URI on a worker, so the test waits for the bytes.
        signIn(true);
        bridge.exportBackup(STATE, "tracciaiq-2026-12-16.json");
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, pick.getAction());
        assertEquals("tracciaiq-2026-12-16.json", pick.getStringExtra(Intent.EXTRA_TITLE));
        Uri target = Uri.parse("content://documenti/copia.json");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(target, written);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(target));
        await(() -> STATE.equals(written.toString(StandardCharsets.UTF_8)));

        bridge.importBackup();
        pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // The chosen file is read back and handed to the page as a quoted JavaScript string inside
        // window.receiveBackup.
        shadowOf(activity.getContentResolver()).registerInputStream(target,
                new ByteArrayInputStream(STATE.getBytes(StandardCharsets.UTF_8)));
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(target));
        await(() -> ("window.receiveBackup(" + JSONObject.quote(STATE) + ")")
                .equals(shadowOf(view).getLastEvaluatedJavascript()));
    }

    @Test public void accountResultsReachThePageAndOnlyStripeCheckoutOpens() throws Exception {
        signIn(false);
        bridge.accountRequest("{\"action\":\"checkout\"}");
        // The account reply reaches the page through an onAccountResult call guarded by a check
        // that it exists, and the checkout link opens in another activity.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertTrue(shadowOf(view).getLastEvaluatedJavascript().startsWith("window.onAccountResult && window.onAccountResult(\"ok\""));
        Uri checkout = shadowOf(activity).getNextStartedActivity().getData();
        assertEquals("checkout.stripe.com", checkout.getHost());

        // Reflection fetches the listener MainActivity gave AccountManager, so replies can be fed
        // to it directly. A plain http link and another host each open nothing.
        Field field = MainActivity.class.getDeclaredField("accountManager");
        field.setAccessible(true);
        Field listener = AccountManager.class.getDeclaredField("listener");
        listener.setAccessible(true);
        AccountManager.Listener callback = (AccountManager.Listener) listener.get(field.get(activity));
        for (String other : new String[] {"http://checkout.stripe.com/c/pay/x", "https://pagamenti.example/c/pay/x"}) {
            callback.onResult("ok", new JSONObject().put("checkout_url", other));
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The support action starts a view intent whose link has the expected host.
        bridge.openAccountSupport();
        assertEquals("wa.me", shadowOf(activity).getNextStartedActivity().getData().getHost());
    }

    @Test public void backIsOfferedToThePageFirst() {
        // Back is first offered to the page's appBack. A reply of "true" means the page handled it
        // and the activity stays; "false" finishes it.
        activity.onBackPressed();
        assertEquals("window.appBack ? window.appBack() : false", shadowOf(view).getLastEvaluatedJavascript());
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(activity.isFinishing());
        shadowOf(view).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(activity.isFinishing());
    }
}
