package com.brivilor.delivery;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Turns each incoming push message into a notification that opens MainActivity.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService
{

    @Override
    public void b(String s) {
        super.b(s);

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {


        Log.d("MyFirebaseMsgService", "From: " + remoteMessage.e());

        Log.d("MyFirebaseMsgService", "Notification Message Body: " + remoteMessage.g().a());

        showNotification(remoteMessage.g().a());
    }

    /**
     * Request code 0 and notification id 0 are fixed, so each message replaces the previous one.
     * FLAG_ONE_SHOT lets the tap fire once, and CLEAR_TOP reuses an existing MainActivity.
     */
    private void showNotification(String message) {
        Intent i = new Intent(this, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0 /*Request code*/, i, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext());
        notificationBuilder.e(R.mipmap.ic_launcher);
        notificationBuilder.b("Courier");
        notificationBuilder.a(message);
        notificationBuilder.a(true);
        notificationBuilder.a(defaultSoundUri);
        notificationBuilder.a(pendingIntent);

        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.a());
    }
}
