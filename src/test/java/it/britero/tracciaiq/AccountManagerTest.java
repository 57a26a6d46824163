/*
 * Checks sign-in, ownership, paid access, checkout and logout against the account server
 * stand-in, and the encrypted record on disk. The stand-in keeps its accounts for the whole run,
 * so every test signs in with emails of its own.
 */
package it.britero.tracciaiq;

import static org.junit.Assert.*;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric supplies the application context, its files directory and a main looper, so
 * AccountManager can run here as it does on the device.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountManagerTest {
    /**
     * Every listener call from the worker thread lands here as {status, body}, and the blocking
     * queue hands them to the test thread in the order they were made.
     */
    private final BlockingQueue<Object[]> results = new LinkedBlockingQueue<>();
    private final Context context = RuntimeEnvironment.getApplication();
    private AccountServerStub server;
    /**
     * A fresh manager is built for each test, and open() builds extra ones that share this queue
     * but are never sent a request.
     */
    private AccountManager manager;

    /**
     * The server and the keystore are set up before open() because the AccountManager constructor
     * reads the saved record at once.
     */
    @Before public void setUp() {
        server = AccountServerStub.start();
        AndroidKeyStoreStub.install();
        manager = open();
    }

    /**
     * shutdownNow stops the worker so its thread does not outlive the test.
     */
    @After public void tearDown() { manager.close(); }

    /**
     * Each call reads the record back from disk, so it shows what was saved rather than what one
     * manager holds in memory.
     */
    private AccountManager open() {
        return new AccountManager(context, (status, body) -> results.add(new Object[] {status, body}));
    }

    /** Waits for the one answer the request gives and checks its status. */
    private JSONObject send(String expected, String payload) throws Exception {
        manager.request(payload);
        return next(expected);
    }

    private JSONObject next(String expected) throws Exception {
        // A null after ten seconds means the request never reached the listener; the body is used
        // as the assertion message, so a wrong status shows the server's text.
        Object[] result = results.poll(10, TimeUnit.SECONDS);
        assertNotNull("no answer", result);
        assertEquals(result[1].toString(), expected, result[0]);
        return (JSONObject) result[1];
    }

    private JSONObject login(String expected, String email, String password) throws Exception {
        return send(expected, new JSONObject().put("action", "login").put("email", email)
                .put("password", password).toString());
    }

    private static String email() { return "u" + System.nanoTime() + "@example.it"; }

    @Test public void signInReadsOnlyAndWrongPasswordSignsOut() throws Exception {
        String email = email();
        // A new account comes back with access "read", so canWrite is false, since writable needs
        // "write".
        assertEquals("read", login("ok", email, "segreta").getJSONObject("account").getString("access"));
        assertTrue(manager.canRead());
        assertFalse(manager.canWrite());
        JSONObject snapshot = manager.snapshot();
        assertTrue(snapshot.getBoolean("signedIn"));
        assertEquals(email, snapshot.getString("email"));
        // The snapshot exposes no token key and never echoes the password.
        assertFalse(snapshot.toString().contains("segreta") || snapshot.has("token"));

        // canRead going false means the record was cleared, which exchange does only for a logout
        // or a 401 answer.
        assertFalse(login("error", email, "sbagliata").getString("error").isEmpty());
        assertFalse(manager.canRead());
        assertFalse(manager.snapshot().getBoolean("signedIn"));
    }

    @Test public void onlyTheFirstAccountReadsTheDevice() throws Exception {
        String owner = email();
        login("ok", owner, "a");
        send("ok", "{\"action\":\"logout\"}");
        // signedOut keeps only the owner, so a second manager reading the same file finds no token
        // and cannot read either.
        assertFalse(manager.canRead());
        assertFalse(open().canRead());

        login("ok", email(), "b");
        // The owner field is set once and never replaced, so another email fails the check in
        // readable until the first one signs in again.
        assertFalse(manager.canRead());
        login("ok", owner, "a");
        assertTrue(manager.canRead());
    }

    @Test public void paidAccountWritesUntilExpiry() throws Exception {
        String email = email();
        login("ok", email, "p");
        assertTrue(send("ok", "{\"action\":\"checkout\"}").getString("checkout_url")
                .startsWith("https://checkout.stripe.com/c/pay/"));
        // A date ahead without access "write" is still an unpaid account.
        JSONObject account = server.accounts.get(email);
        // The test edits the server's account map directly, and resume sends a status request
        // because a token is present. next waits for that reply, and since exchange saves before
        // the listener runs, the check that follows sees the new record.
        account.put("expiresAt", System.currentTimeMillis() + 3_600_000);
        manager.resume();
        next("ok");
        assertFalse(manager.canWrite());

        account.put("access", "write");
        manager.resume();
        next("ok");
        assertTrue(manager.canWrite());
        assertTrue(manager.snapshot().getBoolean("canWrite"));

        // An expiry one millisecond in the past fails the currentTimeMillis comparison in
        // writable. readable looks at neither access nor expiry, so reading continues.
        account.put("expiresAt", System.currentTimeMillis() - 1);
        manager.resume();
        next("ok");
        assertFalse(manager.canWrite());
        assertTrue(manager.canRead());
    }

    @Test public void recordReadsBackAndTamperingSignsOut() throws Exception {
        login("ok", email(), "t");
        // A second manager reading the file proves the record survived on disk.
        assertTrue(open().canRead());

        File file = new File(context.getFilesDir(), "haccpiq-account.enc");
        JSONObject envelope = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        byte[] data = Base64.getDecoder().decode(envelope.getString("data"));
        // Flipping one bit of the first decoded byte is enough to make read throw. The constructor
        // catches that and starts signed out.
        data[0] ^= 1;
        envelope.put("data", Base64.getEncoder().encodeToString(data));
        Files.write(file.toPath(), envelope.toString().getBytes(StandardCharsets.UTF_8));
        assertThrows(Exception.class, () -> new SecureAccountStore(context).read());
        assertFalse(open().snapshot().getBoolean("signedIn"));
    }
}
