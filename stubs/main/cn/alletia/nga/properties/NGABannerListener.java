// Stand-in for the outside ad SDK (cn.alletia.nga): a banner's callbacks.
package cn.alletia.nga.properties;

public interface NGABannerListener extends NGAdListener {
}
