// Stand-in for the Cast SDK's MediaInfo; its builder is a_2 (new a_2(url), a(String) content
// type, a(int) stream type, a(MediaMetadata), a() build).
package com.google.android.gms.cast;

public class MediaInfo {

    public static final int STREAM_TYPE_BUFFERED = 1;

    final String contentId;
    String contentType;
    int streamType;
    MediaMetadata metadata;

    MediaInfo(String contentId) {
        this.contentId = contentId;
    }

    public MediaMetadata getMetadata() {
        return metadata;
    }

    public static class a_2 {
        private final MediaInfo info;

        public a_2(String contentId) {
            info = new MediaInfo(contentId);
        }

        public a_2 a(String contentType) { info.contentType = contentType; return this; }
        public a_2 a(int streamType) { info.streamType = streamType; return this; }
        public a_2 a(MediaMetadata metadata) { info.metadata = metadata; return this; }
        public MediaInfo a() { return info; }
    }
}
