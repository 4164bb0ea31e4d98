// Test-only stand-in for the WeChat app on the phone, which this machine lacks. It installs a package
// "com.tencent.mm" that the OpenSDK accepts (the SDK's own expected signature, read at run time, and an
// API level in its metaData), reads the requests that the SDK sends it, and answers them the way
// WeChat does: through the SDK's own channel, MMessageActV2, to the app's entry activity.
package wechat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public final class WechatApp {
    public static final String PACKAGE = "com.tencent.mm";
    private static final String TOKEN = "com.tencent.mm.openapi.token";

    /** Whether WeChat pays a PayReq; unpaid (-2) unless a test sets it. */
    public static boolean pays = false;

    /** Installs WeChat at the given API level. */
    public static void install(int apiLevel) throws Exception {
        Field sig = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        sig.setAccessible(true);
        PackageInfo pi = new PackageInfo();
        pi.packageName = PACKAGE;
        pi.signatures = new Signature[] {new Signature((String) sig.get(null))};
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = PACKAGE;
        pi.applicationInfo.metaData = new Bundle();
        pi.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", apiLevel);
        // the screen that takes payments; the name is this stand-in's own
        pi.applicationInfo.metaData.putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", PACKAGE + ".PayEntry");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
    }

    public static void uninstall() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage(PACKAGE);
    }

    /** The next request that reached WeChat (the extras of the activity started in it), or null. */
    public static Bundle nextRequest() {
        Intent started;
        while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (started.getComponent() != null && PACKAGE.equals(started.getComponent().getPackageName())) {
                return started.getExtras();
            }
        }
        return null;
    }

    /** Sends WeChat's answer to the app's entry activity for it, and returns that activity, created. */
    public static Activity answer(BaseResp resp) throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", TOKEN);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = app.getPackageName()
                + (resp instanceof PayResp ? ".wxapi.WXPayEntryActivity" : MMessageActV2.DEFAULT_ENTRY_CLASS_NAME);
        args.token = TOKEN;
        args.bundle = bundle;
        MMessageActV2.send(new ContextWrapper(app) {
            @Override
            public String getPackageName() {
                return PACKAGE;
            }
        }, args);
        Intent intent = shadowOf(app).getNextStartedActivity();
        Class<? extends Activity> entry = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(entry, intent).create().get();
    }

    /** Answers a PayReq that reached WeChat: paid (0) when pays is set, else cancelled (-2). */
    public static Activity answerPay(Bundle request) throws Exception {
        PayReq req = new PayReq();
        req.fromBundle(request);
        PayResp resp = new PayResp();
        resp.prepayId = req.prepayId;
        resp.extData = req.extData;
        resp.errCode = pays ? BaseResp.ErrCode.ERR_OK : BaseResp.ErrCode.ERR_USER_CANCEL;
        resp.errStr = pays ? null : "user cancelled";
        return answer(resp);
    }
}
