// Stand-in for the Cast companion library's cast notification service (obfuscated names as the
// app's subclass uses them): a(MediaInfo, Bitmap, boolean) builds the notification into field a;
// b is the cast manager; a(MediaInfo) the content intent; c() the disconnect action;
// a(MediaInfo, boolean) the play/pause action. With no cast device it is never started here.
package com.google.android.libraries.cast.companionlibrary.a;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.libraries.cast.companionlibrary.cast.b.b_2;
import com.google.android.libraries.cast.companionlibrary.cast.b.d_2;
import com.google.android.libraries.cast.companionlibrary.cast.e_2;

public class a_2 extends Service {

    protected Notification a;
    protected e_2 b = e_2.z();

    protected void a(MediaInfo info, Bitmap bitmap, boolean isPlaying)
            throws com.google.android.libraries.cast.companionlibrary.cast.b.a_2, d_2, b_2 {
    }

    protected PendingIntent a(MediaInfo info) {
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        return PendingIntent.getActivity(this, 0, intent != null ? intent : new Intent(),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    protected NotificationCompat.Action c() {
        return new NotificationCompat.Action(0, "Disconnect", serviceIntent("disconnect", 1));
    }

    protected NotificationCompat.Action a(MediaInfo info, boolean isPlaying) {
        return new NotificationCompat.Action(0, isPlaying ? "Pause" : "Play", serviceIntent("toggle", 2));
    }

    private PendingIntent serviceIntent(String action, int requestCode) {
        return PendingIntent.getService(this, requestCode, new Intent(this, getClass()).setAction(action),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
