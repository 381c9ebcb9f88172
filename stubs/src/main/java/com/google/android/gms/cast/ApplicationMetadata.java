// Stand-in for the Cast SDK's ApplicationMetadata (the receiver app a session connected to);
// only passed to cast callbacks, which never fire here.
package com.google.android.gms.cast;

public class ApplicationMetadata {
}
