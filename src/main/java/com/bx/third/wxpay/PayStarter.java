/*
 * Registers the helper's app ID with the WeChat API, then launches the unified-order task.
 */
package com.bx.third.wxpay;

final class PayStarter implements Runnable {
	final WXPayHelper payHelper;

	PayStarter(WXPayHelper helper) {
		this.payHelper = helper;
	}

	@Override
	public final void run() {
		this.payHelper.api.registerApp(this.payHelper.appId);

		new UnifiedOrderTask(this.payHelper).execute();
	}
}
