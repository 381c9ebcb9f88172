// Stand-in for an in-memory image cache of the 360 spin view (origin unknown): it holds nothing
// here, so clearing it frees nothing.
package com.cache.memory;

public final class MemoryCache {

    private MemoryCache() {}

    public static void clear() {
    }
}
