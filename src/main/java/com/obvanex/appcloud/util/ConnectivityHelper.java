/*
 * Reports whether the active network is connected Wi-Fi; a missing network, a disconnected one or
 * any other type gives false.
 */
package com.obvanex.appcloud.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 当前连接类型
 */
public final class ConnectivityHelper {

	private ConnectivityHelper() {
	}

	public static boolean isWifiConnected(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}
}
