package com.d.a.request;

import android.os.Looper;

import com.d.a.callback.ResponseListener;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: a loopback HTTP server that answers each path with a fixed status and body, and
 * keeps the last request it got; plus a wait for a listener's reply on the main looper.
 */
public class ReplyServer {
    private final HttpServer server;
    private final Map<String, Object[]> replies = new HashMap<>();
    public volatile String lastMethod, lastBody, lastQuery;

    public ReplyServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            lastMethod = exchange.getRequestMethod();
            lastQuery = exchange.getRequestURI().getQuery();
            lastBody = read(exchange.getRequestBody());
            Object[] reply = replies.get(exchange.getRequestURI().getPath());
            int status = reply == null ? 404 : (Integer) reply[0];
            String body = reply == null ? null : (String) reply[1];
            if (body == null) {
                exchange.sendResponseHeaders(status, -1);
            } else {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(status, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
            exchange.close();
        });
        server.start();
    }

    /** Answers path with status and body (null: no body). */
    public void reply(String path, int status, String body) {
        replies.put(path, new Object[]{status, body});
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toString("UTF-8");
    }

    /** A listener that keeps the reply it gets. */
    public static class Reply implements ResponseListener {
        public volatile ApiResponse response;

        @Override
        public void onResponse(ApiResponse response) {
            this.response = response;
        }
    }

    /** Runs the main looper until done says so (the reply of a background request arrives there). */
    public static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no reply in time");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }
}
