// Stand-in for the Cast SDK's remote player: a() position, b() duration (ms), c() status.
// With no cast device here, none is ever connected.
package com.google.android.gms.cast;

public class RemoteMediaPlayer {

    private long position;
    private long duration;
    private MediaStatus status = new MediaStatus(MediaStatus.PLAYER_STATE_IDLE);

    public long a() {
        return position;
    }

    public long b() {
        return duration;
    }

    public MediaStatus c() {
        return status;
    }
}
