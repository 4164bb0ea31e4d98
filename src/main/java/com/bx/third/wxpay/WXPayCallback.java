package com.bx.third.wxpay;

import com.bx.pay.backinf.PayCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * Where a pay sent to WeChat waits for its answer: the caller's callback and the order's logCode,
 * payCode and price.
 */
public class WXPayCallback {
	public static PayCallback payCallback;
	public static Map payInfo = new HashMap();
}
