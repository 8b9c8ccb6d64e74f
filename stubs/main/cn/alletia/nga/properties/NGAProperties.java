// Stand-in for the outside ad SDK (cn.alletia.nga): one ad request and the ad it becomes.
package cn.alletia.nga.properties;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class NGAProperties implements NGAInsertController, NGABannerController, NGAVideoController {
    static final Handler HANDLER = new Handler(Looper.getMainLooper());

    final Activity mActivity;
    final String mAdId;
    final ViewGroup mContainer;
    NGAdListener mListener;
    private View mAdView;

    NGAProperties(Activity activity, String appId, String adId, ViewGroup container) {
        mActivity = activity;
        mAdId = adId;
        mContainer = container;
    }

    public void setListener(NGAdListener listener) {
        mListener = listener;
    }

    /** Callbacks arrive later on the main looper, as a real SDK's do. */
    void post(Runnable callback, long delayMillis) {
        HANDLER.postDelayed(callback, this, delayMillis);
    }

    /** Called by NGASDK.loadAd. */
    public void load() {
        post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(mAdId)) {
                    mListener.onErrorAd(1, "empty placement id");
                    return;
                }
                mListener.onRequestAd();
                post(new Runnable() {
                    @Override
                    public void run() {
                        ready();
                    }
                }, 0);
            }
        }, 0);
    }

    void ready() {
        mListener.onReadyAd(this);
    }

    /** A plain view in the given container, where there is one, that reports clicks. */
    @Override
    public void showAd() {
        if (mContainer != null && mAdView == null) {
            TextView ad = new TextView(mActivity);
            ad.setText("AD " + mAdId);
            ad.setGravity(Gravity.CENTER);
            ad.setTextColor(Color.WHITE);
            ad.setBackgroundColor(Color.rgb(0x1e, 0x5a, 0xa8));
            ad.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onClickAd();
                }
            });
            mContainer.addView(ad, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mAdView = ad;
        }
        mListener.onShowAd();
    }

    @Override
    public void closeAd() {
        HANDLER.removeCallbacksAndMessages(this);
        if (mAdView != null) {
            mContainer.removeView(mAdView);
            mAdView = null;
        }
        mListener.onCloseAd();
    }

    @Override
    public void cancelAd() {
        HANDLER.removeCallbacksAndMessages(this);
    }
}
