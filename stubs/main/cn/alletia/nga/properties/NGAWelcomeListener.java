// Stand-in for the outside ad SDK (cn.alletia.nga): a splash ad's callbacks.
package cn.alletia.nga.properties;

public interface NGAWelcomeListener extends NGAdListener {
    /** The time the ad still shows, in milliseconds. */
    void onTimeTickAd(long millisUntilFinished);
}
