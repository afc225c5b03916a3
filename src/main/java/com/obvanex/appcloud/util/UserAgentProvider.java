/*
 * Builds a browser-style User-Agent naming the device's Android release and model.
 */
package com.obvanex.appcloud.util;

import android.os.Build;

/**
 * 请求使用的User-Agent
 */
public final class UserAgentProvider {

	private UserAgentProvider() {
	}

	public static String getUserAgent() {
		return "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
	}
}
