/*
 * Hands out a new DefaultHttpClient on every call, so callers share no connections or cookies.
 */
package com.obvanex.appcloud.util;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * HTTP客户端
 */
public final class HttpClientProvider {

	private HttpClientProvider() {
	}

	public static HttpClient getHttpClient() {
		return new DefaultHttpClient();
	}
}
