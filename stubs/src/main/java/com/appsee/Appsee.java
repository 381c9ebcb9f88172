// Stand-in for the Appsee session-recording SDK: every call is recorded in `calls` (for tests)
// as "<method> <argument>"; nothing is recorded on screen or sent.
package com.appsee;

import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Appsee {

    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    public static void start(String apiKey) {
        calls.add("start " + apiKey);
    }

    public static void startScreen(String screenName) {
        calls.add("startScreen " + screenName);
    }

    public static void addEvent(String eventName) {
        calls.add("addEvent " + eventName);
    }

    public static void markViewAsSensitive(View view) {
        calls.add("markViewAsSensitive " + view.getId());
    }
}
