package com.bx.third.wxpay;

import android.app.ProgressDialog;

/**
 * Shows the task's progress dialog on the activity's UI thread; onPostExecute dismisses it.
 */
final class ProgressRunnable implements Runnable {
	final UnifiedOrderTask task;

	ProgressRunnable(UnifiedOrderTask task) {
		this.task = task;
	}

	@Override
	public final void run() {
		this.task.payHelper.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				task.progressDialog = ProgressDialog.show(task.payHelper.activity, null, "正在获取订单……");
			}
		});
	}
}
