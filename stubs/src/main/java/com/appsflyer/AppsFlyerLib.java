// Stand-in for the AppsFlyer attribution SDK: every call is recorded in `calls` (for tests);
// nothing is sent.
package com.appsflyer;

import android.app.Application;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppsFlyerLib {

    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public void startTracking(Application application, String devKey) {
        calls.add("startTracking " + devKey);
    }

    public void setCustomerUserId(String customerUserId) {
        calls.add("customerUserId " + customerUserId);
    }
}
