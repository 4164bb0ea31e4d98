/*
 * Runs WXPayHelper under Robolectric against the fake OrderServer and WechatApp from the wechat
 * test package, and checks the answer maps the PayCallback receives. A pay completes
 * asynchronously, so each test calls startPay and then pumps the main looper until an answer or a
 * WeChat request shows up. The fakes keep static state, which setUp resets before every test.
 */
package com.bx.third.wxpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;

import com.bx.pay.backinf.PayCallback;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.modelpay.PayReq;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import wechat.OrderServer;
import wechat.WechatApp;

@RunWith(RobolectricTestRunner.class)
public class WXPayHelperTest {
    /**
     * The merchant key shared by the helper (apiKey) and the fake server; a test swaps the
     * server's key to make the signatures disagree.
     */
    static final String KEY = "merchant0key0for0the0tests0000001";
    Activity activity;
    final List<Map> answers = new ArrayList<>();
    /**
     * Collects answers in arrival order; pay() takes the oldest.
     */
    final PayCallback callback = answers::add;
    final Map<String, String> params = new HashMap<>();

    @Before
    public void setUp() {
        OrderServer.install();
        // Each test starts with the server up, using the same key, with no canned reply, and with
        // a WechatApp that answers pays with cancel.
        OrderServer.apiKey = KEY;
        OrderServer.down = false;
        OrderServer.reply = null;
        WechatApp.pays = false;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        params.put("appId", "wx0123456789abcdef");
        params.put("apiKey", KEY);
        params.put("partnerId", "1900000109");
        // Sent unchanged as the order's body, as signedOrderGoesToWechatAndItsAnswerComesBack
        // checks.
        params.put("body", "牛友会-钻石");
        params.put("total_fee", "600");
        params.put("notify_url", "https://example.com/notify");
        // logCode becomes out_trade_no, and the fake's prepay id is wx plus it (wxorder42);
        // payCode and cost come back in each answer as payCode and price.
        params.put("logCode", "order42");
        params.put("payCode", "0007");
        params.put("cost", "6.00");
    }

    /**
     * Runs queued main-looper work, checks done, then sleeps 10 ms, because work posted from other
     * threads only reaches the looper over time. The loop gives up after 1000 rounds, at least ten
     * seconds in all.
     */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /**
     * A fresh helper per call; waits for exactly one answer and removes it.
     */
    Map pay() throws InterruptedException {
        new WXPayHelper(activity, params, callback).startPay();
        idleUntil(() -> !answers.isEmpty());
        return answers.remove(0);
    }

    /**
     * Checks every field a fail answer carries; the order fields come from setUp's params.
     */
    void assertFailure(String showMsg, Map answer) {
        assertEquals("fail", answer.get("result"));
        assertEquals("wxpay", answer.get("payType"));
        assertEquals("0007", answer.get("payCode"));
        assertEquals("6.00", answer.get("price"));
        assertEquals("order42", answer.get("logCode"));
        assertEquals(showMsg, answer.get("showMsg"));
    }

    @Test
    public void refusedBeforeTheOrder() throws Exception {
        // WeChat is not installed yet, yet the missing body is what gets reported, so the body
        // check runs before the install check.
        params.remove("body");
        assertFailure("请求失败", pay());

        params.put("body", "钻石");
        assertFailure("本设备未安装微信", pay());

        // An installed WeChat reporting this SDK level is refused as unable to pay.
        WechatApp.install(570425344);
        assertFailure("本设备不支持微信支付", pay());

        WechatApp.install(Build.SDK_INT);
        // sdkType wftsdk goes to the SwiftPass channel, which reports its own message and places
        // no order with the server.
        params.put("sdkType", "wftsdk");
        Map answer = pay();
        assertEquals("fail", answer.get("result"));
        assertEquals("SwiftPass gateway unavailable", answer.get("showMsg"));
        assertNull(OrderServer.lastOrder);
    }

    @Test
    public void signedOrderGoesToWechatAndItsAnswerComesBack() throws Exception {
        WechatApp.install(Build.SDK_INT);
        new WXPayHelper(activity, params, callback).startPay();
        Bundle[] request = new Bundle[1];
        // A non-null request from WechatApp means the PayReq reached WeChat, which is the point to
        // stop waiting.
        idleUntil(() -> (request[0] = WechatApp.nextRequest()) != null);

        assertEquals("order42", OrderServer.lastOrder.get("out_trade_no"));
        assertEquals("牛友会-钻石", OrderServer.lastOrder.get("body"));
        PayReq req = new PayReq();
        req.fromBundle(request[0]);
        assertEquals("wx0123456789abcdef", req.appId);
        assertEquals("1900000109", req.partnerId);
        assertEquals("wxorder42", req.prepayId);
        assertEquals("Sign=WXPay", req.packageValue);
        // The six app-side fields in ascending key order, as the server's signature check receives
        // them.
        Map<String, String> signed = new LinkedHashMap<>();
        signed.put("appid", req.appId);
        signed.put("noncestr", req.nonceStr);
        signed.put("package", req.packageValue);
        signed.put("partnerid", req.partnerId);
        signed.put("prepayid", req.prepayId);
        signed.put("timestamp", req.timeStamp);
        assertTrue(OrderServer.signed(signed, req.sign));
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog either never appeared or was dismissed once the order came back.
        assertTrue(progress == null || !progress.isShowing());
        assertTrue(answers.isEmpty());

        // The response goes through WXPayEntryActivity, which must finish; with pays false the
        // answer is cancel, carrying the order fields from WXPayCallback.payInfo.
        assertTrue(WechatApp.answerPay(request[0]).isFinishing());
        Map answer = answers.remove(0);
        assertEquals("cancel", answer.get("result"));
        assertEquals("wxpay", answer.get("payType"));
        assertEquals("order42", answer.get("logCode"));
        assertEquals("0007", answer.get("payCode"));
        assertEquals("6.00", answer.get("price"));

        WechatApp.pays = true;
        // The same request is answered again, and with pays on the result is success.
        WechatApp.answerPay(request[0]);
        assertEquals("success", answers.remove(0).get("result"));
    }

    @Test
    public void orderServerFailuresReachTheCaller() throws Exception {
        WechatApp.install(Build.SDK_INT);
        OrderServer.apiKey = "another0merchant0key000000000000";
        // A server holding a different key rejects the signature, and its message comes back as
        // showMsg.
        assertFailure("签名错误", pay());
        OrderServer.reply = "<html>502";
        // A reply that is not the expected XML yields the generic pay-failed message.
        assertFailure("支付失败", pay());

        OrderServer.down = true;
        // Cleared first, so the null check below proves no order arrived while the server was
        // down; such a failure carries no showMsg.
        OrderServer.lastOrder = null;
        assertFailure(null, pay());
        assertNull(OrderServer.lastOrder);
        assertNull(WechatApp.nextRequest());
    }
}
