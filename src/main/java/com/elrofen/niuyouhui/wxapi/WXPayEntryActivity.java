/*
 * Takes the intents WeChat sends back and lets IWXAPI dispatch them to onReq or onResp, finishing
 * the activity after each. A pay answer becomes a copy of WXPayCallback.payInfo with result
 * (success, cancel or fail), payType and showMsg added, handed to WXPayCallback.payCallback. Any
 * other response type only closes the activity.
 */
package com.elrofen.niuyouhui.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.bx.pay.WPayApplication;
import com.bx.third.wxpay.WXPayCallback;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * WeChat answers a payment here; the answer goes to the callback that WXPayHelper's order left in
 * WXPayCallback, with that order's logCode, payCode and price.
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	static String TAG = "WXPayEntryActivity";
	private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(this, WPayApplication.appId);
		// A false return means the SDK found nothing to dispatch, so the activity closes at once.
		boolean result = api.handleIntent(getIntent(), this);
		if (!result) {
			finish();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent in step with the newest intent when this instance is reused.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		finish();
	}

	@Override
	public void onResp(BaseResp baseResp) {
		Log.i(TAG, "收到微信支付返回的消息:" + baseResp.errCode + " " + baseResp.errStr);
		if (baseResp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
			// A copy, so the keys put below never change the shared static payInfo.
			Map result = new HashMap(WXPayCallback.payInfo);
			switch (baseResp.errCode) {
			case BaseResp.ErrCode.ERR_OK:
				result.put("result", "success");
				break;
			case BaseResp.ErrCode.ERR_USER_CANCEL:
				result.put("result", "cancel");
				break;
			default:
				result.put("result", "fail");
			}
			result.put("payType", "wxpay");
			result.put("showMsg", baseResp.errStr);
			WXPayCallback.payCallback.pay(result);
		}
		finish();
	}
}
