// Stand-in for Fabric: keeps the kits it is started with (for tests); starts no reporting.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Fabric {

    public static final List<Object> kits = Collections.synchronizedList(new ArrayList<Object>());

    public static void with(Context context, Object... newKits) {
        kits.addAll(Arrays.asList(newKits));
    }
}
