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
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.json.JSONArray;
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
    Niuyouhui game;

    @Before
    public void launch() {
        WechatSDK.instance = null;
        Context app = RuntimeEnvironment.getApplication();
        game = Robolectric.buildActivity(Niuyouhui.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
    }

    /** The last message the game received, as JSON. */
    static JSONObject lastGameMessage() throws Exception {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Unity");
        String msg = logs.get(logs.size() - 1).msg;
        assertTrue(msg, msg.startsWith("Luaer OnJavaCallback "));
        return new JSONObject(msg.substring("Luaer OnJavaCallback ".length()));
    }

    @Test
    public void initReportsWhetherWechatIsThere() throws Exception {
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
        WechatApp.install(Build.SDK_INT - 1);
        assertEquals(0, WechatSDK.GetInstance().IsSupportWechatApi());
    }

    @Test
    public void loginAnswerReachesTheGame() throws Exception {
        WechatApp.install(Build.SDK_INT);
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
        assertEquals("[-4,\"\"]", lastGameMessage().getJSONArray("argv").toString());

        WechatApp.uninstall();
        assertEquals(-4, game.LoginWechat(APP_ID));
    }

    static SendMessageToWX.Req nextShare() {
        Bundle extras = WechatApp.nextRequest();
        assertNotNull("nothing reached WeChat", extras);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.fromBundle(extras);
        return req;
    }

    @Test
    public void webPageSharesReachTheRightScene() throws Exception {
        game.ShareToWechatSession("https://example.com/a", "t", "d");
        assertNull(WechatApp.nextRequest());

        WechatApp.install(Build.SDK_INT);
        game.InitWechat(APP_ID);
        game.ShareToWechatSession("https://example.com/a", "title a", "desc a");
        SendMessageToWX.Req req = nextShare();
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals("https://example.com/a", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertEquals("title a", req.message.title);
        assertEquals("desc a", req.message.description);
        assertTrue(req.message.thumbData.length > 0);

        game.ShareToWechatTimeline("https://example.com/b", "title b", "desc b", Niuyouhui.GetAppIconId());
        req = nextShare();
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertEquals("https://example.com/b", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertTrue(req.message.thumbData.length > 0);

        game.ShareToWechatTimeline("https://example.com/c", "title c", "desc c", "Share/s2.jpg");
        req = nextShare();
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertTrue(req.message.thumbData.length > 0);

        game.ShareToWechatSession("https://example.com/d", "title d", "desc d", "Share/none.jpg");
        req = nextShare();
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals("https://example.com/d", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertNull(req.message.thumbData);

        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_USER_CANCEL;
        WechatApp.answer(resp);
        JSONObject msg = lastGameMessage();
        assertEquals("onRequestShareResult", msg.getString("func"));
        assertEquals(new JSONArray("[-2]").toString(), msg.getJSONArray("argv").toString());
    }

    @Test
    public void imageSharesSendTheFile() throws Exception {
        File img = new File(game.getFilesDir(), "shot.jpg");
        FileOutputStream out = new FileOutputStream(img);
        out.write(game.ReadAssertFile("Share/s3.jpg"));
        out.close();
        assertEquals(-1, game.ShareImageToWechatSession(img.getPath(), "t", "d"));

        WechatApp.install(Build.SDK_INT);
        game.InitWechat(APP_ID);
        assertEquals(0, game.ShareImageToWechatSession(img.getPath(), "pic", "desc"));
        SendMessageToWX.Req req = nextShare();
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals(img.getPath(), ((WXImageObject) req.message.mediaObject).imagePath);
        assertTrue(req.message.thumbData.length > 0);

        assertEquals(0, game.ShareImageToWechatTimeline(img.getPath(), "pic", "desc", Niuyouhui.GetAppIconId()));
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, nextShare().scene);

        assertEquals(0, game.ShareImageToWechatSession(img.getPath(), "pic", "desc", img.getPath()));
        req = nextShare();
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertTrue(req.message.thumbData.length > 0);

        assertEquals(0, game.ShareImageToWechatTimeline(img.getPath(), "pic", "desc", "Share/s1.jpg"));
        req = nextShare();
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertTrue(req.message.thumbData.length > 0);

        assertEquals(-2, game.ShareImageToWechatTimeline(new File(game.getFilesDir(), "none.jpg").getPath(), "t", "d"));
        assertNull(WechatApp.nextRequest());
    }
}
