package com.bx.third.wxpay;

import android.app.ProgressDialog;
import android.os.AsyncTask;

/**
 * Shows the task's progress dialog on the activity's UI thread, unless the order has come back already;
 * onPostExecute dismisses it.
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
				if (task.getStatus() != AsyncTask.Status.FINISHED) {
					task.progressDialog = ProgressDialog.show(task.payHelper.activity, null, "正在获取订单……");
				}
			}
		});
	}
}
