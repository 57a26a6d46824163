/*
 * Stands in for the account server, for sign-in and billing: an HTTP server on 127.0.0.1:8787
 * answering POST /account with its own in-memory accounts. Every account it creates is unpaid
 * (access "read") and nothing it answers makes one paid; only test code does, through accounts.
 */
package it.britero.tracciaiq;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

final class AccountServerStub {
    private static AccountServerStub running;
    /** Accounts by email, exactly as replies carry them: {"email", "access", "expiresAt"}. */
    final Map<String, JSONObject> accounts = new ConcurrentHashMap<>();
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    private final Map<String, String> emailsByToken = new ConcurrentHashMap<>();

    /** Starts the server once per class loader; later calls return the running one. */
    static synchronized AccountServerStub start() {
        if (running != null) return running;
        AccountServerStub stub = new AccountServerStub();
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8787), 0);
            server.createContext("/account", stub::handle);
            // The dispatcher thread inherits daemon status from the thread that starts it, so
            // the server never keeps the JVM alive.
            Thread starter = new Thread(server::start);
            starter.setDaemon(true);
            starter.start();
            starter.join();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        running = stub;
        return stub;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        JSONObject reply = new JSONObject();
        try {
            JSONObject in = new JSONObject(new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8));
            String action = in.optString("action");
            String email = emailsByToken.get(in.optString("token"));
            if ("login".equals(action)) {
                email = in.optString("email");
                String password = in.optString("password");
                // An unknown email registers with its password; a known one must match it.
                if (email.isEmpty() || password.isEmpty()) code = 400;
                else if (!password.equals(passwords.computeIfAbsent(email, k -> password))) code = 401;
                else {
                    accounts.putIfAbsent(email, new JSONObject().put("email", email)
                            .put("access", "read").put("expiresAt", 0));
                    String token = UUID.randomUUID().toString();
                    emailsByToken.put(token, email);
                    reply.put("token", token).put("account", accounts.get(email));
                }
            } else if ("status".equals(action)) {
                if (email == null) code = 401;
                else reply.put("account", accounts.get(email));
            } else if ("checkout".equals(action)) {
                reply.put("checkout_url", "https://checkout.stripe.com/c/pay/cs_test_" + UUID.randomUUID());
            } else {
                code = 400;
            }
        } catch (Exception e) {
            code = 400;
        }
        if (code != 200) reply = new JSONObject(Map.of("error", "HTTP " + code));
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
