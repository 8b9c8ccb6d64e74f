// Stand-in for the outside ad SDK (cn.alletia.nga): an interstitial's handle.
package cn.alletia.nga.properties;

public interface NGAInsertController extends NGAdController {
    /** Drops what the ad has not reported yet. */
    void cancelAd();
}
