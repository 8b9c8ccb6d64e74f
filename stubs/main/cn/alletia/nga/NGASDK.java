// Stand-in for the outside ad SDK (cn.alletia.nga): no ad service is reached; it answers from its input.
package cn.alletia.nga;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import cn.alletia.nga.properties.NGAProperties;

import java.util.Map;

public class NGASDK {
    public interface InitCallback {
        void success();

        void fail(Throwable throwable);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    NGASDK() {
    }

    /** Answers later on the main looper: an empty "appId" fails. */
    public void init(Activity activity, Map<String, Object> params, final InitCallback callback) {
        final Object appId = params.get("appId");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (appId == null || TextUtils.isEmpty(appId.toString())) {
                    callback.fail(new IllegalArgumentException("appId is empty"));
                } else {
                    callback.success();
                }
            }
        });
    }

    /** Requests the ad: an empty placement id gives onErrorAd, any other request then ready. */
    public void loadAd(NGAProperties properties) {
        properties.load();
    }
}
