// Stand-in for Google Analytics' e-commerce promotion under its obfuscated name: a creative,
// b id, c name, d position. It only keeps the values.
package com.google.android.gms.analytics.a;

import java.util.LinkedHashMap;
import java.util.Map;

public class c_2 {

    private final Map<String, String> values = new LinkedHashMap<>();

    private c_2 put(String key, String value) {
        values.put(key, value);
        return this;
    }

    public c_2 a(String creative) { return put("creative", creative); }
    public c_2 b(String id) { return put("id", id); }
    public c_2 c(String name) { return put("name", name); }
    public c_2 d(String position) { return put("position", position); }

    @Override
    public String toString() {
        return values.toString();
    }
}
