package com.norneVio;

/** The ad source the framework hands an agent: the ad SDK's app id. */
public class ADSourceParam {
    /**
     * The agent gets this once, through loadAdSource, before it loads any ad.
     */
    private final String mAppId;

    public ADSourceParam(String appId) {
        mAppId = appId;
    }

    public String getAppId() {
        return mAppId;
    }
}
