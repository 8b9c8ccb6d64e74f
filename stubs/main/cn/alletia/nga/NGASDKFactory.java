// Stand-in for the outside ad SDK (cn.alletia.nga): hands out its one instance.
package cn.alletia.nga;

public class NGASDKFactory {
    private static NGASDK sInstance;

    public static synchronized NGASDK getNGASDK() {
        if (sInstance == null) {
            sInstance = new NGASDK();
        }
        return sInstance;
    }
}
