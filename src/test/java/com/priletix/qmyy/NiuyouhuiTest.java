/*
 * Exercises the game activity's device helpers under Robolectric: the runtime permission flow,
 * sync and async asset reads, vibration, clipboard, SD card path, APK install, timeline picture
 * share, gallery save, the web pay page and Charge. Each test checks what the activity hands to
 * Android through Robolectric shadows (started activities, permission requests, toasts,
 * content-resolver inserts, broadcasts) rather than real system effects. launch drains whatever
 * setup started, so every later getNextStarted call sees only what the test itself caused.
 */
package com.priletix.qmyy;

import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.VIBRATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static com.elrofen.niuyouhui.wxapi.WechatTest.lastGameMessage;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.webkit.WebViewClient;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NiuyouhuiTest {
    final Application app = RuntimeEnvironment.getApplication();
    Niuyouhui game;

    @Before
    public void launch() {
        // The two loops below empty both started-activity queues, plain and for-result, left over
        // from setup.
        game = Robolectric.buildActivity(Niuyouhui.class).setup().get();
        while (shadowOf(app).getNextStartedActivity() != null) ;
        while (shadowOf(game).getNextStartedActivityForResult() != null) ;
    }

    /**
     * Parent directories are made first, so nested paths such as dl/update.apk can be written.
     */
    File write(File f, byte[] data) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        return f;
    }

    @Test
    public void storagePermission() {
        // getRequest stays false until write storage is granted.
        assertFalse(game.getRequest());
        assertFalse(game.CheckPermission(WRITE_EXTERNAL_STORAGE));
        // RequirePermission passes the caller's request code straight through.
        game.RequirePermission(READ_PHONE_STATE, 7);
        assertEquals(7, shadowOf(game).getLastRequestedPermission().requestCode);
        String[] p = {WRITE_EXTERNAL_STORAGE};
        // With a rationale to show, a refusal followed by the dialog's positive button asks again
        // with request code 321.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(p[0], true);
        refuseAndOpen(p);
        assertEquals(321, shadowOf(game).getLastRequestedPermission().requestCode);
        // Without a rationale, the same click instead starts an activity for result with code 123.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(p[0], false);
        refuseAndOpen(p);
        assertEquals(123, shadowOf(game).getNextStartedActivityForResult().requestCode);
        // Coming back from code 123 without the permission shows no toast; once granted, it shows
        // the success toast.
        game.onActivityResult(123, 0, null);
        assertNull(ShadowToast.getTextOfLatestToast());
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        assertTrue(game.getRequest());
        assertTrue(game.CheckPermission(WRITE_EXTERNAL_STORAGE));
        game.onActivityResult(123, 0, null);
        assertEquals("权限获取成功", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Reports request 321 as denied (-1, PERMISSION_DENIED), clicks the dialog's BUTTON_POSITIVE
     * (-1), and idles so the click's follow-up runs.
     */
    void refuseAndOpen(String[] p) {
        game.onRequestPermissionsResult(321, p, new int[] {-1});
        ShadowAlertDialog.getLatestAlertDialog().getButton(-1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void assets() throws Exception {
        // The asset is read straight from the source tree to compare byte for byte.
        byte[] s1 = Files.readAllBytes(Paths.get("src/main/assets/Share/s1.jpg"));
        assertArrayEquals(s1, game.ReadAssertFile("Share/s1.jpg"));
        assertTrue(game.ExistsAssertFile("Share/s1.jpg"));
        assertEquals(s1.length, game.GetAssertFileSize("Share/s1.jpg"));
        // A missing asset gives null, false and -1 rather than an exception.
        assertNull(game.ReadAssertFile("Share/none.jpg"));
        assertFalse(game.ExistsAssertFile("Share/none.jpg"));
        assertEquals(-1, game.GetAssertFileSize("Share/none.jpg"));

        // Async reads finish on their own; the loop polls IsDown for up to about five seconds.
        Niuyouhui.AnsyInputStreamOperation op = game.ReadAssertFileAnsy("Share/s1.jpg", 1000);
        Niuyouhui.AnsyInputStreamOperation missing = game.ReadAssertFileAnsy("Share/none.jpg", 1000);
        for (int i = 0; i < 500 && !(op.IsDown() && missing.IsDown()); i++) Thread.sleep(10);
        assertNull(op.GetError());
        // A finished read reports progress 1 and the full bytes, while the missing one ends with
        // an error.
        assertEquals(1f, op.GetProgress(), 0f);
        assertArrayEquals(s1, op.GetData());
        assertTrue(missing.IsDown());
        assertNotNull(missing.GetError());
    }

    @Test
    public void vibratesOnlyWithPermission() {
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        // Without VIBRATE no pattern is played; once granted, 100, 80, 200 plays once (repeat -1).
        game.StartVibrator();
        assertNull(shadowOf(vibrator).getPattern());
        shadowOf(app).grantPermissions(VIBRATE);
        game.StartVibrator();
        assertArrayEquals(new long[] {100, 80, 200}, shadowOf(vibrator).getPattern());
        assertEquals(-1, shadowOf(vibrator).getRepeat());
    }

    @Test
    public void deviceHelpers() throws Exception {
        ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
        // The one-argument form sets only the text; the two-argument form also sets the clip's
        // label.
        game.CopyToClipboard("invite 1234");
        assertEquals("invite 1234", clipboard.getPrimaryClip().getItemAt(0).getText());
        game.CopyToClipboard("room", "5678");
        ClipData clip = clipboard.getPrimaryClip();
        assertEquals("room", clip.getDescription().getLabel());
        assertEquals("5678", clip.getItemAt(0).getText());

        // The path follows the mount state, with null when unmounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals(Environment.getExternalStorageDirectory().toString(), game.GetSDCardPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertNull(game.GetSDCardPath());

        File apk = write(new File(game.getFilesDir(), "dl/update.apk"), new byte[] {1, 2, 3});
        // A view intent typed as a package archive, pointing at the file and flagged NEW_TASK; a
        // nonexistent file returns false and starts nothing.
        assertTrue(game.InstallNewApk(apk.getPath()));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(Uri.fromFile(apk), install.getData());
        assertTrue((install.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertFalse(game.InstallNewApk(new File(game.getFilesDir(), "none.apk").getPath()));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void sharesPicturesToTheTimeline() throws Exception {
        // The files dir's Share/root.png joins the asset pictures and lands second in the list.
        write(new File(game.getFilesDir(), "Share/root.png"), new byte[] {9, 9});
        assertTrue(game.ShareToWechatTimeline("come and play"));
        Intent share = shadowOf(app).getNextStartedActivity();
        // The share targets WeChat's timeline screen, with the description in the Kdescription
        // extra.
        assertEquals("com.tencent.mm/.ui.tools.ShareToTimeLineUI", share.getComponent().flattenToShortString());
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals("come and play", share.getStringExtra("Kdescription"));
        List<String> names = new ArrayList<>();
        for (Uri uri : share.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM)) {
            names.add(new File(uri.getPath()).getName());
        }
        assertEquals("[s1.jpg, root.png, s2.jpg, s3.jpg, s4.jpg]", names.toString());
        // The asset s4.jpg is copied into the external files dir's Share folder, and that copy is
        // shared.
        assertArrayEquals(game.ReadAssertFile("Share/s4.jpg"),
                Files.readAllBytes(new File(game.getExternalFilesDir(null), "Share/s4.jpg").toPath()));
        // A null description returns false.
        assertFalse(game.ShareToWechatTimeline(null));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void savesPictureOnlyWithPermission() throws Exception {
        File pic = write(new File(game.getFilesDir(), "shot.jpg"), game.ReadAssertFile("Share/s2.jpg"));
        // Without write permission, nothing is inserted or broadcast.
        game.SaveImageToGallery(pic.getPath());
        assertTrue(shadowOf(app.getContentResolver()).getInsertStatements().isEmpty());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        game.SaveImageToGallery(pic.getPath());
        // With it, there is one insert into external images, no delete, and a media-scanner
        // broadcast for the source file.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                shadowOf(app.getContentResolver()).getInsertStatements().get(0).getUri());
        assertTrue(shadowOf(app.getContentResolver()).getDeletedUris().isEmpty());
        Intent scan = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals("file://" + pic.getPath(), scan.getDataString());
    }

    @Test
    public void payPage() {
        // The page opens in m_webView behind a progress dialog.
        game.OpenWebViewByWeChat("https://pay.example.com/order/1");
        assertTrue(game.progressDialog.isShowing());
        assertEquals("https://pay.example.com/order/1", shadowOf(game.m_webView).getLastLoadedUrl());
        WebViewClient client = shadowOf(game.m_webView).getWebViewClient();
        // weixin and alipays links leave the page as an activity for result with code 1, and the
        // WebView reports them handled.
        for (String external : new String[] {"weixin://wap/pay?prepayid=1", "alipays://platformapi/startapp"}) {
            assertTrue(client.shouldOverrideUrlLoading(game.m_webView, external));
            ShadowActivity.IntentForResult sent = shadowOf(game).getNextStartedActivityForResult();
            assertEquals(1, sent.requestCode);
            assertEquals(external, sent.intent.getDataString());
        }
        // An https link loads in the same view and starts nothing.
        assertTrue(client.shouldOverrideUrlLoading(game.m_webView, "https://pay.example.com/next"));
        assertEquals("https://pay.example.com/next", shadowOf(game.m_webView).getLastLoadedUrl());
        assertNull(shadowOf(game).getNextStartedActivityForResult());

        // Returning from code 1 dismisses the dialog; closing destroys the WebView.
        game.onActivityResult(1, 0, null);
        assertFalse(game.progressDialog.isShowing());
        game.CloseWebViewByWeChat();
        assertTrue(shadowOf(game.m_webView).wasDestroyCalled());
    }

    @Test
    public void chargeAnswerReachesTheGame() throws Exception {
        // Without READ_PHONE_STATE the game is told permission.
        game.Charge("order-7", "item-3", "钻石", "1", "6", "uuid-1");
        assertEquals("onChargeCallback", lastGameMessage().getString("func"));
        assertEquals("permission", lastGameMessage().getJSONArray("argv").getString(0));
        shadowOf(app).grantPermissions(READ_PHONE_STATE);
        // With it, a fail answer with six arguments, where index 2 is the item id and index 4 the
        // order id.
        game.Charge("order-8", "item-4", "钻石", "1", "6", "uuid-1");
        JSONArray argv = lastGameMessage().getJSONArray("argv");
        assertEquals("fail", argv.getString(0));
        assertEquals("item-4", argv.getString(2));
        assertEquals("order-8", argv.getString(4));
        assertEquals(6, argv.length());
    }
}
