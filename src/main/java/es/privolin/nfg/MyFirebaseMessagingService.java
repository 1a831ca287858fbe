/*
 * Turns each incoming push message into a system notification. onMessageReceived reads title, body
 * and action from the data payload, makes sure notification channel "0" exists, and chooses the
 * screen a tap opens from the static WebActivity.logged flag: WebActivity with the action as an
 * extra, or MainActivity otherwise. Both channel helpers register the same channel id "0" that the
 * builder posts to, and they do so only on API 26 and above.
 */
package es.privolin.nfg;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("MyFirebaseMessagingSer", "From: " + remoteMessage.getFrom());

        // Read the values sent in the data payload.
        String message = remoteMessage.getData().get("body");
        String title = remoteMessage.getData().get("title");
        String accion = remoteMessage.getData().get("action");

        Log.d("MyFirebaseMessagingSer", "Notification Message Body: " + message);
        Log.i("MyFirebaseMessagingSer", "Notification Message Title: " + title);
        Log.i("MyFirebaseMessagingSer", "Notification Message Action: " + accion);

        createNotificationChannel();
        Intent intent;

        // The flag is read when the message arrives, and only the logged-in branch carries the
        // action extra, so MainActivity never receives the action.
        if (WebActivity.logged) {
            intent = new Intent(this, WebActivity.class);
            intent.putExtra("action", accion);
            // CLEAR_TOP with SINGLE_TOP reuses a WebActivity already at the top of the task
            // instead of stacking a new copy, so the extra reaches it through onNewIntent.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        } else {
            intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }

        // Request code 0 is shared by every message, so FLAG_UPDATE_CURRENT reuses one pending
        // intent and replaces its extras with those of the newest message.
        PendingIntent pendingIntent = PendingIntent.getActivity(this,0,intent,PendingIntent.FLAG_UPDATE_CURRENT);

        // Channel id "0" must match the id registered by createNotificationChannel and
        // createChannel, because on API 26+ a notification posted to an unregistered channel is
        // not shown.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "0")
                .setSmallIcon(R.drawable.ic_launcher_frf)
                .setContentTitle(title)
                .setContentText(message)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        NotificationManager mNotificationManager =
                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel(mNotificationManager);
        }

        // Notification id 0 is fixed, so each new message replaces the one still on screen instead
        // of adding another.
        mNotificationManager.notify(0, mBuilder.build());
    }

    /**
     * Registers channel "0" through the given manager. Running it after createNotificationChannel
     * still leaves a single channel, because registering an existing id updates that channel
     * instead of adding one.
     */
    private void createChannel(NotificationManager notificationManager) {
        String name = "channel";
        String description = "description";
        int importance = NotificationManager.IMPORTANCE_DEFAULT;

        NotificationChannel mChannel = new NotificationChannel("0", name, importance);

        mChannel.setDescription(description);

        notificationManager.createNotificationChannel(mChannel);
    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is not available before that
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String name = "channel";
            String description = "description";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel channel = new NotificationChannel("0", name, importance);

            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }
}
