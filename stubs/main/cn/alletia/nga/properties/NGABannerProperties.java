// Stand-in for the outside ad SDK (cn.alletia.nga): a banner request, shown in its container.
package cn.alletia.nga.properties;

import android.app.Activity;
import android.view.ViewGroup;

public class NGABannerProperties extends NGAProperties {
    public NGABannerProperties(Activity activity, String appId, String adId, ViewGroup container) {
        super(activity, appId, adId, container);
    }
}
