package com.norneVio;

import android.app.Activity;

/**
 * The agent side of the game's ad framework: the framework creates an agent, calls init and
 * loadAdSource, then drives each ad through the load, open and close calls below.
 */
public abstract class BaseADAgent {
    protected Activity mActivity;
    /**
     * Stays false until the subclass calls onInitFinish. Nothing here sets it back to false.
     */
    private boolean mInited = false;

    /**
     * Only keeps the activity. The ad SDK is not ready yet, and IsInited stays false despite the
     * true returned.
     */
    public boolean init(Activity act) {
        mActivity = act;
        return true;
    }

    /** Called by the agent once its ad SDK is ready. */
    protected void onInitFinish() {
        mInited = true;
    }

    /**
     * True only after onInitFinish, not after init(Activity).
     */
    public boolean IsInited() {
        return mInited;
    }

    public abstract String getAgentName();

    public abstract void loadAdSource(ADSourceParam adSourceParam);

    public abstract void loadSplash(ADParam param);

    public abstract void openSplash(ADParam param);

    public abstract void loadIntersitial(ADParam param);

    public abstract void openIntersitial(ADParam param);

    public abstract void closeIntersitial(ADParam param);

    public abstract void loadBanner(ADParam param);

    public abstract void openBanner(ADParam param);

    public abstract void closeBanner(ADParam param);

    public abstract void loadVideo(ADParam param);

    public abstract void openVideo(ADParam param);

    public abstract void closeVideo(ADParam param);

    public abstract void loadOfferWall(ADParam param);

    public abstract void openOfferWall(ADParam param);
}
