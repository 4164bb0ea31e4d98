/*
 * Launches the app through its package launch intent and checks what the game activity's start
 * leaves behind: the activity registered as Niuyouhui.Instance, a storage permission request with
 * code 321, a usable WeChat API after InitSDK, and a started NotifactionServer service.
 */
package com.priletix.qmyy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;


import com.elrofen.niuyouhui.wxapi.WechatSDK;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherStartsTheGameActivity() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() drives the activity through create, start and resume, so all of its start-up
        // work has run before the assertions.
        Niuyouhui activity = Robolectric.buildActivity(Niuyouhui.class, launch).setup().get();

        assertSame(activity, Niuyouhui.Instance);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(321, request.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        WechatSDK.GetInstance().InitSDK("wx0123456789abcdef");
        assertNotNull(WechatSDK.GetInstance().GetApi());
        // If no service was started, getNextStartedService returns null and this line throws a
        // NullPointerException instead of failing the assertion.
        assertEquals(NotifactionServer.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
