// Stand-in for the outside ad SDK (cn.alletia.nga): a banner's handle.
package cn.alletia.nga.properties;

public interface NGABannerController extends NGAdController {
}
