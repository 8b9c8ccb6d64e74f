// Stand-in for the outside ad SDK (cn.alletia.nga): a video's handle.
package cn.alletia.nga.properties;

public interface NGAVideoController extends NGAdController {
}
