/*
 * Turns an HTTP response body into a Bitmap as HttpFetchTask's result: it decodes the stream,
 * optionally resizes it, optionally stores it in the shared ImageCache under the request URL, and
 * returns it; an undecodable body yields null.
 */
package com.obvanex.appcloud.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.obvanex.appcloud.task.HttpFetchTask;
import com.obvanex.appcloud.util.DisplayUtils;
import com.obvanex.appcloud.util.ImageCache;

import java.io.InputStream;

/**
 * 图片异步加载：解码、按需缩放并写入缓存
 */
public final class ImageLoadTask extends HttpFetchTask {

	private boolean cache;
	private int width;
	private int height;
	private boolean scale;

	public ImageLoadTask(Context context, Object tag, boolean cache, int width, int height, boolean scale,
			Callback callback) {
		super(context, tag, callback);
		this.cache = cache;
		this.width = width;
		this.height = height;
		this.scale = scale;
	}

	@Override
	protected Object parseStream(InputStream inputStream) {
		Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
		if (bitmap == null) {
			return null;
		}
		if (scale) {
			// Resizes to exactly width by height, so the aspect ratio is not kept.
			bitmap = DisplayUtils.scaleBitmap(bitmap, width, height);
		}
		if (cache) {
			// The key is the plain URL, not an ImageCache.buildKey key, and it holds the already
			// scaled bitmap.
			ImageCache.getInstance(getContext()).putBitmap(getUrl(), bitmap);
		}
		return bitmap;
	}
}
