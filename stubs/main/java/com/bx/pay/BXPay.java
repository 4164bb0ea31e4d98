// Stand-in for the BX billing SDK (a billing service this machine lacks): it answers unpaid at once,
// result "fail", or "error" when the activity lacks READ_PHONE_STATE, which the real SDK needs.
package com.bx.pay;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import com.bx.pay.backinf.PayCallback;

import java.util.HashMap;
import java.util.Map;

public class BXPay {
    private final Activity activity;
    private Map devPrivate = new HashMap();

    public BXPay(Activity activity) {
        this.activity = activity;
    }

    public void setDevPrivate(Map devPrivate) {
        this.devPrivate = devPrivate;
    }

    public void pay(String payCode, PayCallback callback) {
        boolean phoneState = activity.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED;
        Map<String, String> result = new HashMap<String, String>();
        result.put("result", phoneState ? "fail" : "error");
        result.put("payCode", payCode);
        result.put("logCode", (String) devPrivate.get("orderId"));
        result.put("showMsg", phoneState ? "billing service unavailable" : "READ_PHONE_STATE not granted");
        callback.pay(result);
    }
}
