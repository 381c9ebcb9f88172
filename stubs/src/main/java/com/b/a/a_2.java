// Stand-in for Crashlytics under the obfuscated name the app calls: a(Throwable) logs a caught
// exception. The exceptions are only recorded in `logged` (for tests); nothing is sent.
package com.b.a;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class a_2 {

    public static final List<Throwable> logged = Collections.synchronizedList(new ArrayList<Throwable>());

    public static void a(Throwable throwable) {
        logged.add(throwable);
    }
}
