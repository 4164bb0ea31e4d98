/*
 * Turns a message posted to the given looper into a fail answer for the helper's callback, reading
 * payCode, cost and logCode from the helper when the message is handled; messages whose what is
 * not 2 are ignored.
 */
package com.bx.third.wxpay;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports a failed pay (what == 2, the reason in obj) to the helper's callback.
 */
final class PayHandler extends Handler {
	private final WXPayHelper payHelper;

	PayHandler(WXPayHelper helper, Looper looper) {
		super(looper);
		this.payHelper = helper;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 2) {
			Map<String, String> result = new HashMap<String, String>();
			result.put("result", "fail");
			result.put("payType", "wxpay");
			// The answer's price key is filled from the helper's cost field.
			result.put("payCode", this.payHelper.payCode);
			result.put("price", this.payHelper.cost);
			result.put("logCode", this.payHelper.logCode);
			result.put("showMsg", (String) msg.obj);
			this.payHelper.callback.pay(result);
		}
	}
}
