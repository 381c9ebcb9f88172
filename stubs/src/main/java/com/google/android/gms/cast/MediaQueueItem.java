// Stand-in for the Cast SDK's MediaQueueItem; only passed to cast callbacks, which never fire
// here.
package com.google.android.gms.cast;

public class MediaQueueItem {
}
