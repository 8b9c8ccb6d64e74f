// Stand-in for the outside ad SDK (cn.alletia.nga): a video's callbacks.
package cn.alletia.nga.properties;

public interface NGAVideoListener extends NGAdListener {
    void onCompletedAd();
}
