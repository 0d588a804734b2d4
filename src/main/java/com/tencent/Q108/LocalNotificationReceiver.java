/*
 * Turns a fired local-notification alarm into a visible notification. It reads the id and message
 * that ML_Android put into the broadcast and builds an intent that brings ML_Android to the front
 * when the notification is tapped. It then posts the notification, first creating a low-importance
 * channel on Android 8.0 and later, where a channel is required.
 */
package com.tencent.Q108;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * BroadCast 广播类，在收到消息包时被调用
 */
public class LocalNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            String channelId = "notification_id";
            // With no extra the id is 0; a later notification with the same id replaces the one
            // shown.
            int ntf_id = intent.getIntExtra("notification_id", 0);// 收到 ntf_id
            String msg = intent.getStringExtra("message");// 收到消息内容

            Intent aIntent = new Intent(context, ML_Android.class);// 启动的activity类
            // Brings an ML_Android already in the task to the front rather than starting a second
            // one on top of it.
            aIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            PendingIntent contentIntent = PendingIntent.getActivity(
                     context, 0,aIntent,
                     PendingIntent.FLAG_UPDATE_CURRENT);
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O) {
                Notification notification = new Notification.Builder(context)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setContentText(msg)
                        .setContentIntent(contentIntent)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setWhen(System.currentTimeMillis())
                        .build();
                nm.notify(ntf_id, notification);// 显示推送消息
            } else {
                NotificationChannel notificationChannel = new NotificationChannel(channelId, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
                // Creating a channel whose id already exists does not add a second one, so this
                // keeps one channel across broadcasts.
                nm.createNotificationChannel(notificationChannel);
                Notification notification = new Notification.Builder(context, channelId)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setContentText(msg)
                        .setContentIntent(contentIntent)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setWhen(System.currentTimeMillis())
                        .build();
                nm.notify(ntf_id, notification);// 显示推送消息
            }
        } catch (Exception e) {
            // Any exception, including one from a missing system service, is logged and no
            // notification is shown.
            Log.d("LocalNotificationReceiver", e.getMessage());
        }
    }
}
