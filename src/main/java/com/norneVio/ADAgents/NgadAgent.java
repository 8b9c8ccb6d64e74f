/*
 * Adapts one ad SDK to the BaseADAgent interface for interstitial, video, banner and splash ads.
 * loadAdSource starts SDK initialisation with the app id. Interstitial and video loads made before
 * init succeeds wait in loadParams and are issued once it does. Each loaded interstitial or video
 * controller is stored by its ADParam id until its close or error callback removes it, and open or
 * close calls act only on a stored controller. Banners reuse one shared listener and one
 * window-level container, and splash display is handed to WelcomeActivity.
 */
package com.norneVio.ADAgents;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewManager;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import cn.alletia.nga.NGASDK;
import cn.alletia.nga.NGASDKFactory;
import cn.alletia.nga.properties.NGABannerController;
import cn.alletia.nga.properties.NGABannerListener;
import cn.alletia.nga.properties.NGABannerProperties;
import cn.alletia.nga.properties.NGAInsertController;
import cn.alletia.nga.properties.NGAInsertListener;
import cn.alletia.nga.properties.NGAInsertProperties;
import cn.alletia.nga.properties.NGAVideoController;
import cn.alletia.nga.properties.NGAVideoListener;
import cn.alletia.nga.properties.NGAVideoProperties;
import cn.alletia.nga.properties.NGAdController;

import com.norneVio.ADParam;
import com.norneVio.ADSourceParam;
import com.norneVio.BaseADAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NgadAgent extends BaseADAgent {
    static final String TAG = "NgadAgent";
    public static final String AGENTNAME ="Ngad";

    /**
     * Interstitial and video requests made before init succeeds wait here. Init success issues
     * them in order; init failure marks every entry failed. Both paths then clear the list.
     */
    ArrayList<ADParam> loadParams = new ArrayList<ADParam>();

    String mAppid;
    /**
     * Keyed by ADParam id. An entry is added on onReadyAd and removed on onCloseAd or onErrorAd,
     * so open and close find a controller only between ready and close.
     */
    private HashMap<Integer, NGAInsertController> mInterstitialAdMap = new HashMap<>();

    /******用于banner******/
    private RelativeLayout mBannerView;
    /**
     * Assigned only in openBanner, in the same call that first sets mBannerView, so it is non-null
     * whenever the removal in openBanner runs.
     */
    private ViewManager mWindowManager;
    /**
     * Set by the banner listener's onReadyAd and cleared by its onCloseAd; _closeBanner does
     * nothing while it is null.
     */
    private NGABannerController mBannerController;
    private NGABannerProperties mBannerProperties;
    /**
     * A single listener instance serves every banner load; openBanner rebinds it to the newest
     * param each time.
     */
    ParamNGABannerListener mBannerAdListener = new ParamNGABannerListener();
    private NGAVideoProperties mVideoProperties;

    /******用于视频******/
    private HashMap<Integer, NGAVideoController> mVideoAdMap = new HashMap<>();

    @Override
    public String getAgentName() {
        return AGENTNAME;
    }

    @Override
    public boolean init(Activity act){
        super.init(act);

        return true;
    }

    @Override
    public void loadAdSource(ADSourceParam adSourceParam){
        // Every properties object built later reads mAppid, so this must run before any request is
        // actually issued.
        mAppid = adSourceParam.getAppId();

        NGASDK instance = NGASDKFactory.getNGASDK();
        //准备参数集
        Map<String, Object> ngaInitParams = new HashMap<>();
        ngaInitParams.put("appId", mAppid);
        // Init completes asynchronously; until one of these callbacks runs, loads are queued
        // rather than sent.
        instance.init(mActivity, ngaInitParams, new NGASDK.InitCallback() {
            @Override
            public void success() {
                // Called before the queue is drained, ahead of any queued request being issued.
                onInitFinish();
                // 处理初始化完成前排队的加载请求
                for(int i=0; i<loadParams.size(); ++i) {
                    ADParam param = loadParams.get(i);
                    String type = param.getType();
                    // Only these two types are issued. Anything else is dropped by the clear below
                    // without a status; for example a queue of plaque A, banner B and video C
                    // loads A and C, and B is discarded.
                    if(type.equals("plaque")) {
                        _loadIntersitial(param);
                    }else if(type.equals("video")){
                        _loadVideo(param);
                    }
                }
                loadParams.clear();
            }

            @Override
            public void fail(Throwable throwable) {
                throwable.printStackTrace();
                for(int i=0; i<loadParams.size(); ++i) {
                    // Every queued param is marked failed, whatever its type.
                    loadParams.get(i).setStatusLoadFail();
                }
                loadParams.clear();
            }
        });
    }

    @Override
    public void loadSplash(ADParam param) {
        // No request is made here; the splash ad is requested by WelcomeActivity once it opens.
        param.setStatusLoadSuccess();
    }
    @Override
    public void openSplash(ADParam param) {
        // The extra keys must match the ones WelcomeActivity.onCreate reads.
        Intent it = new Intent(mActivity, WelcomeActivity.class);
        it.putExtra("adPlaceId", param.getCode());
        it.putExtra("appId", mAppid);
        mActivity.startActivity(it);
    }


    /**
     * A new instance is created for each interstitial load and bound to its param. Each callback
     * acts only when the param is non-null.
     */
    class ParamNGAInsertListener implements NGAInsertListener{
        ADParam mAdParam;
        void setParam(ADParam adparam){
            mAdParam = adparam;
        }

        @Override
        public void onShowAd() {
            Log.d(TAG, "Insert:onShowAd");
            if(mAdParam!= null) {
                mAdParam.openSuccess();
            }
        }

        @Override
        public void onClickAd() {
            if(mAdParam!= null) {
                mAdParam.onClicked();
            }
        }

        @Override
        public void onCloseAd() {
            Log.d(TAG, "Insert:onCloseAd");
            if(mAdParam!= null) {
                // The controller is dropped before the closed status is set, so a later
                // openIntersitial for this id finds nothing.
                mInterstitialAdMap.remove(mAdParam.getId());
                mAdParam.setStatusClosed();
            }
        }

        @Override
        public void onErrorAd(int code, String message) {
            Log.d(TAG, "Insert:onErrorAd:code="+code+",message="+message);
            if(mAdParam!= null) {
                mAdParam.setStatusLoadFail();
                mInterstitialAdMap.remove(mAdParam.getId());
            }
        }

        @Override
        public void onRequestAd() {
            Log.d(TAG, "Insert:onRequestAd");
        }

        @Override
        public <T extends NGAdController> void onReadyAd(T controller) {
            Log.d(TAG, "Insert:onReadyAd");
            if(mAdParam!= null) {
                // The stored controller is what openIntersitial and closeIntersitial look up by
                // the param's id.
                mInterstitialAdMap.put(mAdParam.getId(), (NGAInsertController) controller);
                mAdParam.setStatusLoadSuccess();
            }
        }
    }
    @Override
    public void loadIntersitial(ADParam param){
        // Before init the request is only queued; the param gets no status until init ends.
        if(IsInited()){
            _loadIntersitial(param);
        }else {
            loadParams.add(param);
        }
    }

    private void _loadIntersitial(ADParam param){
        String adid = param.getCode();
        NGAInsertProperties insertProperties = new NGAInsertProperties(mActivity,
                mAppid, adid, null);
        ParamNGAInsertListener listener = new ParamNGAInsertListener();
        listener.setParam(param);
        insertProperties.setListener(listener);
        NGASDKFactory.getNGASDK().loadAd(insertProperties);
    }

    @Override
    public void openIntersitial(ADParam param){
        // Calling this before ready, or after close or error, does nothing and leaves the param's
        // status unchanged.
        NGAInsertController controller = mInterstitialAdMap.get(param.getId());
        if (controller != null) {
            controller.showAd();
        }
    }

    @Override
    public void closeIntersitial(ADParam param){
        NGAInsertController controller = mInterstitialAdMap.get(param.getId());
        if (controller != null) {
            // The controller is cancelled first and then closed; its map entry stays until
            // onCloseAd removes it.
            controller.cancelAd();
            controller.closeAd();
        }
    }


    @Override
    public void loadBanner(ADParam param){
        // Reports loaded without a request; the banner is actually requested in openBanner.
        param.setStatusLoadSuccess();
    }

    @Override
    public void openBanner(ADParam param){
        // A container window left from an earlier open is detached first, so at most one banner
        // window is attached at a time.
        if( mBannerView!= null && mBannerView.getParent()!=null ){
            mWindowManager.removeView(mBannerView);
        }

        mBannerView = new RelativeLayout(this.mActivity);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        //设置大小 自适应
        layoutParams.width  = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        //设置底部居中
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        // Not focusable, so key input keeps going to the activity's window beneath the banner.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        mWindowManager = (WindowManager) this.mActivity.getSystemService(Context.WINDOW_SERVICE);
        // The container is attached before the load because the properties take it as the view
        // that receives the ad.
        mWindowManager.addView(mBannerView,layoutParams);

        String adid = param.getCode();
        mBannerProperties = new NGABannerProperties(mActivity, mAppid, adid, mBannerView);
        mBannerProperties.setListener(mBannerAdListener);
        // Rebinding the shared listener means callbacks from any earlier banner load still pending
        // also report to this param.
        mBannerAdListener.setParam(param);
        NGASDKFactory.getNGASDK().loadAd(mBannerProperties);
    }

    @Override
    public void closeBanner(ADParam param) {
        _closeBanner();
        if(param!= null) {
            param.setStatusClosed();
        }
    }

    private void _closeBanner(){
        // Acts only between ready and close. The container window stays attached and only hidden;
        // the next openBanner removes it.
        if (mBannerController != null) {
            mBannerController.closeAd();
            mBannerView.setVisibility(View.GONE);
        }
    }

    @Override
    public void loadVideo(ADParam param){
        // Uses the same queueing as loadIntersitial before init completes.
        if(IsInited()){
            _loadVideo(param);
        }else {
            loadParams.add(param);
        }
    }

    private void _loadVideo(ADParam param) {
        String adid = param.getCode();
        NGAVideoProperties videoProperties = new NGAVideoProperties(mActivity, mAppid,adid);
        // Each video load gets its own listener bound to its param.
        ParamNGAVideoListener listener = new ParamNGAVideoListener();
        listener.setParam(param);
        videoProperties.setListener(listener);
        NGASDKFactory.getNGASDK().loadAd(videoProperties);
    }


    @Override
    public void openVideo(ADParam param){
        NGAVideoController controller  = mVideoAdMap.get(param.getId());
        if (controller != null) {
            controller.showAd();
        }
    }

    @Override
    public void closeVideo(ADParam param){
        NGAVideoController controller = mVideoAdMap.get(param.getId());
        if (controller != null) {
            // Only the controller is closed here; the map entry is removed by the listener's
            // onCloseAd.
            controller.closeAd();
        }
    }

    /**
     * Binds one video load to its param. openSuccess is reported on onCompletedAd, after playback
     * finishes, rather than on onShowAd. onCloseAd removes the controller but sets no status on
     * the param.
     */
    class ParamNGAVideoListener implements NGAVideoListener {
        ADParam mAdParam;
        void setParam(ADParam adparam){
            mAdParam = adparam;
        }

        @Override
        public void onShowAd() {
            Log.d(TAG, "Video:onShowAd");
        }

        @Override
        public void onClickAd() {
            Log.d(TAG, "Video:onClickAd");
            if(mAdParam!= null) {
                mAdParam.onClicked();
            }
        }

        @Override
        public void onCloseAd() {
            Log.d(TAG, "Video:onCloseAd");
            if(mAdParam!= null) {
                mVideoAdMap.remove( mAdParam.getId());
            }
        }

        @Override
        public void onErrorAd(int code, String message) {
            Log.d(TAG, "Video:onErrorAd:code="+code+",message="+message);
            if(mAdParam!= null) {
                mAdParam.setStatusLoadFail();
                mVideoAdMap.remove(mAdParam.getId());
            }
        }

        @Override
        public void onRequestAd() {
            Log.d(TAG, "Video:onRequestAd");
        }

        @Override
        public <T extends NGAdController> void onReadyAd(T controller) {
            Log.d(TAG, "Video:onReadyAd");
            if(mAdParam!= null) {
                mAdParam.setStatusLoadSuccess();
                // The map entry lets openVideo and closeVideo find this controller by the param's
                // id.
                mVideoAdMap.put(mAdParam.getId(), (NGAVideoController)controller);
            }
        }

        @Override
        public void onCompletedAd() {
            Log.d(TAG, "Video:onCompletedAd");
            if(mAdParam!= null) {
                mAdParam.openSuccess();
            }
        }
    }

    /**
     * Offer walls are not supported, and the param's status is left as it was.
     */
    @Override
    public void loadOfferWall(ADParam param){

    }

    @Override
    public void openOfferWall(ADParam param){

    }

    /**
     * Shows the banner as soon as it is ready. Status calls are skipped while no param has been
     * bound, but the controller is still kept.
     */
    class ParamNGABannerListener implements NGABannerListener {
        ADParam mAdParam;
        void setParam(ADParam adparam){
            mAdParam = adparam;
        }

        @Override
        public void onRequestAd() {
            Log.d(TAG, "Banner:onRequestAd");
        }

        @Override
        public <T extends NGAdController> void onReadyAd(T controller) {
            Log.d(TAG, "Banner:onReadyAd");
            if(mAdParam!= null) {
                mAdParam.setStatusLoadSuccess();
            }
            // Stored even when no param is bound, so _closeBanner can close it later.
            mBannerController = (NGABannerController) controller;
            if (mBannerController != null && mBannerView != null) {
                mBannerController.showAd();
                mBannerView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onShowAd() {
            Log.d(TAG, "Banner:onShowAd");
            if(mAdParam!= null) {
                mAdParam.openSuccess();
            }
        }

        @Override
        public void onCloseAd() {
            Log.d(TAG, "Banner:onCloseAd");
            // Clearing it makes a later _closeBanner do nothing for an ad the SDK has already
            // closed.
            mBannerController = null;
            if( mBannerView!=null) {
                mBannerView.setVisibility(View.GONE);
            }
        }

        @Override
        public void onErrorAd(int code, String message) {
            Log.d(TAG, "Banner:onErrorAd:code="+code+",message="+message);
            if(mAdParam!= null) {
                // Reported as an open failure, since loadBanner has already marked the param
                // loaded.
                mAdParam.openFail();
            }
        }

        @Override
        public void onClickAd() {
            if(mAdParam!= null) {
                mAdParam.onClicked();
            }
        }
    }
}
