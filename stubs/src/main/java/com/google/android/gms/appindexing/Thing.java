// Stand-in for Play Services App Indexing's Thing: the indexed page (name, description, URL).
package com.google.android.gms.appindexing;

import android.net.Uri;

public final class Thing {

    String name;
    String description;
    Uri url;

    public static final class Builder {
        private final Thing thing = new Thing();

        public Builder setName(String name) { thing.name = name; return this; }
        public Builder setDescription(String description) { thing.description = description; return this; }
        public Builder setUrl(Uri url) { thing.url = url; return this; }
        public Thing build() { return thing; }
    }
}
