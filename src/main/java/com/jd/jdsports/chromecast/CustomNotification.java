/*
 * Builds the cast media notification by overriding a hook that receives the media info, a bitmap
 * and a playing flag. The title comes from the media metadata, the text is the casting-to string
 * formatted with b.i(), and the bitmap becomes the large icon. The notification is ongoing, hides
 * its timestamp and is publicly visible. Two actions are added, and the built result is assigned
 * to the inherited field a.
 */
package com.jd.jdsports.chromecast;

import android.graphics.Bitmap;
import android.support.v7.app.NotificationCompat;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.libraries.cast.companionlibrary.a.a_2;
import com.google.android.libraries.cast.companionlibrary.cast.b.b_2;
import com.google.android.libraries.cast.companionlibrary.cast.b.d_2;
import com.jd.jdsports.womens.R;

public class CustomNotification extends a_2 {

    @Override
    protected void a(MediaInfo mediaInfo, Bitmap bitmap, boolean isPlaying)
            throws com.google.android.libraries.cast.companionlibrary.cast.b.a_2, d_2, b_2 {
        MediaMetadata mediaMetadata = mediaInfo.getMetadata();

        String castingTo = getResources().getString(R.string.ccl_casting_to_device,
                b.i());

        // The chained setters return the parent builder type, so the chain is cast back to the v7
        // builder before addAction is called.
        NotificationCompat.Builder builder = (NotificationCompat.Builder) new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.logo)
                .setContentTitle(
                        mediaMetadata.getString(MediaMetadata.KEY_TITLE))
                .setContentText(castingTo)
                .setContentIntent(a(mediaInfo))
                .setLargeIcon(bitmap).setOngoing(true).setShowWhen(false)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        // Actions appear in the order they are added: the one from c() comes first, then the one
        // built from the media and playing flag.
        builder.addAction(c());
        builder.addAction(a(mediaInfo, isPlaying));
        a = builder.build();
    }

}
