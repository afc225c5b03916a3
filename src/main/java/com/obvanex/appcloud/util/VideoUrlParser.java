/*
 * Resolves a video URL's redirect target on a background thread and hands the result, or null
 * after any failure, to the listener on the UI thread.
 */
package com.obvanex.appcloud.util;

import android.content.Context;
import android.os.AsyncTask;

/**
 * 解析网络视频的真实地址（跟随重定向）
 */
public final class VideoUrlParser extends AsyncTask<String, Void, String> {

	private OnVideoUrlListener listener;

	public VideoUrlParser(Context context, OnVideoUrlListener listener) {
		this.listener = listener;
	}

	@Override
	protected String doInBackground(String... params) {
		try {
			// Only the first parameter is read, so execute needs at least one.
			return UrlRedirectUtils.getRedirectUrl(params[0]);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(String url) {
		listener.onUrlReady(url);
	}

	public interface OnVideoUrlListener {
		void onUrlReady(String url);
	}
}
