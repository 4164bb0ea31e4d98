/*
 * Launches the game activity Niuyouhui and drives its WeChat bridge (InitWechat, LoginWechat and
 * the share calls) against the fake WechatApp. It reads back the requests WeChat would receive and
 * answers them through the entry activity. Answers meant for the game are read from the newest
 * Unity log line, which holds the callback as JSON after a fixed prefix. launch clears the cached
 * WechatSDK singleton, so each launch builds one against the fake's current state.
 */
package com.elrofen.niuyouhui.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.priletix.qmyy.Niuyouhui;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import wechat.WechatApp;

@RunWith(RobolectricTestRunner.class)
public class WechatTest {
    static final String APP_ID = "wx0123456789abcdef";
    /**
     * Scene ids from the SDK that nextShare compares against a request's scene.
     */
    static final int SESSION = SendMessageToWX.Req.WXSceneSession, TIMELINE = SendMessageToWX.Req.WXSceneTimeline;
    Niuyouhui game;

    @Before
    public void launch() {
        // Without this, GetInstance would return an SDK object built before WeChat was installed;
        // initReportsWhetherWechatIsThere relaunches after installing for this reason.
        WechatSDK.instance = null;
        Context app = RuntimeEnvironment.getApplication();
        // Started with the package's launch intent, as the launcher would start it.
        game = Robolectric.buildActivity(Niuyouhui.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
    }

    /** The last message the game received, as JSON. */
    public static JSONObject lastGameMessage() throws Exception {
        // Only the newest Unity entry is read, so the callback must be the last thing logged under
        // that tag.
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        String msg = logs.get(logs.size() - 1).msg;
        assertTrue(msg, msg.startsWith("Luaer OnJavaCallback "));
        // For example, "Luaer OnJavaCallback {"func":"f","argv":[0]}" becomes the object
        // {"func":"f","argv":[0]}.
        return new JSONObject(msg.substring("Luaer OnJavaCallback ".length()));
    }

    @Test
    public void initReportsWhetherWechatIsThere() throws Exception {
        // Before init both queries give -1; the first InitWechat without WeChat gives -1, a second
        // gives 0 and leaves HasInstallWechat at 0.
        assertEquals(-1, WechatSDK.GetInstance().HasInstallWechat());
        assertEquals(-1, WechatSDK.GetInstance().IsSupportWechatApi());
        assertEquals(-1, game.InitWechat(APP_ID));
        assertEquals(0, game.InitWechat(APP_ID));
        assertEquals(0, WechatSDK.GetInstance().HasInstallWechat());

        WechatApp.install(Build.SDK_INT);
        launch();
        assertEquals(0, game.InitWechat(APP_ID));
        assertEquals(1, WechatSDK.GetInstance().HasInstallWechat());
        assertEquals(1, WechatSDK.GetInstance().IsSupportWechatApi());
        // One level below the SDK's own is enough to report no API support.
        WechatApp.install(Build.SDK_INT - 1);
        assertEquals(0, WechatSDK.GetInstance().IsSupportWechatApi());
    }

    @Test
    public void loginAnswerReachesTheGame() throws Exception {
        WechatApp.install(Build.SDK_INT);
        // Login sends an auth request with scope snsapi_userinfo and state login; the answer
        // reaches onRequestLoginResult as [errCode, code].
        assertEquals(0, game.LoginWechat(APP_ID));
        SendAuth.Req req = new SendAuth.Req();
        req.fromBundle(WechatApp.nextRequest());
        assertEquals("snsapi_userinfo", req.scope);
        assertEquals("login", req.state);

        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = "auth-code-1";
        resp.state = req.state;
        Activity entry = WechatApp.answer(resp);
        assertTrue(entry.isFinishing());
        JSONObject msg = lastGameMessage();
        assertEquals("onRequestLoginResult", msg.getString("func"));
        assertEquals("[0,\"auth-code-1\"]", msg.getJSONArray("argv").toString());

        resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_AUTH_DENIED;
        WechatApp.answer(resp);
        // A denied answer has no code, so the game gets an empty string beside error code -4.
        assertEquals("[-4,\"\"]", lastGameMessage().getJSONArray("argv").toString());

        WechatApp.uninstall();
        // Without WeChat, LoginWechat returns -4 itself and sends nothing.
        assertEquals(-4, game.LoginWechat(APP_ID));
    }

    /**
     * Decodes the next request as a share and checks its scene and whether it has a non-empty
     * thumbnail; fails if nothing was sent.
     */
    static SendMessageToWX.Req nextShare(int scene, boolean thumb) {
        Bundle extras = WechatApp.nextRequest();
        assertNotNull("nothing reached WeChat", extras);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.fromBundle(extras);
        assertEquals(scene, req.scene);
        assertEquals(thumb, req.message.thumbData != null && req.message.thumbData.length > 0);
        return req;
    }

    @Test
    public void webPageSharesReachTheRightScene() throws Exception {
        String url = "https://example.com/a";
        // WeChat is neither installed nor initialised, so the share sends nothing.
        game.ShareToWechatSession(url, "t", "d");
        assertNull(WechatApp.nextRequest());

        WechatApp.install(Build.SDK_INT);
        game.InitWechat(APP_ID);
        game.ShareToWechatSession(url, "title a", "desc a");
        WXMediaMessage msg = nextShare(SESSION, true).message;
        assertEquals(url, ((WXWebpageObject) msg.mediaObject).webpageUrl);
        assertEquals("title a", msg.title);
        assertEquals("desc a", msg.description);
        // The app icon id and an existing asset path both yield a thumbnail.
        game.ShareToWechatTimeline(url, "t", "d", Niuyouhui.GetAppIconId());
        nextShare(TIMELINE, true);
        game.ShareToWechatTimeline(url, "t", "d", "Share/s2.jpg");
        nextShare(TIMELINE, true);
        // A missing asset still shares the page, only without a thumbnail.
        game.ShareToWechatSession(url, "t", "d", "Share/none.jpg");
        assertEquals(url, ((WXWebpageObject) nextShare(SESSION, false).message.mediaObject).webpageUrl);

        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        WechatApp.answer(resp);
        // A share answer reaches the game as onRequestShareResult with just the error code.
        assertEquals("{\"func\":\"onRequestShareResult\",\"argv\":[-2]}", lastGameMessage().toString());
    }

    @Test
    public void imageSharesSendTheFile() throws Exception {
        File img = new File(game.getFilesDir(), "shot.jpg");
        // A real file copied from an asset, so imagePath points at readable data.
        Files.write(img.toPath(), game.ReadAssertFile("Share/s3.jpg"));
        String path = img.getPath();
        // -1 while WeChat is not ready.
        assertEquals(-1, game.ShareImageToWechatSession(path, "t", "d"));

        WechatApp.install(Build.SDK_INT);
        game.InitWechat(APP_ID);
        assertEquals(0, game.ShareImageToWechatSession(path, "pic", "desc"));
        assertEquals(path, ((WXImageObject) nextShare(SESSION, true).message.mediaObject).imagePath);
        assertEquals(0, game.ShareImageToWechatTimeline(path, "pic", "desc", Niuyouhui.GetAppIconId()));
        nextShare(TIMELINE, true);
        // The thumbnail source may also be the image file's own path.
        assertEquals(0, game.ShareImageToWechatSession(path, "pic", "desc", path));
        nextShare(SESSION, true);
        assertEquals(0, game.ShareImageToWechatTimeline(path, "pic", "desc", "Share/s1.jpg"));
        nextShare(TIMELINE, true);
        // -2 for a missing image file, and no request is sent.
        assertEquals(-2, game.ShareImageToWechatTimeline(path + ".none", "t", "d"));
        assertNull(WechatApp.nextRequest());
    }
}
