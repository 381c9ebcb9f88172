/*
 * Turns each incoming GCM message into a system notification that opens MainActivity.
 * onMessageReceived reads the message text and the server payload and hands them to
 * showNotification, which builds the tap intent and posts the notification under a fixed id.
 */
package com.jd.jdsports.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.jd.jdsports.MainActivity;
import com.jd.jdsports.womens.R;

public class PushGCMListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        super.onMessageReceived(from, data);

        logDebug("Push received");

        String message = data.getString("message");
        String payload = data.getString("server");

        showNotification(getApplicationContext(), message, payload);

        logDebug("Message: " + message);
    }

    public void showNotification(Context context, String message, String payload) {
        logDebug("postGenericNotification(): " + message);
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("push", true);
        if(payload != null && !payload.isEmpty()) {
            intent.putExtra("payload", payload);
        }
        // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier pending intent and makes a
        // new one, so a tap carries this message's payload rather than an older one.
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        Notification noti = new NotificationCompat.Builder(context)
                .setSmallIcon(getNotificationIcon())
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText(message)
                .setContentIntent(pIntent)
                .setAutoCancel(true).build();
        // With a fixed id, each new push replaces the previous notification instead of adding
        // another.
        int id = 1;
        nm.notify(id, noti);

    }

    private int getNotificationIcon() {
        boolean whiteIcon =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        return whiteIcon ? R.drawable.ic_notification : R.drawable.ic_launcher;
    }

    private void logDebug(String message) {
        Log.d("PushGCMListenerService", message);
    }
}
