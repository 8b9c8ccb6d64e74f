// Stand-in for the outside ad SDK (cn.alletia.nga): an interstitial request.
package cn.alletia.nga.properties;

import android.app.Activity;
import android.view.ViewGroup;

public class NGAInsertProperties extends NGAProperties {
    public NGAInsertProperties(Activity activity, String appId, String adId, ViewGroup container) {
        super(activity, appId, adId, container);
    }
}
