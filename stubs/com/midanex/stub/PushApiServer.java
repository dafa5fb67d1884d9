/*
 * Stand-in for the Midanex server's push API, which can't be reached from here. A small HTTPS
 * server on loopback, with a key and certificate for localhost in stubs/localhost.p12 (the tests'
 * JVM trusts it through pom.xml). It queues notifications per device token, hands them out once
 * on that token's next poll, and records the events that the app reports.
 */
package com.midanex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PushApiServer implements AutoCloseable {
    private final HttpsServer server;
    private final Map<String, JSONArray> queued = new HashMap<>();
    private final List<String> events = new ArrayList<>();
    private long lastDelivery;
    private int failCode;
    private String failBody;

    public PushApiServer() throws Exception {
        char[] password = "midanex".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/localhost.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/v1/push/native/poll", exchange -> answer(exchange, true));
        server.createContext("/api/v1/push/event", exchange -> answer(exchange, false));
        server.start();
    }

    /** The API base that the app's enable() takes. */
    public String base() {
        return "https://localhost:" + server.getAddress().getPort();
    }

    /** Queues a notification for the device with this token; returns it as the poll hands it out. */
    public synchronized JSONObject queue(String token, String title, String body, String url) throws Exception {
        long d = ++lastDelivery;
        byte[] digest = MessageDigest.getInstance("SHA-256")
            .digest((d + "\n" + token + "\n" + title + "\n" + body + "\n" + url).getBytes(StandardCharsets.UTF_8));
        StringBuilder h = new StringBuilder();
        for (int i = 0; i < 8; i++) h.append(String.format("%02x", digest[i]));
        JSONObject message = new JSONObject()
            .put("d", d).put("h", h.toString()).put("title", title).put("body", body).put("url", url);
        queued.computeIfAbsent(token, t -> new JSONArray()).put(message);
        return message;
    }

    /** The events received so far, each as "e d h", such as "delivered 1 9f86d081884c7d65". */
    public synchronized List<String> events() {
        return new ArrayList<>(events);
    }

    /** From now on every request is answered with this status and body; 0 answers normally again. */
    public synchronized void fail(int code, String body) {
        failCode = code;
        failBody = body;
    }

    // Called with the lock held.
    private String handle(boolean poll, String request) throws JSONException {
        JSONObject in = new JSONObject(request);
        if (!poll) {
            events.add(in.getString("e") + " " + in.getLong("d") + " " + in.getString("h"));
            return "{}";
        }
        JSONArray messages = queued.remove(in.getString("token"));
        return new JSONObject().put("messages", messages == null ? new JSONArray() : messages).toString();
    }

    private void answer(HttpExchange exchange, boolean poll) throws IOException {
        int code = 200;
        String reply;
        try (InputStream in = exchange.getRequestBody()) {
            String request = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                if (failCode != 0) {
                    code = failCode;
                    reply = failBody;
                } else {
                    reply = handle(poll, request);
                }
            }
        } catch (JSONException e) {
            code = 400;
            reply = "{}";
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
