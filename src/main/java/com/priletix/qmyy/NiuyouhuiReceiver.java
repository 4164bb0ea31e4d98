/*
 * Turns an incoming broadcast into a status-bar notification. onReceive reads the integer extra
 * "aid", maps each known value to a fixed message and notification id, and passes them to
 * SendNotification, which posts a notification that opens Niuyouhui when tapped. An unknown or
 * missing id posts nothing and is only logged.
 */
package com.priletix.qmyy;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

public class NiuyouhuiReceiver extends BroadcastReceiver {
    static final String TAG = "NiuyouhuiReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Stays 0 when the extras bundle is absent (the exception is caught) or has no "aid"
        // entry, and 0 matches no case below.
        int id = 0;
        try {
            id = intent.getExtras().getInt("aid");
        } catch (Exception e) {
            e.printStackTrace();
        }
        switch (id) {
            case 2000:
                SendNotification(context, "牛友会消息", "牛友会",
                        "This is a test notifaction", id);
                break;
            // Both ids post under notification id 2001, so a 2002 broadcast replaces a shown 2001
            // notification instead of adding a second; 2003 and 2004 pair up the same way.
            case 2001:
            case 2002:
                SendNotification(context, "牛友会消息", "牛友会",
                        "您的好友刚在游戏里面拿到了“五小牛，金牛，牛牛”", 2001);
                break;
            case 2003:
            case 2004:
                SendNotification(context, "牛友会消息", "牛友会",
                        "您已经好几天未登入游戏了，群里的小伙伴们都很想您", 2003);
                break;
        }
        Log.i(TAG, "onReceive aid:" + id);
    }

    /**
     * ticker appears only in the log line; flag becomes the notification id, so posting again with
     * the same flag replaces the earlier notification.
     */
    void SendNotification(Context context, String ticker, String title, String message, int flag) {
        Log.i(TAG, "NotifactionServer SendNotification:" + ticker);
        Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
        notificationIntent.setClass(context, Niuyouhui.class);
        // The fixed request code 1001 with FLAG_UPDATE_CURRENT makes every notification from this
        // receiver share one PendingIntent.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 1001, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.app_icon)
                .setContentTitle(title)
                .setContentText(message)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(message))
                        // Set the intent that will fire when the user taps the notification
                .setContentIntent(contentIntent)
                .setAutoCancel(true);
        Notification mNotification = mBuilder.build();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(flag, mNotification);
    }
}
