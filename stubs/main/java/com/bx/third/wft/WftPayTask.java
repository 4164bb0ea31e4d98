// Stand-in for BX's channel through the SwiftPass payment gateway (a billing service this machine
// lacks): start answers unpaid by sending the handler a failure, what = 2, as the direct path does.
package com.bx.third.wft;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.bx.pay.backinf.PayCallback;
import com.bx.third.wxpay.PayParams;
import com.tencent.mm.opensdk.openapi.IWXAPI;

public class WftPayTask {
    private final Handler handler;

    public WftPayTask(Activity activity, PayParams params, Handler handler, PayCallback callback) {
        this.handler = handler;
    }

    public void start(IWXAPI api) {
        Message msg = new Message();
        msg.what = 2;
        msg.obj = "SwiftPass gateway unavailable";
        handler.sendMessage(msg);
    }
}
