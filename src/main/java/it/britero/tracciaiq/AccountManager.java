/*
 * Signs the device in to the account server and decides what the page may do with the local
 * records. Requests from the page run one at a time on a worker thread and post JSON to
 * <server>/account; each one ends in exactly one listener call. The record kept in
 * SecureAccountStore holds the token, the account as the server last described it, and the owner:
 * the first account that signed in on this device, the only one allowed to read its records.
 */
package it.britero.tracciaiq;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class AccountManager {
    interface Listener { void onResult(String status, JSONObject body); }

    private final Listener listener;
    private final SecureAccountStore store;
    private final String server;
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Replaced as a whole, never changed in place, so the bridge threads always see a complete
     * record while the worker saves a new one.
     */
    private volatile JSONObject record;

    AccountManager(Context context, Listener listener) {
        this.listener = listener;
        store = new SecureAccountStore(context);
        String url = "";
        try {
            url = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString("it.britero.tracciaiq.ACCOUNT_SERVER");
        } catch (PackageManager.NameNotFoundException ignored) {
            // The app's own package is always installed.
        }
        server = url;
        JSONObject saved;
        try {
            saved = store.read();
        } catch (Exception e) {
            // A damaged file or a lost key leaves the device signed out, not stuck.
            saved = new JSONObject();
        }
        record = saved;
    }

    JSONObject snapshot() {
        JSONObject r = record;
        JSONObject account = account(r);
        return new JSONObject(Map.of("signedIn", r.has("token"),
                "email", account.optString("email"), "access", account.optString("access"),
                "expiresAt", account.optLong("expiresAt"),
                "canRead", readable(r), "canWrite", writable(r)));
    }

    void request(String payload) {
        worker.execute(() -> {
            JSONObject reply;
            try {
                reply = exchange(new JSONObject(payload));
            } catch (Exception e) {
                reply = error("Server account non raggiungibile. Verifica la connessione.");
            }
            listener.onResult(reply.has("error") ? "error" : "ok", reply);
        });
    }

    boolean canRead() { return readable(record); }

    boolean canWrite() { return writable(record); }

    void resume() {
        // Access bought in the browser shows as soon as the user comes back.
        if (record.has("token")) request("{\"action\":\"status\"}");
    }

    void close() { worker.shutdownNow(); }

    private JSONObject exchange(JSONObject body) throws Exception {
        JSONObject r = record;
        if ("logout".equals(body.optString("action"))) {
            // The server keeps no session to end: forgetting the token is enough.
            save(signedOut(r));
            return snapshot();
        }
        body.putOpt("token", r.opt("token"));
        HttpURLConnection http = (HttpURLConnection) new URL(server + "/account").openConnection();
        http.setConnectTimeout(10_000);
        http.setReadTimeout(20_000);
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream out = http.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        int code = http.getResponseCode();
        if (code == 401) {
            // The server no longer accepts these credentials, so neither does the device.
            save(signedOut(r));
            return error("Email o password non corretti, oppure sessione scaduta. Accedi di nuovo.");
        }
        if (code != 200) return error("Richiesta non accettata dal server account. Riprova.");
        JSONObject reply;
        try (InputStream in = http.getInputStream()) {
            reply = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        JSONObject account = reply.optJSONObject("account");
        if (reply.has("token") || account != null) {
            JSONObject next = new JSONObject(r.toString());
            next.putOpt("token", reply.opt("token"));
            if (account != null) {
                next.put("account", account);
                if (!next.has("owner")) next.put("owner", account.getString("email"));
            }
            save(next);
        }
        return reply;
    }

    private void save(JSONObject next) throws Exception {
        store.write(next);
        record = next;
    }

    private static JSONObject signedOut(JSONObject r) throws Exception {
        // Only the owner survives, so the device's records keep belonging to the same account.
        return new JSONObject().putOpt("owner", r.opt("owner"));
    }

    private static JSONObject account(JSONObject r) {
        JSONObject account = r.optJSONObject("account");
        return account != null ? account : new JSONObject();
    }

    private static boolean readable(JSONObject r) {
        return r.has("token") && account(r).optString("email").equals(r.optString("owner"));
    }

    private static boolean writable(JSONObject r) {
        JSONObject account = account(r);
        return readable(r) && "write".equals(account.optString("access"))
                && account.optLong("expiresAt") > System.currentTimeMillis();
    }

    private static JSONObject error(String text) {
        return new JSONObject(Map.of("error", text));
    }
}
