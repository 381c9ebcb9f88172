// Stand-in for the Cast SDK's MediaMetadata: a media type and string values (putString puts one,
// getString reads it).
package com.google.android.gms.cast;

import android.os.Bundle;

public class MediaMetadata {

    public static final int MEDIA_TYPE_MOVIE = 1;
    public static final String KEY_TITLE = "title";

    private final int mediaType;
    private final Bundle values = new Bundle();

    public MediaMetadata(int mediaType) {
        this.mediaType = mediaType;
    }

    public void putString(String key, String value) {
        values.putString(key, value);
    }

    public String getString(String key) {
        return values.getString(key);
    }
}
