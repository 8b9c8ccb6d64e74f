// Stand-in for the outside ad SDK (cn.alletia.nga): an interstitial's callbacks.
package cn.alletia.nga.properties;

public interface NGAInsertListener extends NGAdListener {
}
