// Stand-in for Play Services' android-app referrer URI (android-app://<package>/...):
// newAndroidAppUri parses it, getPackageName gives the package name.
package com.google.android.gms.appindexing;

import android.net.Uri;

public final class AndroidAppUri {

    private final Uri uri;

    private AndroidAppUri(Uri uri) {
        this.uri = uri;
    }

    public static AndroidAppUri newAndroidAppUri(Uri uri) {
        if (!"android-app".equals(uri.getScheme()) || uri.getHost() == null) {
            throw new IllegalArgumentException("not an android-app URI: " + uri);
        }
        return new AndroidAppUri(uri);
    }

    public String getPackageName() {
        return uri.getHost();
    }
}
