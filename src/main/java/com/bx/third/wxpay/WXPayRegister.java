package com.bx.third.wxpay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bx.pay.WPayApplication;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * Registers the app with WeChat again when WeChat broadcasts ACTION_REFRESH_WXAPP.
 */
public class WXPayRegister extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		WXAPIFactory.createWXAPI(context, null).registerApp(WPayApplication.appId);
	}
}
