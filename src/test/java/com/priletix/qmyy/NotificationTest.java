/*
 * Checks the game's notifications: SendNotification replaces by flag, the NiuyouhuiReceiver
 * broadcast posts fixed texts chosen by aid, and the NotifactionServer service plans reminders and
 * posts them only while the game's process is absent. The tests reach the service's mTimerNotifys
 * list through reflection. They lock the list while reading or backdating entries, because the
 * service changes it from its own thread while the test runs.
 */
package com.priletix.qmyy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    final Application app = RuntimeEnvironment.getApplication();
    final ShadowNotificationManager notifications =
            shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    /**
     * Each notification must use the app icon, the given title and text, and open Niuyouhui when
     * tapped.
     */
    void assertPosted(int id, String title, String text) {
        Notification n = notifications.getNotification(id);
        assertEquals(R.drawable.app_icon, n.getSmallIcon().getResId());
        assertEquals(title, n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(text, n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Niuyouhui.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void gameNotificationReplacesOneWithTheSameFlag() {
        Niuyouhui game = Robolectric.buildActivity(Niuyouhui.class).setup().get();
        assertEquals(R.drawable.app_icon, Niuyouhui.GetAppIconId());
        // Two sends with flag 5 leave one notification, holding the second one's text.
        game.SendNotification("tick", "first", "first text", 5);
        game.SendNotification("tick", "second", "second text", 5);
        assertEquals(1, notifications.size());
        assertPosted(5, "second", "second text");
    }

    @Test
    public void reminderBroadcastPostsByAid() {
        // Five broadcasts (aids 2000, 2002, 2004, 7 and one without aid) yield exactly three
        // notifications: 2000 under id 2000, 2002 under 2001 and 2004 under 2003.
        for (int aid : new int[] {2000, 2002, 2004, 7}) {
            app.sendBroadcast(new Intent(app, NiuyouhuiReceiver.class).putExtra("aid", aid));
        }
        app.sendBroadcast(new Intent(app, NiuyouhuiReceiver.class));
        // Broadcasts are delivered only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, notifications.size());
        assertPosted(2000, "牛友会", "This is a test notifaction");
        assertPosted(2001, "牛友会", "您的好友刚在游戏里面拿到了“五小牛，金牛，牛牛”");
        assertPosted(2003, "牛友会", "您已经好几天未登入游戏了，群里的小伙伴们都很想您");
    }

    static Field field(Object entry, String name) throws Exception {
        // getField finds only public fields; setAccessible lets them be used even when the entry's
        // class is not public.
        Field f = entry.getClass().getField(name);
        f.setAccessible(true);
        return f;
    }

    /** The service's schedule as {time, flag} pairs. */
    static List<long[]> schedule(NotifactionServer server) throws Exception {
        List<long[]> out = new ArrayList<>();
        // Locked while copying, so the service thread cannot change the list mid-read.
        synchronized (server.mTimerNotifys) {
            for (Object e : (List<?>) server.mTimerNotifys) {
                out.add(new long[] {field(e, "timer").getLong(e), field(e, "flag").getInt(e)});
            }
        }
        return out;
    }

    static void makeFirstDue(NotifactionServer server) throws Exception {
        synchronized (server.mTimerNotifys) {
            Object head = ((List<?>) server.mTimerNotifys).get(0);
            // Backdated by 1 ms so the service's next pass treats the head entry as due.
            field(head, "timer").setLong(head, System.currentTimeMillis() - 1);
        }
    }

    /** The running processes: the service's own, and the game's when importance is given. */
    static void setGameProcess(Integer importance) {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
        // The service's own :notify process is always listed.
        processes.add(new ActivityManager.RunningAppProcessInfo(pkg + ":notify", 2, null));
        if (importance != null) {
            // The game's main process is added with the given importance; the service posts only
            // while this entry is missing.
            processes.add(new ActivityManager.RunningAppProcessInfo(pkg, 1, null));
            processes.get(1).importance = importance;
        }
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(processes);
    }

    @Test
    public void reminderServiceSchedulesAndPostsWhileTheGameIsGone() throws Exception {
        Niuyouhui game = Robolectric.buildActivity(Niuyouhui.class).setup().get();
        // Launching the game starts the service, and StopNotifactionServer stops it.
        assertEquals(NotifactionServer.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        game.StopNotifactionServer();
        assertEquals(NotifactionServer.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // A small sleepTime makes the service's loop run often during the test.
        NotifactionServer.sleepTime = 5;
        setGameProcess(null);
        ServiceController<NotifactionServer> controller = Robolectric.buildService(NotifactionServer.class).create();
        NotifactionServer server = controller.get();
        try {
            // START_STICKY is returned, and lastGameTime is recorded in localEventData.
            assertEquals(Service.START_STICKY, server.onStartCommand(null, 0, 1));
            assertTrue(app.getSharedPreferences("localEventData", Context.MODE_PRIVATE).contains("lastGameTime"));
            List<long[]> plan = schedule(server);
            assertEquals(4, plan.size());
            // Two days ahead at 12:00 and 20:00, then seven days ahead at the same hours, compared
            // to the second. Run on the 1st, the first entry falls on the 3rd at 12:00:00.000; the
            // flags are 20, 21, 70 and 71.
            int[][] when = {{2, 12}, {2, 20}, {7, 12}, {7, 20}};
            for (int i = 0; i < 4; i++) {
                Calendar expected = Calendar.getInstance();
                expected.add(Calendar.DATE, when[i][0]);
                expected.set(Calendar.HOUR_OF_DAY, when[i][1]);
                expected.set(Calendar.MINUTE, 0);
                expected.set(Calendar.SECOND, 0);
                expected.set(Calendar.MILLISECOND, 0);
                assertEquals(expected.getTimeInMillis() / 1000, plan.get(i)[0] / 1000);
            }
            assertEquals("[20, 21, 70, 71]", Arrays.toString(plan.stream().mapToLong(p -> p[1]).toArray()));

            // Once due, the head fires as flag 20 with the friends text and leaves the plan,
            // leaving three.
            makeFirstDue(server);
            for (int i = 0; i < 500 && notifications.size() == 0; i++) Thread.sleep(10);
            // The extra wait shows that no second notification follows.
            Thread.sleep(100);
            assertEquals(1, notifications.size());
            assertPosted(20, "牛友会", "您的好友刚在游戏里面拿到了“五小牛，金牛，牛牛”");
            assertEquals(3, schedule(server).size());
            app.getSystemService(NotificationManager.class).cancelAll();

            // With the game in the foreground, the plan refills to four and a due entry posts
            // nothing.
            setGameProcess(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
            for (int i = 0; i < 500 && schedule(server).size() < 4; i++) Thread.sleep(10);
            assertEquals(4, schedule(server).size());
            makeFirstDue(server);
            Thread.sleep(100);
            assertEquals(0, notifications.size());

            // After destroy, even with the game gone and an entry due, nothing is posted.
            controller.destroy();
            setGameProcess(null);
            Thread.sleep(100);
            makeFirstDue(server);
            Thread.sleep(100);
            assertEquals(0, notifications.size());
        } finally {
            // Destroyed again here, so a failed assertion does not leave the service looping into
            // later tests; the short sleep gives it time to stop.
            controller.destroy();
            Thread.sleep(50);
        }
    }
}
