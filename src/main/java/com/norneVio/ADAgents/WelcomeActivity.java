/*
 * Shows a splash screen with the app's label, version and icon while it requests a welcome ad into
 * a container, using the ad place and app ids passed in the Intent. A 5 s local countdown updates
 * the skip label and calls closeAd when it ends; it stops once the ad is shown. The activity
 * finishes through the canCloseAd flag, which onPause clears and onResume, closeAd and ad errors
 * set. A close that arrives while the activity is paused is therefore deferred until it resumes.
 */
package com.norneVio.ADAgents;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.alletia.adsdk.demo.R;
import cn.alletia.nga.NGASDKFactory;
import cn.alletia.nga.properties.NGAWelcomeListener;
import cn.alletia.nga.properties.NGAWelcomeProperties;
import cn.alletia.nga.properties.NGAdController;

public class WelcomeActivity extends Activity {

    private static final String TAG = "WelcomeActivity";
    private ViewGroup container;
    private TextView skipView;
    private TextView app_title,app_desc;
    private ImageView app_icon;
    String appId="";
    private String adPlaceId="";
    private String APP_TITLE = "";
    private String APP_DESC = "";
    private NGAWelcomeProperties properties;
    private CountDownTimer countDownTimer;
    /**
     * False until the first onResume, and cleared again by each onPause. While it is false,
     * closeAd only sets it instead of finishing.
     */
    private boolean canCloseAd = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        container = findViewById(R.id.splash_container);
        app_title = findViewById(R.id.app_title);
        app_desc = findViewById(R.id.app_desc);
        app_icon = findViewById(R.id.app_icon);
        skipView = findViewById(R.id.skip_view);
        // getStringExtra returns null when the extra is missing, replacing the empty defaults.
        adPlaceId = getIntent().getStringExtra("adPlaceId");
        appId = getIntent().getStringExtra("appId");
        initAppInfo();
        showAd(this);
        // A fallback for when no ad is shown: after 5000 ms, onFinish calls closeAd.
        createTimer(5000);
        countDownTimer.start();
    }

    private void createTimer(long millisInFuture){
        // Cancelling any existing timer first keeps only one countdown running.
        if(countDownTimer!=null) countDownTimer.cancel();
        countDownTimer = new CountDownTimer(millisInFuture, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Ticks every 100 ms. For example, 4300 ms remaining gives 4300/1000 + 1 = 5,
                // shown as 5s, and 900 ms gives 0 + 1 = 1.
                skipView.setText("跳过" + ((millisUntilFinished/1000 + 1) + "s"));
            }

            @Override
            public void onFinish() {
                closeAd();
            }
        };
    }

    private void initAppInfo(){
        try {
            PackageManager packageManager = getPackageManager();
            // 获取包信息
            PackageInfo packInfo = getPackageManager().getPackageInfo(
                    getPackageName(), 0);
            int labelRes = packInfo.applicationInfo.labelRes;
            // Both fields start empty, so the title always comes from the label resource and the
            // description from versionName.
            if(TextUtils.isEmpty(APP_TITLE)) APP_TITLE=  getResources().getString(labelRes);
            if(TextUtils.isEmpty(APP_DESC))APP_DESC = packInfo.versionName;
            app_title.setText(APP_TITLE);
            app_desc.setText(APP_DESC);
            Drawable drawable = packInfo.applicationInfo.loadIcon(packageManager);
            app_icon.setImageDrawable(drawable);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void showAd(Activity activity) {
        // The SDK receives the container to draw into and the skip view, which it updates through
        // onTimeTickAd.
        properties = new NGAWelcomeProperties(activity, appId, adPlaceId, container);
        skipView.setVisibility(View.VISIBLE);
        properties.setSkipView(skipView);
        properties.setListener(mAdListener);
        NGASDKFactory.getNGASDK().loadAd(properties);
    }

    private void closeAd(){
        Log.i(TAG, "closeAd");

        // Finishes only when the flag is already set. For example, if the ad closes while paused,
        // onPause has cleared the flag, this call sets it, and onResume then finishes.
        if(canCloseAd) {
            finish();
        }else{
            canCloseAd = true;
        }
    }

    protected void toggleMainActivity(){

    }

    @Override
    protected void onPause() {
        super.onPause();
        // A close that arrives in the background then only sets the flag instead of finishing
        // off-screen.
        canCloseAd = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // False on the first resume after onCreate, so that resume only sets the flag.
        if (canCloseAd) {
            // 若为true，说明是loadAD未返回就切换到后台再次回到前台的情况，或者是点击跳过了广告，需要直接跳转
            toggleMainActivity();
            finish();
        }
        canCloseAd = true;
    }

    @Override
    protected void onDestroy() {
        // Always non-null here, because onCreate creates the timer.
        countDownTimer.cancel();
        super.onDestroy();
    }

    NGAWelcomeListener mAdListener = new NGAWelcomeListener() {
        @Override
        public void onRequestAd() {
            Log.i(TAG, "onRequestAd");
        }

        @Override
        public <T extends NGAdController> void onReadyAd(T controller) {
            Log.i(TAG, "onReadyAd");
        }

        @Override
        public void onShowAd() {
            // Once the ad is showing, the local fallback stops and the ad's own ticks and close
            // callback take over.
            countDownTimer.cancel();
            Log.i(TAG, "onShowAd");
        }

        @Override
        public void onClickAd() {
            Log.i(TAG, "onClickAd");
        }

        @Override
        public void onCloseAd() {
            Log.i(TAG, "onCloseAd");
            closeAd();
        }

        @Override
        public void onErrorAd(int code, String message) {
            Log.i(TAG, "onErrorAd errorCode:" + code + ", message:" + message);
            // Only sets the flag; the local timer keeps running, so its onFinish calls closeAd,
            // which then finishes.
            canCloseAd = true;
        }

        @Override
        public void onTimeTickAd(long millisUntilFinished) {
            // Uses the same seconds formula as the local timer's onTick.
            skipView.setText("跳过"+ ((millisUntilFinished/1000 + 1) + "s"));
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back and Home are consumed here, so the activity ends only through closeAd or onResume.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
