/*
 * Process-wide in-memory bitmap map, created lazily on the first getInstance, with synchronized
 * methods so loader threads and the UI thread can share it.
 */
package com.obvanex.appcloud.util;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.Map;

/**
 * 内存图片缓存
 */
public final class ImageCache {

	private static ImageCache instance;

	private final Map<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();

	private ImageCache() {
	}

	public static synchronized ImageCache getInstance(Context context) {
		if (instance == null) {
			instance = new ImageCache();
		}
		return instance;
	}

	public static String buildKey(String url, int width, int height) {
		return url + "#" + width + "x" + height;
	}

	public synchronized Bitmap getBitmap(String key) {
		return bitmaps.get(key);
	}

	public synchronized void putBitmap(String key, Bitmap bitmap) {
		bitmaps.put(key, bitmap);
	}
}
