// Stand-in for the Crashlytics kit: handed to Fabric.with; logException records a caught
// exception in `logged` (for tests); nothing is sent.
package com.crashlytics.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Crashlytics {

    public static final List<Throwable> logged = Collections.synchronizedList(new ArrayList<Throwable>());

    public static void logException(Throwable throwable) {
        logged.add(throwable);
    }
}
