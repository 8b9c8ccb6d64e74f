// Stand-in for the WeChat app on the device (com.tencent.mm): installed in Robolectric's package
// manager, it takes the request that the OpenSDK starts it with and replies to the app's
// WXEntryActivity.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;

import cn.alletia.adsdk.demo.wxapi.WXEntryActivity;

import com.tencent.mm.opensdk.modelbase.BaseResp;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public final class WeChatApp {
    public static final String PACKAGE = "com.tencent.mm";

    /** Installs WeChat, signed as the OpenSDK checks, supporting the given OpenSDK level. */
    public static void install(int supportApi) throws ReflectiveOperationException {
        Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm")
                .getDeclaredField("WX_APP_SIGNATURE");
        signature.setAccessible(true);
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.signatures = new Signature[] {new Signature((String) signature.get(null))};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", supportApi);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** Runs the device's main looper until the condition holds, for 10 s at the most. */
    public static boolean runUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return condition.getAsBoolean();
    }

    /** The request the app starts WeChat with next (its extras), or null after 10 s. */
    public static Bundle awaitRequest() throws InterruptedException {
        AtomicReference<Bundle> request = new AtomicReference<>();
        runUntil(() -> request.updateAndGet(r -> r != null ? r : nextRequest()) != null);
        return request.get();
    }

    /** The next request the app started WeChat with (its extras), or null. */
    public static Bundle nextRequest() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && PACKAGE.equals(intent.getComponent().getPackageName())) {
                return intent.getExtras();
            }
        }
        return null;
    }

    /** WeChat's reply, handed to the app's WXEntryActivity as WeChat starts it. */
    public static void reply(BaseResp resp) {
        // WeChat starts WXEntryActivity with an intent that the OpenSDK's handleIntent turns into
        // onResp; this calls onResp directly on an activity created without that intent.
        Robolectric.buildActivity(WXEntryActivity.class).create().get().onResp(resp);
    }
}
