// Stand-in for the Cast SDK's MediaInfo and its Builder.
package com.google.android.gms.cast;

/**
 * build checks nothing here, whereas the Cast SDK's build rejects a missing content type.
 */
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

    public static class Builder {
        private final MediaInfo info;

        public Builder(String contentId) {
            info = new MediaInfo(contentId);
        }

        public Builder setContentType(String contentType) { info.contentType = contentType; return this; }
        public Builder setStreamType(int streamType) { info.streamType = streamType; return this; }
        public Builder setMetadata(MediaMetadata metadata) { info.metadata = metadata; return this; }
        public MediaInfo build() { return info; }
    }
}
