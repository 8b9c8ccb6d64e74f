// Stand-in for the outside ad SDK (cn.alletia.nga): the handle of a ready ad.
package cn.alletia.nga.properties;

public interface NGAdController {
    void showAd();

    void closeAd();
}
