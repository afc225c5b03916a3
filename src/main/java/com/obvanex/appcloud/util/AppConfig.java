/*
 * Broadcast actions the player sends on open and close, plus isNumeric: "12" passes; "", "-1" and
 * null fail.
 */
package com.obvanex.appcloud.util;

/**
 * 全局常量
 */
public final class AppConfig {

	public static final String ACTION_VIDEO_OPEN = "com.obvanex.appcloud.action.VIDEO_OPEN";
	public static final String ACTION_VIDEO_CLOSE = "com.obvanex.appcloud.action.VIDEO_CLOSE";

	private AppConfig() {
	}

	public static boolean isNumeric(String s) {
		return s != null && s.matches("[0-9]+");
	}
}
