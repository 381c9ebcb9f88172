// Stand-in for Google Analytics' e-commerce product under its obfuscated name: a(String) id,
// b(String) name, c brand, d category, e variant, a(int) position, a(double) price,
// b(int) quantity. It only keeps the values for the hit that carries it.
package com.google.android.gms.analytics.a;

import java.util.LinkedHashMap;
import java.util.Map;

public class a_2 {

    private final Map<String, String> values = new LinkedHashMap<>();

    private a_2 put(String key, Object value) {
        values.put(key, String.valueOf(value));
        return this;
    }

    public a_2 a(String id) { return put("id", id); }
    public a_2 b(String name) { return put("name", name); }
    public a_2 c(String brand) { return put("brand", brand); }
    public a_2 d(String category) { return put("category", category); }
    public a_2 e(String variant) { return put("variant", variant); }
    public a_2 a(int position) { return put("position", position); }
    public a_2 a(double price) { return put("price", price); }
    public a_2 b(int quantity) { return put("quantity", quantity); }

    @Override
    public String toString() {
        return values.toString();
    }
}
