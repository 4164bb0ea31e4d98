/*
 * A holder for an order's fields, each kept as a String and filled by its own setter; nothing is
 * checked or converted, so each value stays exactly as the caller passed it.
 */
package com.bx.third.wxpay;

/**
 * The order that WXPayHelper hands to the SwiftPass channel.
 */
public class PayParams {
	private String appId;
	private String body;
	private String apiKey;
	private String logCode;
	private String notifyUrl;
	private String totalFee;
	private String partnerId;
	private String payCode;

	public void setAppId(String appId) { this.appId = appId; }
	public void setBody(String body) { this.body = body; }
	public void setApiKey(String apiKey) { this.apiKey = apiKey; }
	public void setLogCode(String logCode) { this.logCode = logCode; }
	public void setNotifyUrl(String notifyUrl) { this.notifyUrl = notifyUrl; }
	public void setTotalFee(String totalFee) { this.totalFee = totalFee; }
	public void setPartnerId(String partnerId) { this.partnerId = partnerId; }
	public void setPayCode(String payCode) { this.payCode = payCode; }
}
