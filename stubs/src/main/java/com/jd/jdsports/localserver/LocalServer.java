/*
 * Local replacement server for the app's commerce, campaign and OAuth APIs (a stand-in for servers
 * that can't be had here). Listens on 127.0.0.1 only. Data comes from the JSON files under
 * resources/localserver/; carts, customers, orders, entries and the rest live in memory and start
 * afresh with each start(). This class routes requests and serves the placeholder images.
 */
package com.jd.jdsports.localserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.jd.jdsports.localserver.Http.Fail;
import com.jd.jdsports.localserver.Http.Req;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public final class LocalServer {

    public static final int DEFAULT_PORT = 18080;

    private static final int[] COLOURS = {0x3F51B5, 0xE91E63, 0x009688, 0xFF9800, 0x795548, 0x607D8B, 0x8BC34A, 0x9C27B0};

    private static HttpServer server;
    private static ExecutorService pool;
    private static String base;
    private static Catalogue catalogue;
    private static Commerce commerce;
    private static Campaign campaign;

    /** A reply that is not JSON: a page, an image, or a redirect. */
    static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        final String location;

        Reply(int status, String type, byte[] body, String location) {
            this.status = status;
            this.type = type;
            this.body = body;
            this.location = location;
        }

        static Reply html(String html) {
            return new Reply(200, "text/html; charset=UTF-8", html.getBytes(StandardCharsets.UTF_8), null);
        }

        static Reply redirect(String url) {
            byte[] body = ("<a href=\"" + url + "\">Continue</a>").getBytes(StandardCharsets.UTF_8);
            return new Reply(302, "text/html; charset=UTF-8", body, url);
        }
    }

    private LocalServer() {
    }

    public static synchronized void start(int port) throws IOException {
        if (server != null) {
            return;
        }
        HttpServer created = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        base = "http://127.0.0.1:" + created.getAddress().getPort();
        catalogue = new Catalogue(base);
        commerce = new Commerce(catalogue, base);
        campaign = new Campaign(catalogue, base);
        pool = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "local-server");
            thread.setDaemon(true);
            return thread;
        });
        created.setExecutor(pool);
        created.createContext("/", LocalServer::handle);
        created.start();
        server = created;
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            pool.shutdownNow();
            server = null;
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            Req r = new Req(exchange, base);
            Object reply;
            if ("images".equals(r.seg(0))) {
                reply = image(r);
            } else {
                synchronized (LocalServer.class) {
                    reply = route(r);
                }
            }
            if (reply instanceof Reply) {
                Reply page = (Reply) reply;
                if (page.location != null) {
                    exchange.getResponseHeaders().set("Location", page.location);
                }
                send(exchange, page.status, page.type, page.body);
            } else {
                send(exchange, r.status, Http.GSON.toJson((JsonElement) reply));
            }
        } catch (Fail f) {
            send(exchange, f.status, Http.GSON.toJson(f.body));
        } catch (RuntimeException e) {
            send(exchange, 500, Http.GSON.toJson(new Fail(500, "Server error: " + e).body));
        }
    }

    private static Object route(Req r) {
        String first = r.seg(0);
        if ("true".equalsIgnoreCase(r.header("X-Describe-Page"))) {
            return catalogue.describe(r);
        }
        if ("stores".equals(first) && r.seg(1) != null) {
            JsonObject store = catalogue.store(r.seg(1));
            String key = r.q("api_key");
            if (key != null && !catalogue.apiKey(key)) {
                throw new Fail(403, "Unknown api_key " + key);
            }
            Object reply = catalogue.route(r, store);
            return reply != null ? reply : commerce.route(r, store);
        } else if ("campaigns".equals(first) && r.seg(1) != null) {
            return campaign.route(r);
        } else if ("oauth2".equals(first) && "token".equals(r.seg(2)) && r.path.size() == 3) {
            return commerce.token(r, catalogue.store(r.seg(1)));
        } else if ("web".equals(first) && r.seg(1) != null) {
            return Reply.html("<html><body>" + Http.s(catalogue.page(r.seg(1)), "content") + "</body></html>");
        }
        throw new Fail(404, "Not found: " + r.exchange.getRequestURI().getPath());
    }

    /** A solid PNG whose colour follows the path; size from the w/h the app's resizing adds. */
    private static Reply image(Req r) {
        int w = Math.max(1, Math.min(600, r.qInt("w", r.qInt("h", 320))));
        int h = Math.max(1, Math.min(600, r.qInt("h", String.join("/", r.path).contains("banner") ? w / 2 : w)));
        int rgb = COLOURS[Math.abs(String.join("/", r.path).hashCode()) % COLOURS.length];
        try {
            byte[] row = new byte[1 + 3 * w];
            for (int x = 0; x < w; x++) {
                row[1 + 3 * x] = (byte) (rgb >> 16);
                row[2 + 3 * x] = (byte) (rgb >> 8);
                row[3 + 3 * x] = (byte) rgb;
            }
            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            try (DeflaterOutputStream deflate = new DeflaterOutputStream(pixels)) {
                for (int y = 0; y < h; y++) {
                    deflate.write(row);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[]{(byte) 137, 'P', 'N', 'G', 13, 10, 26, 10});
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(header);
            data.writeInt(w);
            data.writeInt(h);
            data.write(new byte[]{8, 2, 0, 0, 0});
            chunk(png, "IHDR", header.toByteArray());
            chunk(png, "IDAT", pixels.toByteArray());
            chunk(png, "IEND", new byte[0]);
            return new Reply(200, "image/png", png.toByteArray(), null);
        } catch (IOException e) {
            throw new Fail(500, e.toString());
        }
    }

    private static void chunk(ByteArrayOutputStream png, String type, byte[] content) throws IOException {
        DataOutputStream out = new DataOutputStream(png);
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(content);
        out.writeInt(content.length);
        out.write(name);
        out.write(content);
        out.writeInt((int) crc.getValue());
    }

    static void send(HttpExchange exchange, int status, String json) throws IOException {
        send(exchange, status, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Local server on " + base + " (stores teststore, teststore-ie; Ctrl-C stops it)");
    }
}
