// Stand-in for Google Analytics' e-commerce product action under its obfuscated name:
// new b_2(action), d list, a(int) checkout step, c option, a(String) transaction id,
// a(double) revenue, b(double) tax, b(String) affiliation. It only keeps the values.
package com.google.android.gms.analytics.a;

import java.util.LinkedHashMap;
import java.util.Map;

public class b_2 {

    private final Map<String, String> values = new LinkedHashMap<>();

    public b_2(String action) {
        values.put("action", action);
    }

    private b_2 put(String key, Object value) {
        values.put(key, String.valueOf(value));
        return this;
    }

    public b_2 d(String list) { return put("list", list); }
    public b_2 a(int step) { return put("step", step); }
    public b_2 c(String option) { return put("option", option); }
    public b_2 a(String transactionId) { return put("transactionId", transactionId); }
    public b_2 a(double revenue) { return put("revenue", revenue); }
    public b_2 b(double tax) { return put("tax", tax); }
    public b_2 b(String affiliation) { return put("affiliation", affiliation); }

    @Override
    public String toString() {
        return values.toString();
    }
}
