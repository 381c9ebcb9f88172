/*
 * Local replacement server (stand-in for the app's remote APIs): the parsed request, the error that
 * becomes an error reply, and small JSON helpers over Gson shared by the route classes.
 */
package com.jd.jdsports.localserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Http {

    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private Http() {
    }

    /** One request: method, path segments, query (a bare "&android-app-phone" counts as a channel), body. */
    static final class Req {
        final HttpExchange exchange;
        final String method;
        final List<String> path;
        final Map<String, String> query = new LinkedHashMap<>();
        final byte[] body;
        final String base;
        int status = 200;

        Req(HttpExchange exchange, String base) throws IOException {
            this.exchange = exchange;
            this.base = base;
            method = exchange.getRequestMethod();
            path = new ArrayList<>();
            for (String part : exchange.getRequestURI().getRawPath().split("/")) {
                if (!part.isEmpty()) {
                    path.add(decode(part.replace("+", "%2B")));
                }
            }
            String raw = exchange.getRequestURI().getRawQuery();
            // products/category/x?from=0&max=24keywords=y: the client joins these without "&"
            parseForm(raw == null ? "" : raw.replaceAll("(^|&)max=(\\d+)(?=[A-Za-z])", "$1max=$2&"), query);
            for (String key : new ArrayList<>(query.keySet())) {
                if (key.startsWith("android-app-") && query.get(key).isEmpty() && !query.containsKey("channel")) {
                    query.put("channel", key);
                }
            }
            body = readAll(exchange.getRequestBody());
        }

        String seg(int i) {
            return i < path.size() ? path.get(i) : null;
        }

        String q(String key) {
            String v = query.get(key);
            return v == null || v.isEmpty() ? null : v;
        }

        int qInt(String key, int fallback) {
            String v = q(key);
            try {
                return v == null ? fallback : Integer.parseInt(v);
            } catch (NumberFormatException e) {
                throw new Fail(400, "Bad number for " + key + ": " + v);
            }
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        JsonObject json() {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (text.isEmpty()) {
                return new JsonObject();
            }
            try {
                JsonElement e = new JsonParser().parse(text);
                if (e.isJsonObject()) {
                    return e.getAsJsonObject();
                }
            } catch (RuntimeException ignored) {
                // reported below
            }
            throw new Fail(400, "The request body is not a JSON object");
        }

        Map<String, String> form() {
            Map<String, String> form = new LinkedHashMap<>();
            parseForm(new String(body, StandardCharsets.UTF_8), form);
            return form;
        }

        boolean is(String m) {
            return method.equalsIgnoreCase(m);
        }
    }

    /** An error reply: {"error":{"message":…},"message":…}, with the given status and extra fields. */
    static final class Fail extends RuntimeException {
        final int status;
        final JsonObject body;

        Fail(int status, String message) {
            this(status, message, null);
        }

        Fail(int status, String message, JsonObject with) {
            super(message);
            this.status = status;
            body = with == null ? new JsonObject() : with.deepCopy();
            body.add("error", o("message", message, "code", status));
            body.addProperty("message", message);
        }
    }

    static void parseForm(String raw, Map<String, String> into) {
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            into.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** A data file from the jar, with "${base}" replaced by this server's address. */
    static JsonObject load(String name, String base) {
        try (InputStream in = Http.class.getResourceAsStream("/localserver/" + name)) {
            String text = new String(readAll(in), StandardCharsets.UTF_8).replace("${base}", base);
            return new JsonParser().parse(text).getAsJsonObject();
        } catch (IOException | NullPointerException e) {
            throw new IllegalStateException("Missing data file localserver/" + name, e);
        }
    }

    // ---- building

    static JsonElement el(Object v) {
        if (v == null) {
            return JsonNull.INSTANCE;
        } else if (v instanceof JsonElement) {
            return (JsonElement) v;
        } else if (v instanceof Number) {
            return new JsonPrimitive((Number) v);
        } else if (v instanceof Boolean) {
            return new JsonPrimitive((Boolean) v);
        }
        return new JsonPrimitive(v.toString());
    }

    static JsonObject o(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            o.add((String) kv[i], el(kv[i + 1]));
        }
        return o;
    }

    static JsonArray a(Iterable<?> items) {
        JsonArray a = new JsonArray();
        for (Object item : items) {
            a.add(el(item));
        }
        return a;
    }

    static JsonArray a(Object... items) {
        return a(Arrays.asList(items));
    }

    static String amount(double v) {
        return String.format(Locale.ROOT, "%.2f", Math.round(v * 100) / 100.0);
    }

    static JsonObject money(double v, String currency) {
        return o("amount", amount(v), "currency", currency);
    }

    /** An image object as the app's resizing code reads it: an href template plus size names. */
    static JsonObject image(String url) {
        return o("resizingService", o("href", url + (url.contains("?") ? "" : "?v=1") + "{&ext*}",
                "properties", o("width", "ext/w", "height", "ext/h")));
    }

    // ---- reading

    static String s(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static String s(JsonObject o, String key, String fallback) {
        String v = s(o, key);
        return v == null ? fallback : v;
    }

    static double d(JsonObject o, String key) {
        String v = s(o, key);
        try {
            return v == null ? 0 : Double.parseDouble(v);
        } catch (NumberFormatException e) {
            throw new Fail(400, "Bad number for " + key + ": " + v);
        }
    }

    static int i(JsonObject o, String key) {
        return (int) d(o, key);
    }

    static boolean b(JsonObject o, String key) {
        String v = s(o, key);
        return "true".equalsIgnoreCase(v);
    }

    static JsonObject ob(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    static JsonArray arr(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    static List<JsonObject> objs(JsonObject o, String key) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonElement e : arr(o, key)) {
            if (e.isJsonObject()) {
                list.add(e.getAsJsonObject());
            }
        }
        return list;
    }

    static String need(JsonObject o, String key) {
        String v = s(o, key);
        if (v == null || v.trim().isEmpty()) {
            throw new Fail(400, key + " is required");
        }
        return v.trim();
    }
}
