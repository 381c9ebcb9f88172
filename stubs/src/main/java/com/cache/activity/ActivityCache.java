// Stand-in for an image-cache helper of the 360 spin view (origin unknown): it holds nothing
// per activity here, so releasing one frees nothing.
package com.cache.activity;

import android.app.Activity;

public final class ActivityCache {

    private ActivityCache() {}

    public static void release(Activity activity) {
    }
}
