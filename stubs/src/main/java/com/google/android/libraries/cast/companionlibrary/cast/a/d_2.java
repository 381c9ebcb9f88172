// Stand-in for the Cast companion library's video-cast listener base class (obfuscated names as
// the app overrides them: e() status updated, b() disconnected, a(ApplicationMetadata, ...)
// application connected, and the others). With no cast device, nothing calls them here.
package com.google.android.libraries.cast.companionlibrary.cast.a;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.MediaQueueItem;

import java.util.List;

public class d_2 {

    public void a(int errorCode) {
    }

    public void a(int previousState, int currentState) {
    }

    public void a(ApplicationMetadata metadata, String sessionId, boolean wasLaunched) {
    }

    public void a(List<MediaQueueItem> queueItems, MediaQueueItem item, int repeatMode, boolean shuffle) {
    }

    public void b() {
    }

    public void c() {
    }

    public void d() {
    }

    public void e() {
    }

    public void f(int errorCode) {
    }
}
