package com.elralio.smarthome.support.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.elralio.smarthome.R;
import com.elralio.smarthome.base.MainApplication;

/**
 * Posts the app's local notifications: the app name as title, the message as text, on the given
 * channel; a tap opens the app.
 */
public class NotificationUtil {

    /**
     * @param notifyId  id of the notification; a later one with the same id replaces it
     * @param content   message text
     * @param channelId channel, created on first use (Android 8+)
     */
    public static void show(int notifyId, String content, String channelId) {
        Context context = MainApplication.getApplication();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager.getNotificationChannel(channelId) == null) {
                manager.createNotificationChannel(new NotificationChannel(channelId,
                        context.getString(R.string.notification_channel_push), NotificationManager.IMPORTANCE_HIGH));
            }
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.icon_notification)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(content)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true);
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launchIntent != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, notifyId, launchIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        NotificationManagerCompat.from(context).notify(notifyId, builder.build());
    }
}
