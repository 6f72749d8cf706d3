/*
 * Reports whether the device has a connected network and, if it does, which ConnectivityManager
 * type that network is.
 */
package cn.com.telrino.www.yanguanredcloud.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetUtil {
    public static final int NO_NETWORK = -1;

    // 返回当前网络的类型 (ConnectivityManager.TYPE_*)，没有网络时返回 NO_NETWORK
    public static int checkNet(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service is treated like no network, and so is an active network that is not
        // yet connected.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NO_NETWORK;
        }
        return info.getType();
    }
}
