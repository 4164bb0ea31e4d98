/*
 * Receives callbacks from the WeChat app and forwards the results to the WechatSDK singleton.
 * Intents from onCreate and onNewIntent go through that singleton's API handleIntent, with this
 * activity as the handler for onReq and onResp. The activity finishes itself in each callback, and
 * in onCreate when the intent is not handled.
 */
package com.elrofen.niuyouhui.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends Activity implements
                         IWXAPIEventHandler{
	
	
	static String TAG ="WXEntryActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	boolean result = WechatSDK.GetInstance().GetApi().handleIntent(getIntent(), this);
    	if (!result) {
			finish();
		}
	}
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
        WechatSDK.GetInstance().GetApi().handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		Log.i(TAG,"收到到微信的消息:"+req);
		finish();

	}

	@Override
	public void onResp(BaseResp baseResp) {
		Log.i(TAG,"收到到微信返回的消息:"+baseResp);
		if(null==baseResp){
			return;
		}
		int code = baseResp.errCode;
		boolean loginResult = true;
		String rsp = "";

		try {
			// A response that is not a SendAuth.Resp fails this cast and goes to OnShareResp. An
			// auth response goes to OnLoginResp, with its code only for ERR_OK and an empty string
			// otherwise.
			SendAuth.Resp authRsp = (SendAuth.Resp) baseResp;
			switch (code) {
			// 返回成功
			case BaseResp.ErrCode.ERR_OK:
				rsp = authRsp.code;
				break;
			}

		} catch (Exception e) {
			loginResult = false;
			e.printStackTrace();
		}
		finish();

		if (!loginResult) {
			WechatSDK.GetInstance().OnShareResp(code);
		} else {
			// 登录
			WechatSDK.GetInstance().OnLoginResp(code,rsp);
		}
	}}
