/*
 * Sends a POST through a client from HttpClientProvider and hands back the response entity only on
 * status 200.
 */
package com.obvanex.appcloud.task;

import com.obvanex.appcloud.util.HttpClientProvider;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;

/**
 * HTTP POST 请求
 */
public final class HttpUtils {

	private HttpUtils() {
	}

	/**
	 * Returns the response entity on 200, else null.
	 */
	public static HttpEntity post(String url, HttpEntity entity) throws IOException {
		HttpPost request = new HttpPost(url);
		request.setEntity(entity);
		HttpResponse response = HttpClientProvider.getHttpClient().execute(request);
		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			return response.getEntity();
		}
		// Any other status aborts the request, releasing the connection without reading the body,
		// and the caller gets null; on 200 the caller must consume the returned entity.
		request.abort();
		return null;
	}
}
