// Stand-in for a Google Analytics tracker under the obfuscated name the app calls:
// a(String) screen name, a(key, value) set, a(Map) send. Every sent hit is recorded in `sent`
// (the tracker's values merged with the hit) for tests to read; nothing is sent anywhere.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class d_2 {

    public static final List<Map<String, String>> sent = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private final Map<String, String> values = new HashMap<>();

    d_2(String trackingId) {
        values.put("trackingId", trackingId);
    }

    public synchronized void a(String screenName) {
        values.put("screen", screenName);
    }

    public synchronized void a(String key, String value) {
        values.put(key, value);
    }

    public synchronized void a(Map<String, String> hit) {
        Map<String, String> merged = new HashMap<>(values);
        merged.putAll(hit);
        sent.add(merged);
    }
}
