// Stand-in for Google Analytics' hit builders under their obfuscated names: a_2 and d_2 screen
// views, b_3 events (a/b/c = category/action/label), e_2 timings (c category, b variable,
// a(long) value, a(String) label). Each builds the plain map that a tracker records.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class b_2 {

    public static class Hit<T extends Hit<T>> {
        final Map<String, String> hit = new HashMap<>();
        private int products;
        private int promotions;

        @SuppressWarnings("unchecked")
        T put(String key, Object value) {
            hit.put(key, String.valueOf(value));
            return (T) this;
        }

        /** Custom dimension. */
        public T a(int index, String value) { return put("dimension" + index, value); }

        public T a(com.google.android.gms.analytics.a.a_2 product) { return put("product" + (++products), product); }

        /** Product impression in the named list. */
        public T a(com.google.android.gms.analytics.a.a_2 product, String list) {
            return put("impression" + (++products), list + " " + product);
        }

        public T a(com.google.android.gms.analytics.a.b_2 action) { return put("productAction", action); }

        public T a(com.google.android.gms.analytics.a.c_2 promotion) { return put("promotion" + (++promotions), promotion); }

        /** Campaign parameters from a URL or query string. */
        public T d(String campaignUrl) { return put("campaign", campaignUrl); }

        public Map<String, String> a() { return new HashMap<>(hit); }
    }

    public static class a_2 extends Hit<a_2> {
        public a_2() { put("type", "screenview"); }
    }

    public static class d_2 extends Hit<d_2> {
        public d_2() { put("type", "screenview"); }
    }

    public static class b_3 extends Hit<b_3> {
        public b_3() { put("type", "event"); }
        public b_3 a(String category) { return put("category", category); }
        public b_3 b(String action) { return put("action", action); }
        public b_3 c(String label) { return put("label", label); }
    }

    public static class e_2 extends Hit<e_2> {
        public e_2() { put("type", "timing"); }
        public e_2 c(String category) { return put("category", category); }
        public e_2 b(String variable) { return put("variable", variable); }
        public e_2 a(long value) { return put("value", value); }
        public e_2 a(String label) { return put("label", label); }
    }
}
