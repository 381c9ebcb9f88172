// Stand-in for Play Services' android-app referrer URI (android-app://<package>/...), under the
// obfuscated name the app calls: a(Uri) parses it, b() gives the package name.
package com.google.android.gms.a;

import android.net.Uri;

public final class b_2 {

    private final Uri uri;

    private b_2(Uri uri) {
        this.uri = uri;
    }

    public static b_2 a(Uri uri) {
        if (!"android-app".equals(uri.getScheme()) || uri.getHost() == null) {
            throw new IllegalArgumentException("not an android-app URI: " + uri);
        }
        return new b_2(uri);
    }

    public String b() {
        return uri.getHost();
    }
}
