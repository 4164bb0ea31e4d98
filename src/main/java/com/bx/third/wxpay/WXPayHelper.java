/*
 * Drives a WeChat app payment from a parameter map. The constructor copies order and merchant
 * fields out of the map. startPay validates them, creates the IWXAPI and checks that WeChat is
 * installed and recent enough. It then either delegates to WftPayTask when sdkType is "wftsdk" or
 * starts PayStarter on a new thread, which leads to UnifiedOrderTask. The helper is the state
 * those tasks share: they read appId, partnerId and callback, call buildUnifiedOrder, signList and
 * parseXml, and write prepayId back. Failures in startPay and UnifiedOrderTask are posted as what
 * = 2 messages to the handler.
 */
package com.bx.third.wxpay;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.Xml;

import com.bx.pay.WPayApplication;
import com.bx.pay.backinf.PayCallback;
import com.bx.pay.util.ValueChecker;
import com.bx.third.util.HashUtils;
import com.bx.third.wft.WftPayTask;
import com.tencent.mm.opensdk.constants.Build;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.StringReader;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlPullParser;

public final class WXPayHelper {
	Activity activity;
	String cost = "0";
	String payCode = "0001";
	private Map params;

	PayCallback callback;

	IWXAPI api = null;
	/**
	 * Bound to the main looper, so messages sent from the PayStarter thread or the AsyncTask are
	 * processed on the main thread.
	 */
	Handler handler = new PayHandler(this, Looper.getMainLooper());
	private static WXPayRegister register = null;
	private static boolean running = false;

	String logCode;
	String partnerId;
	String prepayId;
	private String apiKey;
	private String notifyUrl;
	private String body;
	String appId;
	private String sdkType;
	private String totalFee;

	/**
	 * Each value is read by key with an unchecked String cast. A missing key leaves its field
	 * null, which also replaces the "0" and "0001" defaults of cost and payCode. A null map throws
	 * at the first get. startPay rejects only the six fields it checks.
	 */
	public WXPayHelper(Activity activity, Map pa, PayCallback callback) {
		this.activity = activity;

		this.params = pa;
		this.callback = callback;

		logCode = (String) this.params.get("logCode");
		this.payCode = (String) this.params.get("payCode");
		this.cost = (String) this.params.get("cost");

		appId = (String) this.params.get("appId");
		this.apiKey = (String) this.params.get("apiKey");

		partnerId = (String) this.params.get("partnerId");
		this.sdkType = (String) this.params.get("sdkType");
		this.body = (String) this.params.get("body");
		this.totalFee = (String) this.params.get("total_fee");
		this.notifyUrl = (String) this.params.get("notify_url");
	}

	public static void init() {
	}

	/**
	 * Builds the request body. The parameters are listed in ascending name order and signed over
	 * that order, then sign is appended last and the list is serialized, e.g.
	 * <xml><appid>…</appid>…<trade_type>APP</trade_type><sign>…</sign></xml>. If anything throws,
	 * it logs and returns null.
	 */
	final String buildUnifiedOrder() {
		String xmlString = null;
		try {
			String nonceStr = createNonceStr();
			List packageParams = new LinkedList();
			packageParams.add(new BasicNameValuePair("appid", this.appId));
			packageParams.add(new BasicNameValuePair("body", this.body));
			packageParams.add(new BasicNameValuePair("mch_id", this.partnerId));
			packageParams.add(new BasicNameValuePair("nonce_str", nonceStr));

			packageParams.add(new BasicNameValuePair("notify_url", this.notifyUrl));

			// logCode is sent as the merchant trade number.
			packageParams.add(new BasicNameValuePair("out_trade_no", logCode));

			packageParams.add(new BasicNameValuePair("spbill_create_ip", "127.0.0.1"));

			packageParams.add(new BasicNameValuePair("total_fee", this.totalFee));
			packageParams.add(new BasicNameValuePair("trade_type", "APP"));

			// Computed before the sign pair is added, so the signature does not cover itself.
			String sign = sign(packageParams);
			if (sign != null) {
				packageParams.add(new BasicNameValuePair("sign", sign));

				xmlString = toXml(packageParams);
			}
		} catch (Exception e) {
			Log.e("wpay-wxpay-sdk", "genProductArgs fail, ex = " + e.getMessage());
		}
		return xmlString;
	}

	/**
	 * Hashes the decimal text of a random integer from 0 to 9999, e.g. "42", with HashUtils.digest
	 * to form the nonce.
	 */
	static String createNonceStr() {
		Random rd = new Random();
		return HashUtils.digest(String.valueOf(rd.nextInt(10000)).getBytes());
	}

	/**
	 * Joins each pair as name=value& in list order, appends key= and apiKey, hashes the text and
	 * upper-cases the result. For example, [(a,1),(b,2)] hashes "a=1&b=2&key=" followed by apiKey.
	 * No sorting happens here, so callers must pass the pairs already ordered. A null value is
	 * appended as the text null.
	 */
	final String signList(List param) {
		StringBuilder buffer = new StringBuilder();
		for (int i = 0; i < param.size(); i++) {
			buffer.append(((NameValuePair) param.get(i)).getName());
			buffer.append('=');
			buffer.append(((NameValuePair) param.get(i)).getValue());
			buffer.append('&');
		}
		buffer.append("key=").append(this.apiKey);

		return HashUtils.digest(buffer.toString().getBytes()).toUpperCase(Locale.CHINA);
	}

	/**
	 * Same algorithm as signList; this one signs the unified-order request.
	 */
	private String sign(List param) {
		StringBuilder buffer = new StringBuilder();
		for (int i = 0; i < param.size(); i++) {
			buffer.append(((NameValuePair) param.get(i)).getName());
			buffer.append('=');
			buffer.append(((NameValuePair) param.get(i)).getValue());
			buffer.append('&');
		}
		buffer.append("key=").append(this.apiKey);

		return HashUtils.digest(buffer.toString().getBytes()).toUpperCase(Locale.CHINA);
	}

	/**
	 * Flat parse: each start tag except the root xml element becomes a key mapped to its text
	 * through nextText, e.g. <xml><return_code>SUCCESS</return_code></xml> gives
	 * {return_code=SUCCESS}. A nested element makes nextText throw, and a repeated tag keeps its
	 * last value. Any exception, including one from a null input, is logged and returns null
	 * instead of a partial map.
	 */
	public static Map parseXml(String xml) {
		Map map = null;
		try {
			map = new HashMap();
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(xml));
			for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				String name;
				switch (event) {
				case XmlPullParser.START_DOCUMENT:

					break;
				case XmlPullParser.START_TAG:
					name = parser.getName();
					if (!("xml".equals(name))) {
						map.put(name, parser.nextText());
					}
					break;
				}
			}
		} catch (Exception e) {
			Log.e("wiipay", e.toString());
			map = null;
		}
		return map;
	}

	/**
	 * Wraps each pair as <name>value</name> inside <xml>…</xml> in list order. The text is then
	 * re-decoded as ISO-8859-1 from default-charset bytes, so each byte becomes one char, e.g. a
	 * character encoded in three bytes becomes three chars. It returns an empty string if that
	 * conversion throws.
	 */
	private static String toXml(List params) {
		StringBuilder buffer = new StringBuilder();
		buffer.append("<xml>");
		for (int i = 0; i < params.size(); i++) {
			buffer.append("<" + ((NameValuePair) params.get(i)).getName() + ">");
			buffer.append(((NameValuePair) params.get(i)).getValue());
			buffer.append("</" + ((NameValuePair) params.get(i)).getName() + ">");
		}
		buffer.append("</xml>");

		String result = "";
		try {
			result = new String(buffer.toString().getBytes(), "ISO8859-1");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Each rejection posts what = 2 with a user-facing message and stops there. The six required
	 * fields are checked before the API is created, so api stays null on that path.
	 */
	public final void startPay() {
		if (ValueChecker.isEmpty(this.appId) || ValueChecker.isEmpty(this.apiKey) || ValueChecker.isEmpty(this.partnerId) || ValueChecker.isEmpty(this.totalFee) || ValueChecker.isEmpty(this.body)
				|| ValueChecker.isEmpty(this.notifyUrl)) {
			Message msg = new Message();
			msg.what = 2;
			msg.obj = "请求失败";
			handler.sendMessage(msg);
		} else {
			// Stored in the static before the install checks, so it is set even when a later check
			// rejects the payment.
			WPayApplication.appId = this.appId;
			this.api = WXAPIFactory.createWXAPI(this.activity, this.appId, false);

			if (!this.api.isWXAppInstalled()) {
				Message msg = new Message();
				msg.what = 2;
				msg.obj = "本设备未安装微信";
				handler.sendMessage(msg);
			} else if (this.api.getWXAppSupportAPI() < Build.PAY_SUPPORTED_SDK_INT) {
				// the installed WeChat is too old to support payment
				Message msg = new Message();
				msg.what = 2;
				msg.obj = "本设备不支持微信支付";
				handler.sendMessage(msg);
			} else if (!ValueChecker.isEmpty(this.sdkType) && "wftsdk".equalsIgnoreCase(this.sdkType)) {
				// PayParams carries the validated fields plus logCode and payCode, which were not
				// checked.
				PayParams payParams = new PayParams();
				payParams.setAppId(this.appId);
				payParams.setBody(this.body);
				payParams.setApiKey(this.apiKey);
				payParams.setLogCode(this.logCode);
				payParams.setNotifyUrl(this.notifyUrl);
				payParams.setTotalFee(this.totalFee);
				payParams.setPartnerId(this.partnerId);
				payParams.setPayCode(this.payCode);

				WftPayTask wftPayTask = new WftPayTask(this.activity, payParams, this.handler, this.callback);
				wftPayTask.start(this.api);
			}else {
				// The PayStarter thread registers the app and then executes UnifiedOrderTask.
				new Thread(new PayStarter(this)).start();
			}
		}
	}
}
