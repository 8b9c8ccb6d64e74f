// Stand-in for the outside ad SDK (cn.alletia.nga): a rewarded video request; a shown video plays to its end.
package cn.alletia.nga.properties;

import android.app.Activity;

public class NGAVideoProperties extends NGAProperties {
    static final long PLAY_MILLIS = 3000;

    public NGAVideoProperties(Activity activity, String appId, String adId) {
        super(activity, appId, adId, null);
    }

    @Override
    public void showAd() {
        super.showAd();
        post(new Runnable() {
            @Override
            public void run() {
                ((NGAVideoListener) mListener).onCompletedAd();
            }
        }, PLAY_MILLIS);
    }
}
