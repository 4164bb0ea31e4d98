/*
 * Asks the WeChat Pay unified-order endpoint for a prepay ID. On success it builds and signs a
 * PayReq and hands it to the WeChat app. doInBackground posts the XML from
 * WXPayHelper.buildUnifiedOrder and parses the reply into a map. onPostExecute either sends the
 * request or posts a failure message with what = 2 to the helper's handler. It writes prepayId
 * back into the shared helper, and it fills the static WXPayCallback callback and payInfo before
 * calling sendReq.
 */
package com.bx.third.wxpay;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Message;

import com.bx.third.util.HttpUtils;
import com.tencent.mm.opensdk.modelpay.PayReq;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;

final class UnifiedOrderTask extends AsyncTask {
	UnifiedOrderTask(WXPayHelper payHelper) {
		this.payHelper = payHelper;
	}

	final WXPayHelper payHelper;
	ProgressDialog progressDialog = null;

	protected final Object doInBackground(Object[] objects) {
		String url = "https://api.mch.weixin.qq.com/pay/unifiedorder";
		byte[] buf = HttpUtils.post(url, this.payHelper.buildUnifiedOrder());
		String content = new String(buf);
		// parseXml yields null on any parse error, and onPostExecute treats that as a failure with
		// the generic message.
		return WXPayHelper.parseXml(content);
	}

	protected final void onCancelled() {
		super.onCancelled();
	}

	protected final void onPostExecute(Object obj) {
		Map result = (Map) obj;
		if (this.progressDialog != null) {
			this.progressDialog.dismiss();
		}
		// A null map (parse failure) and a return_code other than SUCCESS both go to the else
		// branch.
		if (result != null && "SUCCESS".equals(result.get("return_code"))) {
			this.payHelper.prepayId = (String) result.get("prepay_id");

			PayReq req = new PayReq();
			req.appId = this.payHelper.appId;
			req.partnerId = this.payHelper.partnerId;
			req.prepayId = this.payHelper.prepayId;
			req.packageValue = "Sign=WXPay";
			req.nonceStr = WXPayHelper.createNonceStr();
			// Whole seconds since the epoch, e.g. 12,345 ms becomes "12".
			req.timeStamp = String.valueOf(System.currentTimeMillis() / 1000L);

			// The pairs stay in ascending name order because signList joins them exactly in list
			// order, so reordering them changes the signature.
			List signParams = new LinkedList();
			signParams.add(new BasicNameValuePair("appid", req.appId));
			signParams.add(new BasicNameValuePair("noncestr", req.nonceStr));
			signParams.add(new BasicNameValuePair("package", req.packageValue));
			signParams.add(new BasicNameValuePair("partnerid", req.partnerId));
			signParams.add(new BasicNameValuePair("prepayid", req.prepayId));
			signParams.add(new BasicNameValuePair("timestamp", req.timeStamp));

			req.sign = this.payHelper.signList(signParams);
			this.payHelper.api.registerApp(this.payHelper.appId);

			// Set before sendReq, overwriting the callback and the payInfo keys left by any
			// earlier payment.
			WXPayCallback.payCallback = this.payHelper.callback;
			WXPayCallback.payInfo.put("logCode", this.payHelper.logCode);
			WXPayCallback.payInfo.put("payCode", this.payHelper.payCode);
			WXPayCallback.payInfo.put("price", this.payHelper.cost);

			// Only a false return from sendReq is reported here; on true nothing further happens
			// in this method.
			if (!this.payHelper.api.sendReq(req)) {
				Message msg = new Message();
				msg.what = 2;
				msg.obj = "支付失败";
				this.payHelper.handler.sendMessage(msg);
			}
		} else {
			// A reply that parsed but failed shows its own return_msg; a null map gets the fixed
			// failure text.
			String errMsg = result == null ? "支付失败" : (String) result.get("return_msg");
			Message msg = new Message();
			msg.what = 2;
			msg.obj = errMsg;
			this.payHelper.handler.sendMessage(msg);
		}
	}

	/**
	 * Hands this task to ProgressRunnable on a new thread; onPostExecute dismisses progressDialog
	 * only if it is non-null by then.
	 */
	protected final void onPreExecute() {
		new Thread(new ProgressRunnable(this)).start();
	}
}
