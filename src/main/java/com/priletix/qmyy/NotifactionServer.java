/*
 * A background service tracks whether this app's process is visible, in the background or not
 * running, and posts reminder notifications while it is not running. A worker thread started in
 * onCreate polls IsActivityActive every sleepTime. Whenever the result differs from
 * mActivityStatus, UpdateGameTime saves a time to preferences and rebuilds mTimerNotifys as four
 * time-ordered reminders. While the process is not found, the loop posts the earliest reminder
 * once its time has passed. The scheduler and the poller both lock the list itself.
 */
package com.priletix.qmyy;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class NotifactionServer extends Service implements Runnable {
    private static final String TAG = "NotifactionServer";
    NotificationManager notificationManager = null;


    /**
     * Loop condition for run(); onDestroy clears it, so the thread stops only after its current
     * sleep ends, up to one sleepTime later. Each instance has its own, so a recreated service
     * does not keep the old thread running.
     */
    volatile boolean bStarted = false;
    /**
     * Poll period of 60000 ms, read on each pass; being static, it is shared by every instance.
     */
    static long sleepTime = 1000 * 60;

    //初始值 -2 表示未知，其余取值见 IsActivityActive
    static int mActivityStatus = -2;
    SharedPreferences mSharedPreferences = null;

    /**
     * Created in onCreate and returned from onBind.
     */
    NotifactionServerBinder mBinder = null;


    /**
     * One scheduled reminder: timer is the wall-clock millisecond time after which it may be
     * posted, and flag is the notification id passed to notify.
     */
    private class TimerNotify {
        public long timer;
        public String ticker;
        public String title;
        public String message;
        public int flag;
    }

    /**
     * Kept in ascending timer order; run only inspects index 0, so entries must be added earliest
     * first.
     */
    List<TimerNotify> mTimerNotifys = new ArrayList<TimerNotify>();


    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "NotifactionServer onCreate");
        bStarted = true;
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mSharedPreferences = this.getSharedPreferences("localEventData", Context.MODE_PRIVATE);
        mBinder = new NotifactionServerBinder();
        // Defaults to -1 when nothing is stored, and that value is written back unchanged by
        // UpdateGameTime below.
        long lastGameTime = mSharedPreferences.getLong("lastGameTime", -1);
        // Reading the status before the thread starts means the first loop pass sees no change and
        // does not reschedule. If the process is not found now, the reminders are built here; for
        // status 0 or 1 the list stays empty until the status next changes.
        mActivityStatus = IsActivityActive();
        if (mActivityStatus == -1) {
            UpdateGameTime(lastGameTime);
        }
        new Thread(this).start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "NotifactionServer onDestroy");
        bStarted = false;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        Log.i(TAG, "NotifactionServer onStartCommand");
        // The system recreates the service after killing it, which runs onCreate again.
        return START_STICKY;
    }

    void SendNotification(String ticker, String title, String message, int flag) {
        Log.i(TAG, "NotifactionServer SendNotification:" + ticker);
        Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
        notificationIntent.setClass(this, Niuyouhui.class);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 10086, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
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
        notificationManager.notify(flag, mNotification);
    }

    /**
     * Persists time but builds the schedule from the current clock, not from time. Clearing first
     * means each call discards reminders not yet posted.
     */
    void UpdateGameTime(long time) {
        Log.i(TAG, "NotifactionServer UpdateGameTime:" + time);
        //切换前台后会被重置cancel
        mSharedPreferences.edit().putLong("lastGameTime", time).commit();

        synchronized (mTimerNotifys) {
            mTimerNotifys.clear();
            Date d = new Date();
            //换算到两天后中午12点
            Calendar ca = Calendar.getInstance();
            ca.setTime(d);
            ca.set(Calendar.MINUTE, 0);
            ca.set(Calendar.SECOND, 0);
            ca.set(Calendar.HOUR_OF_DAY,12);
            // Hour, minute and second are pinned before days are added, so a call at 09:30 on day
            // D gives D+2 at 12:00:00 (milliseconds keep their current value); a call at 23:50
            // also gives D+2 at 12:00.
            ca.add(Calendar.DATE,2);


            TimerNotify timerNotify = new TimerNotify();
            timerNotify.timer = ca.getTimeInMillis();
            timerNotify.ticker = "牛友会消息";
            timerNotify.title = "牛友会";
            timerNotify.message = "您的好友刚在游戏里面拿到了“五小牛，金牛，牛牛”";
            // Distinct flags 20, 21, 70 and 71 keep each reminder as its own notification instead
            // of replacing another.
            timerNotify.flag = 20;
            mTimerNotifys.add(timerNotify);
            // Only the hour changes, so this reminder falls at 20:00 on the same D+2 day.
            ca.set(Calendar.HOUR_OF_DAY,20);

            timerNotify = new TimerNotify();
            timerNotify.timer = ca.getTimeInMillis();
            timerNotify.ticker = "牛友会消息";
            timerNotify.title = "牛友会";
            timerNotify.message = "您的好友刚在游戏里面拿到了“五小牛，金牛，牛牛”";
            timerNotify.flag = 21;
            mTimerNotifys.add(timerNotify);

            d = new Date();
            //换算到七天后中午12点
            ca = Calendar.getInstance();
            ca.setTime(d);
            ca.set(Calendar.MINUTE, 0);
            ca.set(Calendar.SECOND, 0);
            ca.set(Calendar.HOUR_OF_DAY,12);
            // The same steps with 7 days give D+7 at 12:00 and then 20:00, which keeps the list in
            // time order.
            ca.add(Calendar.DATE,7);


            timerNotify = new TimerNotify();
            timerNotify.timer = ca.getTimeInMillis();
            timerNotify.ticker = "牛友会消息";
            timerNotify.title = "牛友会";
            timerNotify.message = "您已经好几天未登入游戏了，群里的小伙伴们都很想您";
            timerNotify.flag = 70;
            mTimerNotifys.add(timerNotify);
            ca.set(Calendar.HOUR_OF_DAY,20);

            timerNotify = new TimerNotify();
            timerNotify.timer = ca.getTimeInMillis();
            timerNotify.ticker = "牛友会消息";
            timerNotify.title = "牛友会";
            timerNotify.message = "您已经好几天未登入游戏了，群里的小伙伴们都很想您";
            timerNotify.flag = 71;
            mTimerNotifys.add(timerNotify);


        }

    }


    @Override
    public void run() {
        while (bStarted) {
            int ret = IsActivityActive();
            // Any transition, including visible to background, reschedules all four reminders from
            // now.
            if (mActivityStatus != ret) {
                mActivityStatus = ret;
                UpdateGameTime(System.currentTimeMillis());
            }
            // Reminders are posted only while no process named after this package is running.
            if (ret == -1) {
                synchronized (mTimerNotifys) {
                    if (mTimerNotifys.size() > 0) {
                        TimerNotify e = mTimerNotifys.get(0);

                        // At most one reminder is posted per pass, so several overdue reminders go
                        // out one per sleepTime.
                        if (System.currentTimeMillis() > e.timer) {
                            mTimerNotifys.remove(0);
                            SendNotification(e.ticker, e.title, e.message, e.flag);
                        }
                    }
                }
            }
            Log.i(TAG, "----------- ret=" + ret + " e count:" + mTimerNotifys.size());
            for (int i = 0; i < mTimerNotifys.size(); i++) {
                TimerNotify f = mTimerNotifys.get(i);
                Log.i(TAG, "----------- notify " + i + ":" + f.timer + (new Date(f.timer)).toString());
            }
            //60s一循环
            try {
                Thread.sleep(sleepTime);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Matches only a process whose name equals the package name exactly.
     */
    public int IsActivityActive() {
//1表示进程在前台或可见
//0表示进程在运行但不可见
//-1表示未找到本应用进程
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runnings = am.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo running : runnings) {
            if (running.processName.equals(getPackageName())) {
                return ((running.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND || running.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE) ? 1 : 0);
            }
        }
        return -1;
    }


    /**
     * Declares no members, so bound clients receive a plain Binder with no methods of its own.
     */
    protected class NotifactionServerBinder extends Binder {
    }
}
