/*
 * Screen size and dip-to-pixel conversion from the system display metrics, read once when the
 * class loads, plus bitmap resizing.
 */
package com.obvanex.appcloud.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;

/**
 * 屏幕尺寸与单位换算
 */
public final class DisplayUtils {

	private static final DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();

	public static int screenWidth = metrics.widthPixels;
	public static int screenHeight = metrics.heightPixels;

	private DisplayUtils() {
	}

	public static int dipToPx(int dip) {
		// Adding 0.5 rounds to the nearest pixel: at density 1.5, 3 dip is 4.5 + 0.5 = 5 px.
		return (int) (dip * metrics.density + 0.5f);
	}

	public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height) {
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}
}
