// Stand-in for the Cast companion library's video cast manager (obfuscated names as the app
// calls them). There is no cast device here: f() (connected?) is false, the route button is
// hidden, remote calls throw the "no connection" exception b_2, and listeners never fire.
package com.google.android.libraries.cast.companionlibrary.cast;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.libraries.cast.companionlibrary.cast.a.d_2;
import com.google.android.libraries.cast.companionlibrary.cast.b.b_2;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class e_2 {

    private static e_2 instance;

    CastConfiguration config;
    private final List<d_2> consumers = new ArrayList<>();
    private int visibleUiCount;

    private e_2(CastConfiguration config) {
        this.config = config;
    }

    /** Initialise with the app's configuration. */
    public static synchronized e_2 a(Context context, CastConfiguration config) {
        if (instance == null) {
            instance = new e_2(config);
        } else {
            instance.config = config;
        }
        return instance;
    }

    /** The manager (made without a configuration if the application did not initialise it). */
    public static synchronized e_2 z() {
        if (instance == null) {
            instance = new e_2(null);
        }
        return instance;
    }

    /** Connected to a cast device? */
    public boolean f() {
        return false;
    }

    /** Name of the connected device. */
    public String i() {
        return null;
    }

    /** Seek on the remote player. */
    public void i(int positionMs) throws com.google.android.libraries.cast.companionlibrary.cast.b.d_2, b_2 {
        throw new b_2();
    }

    public void a(MediaInfo media, boolean autoPlay, int positionMs, JSONObject customData)
            throws com.google.android.libraries.cast.companionlibrary.cast.b.a_2,
            com.google.android.libraries.cast.companionlibrary.cast.b.d_2, b_2 {
        throw new b_2();
    }

    /** Toggle play / pause on the remote player. */
    public void Q() throws com.google.android.libraries.cast.companionlibrary.cast.b.a_2,
            com.google.android.libraries.cast.companionlibrary.cast.b.d_2, b_2 {
        throw new b_2();
    }

    /** Remote playback state. */
    public int R() {
        return MediaStatus.PLAYER_STATE_IDLE;
    }

    /** Remote media player: none without a device. */
    public RemoteMediaPlayer D() {
        return null;
    }

    public synchronized void a(d_2 consumer) {
        consumers.add(consumer);
    }

    public synchronized void b(d_2 consumer) {
        consumers.remove(consumer);
    }

    /** A cast-aware screen became visible. */
    public synchronized void b() {
        visibleUiCount++;
    }

    /** A cast-aware screen went away. */
    public synchronized void c() {
        visibleUiCount = Math.max(0, visibleUiCount - 1);
    }

    /** The cast route button: hidden, as no device can be found. */
    public MenuItem a(Menu menu, int menuItemId) {
        MenuItem item = menu.findItem(menuItemId);
        if (item != null) {
            item.setVisible(false);
        }
        return item;
    }
}
