// Stand-in for the outside ad SDK (cn.alletia.nga): a splash request; the ad shows itself once ready,
// ticks once a second and closes after a few seconds or on a click of the skip view.
package cn.alletia.nga.properties;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public class NGAWelcomeProperties extends NGAProperties {
    static final long SHOW_MILLIS = 3000;

    public NGAWelcomeProperties(Activity activity, String appId, String adId, ViewGroup container) {
        super(activity, appId, adId, container);
    }

    public void setSkipView(View skipView) {
        skipView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeAd();
            }
        });
    }

    @Override
    void ready() {
        super.ready();
        showAd();
    }

    @Override
    public void showAd() {
        super.showAd();
        tick(SHOW_MILLIS);
    }

    private void tick(final long millisUntilFinished) {
        if (millisUntilFinished <= 0) {
            closeAd();
            return;
        }
        ((NGAWelcomeListener) mListener).onTimeTickAd(millisUntilFinished);
        post(new Runnable() {
            @Override
            public void run() {
                tick(millisUntilFinished - 1000);
            }
        }, 1000);
    }
}
