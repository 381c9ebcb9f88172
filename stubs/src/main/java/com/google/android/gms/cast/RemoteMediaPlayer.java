// Stand-in for the Cast SDK's remote player: position, duration (ms) and status.
// With no cast device here, none is ever connected.
package com.google.android.gms.cast;

public class RemoteMediaPlayer {

    private long position;
    private long duration;
    private MediaStatus status = new MediaStatus(MediaStatus.PLAYER_STATE_IDLE);

    public long getApproximateStreamPosition() {
        return position;
    }

    public long getStreamDuration() {
        return duration;
    }

    public MediaStatus getMediaStatus() {
        return status;
    }
}
